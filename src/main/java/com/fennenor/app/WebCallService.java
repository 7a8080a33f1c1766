/*
 * Keeps a web call running in a foreground microphone service while the app is in the background
 * or the screen is locked. Each start intent carries a phase and an id. onStartCommand checks
 * them, updates the CallLedger, posts the ongoing notification, takes a two-minute partial wake
 * lock and schedules the tick. The tick repeats every 30 seconds until the ledger is empty, then
 * stops the service. The static current reference lets running, active and ending reach the live
 * instance, and BackgroundBridge is told whether the service came up and when it stops.
 */
package com.fennenor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

public final class WebCallService extends Service {
    private static final String CHANNEL = "aiva_ongoing_call";
    private static final int NOTICE = 1501;
    static final String END = "com.fennenor.app.END_WEB_CALL";
    /**
     * Set in onCreate and cleared in onDestroy, so the static helpers see null whenever no
     * instance is alive.
     */
    private static WebCallService current;
    private final CallLedger calls = new CallLedger();
    private final Handler main = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock cpu;
    /**
     * While true the notification reads "Ending call…"; every accepted start command resets it to
     * false.
     */
    private boolean ending;
    // Drops stale calls and keeps the wake lock alive while any call remains.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            calls.expire(SystemClock.elapsedRealtime());
            if (calls.isEmpty()) stopSelf();
            else {
                // The lock is not reference-counted, so each acquire replaces the previous
                // timeout. The 120 s lock therefore always outlasts the 30 s gap to the next tick.
                cpu.acquire(120_000);
                main.postDelayed(this, 30_000);
            }
        }
    };

    /**
     * True while a live instance holds any call in its ledger, whether connecting or active.
     */
    static boolean running() {
        WebCallService service = current;
        return service != null && !service.calls.isEmpty();
    }

    static boolean active() {
        WebCallService service = current;
        return service != null && service.calls.isActive();
    }

    @Override public void onCreate() {
        super.onCreate();
        current = this;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Ongoing calls", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps call audio active while you use other apps or lock the screen");
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        cpu = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fennenor:WebCall");
        cpu.setReferenceCounted(false);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no call to track, so the service stops and is not restarted.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String phase = intent.getStringExtra("phase");
        String id = intent.getStringExtra("id");
        // An id must be 1 to 80 letters, digits, underscores or hyphens. For example, "call-7"
        // passes and "a b" fails; a failed id leaves existing calls running.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")) { stopIfEmpty(); return START_NOT_STICKY; }
        if ("ended".equals(phase)) {
            calls.ended(id);
            // Ending the last call stops the service without refreshing the notification.
            if (calls.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        } else if (!"connecting".equals(phase) && !"active".equals(phase)) {
            stopIfEmpty();
            return START_NOT_STICKY;
        } else {
            // The microphone foreground type requires RECORD_AUDIO to be granted, so without it
            // the bridge hears not-ready and the service stops before calling startForeground.
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                BackgroundBridge.serviceReady(false);
                stopSelf();
                return START_NOT_STICKY;
            }
            if ("active".equals(phase)) calls.active(id);
            else calls.connecting(id, SystemClock.elapsedRealtime());
        }
        ending = false;
        try {
            Notification n = notification();
            // On R and later the microphone service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTICE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTICE, n);
            }
            if (!cpu.isHeld()) cpu.acquire(120_000);
            // Removing the pending tick first keeps a single tick chain, so repeated start
            // commands do not multiply ticks.
            main.removeCallbacks(tick);
            main.postDelayed(tick, 30_000);
            BackgroundBridge.serviceReady(true);
        } catch (RuntimeException e) {
            BackgroundBridge.serviceReady(false);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification notification() {
        // Separate request codes and actions keep the two PendingIntents to MainActivity from
        // replacing each other.
        PendingIntent open = PendingIntent.getActivity(this, NOTICE,
                new Intent(this, MainActivity.class).setAction("aiva-open-call")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // "End call" goes through MainActivity with the END action instead of stopping the service
        // directly.
        PendingIntent stop = PendingIntent.getActivity(this, NOTICE + 1,
                new Intent(this, MainActivity.class).setAction(END)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle("Fennenor call")
                .setContentText(ending ? "Ending call…"
                        : calls.isActive() ? "Call in progress · Tap to return" : "Connecting call…")
                .setCategory(Notification.CATEGORY_CALL)
                .setColor(0xFF785CC2)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "End call", stop).build())
                .build();
    }

    private void stopIfEmpty() { if (calls.isEmpty()) stopSelf(); }

    /**
     * Re-posts the notification under the same id so its text changes to "Ending call…" in place.
     * Does nothing when no instance exists.
     */
    static void ending(Context c) {
        WebCallService service = current;
        if (service == null) return;
        service.ending = true;
        service.getSystemService(NotificationManager.class).notify(NOTICE, service.notification());
    }

    /**
     * The system calls this when the foreground-service time limit is reached, and the service
     * stops right away.
     */
    @Override public void onTimeout(int startId, int fgsType) { stopSelf(); }

    @Override public void onDestroy() {
        // Dropping pending ticks stops a late tick from re-acquiring the wake lock after it is
        // released below.
        main.removeCallbacksAndMessages(null);
        if (cpu != null && cpu.isHeld()) cpu.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // The check stops an older instance's late destroy from clearing a newer instance's
        // reference.
        if (current == this) current = null;
        BackgroundBridge.serviceStopped();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
