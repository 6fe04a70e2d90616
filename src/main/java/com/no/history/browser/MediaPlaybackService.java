/*
 * Shows a media notification and keeps a MediaSession for the page's playback. MainActivity starts
 * the service with metadata extras, which merge into fields kept across starts. The notification's
 * toggle button starts it again with PLAY or PAUSE, which runs the matching static callback and
 * flips playing. Either way, updatePlaybackState rebuilds the session state, the metadata and the
 * notification and re-enters the foreground. A changed artwork URL starts a background thread, and
 * onDestroy releases the session.
 */
package com.no.history.browser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import unnamed.Callback;
import unnamed.IndexedRunnable;
import unnamed.MediaSessionCallback;
import unnamed.PlaybackForeground;
import unnamed.StringTools;

/**
 * Foreground service that shows a system media notification and keeps a MediaSession for the
 * page's playback. The notification's Play/Pause button is handed to the registered callbacks.
 */
public final class MediaPlaybackService extends Service {

    // Callbacks for the transport controls; play and pause are run from the notification button.
    public static Callback playCallback;
    public static Callback nextCallback;
    public static Callback pauseCallback;
    public static Callback previousCallback;

    /**
     * Created in onCreate and nulled in onDestroy; updatePlaybackState does nothing while it is
     * null.
     */
    public MediaSession mediaSession;
    public Bitmap artwork;
    public String title = "";
    public String artist = "";
    /**
     * URL of the last artwork load started; it is compared so that the same URL sent again starts
     * no second load.
     */
    public String artworkUrl = "";
    /**
     * Starts true, so a first start without a playing extra shows the Pause button.
     */
    public boolean playing = true;
    public boolean hasNext;
    public boolean hasPrevious;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate() {
        super.onCreate();
        MediaSession session = new MediaSession(this, "media_playback");
        session.setCallback(new MediaSessionCallback());
        session.setActive(true);
        mediaSession = session;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                // Sent by the notification button, which offers the opposite of the current state.
                // The page is told through the callback, and playing is flipped here so the button
                // changes at once; extras are not read on this path.
                case ACTION_PLAY:
                    if (playCallback != null) playCallback.invoke();
                    playing = true;
                    updatePlaybackState();
                    return START_NOT_STICKY;
                case ACTION_PAUSE:
                    if (pauseCallback != null) pauseCallback.invoke();
                    playing = false;
                    updatePlaybackState();
                    return START_NOT_STICKY;
                default:
                    break;
            }
        }

        // Missing extras keep the previous values.
        String newTitle = intent != null ? intent.getStringExtra("title") : null;
        if (newTitle != null) title = newTitle;
        String newArtist = intent != null ? intent.getStringExtra("artist") : null;
        if (newArtist != null) artist = newArtist;
        // The current value is the default, so an absent key keeps it; MainActivity only puts keys
        // the page sent.
        playing = intent != null ? intent.getBooleanExtra("playing", playing) : playing;
        hasNext = intent != null ? intent.getBooleanExtra("hasNext", hasNext) : hasNext;
        hasPrevious = intent != null ? intent.getBooleanExtra("hasPrevious", hasPrevious) : hasPrevious;
        String newArtworkUrl = intent != null ? intent.getStringExtra("artwork") : null;
        // A missing artwork extra becomes empty and is skipped below, so the old artwork stays
        // rather than being cleared.
        if (newArtworkUrl == null) newArtworkUrl = "";

        // artworkUrl is set before the thread starts, so the same URL arriving again while loading
        // starts nothing, while a different URL starts another load.
        if (!StringTools.isBlank(newArtworkUrl) && !newArtworkUrl.equals(artworkUrl)) {
            artworkUrl = newArtworkUrl;
            new Thread(new IndexedRunnable(newArtworkUrl, 4, this)).start();
        }
        updatePlaybackState();
        return START_NOT_STICKY;
    }

    /**
     * Rebuilds the session playback state, the session metadata and the notification from the
     * fields; it runs after every start command.
     */
    public final void updatePlaybackState() {
        MediaSession session = mediaSession;
        if (session == null) return;
        // Play and pause, plus skipping to the next or previous item when the page has one.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | (hasNext ? PlaybackState.ACTION_SKIP_TO_NEXT : 0L)
            | (hasPrevious ? PlaybackState.ACTION_SKIP_TO_PREVIOUS : 0L);
        // Play and pause are always offered; with hasNext true and hasPrevious false, for example,
        // actions is PLAY | PAUSE | SKIP_TO_NEXT. Position is always 0 at speed 1.0.
        session.setPlaybackState(
            new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    0L, 1.0f)
                .build()
        );
        // A blank title shows "Playing media" in both the session and the notification; artwork
        // stays null until a load sets it.
        session.setMetadata(
            new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, StringTools.isBlank(title) ? "Playing media" : title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork)
                .build()
        );
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW)
        );

        // While playing, the button sends PAUSE, and while paused it sends PLAY; either comes back
        // through onStartCommand.
        Intent toggle = new Intent(this, MediaPlaybackService.class)
            .setAction(playing ? ACTION_PAUSE : ACTION_PLAY);
        PendingIntent toggleAction = PendingIntent.getService(
            this,
            0,
            toggle,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent launch = new Intent(this, MainActivity.class);
        PendingIntent launchAction = PendingIntent.getActivity(
            this,
            1,
            launch,
            PendingIntent.FLAG_IMMUTABLE
        );

        // setOngoing(playing) lets a paused notification be swiped away, and compact view shows
        // action 0, the only action, the toggle.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(StringTools.isBlank(title) ? "Playing media" : title)
            .setContentText(artist)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setLargeIcon(artwork)
            .setContentIntent(launchAction)
            .setOngoing(playing)
            .addAction(
                new Notification.Action.Builder(
                    playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                    playing ? "Pause" : "Play",
                    toggleAction
                ).build()
            )
            .setStyle(
                new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(0)
            );

        Notification notification = builder.build();
        // This runs on every update, not just the first, because a foreground start from
        // MainActivity must be followed by startForeground; repeating it with id 1001 replaces the
        // shown notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PlaybackForeground.start(
                this,
                notification
            );
        } else {
            startForeground(1001, notification);
        }
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away drops the notification and the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        MediaSession session = mediaSession;
        if (session != null) session.release();
        mediaSession = null;
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    private static final String CHANNEL_ID = "media_playback";
    private static final String ACTION_PLAY = "com.no.history.browser.PLAY";
    private static final String ACTION_PAUSE = "com.no.history.browser.PAUSE";
}
