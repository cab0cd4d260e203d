/*
 * Builds a grid list of the store whose column count follows the screen. It fills the list from
 * the store manager's current object, then keeps it current through three observed managers.
 * Registration happens when the view is made and is undone when the view is destroyed, so updates
 * reach only a fragment that has a view. Store events replace or clear the list. Unlock results
 * mark the matching magazines before a redraw, and settings changes other than the cached type
 * only redraw.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Page 0: the store list. Shows StoreFetchManager's store through StoreAdapterImpl and follows its
 * events; issue cells take one grid column, every other row the full width.
 */
public class LibraryFragment extends MainPageFragment implements Observer {

	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private StoreAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_library, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.library_recycler_view);
		Activity activity = getActivity();
		adapter = StoreAdapterImpl.create(activity);
		int columns = columnCount(activity);
		layoutManager = new GridLayoutManager(activity, columns);
		// Type 5 cells take one span and every other type takes the whole row; with 3 columns,
		// three issue cells share a row while any other item fills a row alone. The span count is
		// read on each call, so it follows later setSpanCount calls.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return adapter.getItemViewType(position) == 5 ? 1 : layoutManager.getSpanCount();
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new SpacingItemDecoration((int) AppUtils.dpToPx(activity, 8.0F), adapter));
		recyclerView.setAdapter(adapter);
		// The adapter gets the column count along with the store, the same count the layout
		// manager uses.
		adapter.setStoreWithColumns(StoreFetchManager.getInstance().getStoreObject(), columns);
		StoreFetchManager.getInstance().addObserver(this);
		UnlockManager.getInstance().addObserver(this);
		SettingsManager.getInstance().addObserver(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		StoreFetchManager.getInstance().deleteObserver(this);
		UnlockManager.getInstance().deleteObserver(this);
		SettingsManager.getInstance().deleteObserver(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// May run when no view or activity exists, and then there is nothing to resize. The layout
		// manager and the adapter get the same new count so they stay in step.
		if (layoutManager != null && getActivity() != null) {
			int columns = columnCount(getActivity());
			layoutManager.setSpanCount(columns);
			adapter.setColumns(columns);
		}
	}

	/**
	 * The gallery's rule: phones 2 columns; tablets 3 (landscape 5) when the short/long side ratio
	 * is below 0.7, else 4 (landscape 6).
	 */
	private int columnCount(Activity activity) {
		if (!AppUtils.isTablet(activity)) {
			return 2;
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Short side over long side, the same in either orientation: 1200x1920 gives 0.625, so 3
		// or 5 columns; 1536x2048 gives 0.75, so 4 or 6.
		float ratio = Math.min(metrics.widthPixels, metrics.heightPixels) / (float) Math.max(metrics.widthPixels, metrics.heightPixels);
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (ratio < 0.7F) {
			return landscape ? 5 : 3;
		}
		return landscape ? 6 : 4;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (adapter == null) {
			return;
		}
		if (data instanceof StoreEvent) {
			StoreEvent event = (StoreEvent) data;
			// Types 1 and 4 carry a store that replaces the list, type 3 empties it, and any other
			// type is ignored.
			switch (event.getType()) {
				case 1:
				case 4:
					adapter.setStore(event.getStoreObject());
					break;
				case 3:
					adapter.clear();
					break;
				default:
					break;
			}
		} else if (data instanceof UnlockResult) {
			// An unlocked issue is marked in the store, as the gallery and the search tab mark theirs.
			Magazine unlocked = ((UnlockResult) data).getMagazine();
			StoreObject store = StoreFetchManager.getInstance().getStoreObject();
			if (unlocked != null && store != null) {
				for (Category category : store.getCategories()) {
					for (Magazine magazine : category.getMagazines()) {
						// Matched by id string, so every copy of the same magazine across
						// categories is marked; the list is redrawn even when none matched.
						if (magazine.getId() != null && magazine.getId().equals(unlocked.getId())) {
							magazine.setUnlocked(true);
						}
					}
				}
			}
			adapter.refresh();
		} else if (data instanceof SettingsEvent && ((SettingsEvent) data).getType() != SettingsEvent.SETTINGS_EVENT_CACHED) {
			adapter.refresh();
		}
	}
}
