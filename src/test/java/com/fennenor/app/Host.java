package com.fennenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import supportdesk.PushServer;

/** Does what Android and the page would: starts the app with the WebView glue stand-in in place first. */
final class Host {
  private Host() {}

  static Context app() { return RuntimeEnvironment.getApplication(); }

  static ActivityController<MainActivity> launch(Intent intent) {
    SupportLibReflectionUtil.install();
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static MainActivity launch() { return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).get(); }

  /** What the bridge last sent to the page. */
  static String page(MainActivity activity) { return shadowOf(activity.web).getLastEvaluatedJavascript(); }

  static void post(MainActivity activity, String json) {
    SupportLibReflectionUtil.postMessage(activity.web, json, "https://supportdesk.example", true);
    idle();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** The server stand-in, signing in agent 7 for the session cookie "s7", with the app pointed at it. */
  static PushServer server() throws Exception {
    PushServer server = new PushServer(0, Collections.singletonMap("s7", 7));
    app().getSharedPreferences("aiva_push", Context.MODE_PRIVATE).edit().putString("server", "http://127.0.0.1:" + server.port()).commit();
    return server;
  }

  /** Waits for the app's background work, running what it posts to the main thread. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
  }
}
