/*
 * Tests uploads against a local EventEndpoint started fresh for each test, whose base replaces the
 * request URL's host through open.host.base. Each test waits for the tracked send stages after
 * sendEvents returns before it checks the tables and the endpoint, since uploads may finish later.
 */
package event.sender;

import static event.sender.PackTest.await;
import static event.sender.PackTest.count;
import static event.sender.PackTest.engine;
import static event.sender.PackTest.events;
import static event.sender.PackTest.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import endpoint.EventEndpoint;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  EventEndpoint server;

  @Before
  public void startServer() throws Exception {
    server = new EventEndpoint(0);
    System.setProperty("open.host.base", server.base());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void uploadsEachPackOnce() throws Exception {
    Engine engine = engine("app1");
    // Three events at batch size 2 give two packs, so two uploads holding 3 events in all.
    engine.getConfig().batchSize = 2;
    EventDatabase db = engine.eventDatabase.getValue();
    for (int i = 0; i < 3; i++) {
      db.insertEvent(new CommonEvent("e", "p"));
    }
    PackEventSendWorker worker = new PackEventSendWorker(engine, "w");
    assertTrue(worker.sendEvents("test"));
    await(() -> tracked("send_success") == 2);
    assertEquals(0, count(db, "open_pack_event"));
    assertEquals(2, server.uploads.size());
    assertEquals(3, events(server));
    JSONObject upload = server.uploads.get(0);
    assertEquals("user1", upload.getString("user_unique_id"));
    assertEquals("app1", upload.getString("app_id"));
    assertTrue(upload.has("device_model") && upload.has("os_version"));
  }

  @Test
  public void failedPacksStayForALaterRun() throws Exception {
    // An empty app id makes the endpoint answer status_code 1 even with HTTP 200, and the test
    // expects that to be tracked as send_fail.
    Engine rejected = engine("");
    EventDatabase db = rejected.eventDatabase.getValue();
    db.insertEvent(new CommonEvent("e", "p"));
    PackEventSendWorker worker = new PackEventSendWorker(rejected, "w");
    assertTrue(worker.sendEvents("test"));
    await(() -> tracked("send_fail") == 1);
    // The second failure, this time with nothing listening.
    server.stop();
    assertTrue(worker.sendEvents("test"));
    await(() -> tracked("send_fail") == 2);
    // After two failures no id may remain in sendingIds, and the pack row stays for a later run.
    assertTrue(worker.sendingIds.isEmpty());
    assertEquals(1, count(db, "open_pack_event"));

    startServer();
    // A new engine with app1 uses the same database file, so it finds the pack left behind and
    // uploads it once the new server is up.
    assertTrue(new PackEventSendWorker(engine("app1"), "w").sendEvents("test"));
    await(() -> tracked("send_success") == 1);
    assertEquals(0, count(db, "open_pack_event"));
    assertEquals(1, server.uploads.size());
  }
}
