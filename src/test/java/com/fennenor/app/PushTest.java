package com.fennenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import supportdesk.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private PushServer server;
  private final PushStore store = new PushStore(Host.app());

  @Before public void start() throws Exception { server = Host.server(); }
  @After public void stop() { server.stop(); }

  /** Taps the gear, within the touch slop, and flips the dialog's one switch. */
  private static void toggleNotifications(MainActivity activity) {
    View gear = activity.root.getChildAt(1);
    StartTest.touch(gear, android.view.MotionEvent.ACTION_DOWN, gear.getX() + 5, gear.getY() + 5);
    StartTest.touch(gear, android.view.MotionEvent.ACTION_MOVE, gear.getX() + 6, gear.getY() + 6);
    StartTest.touch(gear, android.view.MotionEvent.ACTION_UP, gear.getX() + 6, gear.getY() + 6);
    Host.idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getListView().performItemClick(null, 0, 0);
    dialog.dismiss();
  }

  @Test public void turningNotificationsOnRegistersTheDeviceAndOffForgetsIt() throws Exception {
    Robolectric.buildService(AivaMessagingService.class).create().get().onNewToken("token-1");
    assertTrue(server.tokens.isEmpty());
    CookieManager.getInstance().setCookie(MainActivity.DASHBOARD, "PHPSESSID=s7");
    MainActivity activity = Host.launch();

    toggleNotifications(activity);
    String on = "\"availability\",{\"enabled\":true,\"user_id\":7}";
    Host.await(() -> Host.page(activity).contains(on));
    assertTrue(store.enabled());
    assertEquals(7, store.credentials().optInt("user_id"));
    assertEquals(Integer.valueOf(7), server.tokens.get("token-1"));
    assertTrue(Host.page(activity).contains(on));

    toggleNotifications(activity);
    Host.idle();
    assertFalse(store.enabled());
    assertEquals(0, store.credentials().length());
    assertTrue(Host.page(activity).contains("\"availability\",{\"enabled\":false,\"user_id\":0}"));
    Host.await(server.tokens::isEmpty);
    assertTrue(server.tokens.isEmpty());
  }

  @Test public void withoutASessionNothingIsSavedAndTheUserIsTold() throws Exception {
    store.setToken("token-1");
    toggleNotifications(Host.launch());
    Host.await(() -> ShadowToast.getLatestToast() != null);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Background notifications could not be turned on"));
    assertEquals(0, store.credentials().length());
    assertTrue(server.tokens.isEmpty());
  }

  @Test public void aNewTokenReachesTheServer() throws Exception {
    CookieManager.getInstance().setCookie(MainActivity.DASHBOARD, "PHPSESSID=s7");
    store.setEnabled(true);
    Robolectric.buildService(AivaMessagingService.class).create().get().onNewToken("token-2");
    Host.await(() -> server.tokens.containsKey("token-2"));
    assertEquals(Integer.valueOf(7), server.tokens.get("token-2"));
    assertEquals("token-2", store.token());
  }
}
