/*
 * Tests the main activity through the page's bridge and picture-in-picture channels. Robolectric
 * shadows record what the activity hands the system (the recents screenshot setting,
 * picture-in-picture params) and stand in for a MediaStore that refuses inserts. Tests cover the
 * launch link and links arriving while running, keeping content out of recents on new and old
 * Android, picture-in-picture aspect ratio and auto-enter, and saving files to Downloads through
 * MediaStore or, below Android 10, by copying with numbered names. Tests that lower SDK_INT depend
 * on restoreSdk putting it back.
 */
package com.no.history.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.util.Rational;
import android.view.WindowManager;

import java.io.*;
import java.nio.file.Files;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.SystemShadow.class)
public class MainActivityTest {

    /** Keeps what the activity hands the system, which Robolectric drops. */
    @Implements(Activity.class)
    public static class SystemShadow extends ShadowActivity {
        /**
         * Starts true, so a false reading proves the activity turned the screenshot off.
         */
        boolean recentsScreenshot = true;
        PictureInPictureParams pip;

        @Implementation protected void setRecentsScreenshotEnabled(boolean enabled) { recentsScreenshot = enabled; }
        @Implementation protected void setPictureInPictureParams(PictureInPictureParams params) { pip = params; }
    }

    /** A MediaStore whose insert fails. */
    static final class RefusingProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        /**
         * A null insert result makes the app report "MediaStore insert failed".
         */
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static final Intent LINK = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"));
    /**
     * A page with no channels attached: it only makes calls and reads answers or errors.
     */
    final Page page = new Page();

    /**
     * SDK_INT is a static field that sdk28 changes; it is reset to 35 after each test so the
     * lowered value does not reach later tests.
     */
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * setup takes the activity through creation to resumed, so channels are ready on return.
     */
    static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static void sdk28() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    /**
     * A view link's URL is returned to the page; a launcher start yields null, and an unknown
     * method gets notImplemented.
     */
    @Test
    public void pageGetsTheLinkOfAColdStart() {
        assertEquals("https://example.org/a", page.call(open(LINK).get().bridgeChannel, "getLaunchUrl"));
        MainActivity launcher = open(new Intent(Intent.ACTION_MAIN)).get();
        assertNull(page.call(launcher.bridgeChannel, "getLaunchUrl"));
        page.call(launcher.bridgeChannel, "unknown");
        assertEquals("not implemented", page.error);
    }

    @Test
    public void linkWhileRunningIsForwardedToThePage() {
        ActivityController<MainActivity> controller = open(new Intent(Intent.ACTION_MAIN));
        Page page = new Page(controller.get().bridgeChannel);
        // Only the view intent is forwarded; the send intent with the same URI is ignored, so
        // exactly one openExternalUrl arrives.
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://example.org/b")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")));
        assertEquals(List.of("openExternalUrl https://example.org/b"), page.received);
    }

    @Test
    public void keptOutOfRecents() {
        // On the current SDK the recents screenshot is disabled; at SDK 28 FLAG_SECURE is set only
        // while paused and cleared again on resume.
        assertFalse(((SystemShadow) Shadow.extract(open(LINK).get())).recentsScreenshot);
        sdk28();
        ActivityController<MainActivity> old = open(LINK);
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlag(old.pause().get()));
        assertEquals(0, secureFlag(old.resume().get()));
    }

    /**
     * Masks the window flags down to FLAG_SECURE, giving either that flag or 0.
     */
    static int secureFlag(Activity activity) {
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void pictureInPictureFollowsTheVideo() {
        MainActivity activity = open(LINK).get();
        SystemShadow shadow = Shadow.extract(activity);
        page.call(activity.pipChannel, "configure", "autoEnter", true, "width", 1920, "height", 1080);
        // 1920 by 1080 gives 1.7777…, kept to thousandths as 1777/1000.
        assertEquals(new Rational(1777, 1000), shadow.pip.getAspectRatio());
        assertTrue(shadow.pip.isAutoEnterEnabled());
        page.call(activity.pipChannel, "configure", "autoEnter", false, "width", 1080, "height", 3000);
        // A tall 1080 by 3000 video (0.36) does not come through as 360/1000 but as 420/1000.
        assertEquals(new Rational(420, 1000), shadow.pip.getAspectRatio());
        page.call(activity.pipChannel, "configure", "width", 0, "height", 0);
        // A zero width or height clears the aspect ratio instead of dividing by zero.
        assertNull(shadow.pip.getAspectRatio());
        assertEquals(true, page.call(activity.pipChannel, "enter"));
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void leavingEntersPictureInPictureBelowAndroid12OnlyWithAutoEnter() {
        sdk28();
        ActivityController<MainActivity> controller = open(LINK);
        // Below Android 12 the app enters picture-in-picture itself when the user leaves, but only
        // after auto-enter was configured true.
        page.call(controller.get().pipChannel, "configure", "autoEnter", false);
        assertFalse(controller.userLeaving().get().isInPictureInPictureMode());
        page.call(controller.get().pipChannel, "configure", "autoEnter", true);
        assertTrue(controller.userLeaving().get().isInPictureInPictureMode());
    }

    @Test
    public void pictureInPictureChangesReachThePage() {
        ActivityController<MainActivity> controller = open(LINK);
        MainActivity activity = controller.get();
        Page page = new Page(activity.pipChannel);
        activity.onPictureInPictureModeChanged(true, new Configuration());
        activity.onPictureInPictureModeChanged(false, new Configuration());
        // Once the activity is stopped, leaving picture-in-picture is reported with closed=true
        // instead of false.
        controller.pause().stop();
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(List.of("changed {active=true, closed=false}", "changed {active=false, closed=false}",
            "changed {active=false, closed=true}"), page.received);
    }

    @Test
    public void savesToMediaStoreDownloads() throws Exception {
        MainActivity activity = open(LINK).get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The stream registered at the Downloads URI ending in /1 captures what the app writes
        // into the inserted row.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        File source = source("hello");
        // The answer is the display name; the row is inserted pending, filled, then updated to
        // IS_PENDING 0, and the source file is deleted.
        assertEquals("r.pdf", save(activity, source.getPath(), "r.pdf"));
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("r.pdf", inserted.get(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", inserted.get(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("hello", written.toString());
        assertEquals(0, resolver.getUpdateStatements().get(0).getContentValues().get(MediaStore.MediaColumns.IS_PENDING));
        assertFalse(source.exists());

        // A missing source yields an error whose message names the file.
        save(activity, "/nowhere/gone.pdf", "x.pdf");
        assertTrue(page.error.contains("gone.pdf"));
    }

    @Test
    public void failedMediaStoreInsertKeepsTheSource() throws Exception {
        MainActivity activity = open(LINK).get();
        // With inserts refused, the app reports an error and leaves the source file in place.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new RefusingProvider());
        File source = source("hello");
        save(activity, source.getPath(), "r.pdf");
        assertEquals("MediaStore insert failed", page.error);
        assertTrue(source.exists());
    }

    @Test
    public void belowAndroid10CopiesIntoDownloadsNumberingTakenNames() throws Exception {
        sdk28();
        MainActivity activity = open(LINK).get();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Each source holds its expected name as content, so reading the file back shows which
        // copy landed where: r.pdf becomes r (1).pdf then r (2).pdf, and a name starting with a
        // dot gets its number at the end, as .notes (1).
        for (String expected : new String[] {"r.pdf", "r (1).pdf", "r (2).pdf", ".notes", ".notes (1)"}) {
            File source = source(expected);
            assertEquals(expected, save(activity, source.getPath(), expected.startsWith(".") ? ".notes" : "r.pdf"));
            assertFalse(source.exists());
            assertEquals(expected, Files.readString(new File(downloads, expected).toPath()));
        }
    }

    Object save(MainActivity activity, String path, String name) {
        return page.call(activity.bridgeChannel, "saveToDownloads", "path", path, "name", name, "mime", "application/pdf");
    }

    static File source(String content) throws Exception {
        File file = File.createTempFile("source", ".bin");
        Files.writeString(file.toPath(), content);
        return file;
    }
}
