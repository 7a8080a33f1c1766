/*
 * Stand-in for the SupportDesk server's push-registration endpoint, POST /livechat/push.php, on
 * 127.0.0.1. It is started with the agent sessions it knows, each a PHPSESSID cookie value and the
 * user id it signs in. register keeps token -> user and answers {"user_id", "expires_at": now + 30
 * days}, or 401 for an unknown or missing session; revoke drops the token.
 * Run: java stubs/supportdesk/PushServer.java PORT SESSION=USER_ID...
 */
package supportdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PushServer {
  public final Map<String, Integer> tokens = new ConcurrentHashMap<>();
  private final Map<String, Integer> sessions;
  private final HttpServer http;

  public PushServer(int port, Map<String, Integer> sessions) throws IOException {
    this.sessions = sessions;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/livechat/push.php", this::handle);
    http.start();
  }

  public int port() { return http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String action = field(body, "action"), token = field(body, "token"), answer = "{}";
    int status = 400;
    if (token == null || token.isEmpty()) status = 400;
    else if ("revoke".equals(action)) { tokens.remove(token); status = 200; }
    else if ("register".equals(action)) {
      Integer user = sessions.get(field(exchange.getRequestHeaders().getFirst("Cookie"), "PHPSESSID"));
      if (user == null) status = 401;
      else {
        tokens.put(token, user);
        status = 200;
        answer = "{\"user_id\":" + user + ",\"expires_at\":\"" + Instant.now().plus(Duration.ofDays(30)) + "\"}";
      }
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  /** A JSON string member ("name":"value") of the body, or a cookie (name=value) of a Cookie header. */
  private static String field(String text, String name) {
    if (text == null) return null;
    Matcher m = Pattern.compile("(?:\"" + Pattern.quote(name) + "\"\\s*:\\s*\"|(?:^|;\\s*)" + Pattern.quote(name) + "=)([^\";]*)").matcher(text);
    return m.find() ? m.group(1) : null;
  }

  public static void main(String[] args) throws IOException {
    Map<String, Integer> sessions = new HashMap<>();
    for (int i = 1; i < args.length; i++) sessions.put(args[i].substring(0, args[i].indexOf('=')), Integer.valueOf(args[i].substring(args[i].indexOf('=') + 1)));
    System.out.println("Push endpoint on http://127.0.0.1:" + new PushServer(Integer.parseInt(args[0]), sessions).port() + "/livechat/push.php");
  }
}
