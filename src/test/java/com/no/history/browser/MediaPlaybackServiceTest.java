/*
 * Tests the media playback service through the page's updateMediaPlayback calls. A session shadow
 * records the callback, playback state and metadata the service gives its session. Each update
 * sends the call, then delivers the resulting start intent to the service. The tests read the
 * notification under id 1001 and the session's state to check the text shown, the Pause or Play
 * button, the transport buttons that reach the page, artwork loaded once over HTTP, and teardown
 * on task removal and destroy.
 */
package com.no.history.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.*;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaPlaybackServiceTest.SessionShadow.class)
public class MediaPlaybackServiceTest {

    /** Keeps what the service hands its session, which Robolectric does not pass on. */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        /**
         * Holds the last values the service passed to the session, since Robolectric keeps none of
         * them.
         */
        MediaSession.Callback callback;
        PlaybackState state;
        MediaMetadata metadata;

        @Implementation protected void setCallback(MediaSession.Callback callback) { this.callback = callback; }
        @Implementation protected void setPlaybackState(PlaybackState state) { this.state = state; }
        @Implementation protected void setMetadata(MediaMetadata metadata) { this.metadata = metadata; }
    }

    final MainActivity activity = MainActivityTest.open(MainActivityTest.LINK).get();
    final Page page = new Page(activity.bridgeChannel);
    ServiceController<MediaPlaybackService> service;

    /**
     * The first call creates the service; later calls restart the same one with the new intent.
     */
    void update(Object... keysAndValues) {
        page.call(activity.bridgeChannel, "updateMediaPlayback", keysAndValues);
        service = Page.start(service, MediaPlaybackService.class);
    }

    /**
     * Id 1001 is the one PlaybackForeground.start gives the media notification.
     */
    static Notification notification() {
        return Page.notification(1001);
    }

    static String text(String key) {
        return notification().extras.getString(key);
    }

    /**
     * Replays the first notification action's saved intent as start command 2, as a tap would.
     */
    void tapButton() {
        service.withIntent(shadowOf(notification().actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    }

    SessionShadow session() {
        return Shadow.extract(service.get().mediaSession);
    }

    @Test
    public void showsWhatIsPlaying() {
        update("title", "Song A", "artist", "Band", "playing", true, "hasNext", true);
        assertEquals("Song A", text(Notification.EXTRA_TITLE));
        assertEquals("Band", text(Notification.EXTRA_TEXT));
        assertEquals("Pause", notification().actions[0].title);
        assertEquals(PlaybackState.STATE_PLAYING, session().state.getState());
        assertEquals(38, session().state.getActions());
        // Only title and hasPrevious are sent, yet the artist stays "Band", so values left out
        // keep their earlier ones. A blank title shows "Playing media", and the action mask
        // changes from 38 to 54.
        update("title", " ", "hasPrevious", true);
        assertEquals("Playing media", text(Notification.EXTRA_TITLE));
        assertEquals("Band", text(Notification.EXTRA_TEXT));
        assertEquals(54, session().state.getActions());
    }

    @Test
    public void notificationButtonPausesAndPlays() {
        update("title", "Song A");
        // playing was not sent, yet the first tap sends mediaPause; the button and session state
        // flip at once, without waiting for the page.
        tapButton();
        assertEquals("Play", notification().actions[0].title);
        assertEquals(PlaybackState.STATE_PAUSED, session().state.getState());
        tapButton();
        assertEquals("Pause", notification().actions[0].title);
        assertEquals(List.of("mediaPause", "mediaPlay"), page.received);
    }

    @Test
    public void sessionButtonsReachThePage() {
        // An empty update is enough to start the service and set the session callback.
        update();
        MediaSession.Callback callback = session().callback;
        callback.onPlay();
        callback.onPause();
        callback.onSkipToNext();
        callback.onSkipToPrevious();
        assertEquals(List.of("mediaPlay", "mediaPause", "mediaNext", "mediaPrevious"), page.received);
    }

    @Test
    public void artworkIsLoadedOnce() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free port. Each request is counted, and any path other
        // than /art.png gets a 404 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/art.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            update("artwork", base + "/art.png");
            // The bitmap is decoded off the main thread and set through a post to the main
            // handler, so the loop idles the main looper every 50 ms, for up to 5 s, until the
            // artwork appears.
            for (int i = 0; i < 100 && service.get().artwork == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Bitmap artwork = service.get().artwork;
            assertEquals(4, artwork.getWidth());
            assertNotNull(notification().getLargeIcon());
            assertSame(artwork, session().metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
            // The same URL and then a blank one start no new fetch, so the count stays at 1.
            update("artwork", base + "/art.png");
            update("artwork", " ");
            assertEquals(1, fetches.get());
            update("artwork", base + "/missing.png");
            // After the 404 is counted, the sleep lets the failed decode finish before idling; the
            // earlier bitmap is still kept.
            for (int i = 0; i < 100 && fetches.get() < 2; i++) Thread.sleep(50);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(artwork, service.get().artwork);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void removedTaskAndDestroyEndPlayback() {
        update("title", "Song A");
        service.get().onTaskRemoved(null);
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroy clears the session; a later updatePlaybackState, like the one a late artwork
        // load posts, must post no notification.
        assertNull(service.get().mediaSession);
        service.get().updatePlaybackState();
        assertNull(notification());
    }
}
