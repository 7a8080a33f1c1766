/*
 * Registers, when the app starts, the high-importance channel that customer-activity notifications
 * are posted to, with vibration and private lock-screen visibility.
 */
package com.fennenor.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class AivaApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // This channel id must match the id passed to Notification.Builder in the messaging service,
    // or posts have no channel.
    NotificationChannel c = new NotificationChannel("aiva_activity", "Customer activity", NotificationManager.IMPORTANCE_HIGH);
    c.setDescription("Customer messages, handoffs and ticket activity");
    c.enableVibration(true);
    c.setLightColor(0xff785cc2);
    c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    getSystemService(NotificationManager.class).createNotificationChannel(c);
  }
}
