package com.fennenor.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PushClient {
  private PushClient() {}

  /** Keeps the token and, while background notifications are on, registers it with the server. */
  static void refresh(Context context, String token) {
    PushStore store = new PushStore(context);
    if (token != null) store.setToken(token);
    if (store.enabled() && token != null) post(context, store, "register", token);
  }

  static void revoke(Context context) {
    PushStore store = new PushStore(context);
    store.setCredentials(null);
    String token = store.token();
    if (token != null) post(context, store, "revoke", token);
    BackgroundBridge.availabilityChanged();
  }

  static boolean allowed(Context context) { return context.getSystemService(NotificationManager.class).areNotificationsEnabled(); }

  static void message(Context context, String text) {
    Context app = context.getApplicationContext();
    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, text, Toast.LENGTH_LONG).show());
  }

  /**
   * Sends the action off the main thread with the signed-in agent's dashboard cookies. Only a
   * register answer is kept: a 200 becomes the credentials, anything else is told to the user.
   */
  private static void post(Context context, PushStore store, String action, String token) {
    String cookies = CookieManager.getInstance().getCookie(MainActivity.DASHBOARD);
    String body = "{\"action\":" + JSONObject.quote(action) + ",\"token\":" + JSONObject.quote(token) + "}";
    boolean register = "register".equals(action);
    new Thread(() -> {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(store.server() + "/livechat/push.php").openConnection();
        try {
          c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setDoOutput(true); c.setRequestMethod("POST");
          c.setRequestProperty("Content-Type", "application/json");
          if (cookies != null) c.setRequestProperty("Cookie", cookies);
          try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
          if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
          if (!register) return;
          try (InputStream in = c.getInputStream(); ByteArrayOutputStream answer = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1) answer.write(b, 0, n);
            store.setCredentials(answer.toString("UTF-8"));
          }
        } finally { c.disconnect(); }
        BackgroundBridge.availabilityChanged();
      } catch (IOException e) {
        if (register) message(context, "Background notifications could not be turned on. Sign in to SupportDesk, then try again.");
      }
    }).start();
  }
}
