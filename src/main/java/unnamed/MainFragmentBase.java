/*
 * Drives the main screen: toolbar buttons and back presses switch the ViewPager between the
 * library page (0) and the search page (1). The buttons' selected state is kept in line with the
 * current page, and the account button is tinted by login state. The fragment observes
 * LoginManager and SettingsManager from onCreate to onDestroy and re-tints the account button on
 * settings or account events. A subclass binds the view fields before setupLayoutListener runs.
 * setupPager creates the MainPagerAdapter once and hands off to setupAdapter, which attaches it
 * and listens for page changes.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.valnomex.wl.bmwmotorrad.R;

import java.util.Observable;
import java.util.Observer;

public class MainFragmentBase extends Fragment implements ViewPager.OnPageChangeListener, Observer
{
	protected Toolbar	toolbar;
	protected ViewPager	viewPager;

	protected ImageButton	libraryButton;
	protected ImageButton	accountButton;
	protected ImageButton	searchButton;
	protected MainPagerAdapter	pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LoginManager.getInstance().addObserver(this);
		SettingsManager.getInstance().addObserver(this);
	}

	@Override
	public void onDestroy()
	{
		LoginManager.getInstance().deleteObserver(this);
		SettingsManager.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * The listener removes itself after its first call, so the account button is tinted once after
	 * the first layout pass; later tints come from observer events. Older platforms only have the
	 * deprecated removal method.
	 */
	void setupLayoutListener() {
		accountButton.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					updateAccountButton();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						accountButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						accountButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		);
		setupPager();
	}

	public void onButtonClick(View view) {
		if (view.getId() == R.id.button_toolbar_account) {
			// The account button opens the account menu. The other buttons move the pager only
			// when their tab is not already selected.
			ThreadedAccountMenu.create(getActivity()).showAccountMenu(view);
		} else if (view != null) {
			switch(view.getId()) {
				case R.id.button_toolbar_search:
					if (!searchButton.isSelected()) {
						viewPager.setCurrentItem(1, true);
					}
					break;
				case R.id.button_toolbar_library:
					if (!libraryButton.isSelected()) {
						viewPager.setCurrentItem(0, true);
					}
					break;
			}
		}
	}

	protected void tintAccountButton(int color) {
		if (accountButton != null) {
			// The last applied color is kept in the view tag, so repeated calls with the same
			// color skip re-filtering. The tag is set only when there is a background to tint.
			Integer lastColor = (Integer) accountButton.getTag();
			if (lastColor == null || lastColor.intValue() != color) {
				Drawable background = accountButton.getBackground();
				if (background != null) {
					// MULTIPLY scales the background's colors by the given color, so opaque white
					// leaves the background unchanged.
					background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					accountButton.setTag(color);
				}
			}
		}
	}

	/**
	 * Returns false when there is no pager or page 0 is showing, leaving the back press to the
	 * caller. Otherwise it jumps to page 0 and consumes the press.
	 */
	public boolean handleBackPress() {
		boolean result;
		if (viewPager == null || viewPager.getCurrentItem()==0) {
			result = false;
		} else {
			viewPager.setCurrentItem(0);
			result = true;
		}
		return result;
	}

	public void onLogoClicked() {
	}

	protected void setupPager() {
		if (viewPager != null) {
			// Create an adapter that when requested, will return a fragment representing an object in
			// the collection.
			if (pagerAdapter == null) {
				// The adapter is created once with the child fragment manager, so the pages belong
				// to this fragment.
				pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
			}
			setupAdapter();
		}
	}

	protected void selectTab(int position) {
		if (libraryButton != null && searchButton != null) {
			// Positions other than 0 and 1 leave the buttons as they are.
			switch(position) {
				case 0:
					if (!libraryButton.isSelected()) {
						searchButton.setSelected(false);
						libraryButton.setSelected(true);
					}
					break;
				case 1:
					if (!searchButton.isSelected()) {
						searchButton.setSelected(true);
						libraryButton.setSelected(false);
					}
					break;
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		// The listener is added only in setupAdapter, which setupPager calls after creating
		// pagerAdapter.
		pagerAdapter.notifyPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	protected void setupAdapter() {
		// When swiping between different sections, select the corresponding
		// tab.
		if (viewPager != null) {
			if (pagerAdapter != null) {
				viewPager.setAdapter(pagerAdapter);
			}
			// Adds this fragment as a listener each time the method runs. selectTab then matches
			// the buttons to the page already showing.
			viewPager.addOnPageChangeListener(this);
			selectTab(viewPager.getCurrentItem());
		}
	}

	@Override
	public void update(Observable observable, Object o) {
		if (o instanceof SettingsEvent || o instanceof AccountEvent) {
			updateAccountButton();
		}
	}

	protected void updateAccountButton() {
		if (accountButton != null) {
			// Logged-in users get the settings' logged-in color; everyone else gets white.
			if (LoginManager.getInstance().isUserLoggedIn()) {
				int accentColor = SettingsManager.getInstance().getSettings(true).getLoggedInButtonColor();
				tintAccountButton(accentColor);
			} else {
				tintAccountButton(Color.WHITE);
			}
		}
	}

}
