package com.fennenor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  private static final String EVENT = "ab".repeat(32);
  private final PushStore store = new PushStore(Host.app());
  private final NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);

  @Before public void signedIn() {
    store.setEnabled(true);
    store.setCredentials("{\"user_id\":7,\"expires_at\":\"2099-01-01T00:00:00Z\"}");
  }

  private static void push(String user, String kind, String item, String event, String title) {
    Map<String, String> data = new HashMap<>();
    data.put("user_id", user); data.put("kind", kind); data.put("item_id", item); data.put("event_id", event);
    data.put("title", title); data.put("body", title.isEmpty() ? "" : "Can you help?");
    Robolectric.buildService(AivaMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
  }

  @Test public void aPushShowsANotificationThatOpensItsItem() {
    push("7", "chats", "c-42", EVENT, "Anna");
    Notification shown = shadowOf(notifications).getNotification(EVENT, 0);
    assertEquals("aiva_activity", shown.getChannelId());
    assertEquals("Anna", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Can you help?", shown.extras.getString(Notification.EXTRA_TEXT));
    push("7", "chats", "c-42", EVENT, "");
    assertEquals(1, shadowOf(notifications).size());
    shown = shadowOf(notifications).getNotification(EVENT, 0);
    assertEquals("SupportDesk", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("New customer activity. Open SupportDesk to respond.", shown.extras.getString(Notification.EXTRA_TEXT));

    Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
    ActivityController<MainActivity> opened = Host.launch(tapped);
    assertEquals(MainActivity.DASHBOARD + "#chats/c-42", shadowOf(opened.get().web).getLastLoadedUrl());
    opened.newIntent(new Intent(tapped).putExtra("aiva_kind", "orders"));
    assertEquals(MainActivity.DASHBOARD + "#chats/c-42", shadowOf(opened.get().web).getLastLoadedUrl());
    opened.newIntent(new Intent(tapped).putExtra("aiva_kind", "tickets"));
    assertEquals(MainActivity.DASHBOARD + "#tickets/c-42", shadowOf(opened.get().web).getLastLoadedUrl());
  }

  @Test public void aPushIsDroppedForAnotherUserWhenOffOrMalformed() {
    push("8", "chats", "c-42", EVENT, "Anna");
    push("7", "orders", "c-42", EVENT, "Anna");
    push("7", "chats", "c/42", EVENT, "Anna");
    push("7", "chats", "c-42", EVENT.toUpperCase(), "Anna");
    store.setEnabled(false);
    push("7", "chats", "c-42", EVENT, "Anna");
    assertEquals(0, shadowOf(notifications).size());
    store.setEnabled(true);
    shadowOf(notifications).setNotificationsEnabled(false);
    push("7", "chats", "c-42", EVENT, "Anna");
    assertEquals(0, shadowOf(notifications).size());
  }
}
