/*
 * Tests the engine end to end through start and its timer, and checks the timing of TimedWorker
 * and PackEventSendWorker against fixed numbers.
 */
package event.sender;

import static event.sender.PackTest.await;
import static event.sender.PackTest.count;
import static event.sender.PackTest.events;
import static org.junit.Assert.assertEquals;

import endpoint.EventEndpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /** The README's example. */
  @Test
  public void startedEnginePacksAndUploadsByItself() throws Exception {
    EventEndpoint server = new EventEndpoint(0);
    // Points every OpenHostRequest at the local endpoint; the property is JVM-wide, so it stays
    // set for later tests.
    System.setProperty("open.host.base", server.base());
    Engine engine = new Engine(RuntimeEnvironment.getApplication(), "my_app", "user42");
    // Set before start; the inserts come after start, so a later timer tick must pick them up.
    engine.getConfig().delayMillis = 100;
    engine.start();
    EventDatabase db = engine.eventDatabase.getValue();
    for (int i = 0; i < 3; i++) {
      db.insertEvent(new CommonEvent("open", "{\"screen\":" + i + "}"));
    }

    // Both tables empty means every event was packed and every pack was uploaded and deleted.
    await(() -> count(db, "common_event") + count(db, "open_pack_event") == 0);
    assertEquals(3, events(server));
    engine.settings.enabled = false;
    db.insertEvent(new CommonEvent("open", "{}"));
    // Allows several ticks at the 100 ms delay; with settings.enabled false, none of them may pack
    // the new row.
    Thread.sleep(300);
    assertEquals(1, count(db, "common_event"));
    server.stop();
  }

  @Test
  public void timingTakesDelaysInTurnResetAndWindow() throws Exception {
    TimedWorker worker = new TimedWorker() {
      public boolean sendEvents(String from) {
        return false;
      }

      public long[] getDelays() {
        return new long[]{10, 20};
      }

      public String getWorkerName() {
        return "w";
      }

      public long getNextSendTime() {
        return 5;
      }
    };
    // With baseTime 100 and getNextSendTime 5, the first call gives 105; delayIndex 3 gives 120
    // and 2 gives 110, the base plus 20 or 10 from getDelays.
    worker.baseTime = 100;
    assertEquals(105, worker.computeNextTime());
    worker.delayIndex = 3;
    assertEquals(120, worker.computeNextTime());
    worker.delayIndex = 2;
    assertEquals(110, worker.computeNextTime());
    worker.reset = true;
    // reset yields 0 once, and the next call gives 10.
    assertEquals(0, worker.computeNextTime());
    assertEquals(10, worker.computeNextTime());

    Engine engine = PackTest.engine("app1");
    PackEventSendWorker send = new PackEventSendWorker(engine, "w");
    // The window opens 300 ms after lastTime: before it getNextSendTime gives fallbackDelay,
    // inside it gives lastTime, and with endTime before lastTime it gives fallbackDelay again.
    engine.getConfig().startTime = send.lastTime + 300;
    assertEquals(engine.getConfig().fallbackDelay, send.getNextSendTime());
    Thread.sleep(400);
    assertEquals(send.lastTime, send.getNextSendTime());
    engine.getConfig().endTime = send.lastTime - 1;
    assertEquals(engine.getConfig().fallbackDelay, send.getNextSendTime());
  }
}
