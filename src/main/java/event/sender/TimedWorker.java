/*
 * Base for scheduled senders; computeNextTime turns the subclass's time, retry delays and reset
 * flag into the next due time.
 */
package event.sender;

public abstract class TimedWorker {
  public long baseTime = 0;
  public boolean reset = false;
  public int delayIndex = 0;

  public abstract boolean sendEvents(String from);

  public abstract long[] getDelays();

  public abstract String getWorkerName();

  public abstract long getNextSendTime();

  public boolean isEnabled() {
    return false;
  }

  /**
   * Example: with delayIndex 3 and two delays, this returns baseTime plus the second delay. A set
   * reset clears itself and baseTime and returns 0.
   */
  public final long computeNextTime() {
    long delay = getNextSendTime();
    if (reset) {
      reset = false;
      baseTime = 0;
      delay = 0;
    } else {
      if (delayIndex > 0) {
        final long[] delays = getDelays();
        delay = delays[delayIndex % delays.length];
      }
    }

    return baseTime + delay;
  }
}
