/*
 * Holds one named event and its parameter string, and maps it to and from a database row, row
 * values and JSON on top of the fields BaseEvent handles.
 */
package event.sender;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event stored in the common_event table with its name and parameters.
 */
public final class CommonEvent extends BaseEvent {
  public String eventName;
  public String params;

  public CommonEvent(String eventName, String params) {
    this.eventName = eventName;
    this.params = params;
  }

  @Override
  public int readFromCursor(Cursor cursor) {
    super.readFromCursor(cursor);
    // Reads indexes 4 and 5, so the base columns must fill indexes 0 to 3; the returned 6 is the
    // column count for this type.
    eventName = cursor.getString(4);
    params = cursor.getString(5);
    return 6;
  }

  @Override
  public List<String> getColumns() {
    // Columns are appended as name and type pairs after the base class's pairs.
    List<String> result = super.getColumns();
    result.add("event");
    result.add("varchar");
    result.add("params");
    result.add("varchar");
    return result;
  }

  @Override
  public JSONObject fillJson(JSONObject json) throws JSONException {
    super.fillJson(json);
    json.put("event", eventName);
    json.put("params", params);
    return json;
  }

  @Override
  public void fillValues(ContentValues values) {
    super.fillValues(values);
    values.put("event", eventName);
    values.put("params", params);
  }

  @Override
  public String getTableName() {
    return "common_event";
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    // Uses keys event_name, event_params and event_time, unlike fillJson, and leaves out the base
    // fields.
    final JSONObject object = new JSONObject();
    object.put("event_name", eventName);
    object.put("event_params", params);
    object.put("event_time", time);
    return object;
  }
}
