package com.fennenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Rational;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
  private final ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
  private ServiceController<WebCallService> service;

  @After public void stopService() { if (service != null) service.destroy(); }

  /** Hands the service a start command as the bridge sends it. */
  private WebCallService call(String phase, String id) {
    Intent intent = new Intent(Host.app(), WebCallService.class).putExtra("phase", phase).putExtra("id", id);
    if (service == null) service = Robolectric.buildService(WebCallService.class, intent).create();
    return service.withIntent(intent).startCommand(0, 1).get();
  }

  private static String text(Notification notification) { return notification.extras.getString(Notification.EXTRA_TEXT); }

  @Test public void theServiceShowsTheCallAndHoldsTheCpuUntilTheLastCallEnds() {
    android.grantPermissions(Manifest.permission.RECORD_AUDIO);
    WebCallService running = call("connecting", "call-1");
    assertEquals("Connecting call…", text(shadowOf(running).getLastForegroundNotification()));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    call("active", "call-1");
    assertEquals("Call in progress · Tap to return", text(shadowOf(running).getLastForegroundNotification()));
    assertTrue(WebCallService.active());
    call("connecting", "call-2");
    call("ended", "call-1");
    assertFalse(shadowOf(running).isStoppedBySelf());
    call("ended", "call-2");
    assertTrue(shadowOf(running).isStoppedBySelf());
  }

  @Test public void aCallThatNeverConnectsExpires() {
    android.grantPermissions(Manifest.permission.RECORD_AUDIO);
    WebCallService running = call("connecting", "call-1");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertFalse(shadowOf(running).isStoppedBySelf());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertTrue(shadowOf(running).isStoppedBySelf());
  }

  @Test public void withoutTheMicrophoneThePrepareFailsAndTheServiceStops() {
    MainActivity activity = Host.launch();
    android.grantPermissions(Manifest.permission.RECORD_AUDIO);
    Host.post(activity, "{\"type\":\"prepare\",\"request\":\"1\",\"id\":\"call-1\"}");
    android.denyPermissions(Manifest.permission.RECORD_AUDIO);
    WebCallService stopped = call("connecting", "call-1");
    assertTrue(shadowOf(stopped).isStoppedBySelf());
    assertNull(shadowOf(stopped).getLastForegroundNotification());
    assertTrue(Host.page(activity).endsWith("receive(\"reply\",{\"request\":\"1\",\"ok\":false})"));
  }

  @Test public void endCallAsksThePageAndClosesItIfTheCallOutlastsSevenSeconds() {
    android.grantPermissions(Manifest.permission.RECORD_AUDIO);
    ActivityController<MainActivity> controller = Host.launch(new Intent(Host.app(), MainActivity.class));
    MainActivity activity = controller.get();
    activity.web.loadUrl(MainActivity.DASHBOARD + "#calls/call-1");
    WebCallService running = call("connecting", "call-1");
    Notification notice = shadowOf(running).getLastForegroundNotification();
    assertEquals("End call", notice.actions[0].title);
    android.clearStartedServices();

    controller.newIntent(shadowOf(notice.actions[0].actionIntent).getSavedIntent());
    assertTrue(Host.page(activity).endsWith("receive(\"endCall\",{})"));
    assertEquals("Ending call…", text(shadowOf(Host.app().getSystemService(android.app.NotificationManager.class)).getNotification(1501)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertEquals(WebCallService.class.getName(), android.getNextStoppedService().getComponent().getClassName());
    assertEquals(MainActivity.DASHBOARD, shadowOf(activity.web).getLastLoadedUrl());
  }

  @Test public void leavingDuringACallShowsTheTopHalfInPictureInPictureUntilBack() {
    android.grantPermissions(Manifest.permission.RECORD_AUDIO);
    ActivityController<MainActivity> controller = Host.launch(new Intent(Host.app(), MainActivity.class));
    MainActivity activity = controller.get();
    View gear = activity.root.getChildAt(1);
    float gearX = gear.getX();
    controller.userLeaving();
    assertNull(ShadowToast.getLatestToast());
    call("active", "call-1");
    controller.userLeaving();
    assertFalse(activity.isInPictureInPictureMode());
    assertEquals("This phone does not support picture-in-picture.", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, gear.getVisibility());

    shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    activity.web.setRight(1000);
    activity.web.setBottom(400);
    controller.userLeaving();
    assertTrue(activity.isInPictureInPictureMode());
    assertEquals(View.GONE, gear.getVisibility());
    assertEquals(1000, activity.web.getLayoutParams().width);
    assertEquals(Math.round(200 * activity.root.getWidth() / 1000f), activity.root.getClipBounds().bottom);
    PictureInPictureParams params = ReflectionHelpers.callInstanceMethod(activity.floating, "parameters");
    assertEquals(new Rational(239, 100), params.getAspectRatio());
    assertEquals("Open dashboard", params.getActions().get(0).getTitle());
    assertEquals("com.fennenor.app.OPEN_DASHBOARD", shadowOf(params.getActions().get(0).getActionIntent()).getSavedIntent().getAction());

    activity.onPictureInPictureModeChanged(false, new Configuration());
    Host.idle();
    assertEquals(View.VISIBLE, gear.getVisibility());
    assertEquals(-1, activity.web.getLayoutParams().width);
    assertNull(activity.root.getClipBounds());
    assertEquals(gearX, gear.getX(), 1);
  }
}
