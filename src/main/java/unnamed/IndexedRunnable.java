package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.no.history.browser.MediaPlaybackService;

import java.io.InputStream;
import java.net.URL;

/** A runnable whose index picks its task. 4 loads the artwork at url for the service. */
public final class IndexedRunnable implements Runnable {
    private final String url;
    private final int index;
    private final MediaPlaybackService service;

    public IndexedRunnable(String url, int index, MediaPlaybackService service) {
        this.url = url;
        this.index = index;
        this.service = service;
    }

    @Override
    public void run() {
        switch (index) {
            case 4:
                loadArtwork();
                break;
            default:
                break;
        }
    }

    /**
     * Reads and decodes the picture off the main thread, then sets it on the main thread unless a
     * later start has moved artworkUrl on. A failed load keeps the current picture.
     */
    private void loadArtwork() {
        Bitmap bitmap;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return;
        }
        if (bitmap == null) return;
        service.mainHandler.post(() -> {
            if (!url.equals(service.artworkUrl)) return;
            service.artwork = bitmap;
            service.updatePlaybackState();
        });
    }
}
