// Stand-in for the event upload endpoint, which can't be had here: a server on 127.0.0.1 that
// keeps and prints each POSTed upload with an app_id and a non-empty events array.
package endpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventEndpoint {
  /** The uploads taken, in order. */
  public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  /** Port 0 takes a free one. */
  public EventEndpoint(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Scheme, host and port, for open.host.base. */
  public String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    JSONObject answer = new JSONObject();
    try {
      JSONObject upload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      JSONArray events = upload.optJSONArray("events");
      if (upload.optString("app_id").isEmpty() || events == null || events.length() == 0) {
        answer.put("status_code", 1).put("status_message", "app_id and events are required");
      } else {
        uploads.add(upload);
        System.out.println("EventEndpoint received " + upload);
        answer.put("status_code", 0);
      }
    } catch (JSONException e) {
      answer = new JSONObject(Map.of("status_code", 2, "status_message", "body is not JSON"));
    }
    byte[] content = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, content.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(content);
    }
  }
}
