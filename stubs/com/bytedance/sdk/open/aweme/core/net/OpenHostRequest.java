// Stand-in for the outside SDK's request, which can't be had here. The system property
// open.host.base (e.g. http://127.0.0.1:8080) takes the place of the URL's scheme, host and port.
package com.bytedance.sdk.open.aweme.core.net;

public final class OpenHostRequest {
  public final String url;
  public final String method;
  public final RequestBody body;

  private OpenHostRequest(Builder builder) {
    String base = System.getProperty("open.host.base");
    this.url = base == null ? builder.url : builder.url.replaceFirst("^[a-z]+://[^/]+", base);
    this.method = builder.method;
    this.body = builder.body;
  }

  public static final class Builder {
    private final String url;
    private String method = "GET";
    private RequestBody body;

    public Builder(String url) {
      this.url = url;
    }

    public Builder post(RequestBody body) {
      this.method = "POST";
      this.body = body;
      return this;
    }

    /** The outside SDK adds its common parameters; the stand-in has none. */
    public Builder addHostCommonParams(boolean add) {
      return this;
    }

    public OpenHostRequest build() {
      return new OpenHostRequest(this);
    }
  }
}
