/*
 * Serializes the JSON object once, at construction, into UTF-8 bytes with a matching content type,
 * so later changes to the object are not sent.
 */
package request;

import com.bytedance.sdk.open.aweme.core.net.RequestBody;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** A request body of the object's JSON, UTF-8. */
public final class JsonRequestBody extends RequestBody {
  public JsonRequestBody(JSONObject json) {
    super("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
  }
}
