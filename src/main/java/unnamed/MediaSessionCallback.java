/*
 * Forwards the four transport buttons of a media session to the service's static callbacks.
 */
package unnamed;

import android.media.session.MediaSession;

import com.no.history.browser.MediaPlaybackService;

/** Hands the session's transport controls (headset, lock screen, watch) to the service's callbacks. */
public final class MediaSessionCallback extends MediaSession.Callback {
    /**
     * Each handler checks its callback for null first, so a button pressed while that callback is
     * unset is dropped instead of throwing.
     */
    @Override
    public void onPlay() {
        if (MediaPlaybackService.playCallback != null) MediaPlaybackService.playCallback.invoke();
    }

    @Override
    public void onPause() {
        if (MediaPlaybackService.pauseCallback != null) MediaPlaybackService.pauseCallback.invoke();
    }

    @Override
    public void onSkipToNext() {
        // Next and previous are forwarded even when the page reported no next or previous item;
        // the page decides what to do with them.
        if (MediaPlaybackService.nextCallback != null) MediaPlaybackService.nextCallback.invoke();
    }

    @Override
    public void onSkipToPrevious() {
        if (MediaPlaybackService.previousCallback != null) MediaPlaybackService.previousCallback.invoke();
    }
}
