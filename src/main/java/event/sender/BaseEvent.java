/*
 * Maps one event row between a cursor, ContentValues and JSON, and gives every subclass the id,
 * time, app and user columns. getColumns gives the schema that EventDatabase turns into a table,
 * fillValues gives the insert, readFromCursor reads a row back and fillJson builds the JSON of
 * each queried row.
 */
package event.sender;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row of an event table. Its own four columns come first; subclasses read theirs from index 4.
 */
public abstract class BaseEvent {
  public long id;
  public long time;
  public String appId;
  public String userUniqueId;

  /**
   * Reads by position, so the cursor's columns must come in getColumns order, as they do with
   * SELECT * on a table built from that list.
   */
  public int readFromCursor(Cursor cursor) {
    id = cursor.getLong(0);
    time = cursor.getLong(1);
    appId = cursor.getString(2);
    userUniqueId = cursor.getString(3);
    return 4;
  }

  /** Column name, type pairs. */
  public List<String> getColumns() {
    // Returns a new mutable list on each call, so an override can append its own name, type pairs.
    return new ArrayList<>(Arrays.asList("_id", "integer primary key autoincrement", "time", "integer",
        "app_id", "varchar", "user_unique_id", "varchar"));
  }

  public JSONObject fillJson(JSONObject json) throws JSONException {
    json.put("_id", id);
    json.put("time", time);
    json.put("app_id", appId);
    json.put("user_unique_id", userUniqueId);
    return json;
  }

  /**
   * No _id here, so SQLite's autoincrement assigns it on insert.
   */
  public void fillValues(ContentValues values) {
    values.put("time", time);
    values.put("app_id", appId);
    values.put("user_unique_id", userUniqueId);
  }

  public abstract String getTableName();

  public JSONObject toJsonObject() throws JSONException {
    return fillJson(new JSONObject());
  }

  @Override
  public String toString() {
    try {
      return fillJson(new JSONObject()).toString();
    } catch (JSONException e) {
      return getTableName();
    }
  }
}
