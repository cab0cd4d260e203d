package unnamed;

import android.support.v4.app.Fragment;

/**
 * Base of the two main-screen pages; MainPagerAdapter tells a page when it is shown or hidden.
 */
public class MainPageFragment extends Fragment {

	public void onPageShown() {
	}

	public void onPageHidden() {
	}
}
