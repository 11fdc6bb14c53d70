/*
 * Ties the sender together: the event database is built lazily through a Holder, the config and
 * time source are shared with the workers, and start hands a PackEventSendWorker to a timer task
 * on TaskExecutor that reschedules itself. Each tick sends only when the worker is enabled, then
 * restarts the worker's timing from the current time and advances its delay index.
 */
package event.sender;

import android.content.Context;

import util.TaskExecutor;

/**
 * Entry point of the library: holds the settings, the config and the event database, and starts
 * the worker that packs and uploads events.
 */
public final class Engine {
  public final Context context;
  public final Settings settings;
  /**
   * Built on the first getValue, so an Engine can be constructed without opening any database.
   */
  public final Holder<EventDatabase> eventDatabase = new Holder<>(null) {
    @Override
    protected EventDatabase create() {
      return new EventDatabase(Engine.this);
    }
  };
  private final Config config = new Config();
  private final TimeSource timeSource = new TimeSource();

  public Engine(Context context, String appId, String userUniqueId) {
    this.context = context;
    this.settings = new Settings(appId, userUniqueId);
  }

  public Config getConfig() {
    return config;
  }

  public TimeSource getTimeSource() {
    return timeSource;
  }

  /** Creates the send worker and runs it on TimedWorker's timing; set the config before. */
  public void start() {
    schedule(new PackEventSendWorker(this, "pack_event_send"));
  }

  private void schedule(final TimedWorker worker) {
    // The delay is the worker's next time minus now, computed each time schedule is called, so it
    // already reflects the baseTime and delayIndex set by the previous tick.
    TaskExecutor.schedule(new Runnable() {
      @Override
      public void run() {
        if (worker.isEnabled()) {
          worker.sendEvents("timer");
        }
        // Set after sendEvents returns, so the next delay counts from the end of this run, not its
        // start.
        worker.baseTime = timeSource.getCurrentTime();
        worker.delayIndex++;
        // Reschedules on every tick, so the timer keeps running while the worker is disabled.
        schedule(worker);
      }
    }, worker.computeNextTime() - timeSource.getCurrentTime());
  }

  /** A value made on first use. */
  public static class Holder<T> {
    private T value;

    Holder(T value) {
      this.value = value;
    }

    protected T create() {
      return null;
    }

    /**
     * Synchronized so that concurrent first callers get one instance. When create returns null, as
     * the base one does, the next call tries again, so a Holder built with null and not overridden
     * always gives null.
     */
    public synchronized T getValue() {
      if (value == null) {
        value = create();
      }
      return value;
    }
  }

  public static final class Settings {
    public boolean enabled = true;
    public final Holder<String> userUniqueId;
    private final String appId;

    Settings(String appId, String userUniqueId) {
      this.appId = appId;
      this.userUniqueId = new Holder<>(userUniqueId);
    }

    public String getAppId() {
      return appId;
    }
  }

  /** Set before start. */
  public static final class Config {
    public long delayMillis = 30000;
    public int batchSize = 100;
    public int queryLimit = 10;
    /** The window of getNextSendTime; by default always open. */
    public long startTime = 0;
    public long endTime = Long.MAX_VALUE;
    public long fallbackDelay = 60000;
  }

  public static final class TimeSource {
    /** Wall-clock milliseconds. */
    public long getCurrentTime() {
      return System.currentTimeMillis();
    }
  }
}
