package com.fennenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  private final ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
  private final ActivityController<MainActivity> controller = Host.launch(new Intent(Host.app(), MainActivity.class));
  private final MainActivity activity = controller.get();
  private ServiceController<WebCallService> service;

  @After public void stopService() { if (service != null) service.destroy(); }

  private void send(String type, int request, String id) {
    Host.post(activity, "{\"type\":\"" + type + "\",\"request\":\"" + request + "\",\"id\":\"" + id + "\"}");
  }

  private static String reply(int request, boolean ok) { return "receive(\"reply\",{\"request\":\"" + request + "\",\"ok\":" + ok + "})"; }

  @Test public void helloIsAnsweredWithTheAvailability() {
    send("hello", 1, "");
    assertTrue(Host.page(activity).endsWith("receive(\"availability\",{\"enabled\":false,\"user_id\":0})"));
  }

  @Test public void prepareStartsTheCallServiceAndSucceedsOnceItRuns() {
    android.grantPermissions(Manifest.permission.RECORD_AUDIO);
    send("prepare", 2, "call-1");
    Intent started = android.getNextStartedService();
    assertEquals("connecting", started.getStringExtra("phase"));
    assertEquals("call-1", started.getStringExtra("id"));
    service = Robolectric.buildService(WebCallService.class, started).create().startCommand(0, 1);
    assertTrue(Host.page(activity).endsWith(reply(2, true)));
    send("active", 3, "call-1");
    assertEquals("active", android.getNextStartedService().getStringExtra("phase"));
  }

  @Test public void prepareFailsWhenHiddenDeniedOrTooMany() {
    controller.pause();
    send("prepare", 1, "call-1");
    assertTrue(Host.page(activity).endsWith(reply(1, false)));
    controller.resume();
    for (int i = 2; i <= 10; i++) send("prepare", i, "call-" + i);
    assertTrue(Host.page(activity).endsWith(reply(10, false)));
    activity.onRequestPermissionsResult(15, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
    Host.idle();
    assertTrue(Host.page(activity).endsWith(",\"ok\":false})"));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Call could not start."));
    assertNull(android.getNextStartedService());
  }

  @Test public void endedFailsAPrepareStillWaitingForThatCall() {
    send("prepare", 1, "call-1");
    send("ended", 2, "call-1");
    assertTrue(Host.page(activity).endsWith(reply(2, true)));
    android.grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(15, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertNull(android.getNextStartedService());
    assertEquals(WebCallService.class.getName(), android.getNextStoppedService().getComponent().getClassName());
  }

  @Test public void logoutForgetsTheDeviceAndStopsTheCallService() {
    PushStore store = new PushStore(Host.app());
    store.setCredentials("{\"user_id\":7,\"expires_at\":\"2099-01-01T00:00:00Z\"}");
    android.clearStartedServices();
    send("logout", 4, "");
    assertEquals(0, store.credentials().length());
    assertEquals(WebCallService.class.getName(), android.getNextStoppedService().getComponent().getClassName());
    assertTrue(Host.page(activity).endsWith("receive(\"availability\",{\"enabled\":false,\"user_id\":0})"));
  }

  @Test public void messagesFromElsewhereOrMalformedGetNoAnswer() {
    String before = Host.page(activity), hello = "{\"type\":\"hello\",\"request\":\"1\"}";
    SupportLibReflectionUtil.postMessage(activity.web, hello, "https://supportdesk.example", false);
    SupportLibReflectionUtil.postMessage(activity.web, hello, "https://other.example", true);
    Host.post(activity, "{\"type\":\"hello\",\"request\":\"1\",\"pad\":\"" + "x".repeat(480) + "\"}");
    Host.post(activity, "hello");
    activity.web.loadUrl("https://supportdesk.example/livechat/other.php");
    Host.post(activity, hello);
    assertEquals(before, Host.page(activity));
  }

  @Test public void thePageGetsTheMicrophoneOnlyFromTheDashboardWhileGranted() {
    assertEquals("deny", ask("https://supportdesk.example"));
    android.grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, ask("https://supportdesk.example"));
    assertEquals("deny", ask("https://other.example"));
  }

  private String ask(String origin) {
    String[] answer = {null};
    shadowOf(activity.web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
      @Override public void grant(String[] resources) { answer[0] = "grant " + String.join(",", resources); }
      @Override public void deny() { answer[0] = "deny"; }
    });
    return answer[0];
  }
}
