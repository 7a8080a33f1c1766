/*
 * Turns incoming push data messages into notifications that reopen MainActivity on one item, and
 * hands new push tokens to PushClient. A message is dropped unless push is enabled and allowed,
 * its user_id matches the stored credentials, NotificationTarget accepts its kind and item, and
 * its event id is 64 lowercase hex characters. Missing title or body fall back to fixed text.
 */
package com.fennenor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class AivaMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) { PushClient.refresh(this, token); }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushStore store = new PushStore(this);
        Map<String,String> data = message.getData();
        // The ids are compared as text, so a missing stored id is compared as "0".
        if (!store.enabled() || !PushClient.allowed(this) || !String.valueOf(store.credentials().optInt("user_id")).equals(data.get("user_id"))) return;
        final String kind = data.get("kind"), item = data.get("item_id"), event = data.get("event_id");
        if (!NotificationTarget.valid(kind, item) || event == null || !event.matches("[a-f0-9]{64}")) return;
        // Intent equality ignores extras, so a distinct action per event keeps one event's pending
        // intent from overwriting another's item.
        Intent open = new Intent(this, MainActivity.class).putExtra("aiva_kind", kind).putExtra("aiva_item", item).setAction("aiva-notification-" + event)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, event.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = data.get("title"), body = data.get("body");
        if (title == null || title.isEmpty()) title = "SupportDesk";
        if (body == null || body.isEmpty()) body = "New customer activity. Open SupportDesk to respond.";
        Notification notification = new Notification.Builder(this, "aiva_activity").setSmallIcon(R.drawable.ic_notification).setColor(0xff785cc2)
                .setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().setBigContentTitle(title).bigText(body))
                .setCategory("calls".equals(kind) ? Notification.CATEGORY_CALL : "chats".equals(kind) ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_EVENT)
                .setContentIntent(pi).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build();
        // Tagging by event id makes a repeated event replace its earlier notification instead of
        // adding a second one.
        getSystemService(NotificationManager.class).notify(event, 0, notification);
    }
}
