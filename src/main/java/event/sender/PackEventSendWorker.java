/*
 * Packs stored common events into pack rows and uploads them. sendEvents first records each
 * table's highest _id. It then repeatedly moves up to one batch of common_event rows into an
 * open_pack_event row, inserting and deleting in one transaction, until nothing more is packed.
 * Next it loads up to queryLimit pack rows and hands each one that is not already uploading to
 * TaskExecutor. Each upload's callback clears sendingIds and marks the pack through
 * updatePackEvent.
 */
package event.sender;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest;
import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse;

import http.HttpClient;

import request.JsonRequestBody;

import util.Logger;
import util.NetworkUtils;
import util.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PackEventSendWorker extends TimedWorker {
  public final Engine engine;
  public long lastTime;
  /**
   * Pack row ids whose upload is running; the value is always 0 and unused.
   */
  public final ConcurrentHashMap<Long, Integer> sendingIds;
  /**
   * Pack row ids that uploaded successfully; only the success callback adds to it.
   */
  public final ConcurrentHashMap<Long, Integer> sentIds;
  public final String workerName;

  public PackEventSendWorker(Engine engine, String workerName) {
    this.engine = engine;
    this.workerName = workerName;
    // Starts at construction time from the engine's time source; getNextSendTime returns it inside
    // the send window.
    this.lastTime = engine.getTimeSource().getCurrentTime();
    this.sendingIds = new ConcurrentHashMap<>();
    this.sentIds = new ConcurrentHashMap<>();
  }

  @Override
  public long[] getDelays() {
    // A single entry, so every retry index in computeNextTime maps to the same configured delay.
    return new long[]{engine.getConfig().delayMillis};
  }

  @Override
  public String getWorkerName() {
    return workerName;
  }

  @Override
  public synchronized boolean sendEvents(String from) {
    Logger.info("SendWorker", "run from " + from);
    final EventDatabase db = this.engine.eventDatabase.getValue();
    final int batchSize = this.engine.getConfig().batchSize;
    // highest row id of each table when the run starts; only rows up to it get packed
    HashMap<String, Long> maxIds = new HashMap<>();
    SQLiteDatabase database = null;
    try {
      database = db.getDbHelper().getReadableDatabase();
      for (BaseEvent event : db.baseEventList) {
        Cursor cursor = null;
        try {
          cursor = database.rawQuery("SELECT  MAX(_id) FROM " + event.getTableName(), null);
          if (cursor.moveToNext()) {
            maxIds.put(event.getTableName(), cursor.getLong(0));
          }
        } catch (Throwable e) {
          Logger.error("OpenEventDBStore", "queryEventByPriority failed", e);
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    } catch (Throwable e) {
      Logger.error("OpenEventDBStore", "packData failed", e);
    } finally {
      db.closeDatabase(database);
    }
    // Only the continue after a saved pack repeats the loop; every other path returns.
    while (true) {
      // fill one batch from the tables in order until the batch size is reached
      HashMap<String, EventDatabase.QueryResult> queryResults = new HashMap<>(db.baseEventList.size());
      SQLiteDatabase readableDatabase = null;
      try {
        readableDatabase = db.getDbHelper().getReadableDatabase();
        int tableIndex = 0;
        int limit = batchSize;
        // Example with batchSize 100: the first table returns 40 rows, so limit drops to 60 and
        // the next table is queried. If that one returns 60, limit reaches 0 and the loop stops
        // without moving on.
        while (limit > 0 && tableIndex < db.baseEventList.size()) {
          BaseEvent event = db.baseEventList.get(tableIndex);
          Long maxId = maxIds.get(event.getTableName());
          EventDatabase.QueryResult result;
          // A missing or negative max id passes null, so that query is not capped at the
          // start-of-run snapshot.
          if (maxId != null && maxId >= 0L) {
            result = db.queryEvents(readableDatabase, event, batchSize, limit, maxId);
          } else {
            result = db.queryEvents(readableDatabase, event, batchSize, limit, null);
          }
          queryResults.put(event.getTableName(), result);
          limit -= result.rows.size();
          if (limit > 0) {
            tableIndex++;
          }
        }
      } catch (Throwable e) {
        Logger.error("OpenEventDBStore", "packData failed", e);
      } finally {
        db.closeDatabase(readableDatabase);
      }
      if (!queryResults.isEmpty()) {
        Iterator<Map.Entry<String, EventDatabase.QueryResult>> iterator = queryResults.entrySet().iterator();
        boolean hasEvents = false;
        while (iterator.hasNext()) {
          Map.Entry<String, EventDatabase.QueryResult> next = iterator.next();
          if (!next.getValue().rows.isEmpty()) {
            hasEvents = true;
            break;
          }
        }
        // Rows in other tables also set hasEvents, but only common_event rows are packed; without
        // those the run goes on to sending.
        if (hasEvents) {
          PackEvent packEvent = new PackEvent();
          EventDatabase.QueryResult commonEventQueryResult = queryResults.get("common_event");
          if (commonEventQueryResult != null && !commonEventQueryResult.rows.isEmpty()) {
            // Pack time comes from the system clock, not from the engine's time source.
            packEvent.time = System.currentTimeMillis();
            packEvent.appId = db.appId;
            packEvent.count = commonEventQueryResult.rows.size();
            packEvent.maxCommonEventId = commonEventQueryResult.maxId;
            packEvent.eventIds = new JSONArray();
            packEvent.eventDetails = new JSONArray();
            for (EventDatabase.EventRow row : commonEventQueryResult.rows) {
              packEvent.eventIds.put(row.eventId);
              packEvent.eventDetails.put(row.eventJson);
            }
            try {
              SQLiteDatabase writableDatabase = db.getDbHelper().getWritableDatabase();
              writableDatabase.beginTransaction();
              ContentValues values = new ContentValues();
              packEvent.fillValues(values);
              packEvent.id = writableDatabase.insert("open_pack_event", null, values);
              // insert returns a negative id on failure; throwing skips the delete, so the events
              // stay in common_event.
              if (packEvent.id < 0L) {
                Logger.error("OpenEventDBStore", "insertPackEvent fail");
                throw new SQLiteException("insertPackEvent fail");
              }
              // Deleting in the same transaction as the insert means each event is in either the
              // table or a pack, not both.
              writableDatabase.execSQL("DELETE FROM common_event WHERE _id<=" + packEvent.maxCommonEventId);
              Logger.debug("OpenEventDBStore",
                  "deleteEventSQL maxCommonEventId=" + packEvent.maxCommonEventId + " count=" + packEvent.count);
              writableDatabase.setTransactionSuccessful();
              EventTracker.instance.track("to_pack", packEvent);
              // Goes on to pack the next batch; the finally block still runs first.
              continue;
            } catch (Throwable e) {
              Logger.error("OpenEventDBStore", "savePackAndDeleteEvent failed", e);
            } finally {
              db.closeDatabase(null);
            }
          }
        }
      }
      // Packing happens even offline; only the upload needs a network, and the run then returns
      // false.
      if (!NetworkUtils.isNetworkAvailable(engine.context)) {
        Logger.info("SendWorker", "sendPackEvent network not available");
        return false;
      }
      final int queryLimit = engine.getConfig().queryLimit;
      final ArrayList<PackEvent> packEventList = new ArrayList<>();
      SQLiteDatabase packDatabase = null;
      try {
        packDatabase = db.getDbHelper().getReadableDatabase();
        // queryLimit caps how many pack rows one run can dispatch.
        Cursor cursor = packDatabase.rawQuery(db.buildQuerySql("open_pack_event", queryLimit), null);
        while (cursor.moveToNext()) {
          PackEvent packEvent = new PackEvent();
          packEvent.readFromCursor(cursor);
          packEventList.add(packEvent);
        }
        cursor.close();
      } catch (Throwable e) {
        Logger.error("OpenEventDBStore", "queryPackEventList failed", e);
      } finally {
        db.closeDatabase(packDatabase);
      }
      if (packEventList.isEmpty()) {
        return false;
      }
      for (PackEvent packEvent : packEventList) {
        // The id is marked before scheduling, so a later run skips packs whose upload is still
        // going.
        if (sendingIds.containsKey(packEvent.id)) continue;
        sendingIds.put(packEvent.id, 0);
        // Uploads run asynchronously, so sendEvents returns before any result is known.
        TaskExecutor.execute(new Runnable() {
          @Override
          public void run() {
            sendPackEvent(packEvent, from, new SendCallback() {
              @Override
              public void onSuccess() {
                // Clearing the in-flight mark lets a later run load the pack again if it is still
                // stored.
                sendingIds.remove(packEvent.id);
                sentIds.put(packEvent.id, 0);
                Logger.info("SendWorker",
                    "sendPackEvent=" + packEvent.id + "  success. packEvent=" + packEvent);
                db.updatePackEvent(packEvent, true);
                EventTracker.instance.track("send_success", packEvent);
              }

              @Override
              public void onFail(int code, String errMsg) {
                sendingIds.remove(packEvent.id);
                Logger.info("SendWorker", "sendPackEvent=" + packEvent.id + " fail. packEvent=" + packEvent);
                db.updatePackEvent(packEvent, false);
                EventTracker.instance.track("send_fail", packEvent);
              }
            });
          }
        });
      }
      // True means at least one pack row was loaded, even if every one was already uploading.
      return true;
    }
  }

  @Override
  public long getNextSendTime() {
    final long now = engine.getTimeSource().getCurrentTime();
    final long startTime = engine.getConfig().startTime;
    final long endTime = engine.getConfig().endTime;

    // Outside the window from startTime to endTime the configured fallback is returned. For
    // example, with startTime 1000, endTime 2000 and now 2500, the result is fallbackDelay.
    if (startTime > now || endTime < now) {
      return engine.getConfig().fallbackDelay;
    }

    return this.lastTime;
  }

  @Override
  public boolean isEnabled() {
    return engine.settings.enabled;
  }

  private void sendPackEvent(final PackEvent packEvent, String from, SendCallback callback) {
    // An empty pack is reported as failure code -1 without any request.
    if (packEvent.eventDetails == null || packEvent.eventDetails.length() == 0) {
      callback.onFail(-1, "uploadEvents is empty");
      return;
    }
    OpenHostResponse resp = null;
    try {
      final JSONObject postData = new JSONObject();
      // The body carries user, device, OS and app fields, with events as the pack's stored JSON
      // array.
      postData.put("user_unique_id", engine.settings.userUniqueId.getValue());
      postData.put("device_model", Build.MODEL);
      postData.put("os_version", Build.VERSION.RELEASE);
      postData.put("app_id", engine.settings.getAppId());
      postData.put("app_name", "");
      postData.put("events", packEvent.eventDetails);

      // Posts the JSON body with the host's common parameters added.
      OpenHostRequest req = new OpenHostRequest.Builder("https://open.douyin.com/api/douyin/v1/client_event/upload_event/")
          .post(new JsonRequestBody(postData))
          .addHostCommonParams(true)
          .build();

      resp = HttpClient.getClient(engine.context).execute(req);
    } catch (Exception e) {
      // a failed request leaves resp null and is reported below
    }
    // Success needs both an HTTP success and status_code 0 in the body; a missing status_code
    // reads as -1 and fails.
    if (resp != null && resp.isSuccessful()) {
      JSONObject jsonBody = resp.body != null ? resp.body.jsonBody() : null;
      // With no JSON body, statusCode stays null and the callback gets -1 and a null message.
      Integer statusCode = jsonBody != null ? jsonBody.optInt("status_code", -1) : null;
      String statusMsg = jsonBody != null ? jsonBody.optString("status_message") : null;
      if (statusCode != null && statusCode == 0) {
        callback.onSuccess();
      } else {
        Logger.error("SendWorker", "sendPackEvent fail. statusCode=" + statusCode + " statusMsg=" + statusMsg);
        callback.onFail(statusCode != null ? statusCode : -1, statusMsg);
      }
    } else {
      Logger.error("SendWorker", "sendPackEvent fail", resp != null ? resp.throwable : null);
      // Transport failures pass the response code and message, or -1 and an empty string when
      // there is no response.
      callback.onFail(resp != null ? resp.code : -1, resp != null && resp.message != null ? resp.message : "");
    }
  }

  /**
   * sendPackEvent calls exactly one of these methods on each path.
   */
  public interface SendCallback {
    void onSuccess();

    void onFail(int code, String errMsg);
  }
}
