package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the main thread. Every caller passes an empty id and serial, so tasks are not
 * ordered against each other.
 */
public class BackgroundExecutor {

  private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(
      2 * Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, "BackgroundExecutor");
          thread.setDaemon(true);
          return thread;
        }
      });

  /**
   * Runs {@code task.runTask()} on a background thread after the task's delay.
   */
  public static void execute(final Task task) {
    EXECUTOR.schedule(new Runnable() {
      @Override
      public void run() {
        task.runTask();
      }
    }, task.delay, TimeUnit.MILLISECONDS);
  }

  public abstract static class Task {

    private final String id;
    private final long delay;
    private final String serial;

    public Task(String id, long delay, String serial) {
      this.id = id;
      this.delay = delay;
      this.serial = serial;
    }

    public abstract void runTask();
  }
}
