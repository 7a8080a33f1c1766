package com.fennenor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class PushStore {
  private final SharedPreferences prefs;
  PushStore(Context context) { prefs = context.getSharedPreferences("aiva_push", Context.MODE_PRIVATE); }

  /** The user's choice in the app settings, off until turned on. */
  boolean enabled() { return prefs.getBoolean("enabled", false); }
  void setEnabled(boolean on) { prefs.edit().putBoolean("enabled", on).apply(); }

  /** What the server last returned for this device, {"user_id", "expires_at"}; empty when none or unreadable. */
  JSONObject credentials() {
    try { return new JSONObject(prefs.getString("credentials", "{}")); } catch (Exception ignored) { return new JSONObject(); }
  }
  void setCredentials(String json) { prefs.edit().putString("credentials", json).apply(); }

  String token() { return prefs.getString("token", null); }
  void setToken(String token) { prefs.edit().putString("token", token).apply(); }

  /** The SupportDesk server; the "server" preference points the app elsewhere, such as a stand-in. */
  String server() { return prefs.getString("server", "https://supportdesk.example"); }
}
