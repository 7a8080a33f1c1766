package com.fennenor.app;

final class NotificationTarget {
  private NotificationTarget() {}

  /** Only the kinds the dashboard opens, with an item id under the id rule the bridge uses. */
  static boolean valid(String kind, String item) {
    return ("chats".equals(kind) || "calls".equals(kind) || "tickets".equals(kind)) && item != null && item.matches("[A-Za-z0-9_-]{1,80}");
  }

  static String url(String kind, String item) { return MainActivity.DASHBOARD + "#" + kind + "/" + item; }
}
