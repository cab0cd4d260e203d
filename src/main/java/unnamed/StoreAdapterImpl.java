package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class StoreAdapterImpl extends StoreAdapter {

	private Context context;

    private StoreAdapterImpl(Context context) {
		this.context = context;
		resolveActivity();
	}

    public static StoreAdapterImpl create(Context context) {
        return new StoreAdapterImpl(context);
    }

	private void resolveActivity() {
		if (context instanceof Activity) {
			activity = ((Activity) context);
		} else {
			Log.w("StoreAdapter_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
		}
	}

	@Override
	public void refresh() {
		// Notifies directly on the main thread; other threads go through UiThreadExecutor.postDelayed with zero delay.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.refresh();
		} else {
            UiThreadExecutor.runTask("",
                    new Runnable() {
						@Override
						public void run() {
							StoreAdapterImpl.super.refresh();
						}
					},
                    0L);
		}
	}

	@Override
	protected void rebuildItems(final Runnable runnable) {
        // The rebuild runs through BackgroundExecutor.execute; any throwable is handed to the default
        // uncaught-exception handler, and the callback refreshes via the main-thread check.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override public void execute() {
				try {
					StoreAdapterImpl.super.rebuildItems(runnable);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}
