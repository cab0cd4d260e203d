/*
 * Builds the search adapter from a Context and takes that context as the activity when it is one.
 * It routes both refresh paths onto the main thread so callers on other threads can trigger them.
 * Instances come only from create.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import org.androidannotations.api.UiThreadExecutor;

public final class SearchAdapterImpl extends SearchAdapter {

	private Context context;

    private SearchAdapterImpl(Context context) {
		this.context = context;
		resolveActivity();
	}

    public static SearchAdapterImpl create(Context context) {
        return new SearchAdapterImpl(context);
    }

	/**
	 * With a non-activity context, only a warning is logged and holders are bound with a null
	 * activity.
	 */
	private void resolveActivity() {
		if (context instanceof Activity) {
			activity = ((Activity) context);
		} else {
			Log.w("SearchAdapter_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
		}
	}

	@Override
	protected void refreshItemAt(final int position) {
		// Notifies directly on the main thread; calls from any other thread go through UiThreadExecutor.postDelayed with
		// zero delay.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.refreshItemAt(position);
		} else {
            // The notify runs later on the main looper, so the captured position may refer to a
            // list that has changed by then.
            UiThreadExecutor.runTask("", new Runnable() {
				@Override
				public void run() {
					SearchAdapterImpl.super.refreshItemAt(position);
				}
			},
                    0L);
		}
	}

    @Override
	protected void refresh() {
		// On the main thread the notify completes before this call returns; from other threads it
		// is only queued.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.refresh();
		} else {
            UiThreadExecutor.runTask("",
                    new Runnable() {
						@Override
						public void run() {
							SearchAdapterImpl.super.refresh();
						}
					},
                    0L);
		}
	}


}
