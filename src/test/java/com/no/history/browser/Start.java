/*
 * Runs the app as a link from another app would start it, and prints what reaches the page: the
 * launch URL, a second link while running, and a picture-in-picture request and change.
 */
package com.no.history.browser;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the program as Android does, with a link from another app, and prints what it hands the page. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/first"))).setup();
        MainActivity activity = controller.get();
        // Attaching the page to both channels lets received collect the forwarded link and the
        // picture-in-picture change.
        Page page = new Page(activity.bridgeChannel, activity.pipChannel);
        System.out.println("launch URL: " + page.call(activity.bridgeChannel, "getLaunchUrl"));
        // A view link arriving while the activity runs is sent to the page as openExternalUrl.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/second")));
        page.call(activity.pipChannel, "configure", "autoEnter", true, "width", 1920, "height", 1080);
        System.out.println("PiP entered: " + page.call(activity.pipChannel, "enter"));
        // Called by hand, since Robolectric does not report the mode change on its own.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        page.received.forEach(call -> System.out.println("page received: " + call));
    }
}
