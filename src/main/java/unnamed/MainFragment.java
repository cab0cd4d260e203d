/*
 * Hosts the main screen on top of MainFragmentBase: a toolbar with library, search, account and
 * logo buttons above a two-page ViewPager. onCreate swaps in its own OnViewChangedNotifier around
 * the base onCreate so this fragment is registered, and onViewCreated fires it to bind views and
 * click handlers in onViewChanged. onViewChanged ends with setupLayoutListener, which tints the
 * account button after layout and starts setupPager. setupPager runs the base method on a
 * background executor, while tab selection, adapter setup and tinting run on the main thread.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.bmwmotorrad.R;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainFragment extends MainFragmentBase implements HasViews, OnViewChangedListener
{
	private View contentView;
	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	private void registerLifecycle(final Bundle savedInstanceState) {
		// Called while this fragment's injector is current, so the listener is attached to that
		// injector.
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public <T extends View> T internalFindViewById(final int id) {
		// Returns null before onCreateView and after onDestroyView, which is why onViewChanged checks
		// every view.
		return (T) (contentView == null ? null : contentView.findViewById(id));
	}

	@Override
	public void onViewChanged(final HasViews finder) {

		// The fields are assigned even when the lookup returns null; click handlers are attached
		// only to buttons present in the layout.
		toolbar = finder.internalFindViewById(R.id.toolbar);
		viewPager = finder.internalFindViewById(R.id.viewpager_main);
		libraryButton = finder.internalFindViewById(R.id.button_toolbar_library);
		accountButton = finder.internalFindViewById(R.id.button_toolbar_account);
		searchButton = finder.internalFindViewById(R.id.button_toolbar_search);
		final View logo = finder.internalFindViewById(R.id.button_toolbar_logo);
		if (libraryButton != null) {
		libraryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The library, account and search buttons all go through onButtonClick, which
				// dispatches on the view id.
				MainFragment.this.onButtonClick(view);
			}
		});
	}
		if (accountButton != null) {
			accountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					MainFragment.this.onButtonClick(view);
				}
			});
		}
		if (searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					MainFragment.this.onButtonClick(view);
				}
			});
		}
		if (logo != null) {
			logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					MainFragment.this.onLogoClicked();
				}
			});
		}

		// This must follow the binding above, because setupLayoutListener uses accountButton and
		// starts the pager setup that needs viewPager.
		setupLayoutListener();
	}

	@Override
	protected void tintAccountButton(final int color) {
		// Off the main thread the tint is posted to the UI thread with zero delay, so it is
		// applied later.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.tintAccountButton(color);
		} else {
			UiThreadExecutor.runTask(
				"",
				new Runnable() {
					@Override
					public void run() {
						MainFragment.super.tintAccountButton(color);
					}
				},
				0L);
		}
	}

	@Override
	protected void setupPager() {
		// The base setupPager runs on a worker thread, and its call to setupAdapter is posted back
		// to the main thread by the override below. A throwable is passed to the default
		// uncaught-exception handler rather than being left inside the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					MainFragment.super.setupPager();
				} catch (final Throwable throwable) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
				}
			}
		});
	}

	@Override
	protected void selectTab(final int position) {
		// selectTab and setupAdapter touch views, so calls from other threads are posted to the UI
		// thread.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.selectTab(position);
		} else {
			UiThreadExecutor.runTask(
				"",
				new Runnable() {
					@Override
					public void run() {
						MainFragment.super.selectTab(position);
					}
				},
				0L);
		}
	}

	@Override
	protected void setupAdapter() {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.setupAdapter();
		} else {
			UiThreadExecutor.runTask(
				"",
				new Runnable() {
					@Override
					public void run() {
						MainFragment.super.setupAdapter();
					}
				},
				0L);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The previous notifier is restored right after, so only this fragment's registration goes
		// into its injector.
		final OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
		registerLifecycle(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousInjector);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		contentView = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView == null) {
			// fragment_main is the fallback layout when the base class returns no view.
			contentView = inflater.inflate(R.layout.fragment_main, container, false);
		}
		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulls the view references, so later calls such as tintAccountButton, selectTab or
		// setupPager find no view and do nothing.
		contentView = null;
		toolbar = null;
		viewPager = null;
		libraryButton = null;
		accountButton = null;
		searchButton = null;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binds the views by calling onViewChanged once the view exists.
		injector.notifyViewChanged(this);
	}


	public static class Builder extends FragmentBuilder<MainFragment.Builder, MainFragmentBase> {
		/**
		 * The declared return type is the base class, but the instance is a MainFragment carrying
		 * the builder's arguments.
		 */
		public MainFragmentBase build() {
			final MainFragment fragment = new MainFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}
}
