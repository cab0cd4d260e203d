package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public class DelayedRunner {

  /**
   * Posts {@code task} to the main looper after {@code delayMs}.
   */
  public static void postDelayed(String id, Runnable task, long delayMs) {
    new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
  }
}
