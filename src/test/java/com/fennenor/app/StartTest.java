package com.fennenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void launcherOpensTheDashboardWithTheGearOverIt() {
    Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage("com.fennenor.app");
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    MainActivity activity = Host.launch();
    Host.idle();

    assertNotNull(Host.app().getSystemService(NotificationManager.class).getNotificationChannel("aiva_activity"));
    assertEquals(MainActivity.DASHBOARD, shadowOf(activity.web).getLastLoadedUrl());
    assertEquals(-1, activity.web.getLayoutParams().height);
    View gear = activity.root.getChildAt(1);
    assertEquals(View.VISIBLE, gear.getVisibility());
    assertTrue(gear.getX() > 0 && gear.getX() + gear.getWidth() <= activity.root.getWidth());
    // Only an installed bridge talks to the page.
    assertTrue(Host.page(activity).contains("receive(\"resume\""));
  }

  @Test public void draggingTheGearMovesItAndKeepsItsPlace() {
    MainActivity activity = Host.launch();
    View gear = activity.root.getChildAt(1);
    float x = gear.getX(), y = gear.getY();
    touch(gear, MotionEvent.ACTION_DOWN, x + 5, y + 5);
    touch(gear, MotionEvent.ACTION_MOVE, x - 95, y - 195);
    touch(gear, MotionEvent.ACTION_UP, x - 95, y - 195);
    assertEquals(x - 100, gear.getX(), 1);
    assertEquals(y - 200, gear.getY(), 1);
    assertTrue(activity.getSharedPreferences("aiva_app_ui", 0).getFloat("gear_x", 1f) < 1f);
    assertEquals(gear.getX(), Host.launch().root.getChildAt(1).getX(), 1);
    assertNull(ShadowDialog.getLatestDialog());
  }

  static void touch(View view, int action, float x, float y) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }
}
