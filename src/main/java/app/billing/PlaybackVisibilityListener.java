/*
 * Receives whether the item shown on a PlaybackActivity is a preset and reveals the matching
 * button: remove for a preset, add for a non-downloadable item of type station. It only makes a
 * button visible and never hides one.
 */
package app.billing;

import app.download.MediaItem;
import app.download.PresetManager;

import android.view.View;

import com.miteto.iblink.PlaybackActivity;

import runtime.Checks;

public final class PlaybackVisibilityListener implements PresetManager.ResultCallback {
    public final PlaybackActivity activity;
    public final MediaItem item;

    public PlaybackVisibilityListener(PlaybackActivity playbackActivity, MediaItem mediaItem) {
        this.activity = playbackActivity;
        this.item = mediaItem;
    }

    @Override
    public final void onResult(boolean isPreset) {
        PlaybackActivity playbackActivity = this.activity;
        View view;
        if (isPreset) {
            view = playbackActivity.removePresetButton;
        } else {
            MediaItem mediaItem = this.item;
            // A downloadable item, or any type other than station, null included, returns here and
            // leaves both buttons as they are.
            boolean canAdd = !mediaItem.isDownloadable() && mediaItem.type != null && Checks.areEqual(mediaItem.type, "station");
            if (!canAdd) {
                return;
            }
            view = playbackActivity.addPresetButton;
        }
        Checks.checkNotNull(view);
        view.setVisibility(View.VISIBLE);
    }
}
