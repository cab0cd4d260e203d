/*
 * Concrete gallery screen built on MagazineListFragment: it inflates the gallery layout, binds the
 * swipe-refresh layout, grid and title views once the view exists, and wires the back button to
 * pop the back stack. onCreate installs its own OnViewChangedNotifier only around the base
 * onCreate, so this fragment is registered as the listener and the category id and any saved list
 * state are set before initCategory runs. onViewCreated then fires the notifier, which calls
 * onViewChanged and finally setupViews. The refresh and data-change overrides run the base calls
 * on the main thread.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.bmwmotorrad.R;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.bundle.BundleHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GalleryFragment extends MagazineListFragment implements HasViews, OnViewChangedListener {
	private View contentView;
	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	/**
	 * The order matters: the category id from the arguments and any saved magazines must be set
	 * before initCategory, because initCategory keeps a restored array and fills it from the store
	 * only when it is still null.
	 */
	private void registerLifecycle(final Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);

		readCategoryArgument();
		restoreState(savedInstanceState);
		initCategory();
	}

	/**
	 * These keys must match the ones written in onSaveInstanceState. With a null bundle, as on
	 * first creation, the fields keep their current values.
	 */
	private void restoreState(final Bundle bundle) {
		if(bundle != null) {
			magazines = (Magazine[]) BundleHelper.getParcelableArray(bundle, "mMagazineState", Magazine[].class);
			categoryTitle = bundle.getString("mCategoryTitle");
			firstUrl = bundle.getString("mFirstUrl");
			nextUrl = bundle.getString("mNextUrl");
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A missing key leaves categoryId unchanged rather than setting it to null.
	 */
	private void readCategoryArgument() {
		final Bundle args = getArguments();
		if(args != null && args.containsKey("category_id")) {
			categoryId = args.getString("category_id");
		}
	}

	@Override
	public <T extends View> T internalFindViewById(final int id) {
		// Yields null before onCreateView and after onDestroyView, when contentView is unset.
		return (T) (contentView == null ? null : contentView.findViewById(id));
	}

	@Override
	public void onViewChanged(final HasViews finder) {

		refreshLayout = finder.internalFindViewById(R.id.swipe_refresh_layout);
		recyclerView = finder.internalFindViewById(R.id.gallery_recycler_view);
		titleView = finder.internalFindViewById(R.id.category_title);
		// The back button is optional in the layout, and no click handler is attached when it is
		// absent.
		final View button = finder.internalFindViewById(R.id.back_button);
		if (button != null) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				GalleryFragment.this.popBackStack();
			}
		});
	}

		setupViews();
	}

	@Override
	public void showRefreshing() {
		// On the main thread the base call runs at once. From any other thread it is posted to the
		// UI thread with zero delay, so the change happens after this method returns.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.showRefreshing();
		} else {
			UiThreadExecutor.runTask(
				"",
				new Runnable() {
					@Override
					public void run() {
						GalleryFragment.super.showRefreshing();
					}
				},
				0L);
		}
	}

	@Override
	public void hideRefreshing() {
		// Uses the same main-thread dispatch as showRefreshing.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.hideRefreshing();
		} else {
			UiThreadExecutor.runTask(
				"",
				new Runnable() {
					@Override
					public void run() {
						GalleryFragment.super.hideRefreshing();
					}
				},
				0L);
		}
	}

	@Override
	protected void notifyDataChanged() {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.notifyDataChanged();
		} else {
			UiThreadExecutor.runTask(
				"",
				new Runnable() {
					@Override
					public void run() {
						GalleryFragment.super.notifyDataChanged();
					}
				},
				0L);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The swapped notifier is current only during registerLifecycle and super.onCreate.
		// Restoring the previous one afterwards keeps later registrations out of this fragment's
		// injector.
		final OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
		registerLifecycle(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousInjector);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Falls back to inflating fragment_gallery when the base class supplies no view.
		// contentView is the hierarchy that internalFindViewById searches.
		contentView = super.onCreateView(inflater, container, savedInstanceState);
		if(contentView == null) {
			contentView = inflater.inflate(R.layout.fragment_gallery, container, false);
		}
		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the view references after destruction makes lookups return null and drops the
		// old hierarchy.
		contentView = null;
		refreshLayout = null;
		recyclerView = null;
		titleView = null;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the loaded list and paging URLs under the keys that restoreState reads.
		outState.putParcelableArray("mMagazineState", magazines);
		outState.putString("mCategoryTitle", categoryTitle);
		outState.putString("mFirstUrl", firstUrl);
		outState.putString("mNextUrl", nextUrl);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fires onViewChanged on this fragment, so views are bound only after inflation is
		// complete.
		injector.notifyViewChanged(this);
	}

	public static class Builder extends FragmentBuilder<GalleryFragment.Builder, MagazineListFragment> {

		/**
		 * The declared return type is the base class, but the instance is a GalleryFragment
		 * carrying the builder's arguments.
		 */
		public MagazineListFragment build() {
			final GalleryFragment fragment = new GalleryFragment();
			fragment.setArguments(args);
			return fragment;
		}

		public GalleryFragment.Builder setCategoryId(String categoryId) {
			// Stored under the key that readCategoryArgument looks up.
			args.putString("category_id", categoryId);
			return this;
		}

	}

}
