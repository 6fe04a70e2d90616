/*
 * Hosts the browser page and links it to Android through two channels built in configureChannels.
 * The bridge turns page calls into service starts and stops, cast setup and file saves, and it
 * installs static callbacks on both services that send their events back over the same channel.
 * The pip channel stores the auto-enter flag and video size that buildPictureInPictureParams turns
 * into window parameters. A VIEW intent supplies the launch URL at creation, and later ones are
 * forwarded to the page.
 */
package com.no.history.browser;

import android.app.PictureInPictureParams;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Rational;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.norvozo.google_cast.GoogleCastOptionsProvider;

import unnamed.ActivitySetup;
import unnamed.CastConfig;
import unnamed.CastContext;
import unnamed.Channel;
import unnamed.Checks;
import unnamed.Closeables;
import unnamed.Errors;
import unnamed.FileCopier;
import unnamed.HostActivity;
import unnamed.KeyValue;
import unnamed.LifecycleState;
import unnamed.MapFactory;
import unnamed.PipParamsCompat;
import unnamed.StreamCopier;
import unnamed.StringTools;

public final class MainActivity extends HostActivity {

    /**
     * Null until configureChannels runs; onNewIntent checks it, and the service callbacks read it
     * when they fire.
     */
    public Channel bridgeChannel;

    /**
     * Creates the two channels to the page when the engine attaches. The bridge carries links,
     * downloads, media playback and casting, and the pip channel carries picture-in-picture.
     */
    @Override
    public final void configureChannels() {
        bridgeChannel = new Channel("com.no.history.browser/bridge");
        bridgeChannel.setMethodCallHandler((method, arguments, result) -> {
            // Anything but a map, null included, becomes an empty map, so each lookup below gives
            // null instead of failing.
            Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : new HashMap<>();
            switch (method) {
                case "getLaunchUrl":
                    result.success(launchUrl);
                    return;
                case "saveToDownloads":
                    try {
                        // Any Exception from the casts or the save is sent as an error with code
                        // saveToDownloads; otherwise the page gets the name saveToDownloads
                        // returns.
                        result.success(saveToDownloads(
                            (String) args.get("path"), (String) args.get("name"), (String) args.get("mime")));
                    } catch (Exception e) {
                        result.error("saveToDownloads", e.getMessage(), null);
                    }
                    return;
                case "updateMediaPlayback": {
                    // Only the extras the page gives are put, so the service keeps the others.
                    Intent intent = new Intent(this, MediaPlaybackService.class);
                    for (String key : new String[] {"title", "artist", "artwork"}) {
                        if (args.get(key) != null) intent.putExtra(key, (String) args.get(key));
                    }
                    for (String key : new String[] {"playing", "hasNext", "hasPrevious"}) {
                        // Values must be Boolean; any other type throws ClassCastException out of
                        // this handler.
                        if (args.get(key) != null) intent.putExtra(key, (boolean) (Boolean) args.get(key));
                    }
                    // Each call reruns the service's onStartCommand, which merges the extras and
                    // ends in updatePlaybackState, where the service enters the foreground as a
                    // foreground start requires.
                    startForegroundService(intent);
                    result.success(null);
                    return;
                }
                case "stopMediaPlayback":
                    stopService(new Intent(this, MediaPlaybackService.class));
                    result.success(null);
                    return;
                case "startCastKeepAlive":
                    startForegroundService(new Intent(this, CastKeepAliveService.class)
                        .putExtra("deviceName", (String) args.get("deviceName")));
                    result.success(null);
                    return;
                case "stopCastKeepAlive":
                    stopService(new Intent(this, CastKeepAliveService.class));
                    result.success(null);
                    return;
                case "setCastOptions":
                    // The static fields are filled before CastContext.getSharedInstance, so from
                    // here on getCastOptions returns this config instead of reaching
                    // Checks.throwUninitialized.
                    GoogleCastOptionsProvider.castOptions = new CastConfig((String) args.get("appId"));
                    GoogleCastOptionsProvider.castOptionsSet = true;
                    CastContext.getSharedInstance(this);
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
            }
        });
        // These are static, so they stay null and the services skip them until this runs; each
        // sends its method with no arguments and no result handler.
        MediaPlaybackService.playCallback = () -> bridgeChannel.invokeMethod("mediaPlay", null, null);
        MediaPlaybackService.pauseCallback = () -> bridgeChannel.invokeMethod("mediaPause", null, null);
        MediaPlaybackService.nextCallback = () -> bridgeChannel.invokeMethod("mediaNext", null, null);
        MediaPlaybackService.previousCallback = () -> bridgeChannel.invokeMethod("mediaPrevious", null, null);
        CastKeepAliveService.stopCallback = () -> bridgeChannel.invokeMethod("castStopped", null, null);

        pipChannel = new Channel("com.no.history.browser/pip");
        pipChannel.setMethodCallHandler((method, arguments, result) -> {
            if (method.equals("configure")) {
                Map<?, ?> args = (Map<?, ?>) arguments;
                autoEnterPip = Boolean.TRUE.equals(args.get("autoEnter"));
                // A missing or non-numeric size becomes DEFAULT_VALUE, 0, so
                // buildPictureInPictureParams sets no aspect ratio; fractions are truncated by
                // intValue.
                videoWidth = args.get("width") instanceof Number ? ((Number) args.get("width")).intValue() : DEFAULT_VALUE;
                videoHeight = args.get("height") instanceof Number ? ((Number) args.get("height")).intValue() : DEFAULT_VALUE;
                // From Android 12 the parameters, auto-enter included, go to the window in advance
                // so the system can enter picture-in-picture itself; earlier versions rely on
                // onUserLeaveHint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setPictureInPictureParams(buildPictureInPictureParams());
                }
                result.success(null);
            } else if (method.equals("enter")) {
                result.success(enterPictureInPictureMode(buildPictureInPictureParams()));
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivitySetup.apply(this);
        }
        Intent intent = getIntent();
        if (Checks.areEqual(intent == null ? null : intent.getAction(), Intent.ACTION_VIEW)) {
            launchUrl = intent.getDataString();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!Checks.areEqual(intent.getAction(), Intent.ACTION_VIEW)) return;
        String url = intent.getDataString();
        // A URL arriving before the channel exists is dropped, and launchUrl keeps its first
        // value.
        if (url != null && bridgeChannel != null) {
            bridgeChannel.invokeMethod("openExternalUrl", url, null);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Below Android 12 the window is secure only while paused, so the recent-apps thumbnail
        // taken on leaving shows no page content; onResume clears the flag again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            );
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public final PictureInPictureParams buildPictureInPictureParams() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        // Both sides must be positive. The double cast avoids integer division, and the ratio is
        // clamped to 0.42–2.38 and kept in thousandths: 1920×1080 gives 1.777…, so Rational(1777,
        // 1000); 300×1000 gives 0.3, clamped to Rational(420, 1000).
        boolean hasRatio = videoWidth > 0 && videoHeight > 0;
        if (hasRatio) {
            double ratio = (double) videoWidth / videoHeight;
            double corrected = ratio < 0.42 ? 0.42 : ratio > 2.38 ? 2.38 : ratio;
            int numerator = (int) (1000 * corrected);
            builder.setAspectRatio(new Rational(numerator, 1000));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PipParamsCompat.setAutoEnterEnabled(builder, autoEnterPip);
        }
        return builder.build();
    }

    public final String saveToDownloads(String sourcePath, String name, String mime) throws IOException {
        File source = new File(sourcePath);
        // From Android 10 the file goes through MediaStore: the row is inserted with IS_PENDING 1
        // so other apps do not see a partial file, then it is filled and published, and the source
        // is deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values
            );
            if (uri == null) {
                Errors.fail("MediaStore insert failed");
                return null;
            }
            OutputStream out = resolver.openOutputStream(uri);
            // On failure each catch closes its stream through Closeables.closeFinally with the
            // original throwable and rethrows it; on success input closes first, then out.
            try {
                FileInputStream input = new FileInputStream(source);
                try {
                    StreamCopier.copy(input, out);
                } catch (Throwable t) {
                    Closeables.closeFinally(input, t);
                    throw t;
                }
                input.close();
            } catch (Throwable t) {
                Closeables.closeFinally(out, t);
                throw t;
            }
            // out is closed before IS_PENDING drops to 0, so the file is published only after all
            // bytes are written.
            out.close();
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            source.delete();
            return name;
        }

        // Older versions: a plain copy into the public Downloads folder, numbering the name while it is taken.
        File download = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            name
        );
        // Each try is built from the original name, not from the last try. The name is split at
        // the index StringTools.extensionIndex gives: for clip.mp4 with an index of 4, the tries
        // are clip (1).mp4, clip (2).mp4 and so on. An index of 0 or less appends the counter at
        // the end.
        int counter = 1;
        while (download.exists()) {
            int dot = StringTools.extensionIndex(name);
            String suffixed;
            if (dot <= 0) {
                suffixed = name + " (" + counter + ")";
            } else {
                suffixed = name.substring(0, dot) + " (" + counter + ")" + name.substring(dot);
            }
            download = new File(download.getParentFile(), suffixed);
            counter += 1;
        }
        FileCopier.copy(source, download, false);
        source.delete();
        return download.getName();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs only below Android 12, where no auto-enter parameters are set, and only when the
        // page asked for auto-enter; a failure to enter is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !autoEnterPip) return;
        try {
            enterPictureInPictureMode(buildPictureInPictureParams());
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // closed is true only when picture-in-picture ends while lifecycleRegistry is at CREATED,
        // which tells that case apart from ending in a started or resumed activity.
        boolean closed = !inPip && lifecycleRegistry.state == LifecycleState.CREATED;
        if (pipChannel != null) {
            pipChannel.invokeMethod("changed", MapFactory.fromEntries(new KeyValue[] {
                new KeyValue("active", inPip),
                new KeyValue("closed", closed)
            }), null);
        }
    }

    public Channel pipChannel;
    public String launchUrl;

    public boolean autoEnterPip;
    public int videoWidth;
    public int videoHeight;
    
    public static final int DEFAULT_VALUE = 0;
}
