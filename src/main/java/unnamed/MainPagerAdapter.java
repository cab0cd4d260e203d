/*
 * Supplies the main screen's two pages, library at 0 and search at 1, and keeps references to both
 * page fragments so page changes can be forwarded to them. getItem creates each page once through
 * its builder. instantiateItem replaces a cached reference whenever the fragment manager returns a
 * different instance. notifyPageSelected tells the newly shown page it is visible and the other
 * page that it is hidden.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class MainPagerAdapter extends FragmentStatePagerAdapter
{
	private LibraryFragment	libraryFragment;
	private SearchFragment	searchFragment;

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	public void notifyPageSelected(int position) {
		MainPageFragment newFrag;
		MainPageFragment oldFrag;
		switch(position) {
			case 0:
				newFrag = libraryFragment;
				oldFrag = searchFragment;
				break;
			case 1:
				newFrag = searchFragment;
				oldFrag = libraryFragment;
				break;
			default:
				newFrag = null;
				oldFrag = null;
				break;
		}
		// Either page may still be null if it has not been created, so each is checked. Positions
		// outside 0 and 1 notify neither page.
		if (newFrag != null) {
			newFrag.onPageShown();
		}
		if (oldFrag != null) {
			oldFrag.onPageHidden();
		}
	}

	@Override
	public int getCount() {
		// Show 2 total pages.
		return 2;
	}

	@Override
	public Fragment getItem(int i) {
		// Any index other than 0 or 1 returns null; getCount keeps indices within that range.
		MainPageFragment fragment = null;
		switch (i) {
			case 0:
				if (libraryFragment == null) {
					libraryFragment = LibraryFragmentBuilder.builder().build();
				}
				fragment = libraryFragment;
				break;

			case 1:
				if (searchFragment == null) {
					searchFragment = SearchFragmentBuilder.builder().build();
				}
				fragment = searchFragment;
				break;
		}
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		MainPageFragment fragment = (MainPageFragment) super.instantiateItem(container, position);
		// The pager may return an instance other than the cached one. Updating the reference keeps
		// notifyPageSelected aimed at the fragment actually shown.
		if (fragment instanceof LibraryFragment && !fragment.equals(libraryFragment)) {
			libraryFragment = (LibraryFragment) fragment;
		} else
		if (fragment instanceof SearchFragment && !fragment.equals(searchFragment)) {
			searchFragment = (SearchFragment) fragment;
		}
		return fragment;
	}
}
