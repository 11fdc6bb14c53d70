/*
 * One static pool of four threads runs both immediate and delayed tasks, so Engine's timer ticks
 * share threads with anything passed to execute.
 */
package util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The shared background pool. */
public final class TaskExecutor {
  private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(4);

  public static void execute(Runnable task) {
    POOL.execute(task);
  }

  /** Runs the task after delayMillis; at once when it is 0 or less. */
  public static void schedule(Runnable task, long delayMillis) {
    POOL.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
  }
}
