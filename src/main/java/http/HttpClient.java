/*
 * Runs one OpenHostRequest over HttpURLConnection and wraps the status, message and body bytes in
 * an OpenHostResponse. getClient returns the same instance whatever context it is given.
 */
package http;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest;
import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends requests with HttpURLConnection.
 */
public final class HttpClient {
  private static final HttpClient CLIENT = new HttpClient();

  public static HttpClient getClient(Context context) {
    return CLIENT;
  }

  /** Throws on an I/O failure. */
  public OpenHostResponse execute(OpenHostRequest request) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
    connection.setRequestMethod(request.method);
    // Only a request with a body writes output, sent with the body's own content type; a GET sends
    // none.
    if (request.body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", request.body.contentType);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(request.body.content);
      }
    }
    int code = connection.getResponseCode();
    // From status 400 up the body comes from the error stream, which may be null and then gives an
    // empty body; 2xx and 3xx read the normal stream.
    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
    byte[] body = in == null ? new byte[0] : in.readAllBytes();
    return new OpenHostResponse(code, connection.getResponseMessage(), new OpenHostResponse.Body(body));
  }
}
