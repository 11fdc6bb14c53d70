/*
 * Logs each pack stage under the tag EventTracker with the stage first, which is the form
 * PackTest.tracked counts by prefix.
 */
package event.sender;

import util.Logger;

/**
 * Reports the stages of a pack: to_pack, send_success, send_fail.
 */
public final class EventTracker {
  public static final EventTracker instance = new EventTracker();

  public void track(String stage, PackEvent pack) {
    Logger.info("EventTracker", stage + " pack=" + pack.id + " count=" + pack.count);
  }
}
