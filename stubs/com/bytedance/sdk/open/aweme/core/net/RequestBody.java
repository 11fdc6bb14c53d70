// Stand-in for the outside SDK's request body type, which can't be had here.
package com.bytedance.sdk.open.aweme.core.net;

public class RequestBody {
  public final String contentType;
  public final byte[] content;

  public RequestBody(String contentType, byte[] content) {
    this.contentType = contentType;
    this.content = content;
  }
}
