/*
 * Keeps casting alive: each start command posts an ongoing notification and enters the foreground,
 * and the first start also takes a six-hour partial wake lock and an untimed Wi-Fi lock. The
 * notification's Stop button sends ACTION_STOP back here, which runs stopCallback and stops the
 * service, as onTaskRemoved also does. onDestroy releases and clears both locks, so a later start
 * takes fresh ones.
 */
package com.no.history.browser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import unnamed.Callback;
import unnamed.CastForeground;
import unnamed.StringTools;

/**
 * Foreground service that keeps the process running while casting to a TV. The wake locks keep the
 * CPU and Wi-Fi on for that time.
 */
public final class CastKeepAliveService extends Service {

    /**
     * Null until the first start; the null checks below keep repeated starts from taking a second
     * lock, and onDestroy nulls them again.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    /** Run when the user hits "Stop" in the notification or the task is removed. */
    public static Callback stopCallback;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Stop comes back through stopPending from the notification button; stopSelf then leads to
        // onDestroy, which releases the locks. A null intent counts as no action.
        if (ACTION_STOP.equals(intent == null ? null : intent.getAction())) {
            if (stopCallback != null) stopCallback.invoke();
            stopSelf();
            return START_NOT_STICKY;
        }

        // An absent or null deviceName extra leaves device empty rather than null, so the title
        // below always gets a string.
        String device = "";
        if (intent != null) {
            String name = intent.getStringExtra("deviceName");
            if (name != null) device = name;
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Casting to a TV",
            NotificationManager.IMPORTANCE_LOW
        );
        manager.createNotificationChannel(channel);

        Intent stopIntent = new Intent(this, CastKeepAliveService.class).setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Tapping the notification body brings the app forward.
        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent openPending = PendingIntent.getActivity(this, 1, openIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(StringTools.isBlank(device) ? "Casting to a TV" : "Casting to " + device)
            .setContentText("The video reaches the TV through this phone")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(openPending)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop",
                stopPending
            ).build())
            .build();

        // The service is started through startForegroundService, so it must go foreground
        // promptly; id 1002 differs from MediaPlaybackService's 1001, so both notifications can
        // show at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CastForeground.start(
                this,
                notification
            );
        } else {
            startForeground(1002, notification);
        }

        // Not reference-counted, so the one release in onDestroy frees it. The timeout is 6 × 60 ×
        // 60 × 1000 = 21,600,000 ms, six hours, after which the system drops the lock.
        if (wakeLock == null) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IncognitoBrowser:cast");
            lock.setReferenceCounted(false);
            lock.acquire(6L * 60 * 60 * 1000);
            wakeLock = lock;
        }
        if (wifiLock == null) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IncognitoBrowser:cast");
            lock.setReferenceCounted(false);
            lock.acquire();
            wifiLock = lock;
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wifiLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // This path and the Stop action run stopCallback, but stopService from MainActivity does
        // not, so the page hears castStopped only for Stop taps and task removal, not for its own
        // stopCastKeepAlive call.
        if (stopCallback != null) stopCallback.invoke();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    private static final String CHANNEL_ID = "cast_keep_alive";
    private static final String ACTION_STOP = "com.no.history.browser.STOP_CASTING";
}
