/*
 * Adds four columns to the base ones for a pack: how many common_event rows it holds, the highest
 * such id, their ids and their JSON details. fillValues stores the two arrays as JSON text, and
 * readFromCursor parses them back from columns 6 and 7, after the count and max id in 4 and 5.
 */
package event.sender;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;

/**
 * Pack of common_event rows stored in open_pack_event until its upload succeeds.
 */
public final class PackEvent extends BaseEvent {
  public int count;
  public long maxCommonEventId;
  public JSONArray eventIds;
  public JSONArray eventDetails;

  @Override
  public int readFromCursor(Cursor cursor) {
    super.readFromCursor(cursor);
    count = cursor.getInt(4);
    maxCommonEventId = cursor.getLong(5);
    try {
      eventIds = new JSONArray(cursor.getString(6));
      eventDetails = new JSONArray(cursor.getString(7));
    } catch (JSONException e) {
      // A parse failure is only logged; an array that wasn't parsed keeps its previous value,
      // which is null on a new PackEvent.
      Logger.error("PackEvent", "readFromCursor failed", e);
    }
    return 8;
  }

  @Override
  public List<String> getColumns() {
    // Appends after the base pairs, so the column order matches the indexes readFromCursor uses.
    List<String> result = super.getColumns();
    result.add("count");
    result.add("integer");
    result.add("max_common_event_id");
    result.add("integer");
    result.add("event_ids");
    result.add("text");
    result.add("event_details");
    result.add("text");
    return result;
  }

  @Override
  public JSONObject fillJson(JSONObject json) throws JSONException {
    super.fillJson(json);
    json.put("count", count);
    json.put("max_common_event_id", maxCommonEventId);
    json.put("event_ids", eventIds);
    return json;
  }

  @Override
  public void fillValues(ContentValues values) {
    super.fillValues(values);
    values.put("count", count);
    values.put("max_common_event_id", maxCommonEventId);
    // JSONArray.toString gives the text that readFromCursor parses back.
    values.put("event_ids", String.valueOf(eventIds));
    values.put("event_details", String.valueOf(eventDetails));
  }

  @Override
  public String getTableName() {
    return "open_pack_event";
  }
}
