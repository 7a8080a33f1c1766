/*
 * Links the agent dashboard page in a WebView to the native background-call service. install
 * injects an asset script at document start and listens for short JSON messages from the page's
 * main frame. handle answers each numbered request through send, which calls a receive function in
 * the page. Prepare requests wait in pending as request:id keys until the activity is visible and
 * microphone permission is granted. They are resolved by serviceReady, a 20 s timeout, a new page
 * load or close. Static callbacks reach the newest instance through a weak reference.
 */
package com.fennenor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class BackgroundBridge {
  /**
   * Lets the static service callbacks reach the newest bridge without keeping it alive; close
   * clears it only if it still points here.
   */
  private static WeakReference<BackgroundBridge> owner = new WeakReference<>(null);
  private final MainActivity activity; private final WebView web; private final Set<String> pending = new HashSet<>();
  private final Handler main = new Handler(Looper.getMainLooper()); private boolean installed, closed, visible, permissionPending, warned;
  BackgroundBridge(MainActivity activity, WebView web) { this.activity = activity; this.web = web; owner = new WeakReference<>(this); }

  /**
   * Only https on the dashboard host at the default port with exactly the agent page path passes;
   * query and fragment are not checked, and null gives false.
   */
  static boolean dashboard(String raw) {
    if (raw == null) return false; Uri u = Uri.parse(raw);
    return "https".equalsIgnoreCase(u.getScheme()) && "supportdesk.example".equalsIgnoreCase(u.getHost()) && (u.getPort() == -1 || u.getPort() == 443) && "/livechat/agent.php".equals(u.getPath());
  }

  void install() {
    // Without both features installed stays false, so availability shows a one-time warning and
    // send stays silent.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    try {
      String script; try (java.io.InputStream in=activity.getAssets().open("android-background.js"); ByteArrayOutputStream out=new ByteArrayOutputStream()) {
        byte[] b=new byte[4096]; int n; while ((n=in.read(b))!=-1) out.write(b,0,n); script=out.toString("UTF-8");
      }
      Set<String> origins=java.util.Collections.singleton("https://supportdesk.example");
      WebViewCompat.addWebMessageListener(web, "aivaBackgroundHost", origins, (view,message,uri,fromMain,reply)->{
        // Besides the origin filter, messages are ignored after close, from subframes, or once the
        // WebView has left the dashboard page.
        if (closed || !fromMain || !dashboard(web.getUrl()) || !"https".equals(uri.getScheme()) || !"supportdesk.example".equals(uri.getHost()) || (uri.getPort()!=-1 && uri.getPort()!=443)) return;
        // Oversized or malformed payloads are dropped without any reply.
        String data = message.getData(); if (data == null || data.length() > 512) return; try { handle(new JSONObject(data)); } catch (Exception ignored) {}
      });
      WebViewCompat.addDocumentStartJavaScript(web, script, origins); installed = true; web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    } catch (Exception ignored) { installed = false; }
  }

  private boolean available() {
    PushStore store=new PushStore(activity); JSONObject c=store.credentials();
    // A missing or unparsable expires_at makes Instant.parse throw, which reports unavailable.
    try { return store.enabled() && PushClient.allowed(activity) && c.optInt("user_id")>0 && Instant.parse(c.optString("expires_at")).isAfter(Instant.now()); }
    catch (Exception ignored) { return false; }
  }

  private void handle(JSONObject m) throws Exception {
    String type=m.optString("type"), request=m.optString("request"), id=m.optString("id");
    // Every reply echoes request, so it must be 1 to 10 digits; only prepare, active and ended
    // also need a call id.
    if (!request.matches("[0-9]{1,10}")) return;
    if ("hello".equals(type)) { reply(request,true); availability(); return; }
    if ("logout".equals(type)) { PushClient.revoke(activity); stop(); reply(request,true); return; }
    if (!id.matches("[A-Za-z0-9_-]{1,80}")) return;
    if ("prepare".equals(type)) {
      // At most 8 preparations may wait, and only while visible; otherwise the page is told
      // ok=false at once.
      if (!visible || pending.size() >= 8) { reply(request,false); return; }
      pending.add(request + ":" + id);
      // Only one permission prompt is outstanding; permissionResult clears the flag, then starts
      // or fails everything queued.
      if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        if (!permissionPending) { permissionPending = true; activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 15); }
      } else startPending();
      // A key still queued after 20 s is removed and answered false; if another path already
      // removed it, this does nothing.
      main.postDelayed(()->{ if (pending.remove(request + ":" + id)) reply(request,false); }, 20000);
    } else if ("active".equals(type) || "ended".equals(type)) {
      // An ended call fails any preparations still queued for its id, replying with the request
      // number before the colon.
      if ("ended".equals(type)) for (String key : new java.util.ArrayList<>(pending)) if (key.endsWith(":" + id)) { pending.remove(key); reply(key.substring(0,key.indexOf(':')),false); }
      if (WebCallService.running()) activity.startService(new Intent(activity, WebCallService.class).putExtra("phase", type).putExtra("id", id));
      else if ("ended".equals(type) && pending.isEmpty()) stop();
      reply(request,true);
    }
  }

  private void startPending() {
    if (!visible || permissionPending || pending.isEmpty()) return;
    // Permission can be revoked after queuing; then every queued request fails.
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { finishPending(false); return; }
    // Keys stay queued after the service starts and are answered only when serviceReady calls
    // back.
    try { for (String key : new java.util.ArrayList<>(pending)) { String id=key.substring(key.indexOf(':')+1); activity.startForegroundService(new Intent(activity, WebCallService.class).putExtra("phase", "connecting").putExtra("id", id)); } }
    catch (RuntimeException ignored) { finishPending(false); }
  }

  void permissionResult(boolean granted) { permissionPending = false; if (granted) startPending(); else finishPending(false); }

  private void finishPending(boolean ok) {
    // The failure message appears once per batch, and never after close.
    if (!ok && !pending.isEmpty() && !closed) PushClient.message(activity, "Call could not start. Open SupportDesk and allow microphone access, then try again.");
    for (String key : new java.util.ArrayList<>(pending)) { pending.remove(key); reply(key.substring(0,key.indexOf(':')),ok); }
  }

  static void serviceReady(boolean ok) { BackgroundBridge b=owner.get(); if(b!=null) b.finishPending(ok); }
  static void serviceStopped() { BackgroundBridge b=owner.get(); if(b!=null) b.send("serviceStopped", new JSONObject()); }
  static void availabilityChanged() { BackgroundBridge b=owner.get(); if(b!=null) b.main.post(b::availability); }
  void resume() { visible = true; startPending(); availability(); send("resume", new JSONObject()); }
  void pause() { visible = false; }
  /**
   * A new page load fails everything queued for the old page and stops the service.
   */
  void pageStarted() { finishPending(false); stop(); }
  void availability() {
    if (!installed) { if(visible && !warned && dashboard(web.getUrl())) { warned=true; PushClient.message(activity, "Update Android System WebView or Chrome to enable background call support."); } return; }
    JSONObject o = new JSONObject();
    try { o.put("enabled", available()); o.put("user_id", new PushStore(activity).credentials().optInt("user_id")); } catch (Exception ignored) {}
    send("availability", o);
  }
  private void reply(String request, boolean ok) { JSONObject r=new JSONObject(); try { r.put("request", request); r.put("ok", ok); } catch (Exception ignored) {} send("reply", r); }
  private void send(String type, JSONObject data) {
    if (closed || !installed || !dashboard(web.getUrl())) return;
    // The type is JSON-quoted and data is serialized JSON, so both enter the script as literals;
    // the guard makes it a no-op when the page has no receiver.
    web.evaluateJavascript("window.AivaAndroidBackground&&window.AivaAndroidBackground.receive(" + JSONObject.quote(type) + "," + data + ")", null);
  }
  void endFromNotification() {
    if (!WebCallService.running()) return;
    WebCallService.ending(activity); send("endCall", new JSONObject());
    // If the page has not ended the call within 7 s, the page is blanked, the service stopped and
    // the activity told.
    main.postDelayed(()->{ if(WebCallService.running()){ web.loadUrl("about:blank"); stop(); activity.callPageClosed(); } }, 7000);
  }
  void stop() { activity.stopService(new Intent(activity, WebCallService.class)); }
  void close() {
    // closed is set first so finishPending skips the message and send skips the page; clearing
    // callbacks stops pending timeouts firing later.
    closed = true; finishPending(false); main.removeCallbacksAndMessages(null); stop();
    if (owner.get() == this) owner.clear();
  }
}
