/*
 * Drives the cast keep-alive service as the page does: each test opens the activity, calls the
 * bridge channel, then hands the start request that call produced to the service. The tests check
 * the casting notification text and its Stop button, that the wake and Wi-Fi locks are taken,
 * reused on a second start and released, that the Stop button and a removed task each report
 * castStopped to the page, and that cast options sent by the page reach the cast context.
 */
package com.no.history.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.*;

import com.norvozo.google_cast.GoogleCastOptionsProvider;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import unnamed.CastContext;

@RunWith(RobolectricTestRunner.class)
public class CastKeepAliveServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance opens its own activity from the shared view link, so channels and
     * recorded calls start empty.
     */
    final MainActivity activity = MainActivityTest.open(MainActivityTest.LINK).get();
    final Page page = new Page(activity.bridgeChannel);
    ServiceController<CastKeepAliveService> service;

    /**
     * Sends startCastKeepAlive, then delivers the resulting start intent; the first call creates
     * the service and later calls restart the same one.
     */
    void cast(Object... keysAndValues) {
        page.call(activity.bridgeChannel, "startCastKeepAlive", keysAndValues);
        service = Page.start(service, CastKeepAliveService.class);
    }

    /**
     * Reads id 1002, the id CastForeground.start gives the casting notification.
     */
    Notification notification() {
        return Page.notification(1002);
    }

    @Test
    public void castingKeepsTheProcessAwake() {
        cast("deviceName", "Living Room");
        assertEquals("Casting to Living Room", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification().actions[0].title);
        PowerManager.WakeLock wakeLock = service.get().wakeLock;
        WifiManager.WifiLock wifiLock = service.get().wifiLock;
        assertTrue(wifiLock.isHeld());
        // At 5 h 59 min the wake lock is still held; after the second start and 2 more minutes (6
        // h 1 min in all) it is released, so the restart does not push the release back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6).minusMinutes(1));
        assertTrue(wakeLock.isHeld());
        // With no deviceName the title falls back to "Casting to a TV".
        cast();
        assertEquals("Casting to a TV", notification().extras.getString(Notification.EXTRA_TITLE));
        assertSame(wakeLock, service.get().wakeLock);
        assertSame(wifiLock, service.get().wifiLock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void stopButtonAndRemovedTaskEndCasting() {
        cast("deviceName", "Living Room");
        Notification shown = notification();
        // Replays the Stop button's saved intent as start command 2.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Stopping leaves the last foreground notification as the one already shown rather than
        // posting another.
        assertSame(shown, shadowOf(service.get()).getLastForegroundNotification());
        service.get().onTaskRemoved(null);
        assertNull(notification());
        // Both the Stop button and the removed task send castStopped with no arguments, so Page
        // records the bare method name twice.
        assertEquals(List.of("castStopped", "castStopped"), page.received);
    }

    @Test
    public void stoppingReleasesTheLocks() {
        cast("deviceName", "Living Room");
        page.call(activity.bridgeChannel, "stopCastKeepAlive");
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(CastKeepAliveService.class.getName(), stopped.getComponent().getClassName());
        // The locks are read before destroy so they can still be checked once the service is gone.
        PowerManager.WakeLock wakeLock = service.get().wakeLock;
        WifiManager.WifiLock wifiLock = service.get().wifiLock;
        service.destroy();
        assertFalse(wakeLock.isHeld());
        assertFalse(wifiLock.isHeld());
    }

    @Test
    public void castFrameworkLoadsTheOptionsThePageSets() {
        GoogleCastOptionsProvider provider = new GoogleCastOptionsProvider();
        // Before the page sets options the provider throws; CastContext builds its options once,
        // through this provider, so it is asked only after setCastOptions below.
        assertThrows(IllegalStateException.class, () -> provider.getCastOptions(app));
        assertNull(provider.getAdditionalSessionProviders(app));
        page.call(activity.bridgeChannel, "setCastOptions", "appId", "A1B2C3D4");
        assertTrue(GoogleCastOptionsProvider.castOptionsSet);
        assertEquals("A1B2C3D4", CastContext.getSharedInstance(app).castOptions.receiverApplicationId);
    }
}
