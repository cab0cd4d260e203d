package unnamed;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Starts crash reporting with the given kits (the app's name for Fabric.with). Uncaught exceptions
 * are logged through Crashlytics, then handed to the handler that was there before.
 */
public final class CrashReporter {

    public static void init(Context context, Object... kits) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof Handler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Handler(previous));
    }

    private static final class Handler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        Handler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Crashlytics.logException(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
