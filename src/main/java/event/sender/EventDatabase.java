/*
 * Owns the SQLite file behind the sender. Its tables come from the getColumns of each entry in
 * baseEventList, plus PackEvent, and are created when the helper first opens the database.
 * insertEvent stamps an event with time, app and user before the insert, queryEvents reads the
 * oldest rows of one table into JSON, and updatePackEvent removes an uploaded pack from
 * open_pack_event.
 */
package event.sender;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store of the event tables and of open_pack_event.
 */
public final class EventDatabase {
  public final String appId;
  /** Tables that get packed; each entry also serves as the row read by queryEvents. */
  public final List<BaseEvent> baseEventList = new ArrayList<>();
  private final Engine engine;
  private final SQLiteOpenHelper dbHelper;

  public EventDatabase(Engine engine) {
    this.engine = engine;
    this.appId = engine.settings.getAppId();
    // The default packed table. More can be added to baseEventList, but only before the file is
    // first opened, since onCreate runs only when the database is created.
    baseEventList.add(new CommonEvent(null, null));
    dbHelper = new SQLiteOpenHelper(engine.context, "event_sender.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        for (BaseEvent event : baseEventList) {
          createTable(db, event);
        }
        createTable(db, new PackEvent());
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
  }

  private static void createTable(SQLiteDatabase db, BaseEvent event) {
    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + event.getTableName() + " (");
    List<String> columns = event.getColumns();
    // Steps two at a time over name, type pairs; for BaseEvent's own list this gives "CREATE TABLE
    // IF NOT EXISTS t (_id integer primary key autoincrement, time integer, app_id varchar,
    // user_unique_id varchar)".
    for (int i = 0; i < columns.size(); i += 2) {
      sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(' ').append(columns.get(i + 1));
    }
    db.execSQL(sql.append(')').toString());
  }

  public SQLiteOpenHelper getDbHelper() {
    return dbHelper;
  }

  /** Records an event; returns its row id, or -1 when the insert failed. */
  public long insertEvent(BaseEvent event) {
    // A time the caller set is kept, as the tests set times 1 to 5; only 0 is replaced by now.
    if (event.time == 0) {
      event.time = engine.getTimeSource().getCurrentTime();
    }
    // Overwrites whatever the caller set, so every row carries this engine's app id and the user
    // id current at insert time.
    event.appId = appId;
    event.userUniqueId = engine.settings.userUniqueId.getValue();
    ContentValues values = new ContentValues();
    event.fillValues(values);
    return dbHelper.getWritableDatabase().insert(event.getTableName(), null, values);
  }

  /** The oldest rows of the table, at most limit, none above maxId unless it is null. */
  public QueryResult queryEvents(SQLiteDatabase db, BaseEvent event, int batchSize, int limit, Long maxId)
      throws JSONException {
    QueryResult result = new QueryResult();
    // Sorted by _id ascending with LIMIT limit; with maxId 7 only ids up to 7 qualify, and a null
    // maxId drops the WHERE clause.
    try (Cursor cursor = db.query(event.getTableName(), null, maxId == null ? null : "_id<=?",
        maxId == null ? null : new String[]{maxId.toString()}, null, null, "_id", String.valueOf(limit))) {
      while (cursor.moveToNext()) {
        // The passed event is reused as a row buffer, and each row overwrites its fields;
        // toJsonObject makes a new JSONObject per row, so the stored rows don't share state.
        event.readFromCursor(cursor);
        result.rows.add(new EventRow(event.id, event.toJsonObject()));
        // Because of the ordering, the last row read has the largest id; with no rows maxId stays
        // 0.
        result.maxId = event.id;
      }
    }
    return result;
  }

  public String buildQuerySql(String table, int limit) {
    // The table name and limit go straight into the SQL text, so table must be one of the known
    // table names.
    return "SELECT * FROM " + table + " ORDER BY _id LIMIT " + limit;
  }

  /** Ends the thread's open transaction, committed if marked successful; the connection stays open. */
  public void closeDatabase(SQLiteDatabase db) {
    SQLiteDatabase database = db != null ? db : dbHelper.getWritableDatabase();
    // endTransaction commits only if setTransactionSuccessful was called, and otherwise rolls
    // back; the check avoids the exception endTransaction throws when no transaction is open.
    if (database.inTransaction()) {
      database.endTransaction();
    }
  }

  /** An uploaded pack is deleted; a failed one stays for a later run. */
  public void updatePackEvent(PackEvent pack, boolean success) {
    if (success) {
      dbHelper.getWritableDatabase().delete("open_pack_event", "_id=?", new String[]{String.valueOf(pack.id)});
    }
  }

  public static final class QueryResult {
    public final List<EventRow> rows = new ArrayList<>();
    public long maxId;
  }

  public static final class EventRow {
    public final long eventId;
    public final JSONObject eventJson;

    EventRow(long eventId, JSONObject eventJson) {
      this.eventId = eventId;
      this.eventJson = eventJson;
    }
  }
}
