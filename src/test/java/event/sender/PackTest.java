/*
 * Checks that recorded common_event rows are moved into open_pack_event in batches even when
 * nothing can be sent. Also holds helpers the other tests import: an Engine factory, row counts, a
 * bounded run of sendEvents, a polling wait, the event total at the endpoint and a count of
 * tracked stages read from the log.
 */
package event.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import endpoint.EventEndpoint;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PackTest {
  static Engine engine(String appId) {
    return new Engine(RuntimeEnvironment.getApplication(), appId, "user1");
  }

  static int count(EventDatabase db, String table) {
    try (Cursor c = db.getDbHelper().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
      c.moveToNext();
      return c.getInt(0);
    }
  }

  @Test
  public void packsRecordedEventsInBatchesWithoutNetwork() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // No active network, so sendEvents returns false; the assertions below show that it still
    // packs.
    Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    Engine engine = engine("app1");
    engine.getConfig().batchSize = 2;
    EventDatabase db = engine.eventDatabase.getValue();
    // A second table in baseEventList, added before the database is first opened so that onCreate
    // creates it; the packs asserted below hold only the five common events.
    BaseEvent other = new BaseEvent() {
      public String getTableName() {
        return "other_event";
      }
    };
    db.baseEventList.add(other);
    db.insertEvent(other);
    for (int i = 0; i < 5; i++) {
      CommonEvent event = new CommonEvent("e", "p");
      // The distinct times 1 to 5 let the expected details show both order and grouping.
      event.time = i + 1;
      db.insertEvent(event);
    }

    PackEventSendWorker worker = new PackEventSendWorker(engine, "w");
    assertFalse(run(worker));

    assertEquals(0, count(db, "common_event"));
    StringBuilder packs = new StringBuilder();
    try (Cursor c = db.getDbHelper().getReadableDatabase().rawQuery(db.buildQuerySql("open_pack_event", 10), null)) {
      while (c.moveToNext()) {
        PackEvent pack = new PackEvent();
        pack.readFromCursor(c);
        assertEquals("app1", pack.appId);
        packs.append(pack.count).append(pack.eventDetails);
      }
    }
    String e = "{\"event_name\":\"e\",\"event_params\":\"p\",\"event_time\":%d}";
    // batchSize 2 and five events give packs of 2, 2 and 1 in _id order, each detail array in
    // insert order: times 1 and 2, then 3 and 4, then 5.
    assertEquals(String.format("2[" + e + "," + e + "]2[" + e + "," + e + "]1[" + e + "]", 1, 2, 3, 4, 5),
        packs.toString());

    db.insertEvent(new CommonEvent("e", "p"));
    // With the pack table gone packing fails, and the new common_event row must stay in place.
    db.getDbHelper().getWritableDatabase().execSQL("DROP TABLE open_pack_event");
    assertFalse(run(worker));
    assertEquals(1, count(db, "common_event"));
  }

  /** Fails when the run hangs. */
  static boolean run(PackEventSendWorker worker) throws Exception {
    // Runs on the common pool, so a hang fails with a TimeoutException after 10 s instead of
    // blocking the test.
    return CompletableFuture.supplyAsync(() -> worker.sendEvents("test")).get(10, TimeUnit.SECONDS);
  }

  /** Waits up to 10 s. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // 200 polls of 50 ms each; on timeout it returns quietly, and the caller's next assertion
    // fails.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
  }

  static int events(EventEndpoint server) {
    // optJSONArray gives null when there is no events array, but the endpoint keeps only uploads
    // that have a non-empty one.
    return server.uploads.stream().mapToInt(u -> u.optJSONArray("events").length()).sum();
  }

  /** How often the stage was tracked. */
  static long tracked(String stage) {
    // Matches by prefix, relying on EventTracker putting the stage first in each message.
    return ShadowLog.getLogsForTag("EventTracker").stream().filter(l -> l.msg.startsWith(stage)).count();
  }
}
