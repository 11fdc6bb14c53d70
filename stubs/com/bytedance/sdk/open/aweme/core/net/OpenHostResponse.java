// Stand-in for the outside SDK's response, which can't be had here.
package com.bytedance.sdk.open.aweme.core.net;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenHostResponse {
  public final int code;
  public final String message;
  public final Body body;
  public Throwable throwable;

  public OpenHostResponse(int code, String message, Body body) {
    this.code = code;
    this.message = message;
    this.body = body;
  }

  public boolean isSuccessful() {
    return code >= 200 && code < 300;
  }

  public static final class Body {
    private final byte[] content;

    public Body(byte[] content) {
      this.content = content;
    }

    /** The body's JSON object, or null when it isn't one. */
    public JSONObject jsonBody() {
      try {
        return new JSONObject(new String(content, StandardCharsets.UTF_8));
      } catch (JSONException e) {
        return null;
      }
    }
  }
}
