/*
 * Shows one store category as a paged grid of magazines with swipe-to-refresh. initCategory seeds
 * the title, paging URLs and magazines from the shared StoreFetchManager and subscribes to store,
 * unlock and settings observers. setupViews and setupLayoutManager then build the grid and its
 * adapter, handing the adapter a Runnable that runs loadCategory, which fetches the page at
 * nextUrl and appends it. onRefresh reloads from firstUrl and replaces the list. Observer events
 * update single items, redraw the whole list or leave the screen. Subclasses bind refreshLayout,
 * recyclerView and titleView before setupViews.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MagazineListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Observer {
	private GridLayoutManager	layoutManager;
	protected SwipeRefreshLayout refreshLayout;
	protected RecyclerView recyclerView;
	protected TextView titleView;
	protected Magazine[] magazines;
	protected String categoryTitle;
	protected String categoryId; 
	private MagazineAdapter	adapter;
	protected String firstUrl;
	protected String nextUrl;

	/**
	 * Clearing nextUrl before the request makes a second call do nothing while one is in flight.
	 * If the response fails or has no category, the old link is restored so the page can be
	 * requested again. Example: with nextUrl set to link L, a call sets it to null; a failed
	 * response puts L back, while a success replaces it with the category's next link.
	 */
	private void loadCategory() {
		if (nextUrl != null && nextUrl.length() != 0) {
			final String nextLink = nextUrl;
			nextUrl = null;
			showRefreshing();
			ServerApi.fetchCategory(nextLink, new ResultCallback<CategoryResponse>() {

				@Override
				public void onResult(CategoryResponse response) {
					if (response.isSuccess()) {
						Category category = response.getCategory();
						if (category != null) {
							categoryTitle = category.getTitle();
							firstUrl = category.getFirstUrl();
							nextUrl = category.getNextUrl();
							// The new magazines are appended rather than replacing the list,
							// because this request fetches the following page.
							adapter.addMagazines(category.getMagazines());
						} else {
							nextUrl = nextLink;
						}
					} else {
						nextUrl = nextLink;
					}
					hideRefreshing();
				}
			});
		}
	}
	protected void initCategory() {
		// Outside a BaseActivity the store fields are not seeded, and only the settings observer
		// is added.
		if (getActivity() instanceof BaseActivity) {
			Category category = StoreFetchManager.getInstance().getCategory(categoryId);
			categoryTitle = category.getTitle();
			firstUrl = category.getFirstUrl();
			nextUrl = category.getNextUrl();
			// A non-null array here was restored from saved state, so it is kept instead of the
			// store's list.
			if (magazines == null) {
				List<Magazine> availableMagazines = category.getMagazines();
				magazines = availableMagazines.toArray(new Magazine[availableMagazines.size()]);
			}
			// These observers are removed again in onDestroyView.
			StoreFetchManager.getInstance().addObserver(MagazineListFragment.this);
			UnlockManager.getInstance().addObserver(MagazineListFragment.this);
		}
		SettingsManager.getInstance().addObserver(MagazineListFragment.this);
	}

	protected void setupViews() {
		// titleView and refreshLayout must already be bound when this runs.
		titleView.setText(categoryTitle);
		refreshLayout.setProgressBackgroundColorSchemeResource(R.color.valnomex_lighter_gray);
		refreshLayout.setColorSchemeResources(R.color.sub_blue, R.color.main_blue);
		refreshLayout.setOnRefreshListener(this);

		setupLayoutManager();
		recyclerView.setHasFixedSize(true);
	}

	/**
	 * Sets the column count: phones use 2, while tablets use the ratio of the short side to the
	 * long side, giving 3 or 4 columns in portrait and 5 or 6 in landscape. Example: a 1200x1920
	 * tablet has a ratio of 0.625, below 0.7, so it gets 3 columns in portrait and 5 in landscape;
	 * a 1536x2048 tablet has 0.75, so it gets 4 or 6.
	 */
	public void setupLayoutManager() {
		Activity activity = getActivity();
		if (activity != null) {
			int columns;
			if (!AppUtils.isTablet(activity)) {
				columns = 2;
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				float width = metrics.widthPixels;
				float height = metrics.heightPixels;
				float ratio;
				// Dividing the smaller side by the larger keeps the ratio at most 1 in either
				// orientation.
				if (width < height) {
					ratio = width / height;
				} else {
					ratio = height / width;
				}
				if (ratio < 0.7F) {
					columns = 3;
				} else {
					columns = 4;
				}
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (ratio < 0.7F) {
						columns = 5;
					} else {
						columns = 6;
					}
				}
			}
			// Any exception while creating or resizing the grid is logged to Crashlytics instead
			// of propagating.
			try {
				// The manager is created once, and later calls only change its span count; this is
				// how onConfigurationChanged reflows the grid.
				if (layoutManager == null) {
					layoutManager = new GridLayoutManager(activity, columns);
					if (recyclerView != null) {
						recyclerView.setLayoutManager(layoutManager);
					}
				} else {
					layoutManager.setSpanCount(columns);
				}
            } catch (Exception e) {
				Crashlytics.logException(e);
            }
			// The adapter is built only once, so later calls neither replace it nor add its item
			// decoration again.
			if (adapter == null) {
				adapter = MagazineAdapterFactory.create(activity).createAdapter(new Runnable() {
					@Override
					public void run() {
						loadCategory();
					}
				});
				if (magazines != null) {
					adapter.setMagazines(Arrays.asList(magazines));
				}
				if (recyclerView != null) {
					// Sets 8dp spacing between items, converted to pixels for this device.
					recyclerView.addItemDecoration(new SpacingItemDecoration((int) AppUtils.dpToPx(activity, 8.0F), adapter));
					recyclerView.setAdapter(adapter);
				}
			}
		}
	}

	public void showRefreshing() {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(true);
		}
	}

	public void hideRefreshing() {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Pops the back stack up to and including the entry named by MagazineListFragment's simple
	 * class name. Any exception from the fragment manager is swallowed.
	 */
	protected void popBackStack() {
		try {
			FragmentManager manager = getFragmentManager();
			if (manager != null) {
				manager.popBackStack(MagazineListFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} catch (Exception ignore) {
			// ignore
		}
	}

	protected void notifyDataChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupLayoutManager();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		StoreFetchManager.getInstance().deleteObserver(this);
		SettingsManager.getInstance().deleteObserver(this);
		UnlockManager.getInstance().deleteObserver(this);
	}

	@Override
	public void onRefresh() {
		// With no first-page link there is nothing to reload, so the list is only redrawn and the
		// spinner is stopped.
		if (!TextUtils.isEmpty(firstUrl)) {
			ServerApi.fetchCategory(firstUrl, new ResultCallback<CategoryResponse>() {

				@Override
				public void onResult(CategoryResponse response) {
					if (response.isSuccess()) {
						Category category = response.getCategory();
						if (category != null) {
							categoryTitle = category.getTitle();
							firstUrl = category.getFirstUrl();
							nextUrl = category.getNextUrl();
							if (adapter != null) {
								// Replaces the whole list with the first page, unlike
								// loadCategory, which appends. On failure the old list stays as it
								// was.
								adapter.setMagazines(category.getMagazines());
							}
						}
					}
					// The spinner is stopped whether or not the request succeeded.
					hideRefreshing();
				}
			});
		} else {
			notifyDataChanged();
			hideRefreshing();
		}
	}

	@Override
	public void update(Observable observable, Object o) {
		// An issue unlock finds the matching magazine in the adapter by id, marks it unlocked and
		// refreshes only that item. Subscription and product unlocks redraw the whole list.
		if (o instanceof UnlockResult) {
			UnlockResult event = (UnlockResult) o;
			if (event.getType() != null) {
				switch (event.getType()) {
					case PendingIssueUnlocked:
					case FreeIssueUnlocked:
					case PayedIssueUnlocked:
					case IssueAlreadyUnlocked:
						if (adapter != null) {
							Magazine magazine = event.getMagazine();
							if (magazine != null) {
								Magazine thisMagazine = adapter.findMagazine(magazine.getId());
								if (thisMagazine != null) {
									thisMagazine.setUnlocked(true);
									adapter.notifyMagazineChanged(thisMagazine.getId());
								}
							}
						}
						break;
					case PayedSubscriptionUnlocked:
					case PendingSubscriptionUnlocked:
					case PendingProductsUnlocked:
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						break;
					default:
						break;
				}
			}
		}
		else if (o instanceof StoreEvent) {
			// Types 1 and 4 redraw the list, type 3 leaves this screen, and other types are
			// ignored.
			switch (((StoreEvent) o).getType()) {
				case 1:
				case 4:
					notifyDataChanged();
					break;
				case 3:
					popBackStack();
					break;
				default:
					break;
			}
		} else if (o instanceof SettingsEvent) {
			SettingsEvent settingsEvent = (SettingsEvent) o;
			// Every settings event except SETTINGS_EVENT_CACHED redraws the list.
			if (settingsEvent.getType() != SettingsEvent.SETTINGS_EVENT_CACHED) {
				notifyDataChanged();
			}
		}
	}
}
