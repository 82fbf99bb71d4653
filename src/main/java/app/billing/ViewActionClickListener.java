/*
 * Handles a view click for one of two screens, chosen by kind. With kind 0 it cancels the download
 * screen's download and closes that screen. With any other kind it removes the playback screen's
 * current item from the saved presets, both locally and, when the preset manager is idle, through
 * a delete request for the item's URL, and then swaps the preset buttons.
 */
package app.billing;

import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import app.download.Download;
import app.download.DownloadStore;
import app.download.ItemList;
import app.download.MediaItem;
import app.download.NoOpErrorListener;
import app.download.PresetDeleteRequest;
import app.download.PresetManager;
import app.download.VoidResultCallback;

import com.miteto.iblink.DownloadActivity;
import com.miteto.iblink.PlaybackActivity;

import kotlin.jvm.internal.Intrinsics;


public final class ViewActionClickListener
implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity screen;

    /**
     * The screen must be a DownloadActivity for kind 0 and a PlaybackActivity otherwise.
     */
    public ViewActionClickListener(AppCompatActivity screen, int n) {
        this.kind = n;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        int n = this.kind;
        AppCompatActivity screen = this.screen;
        switch (n) {
            default: {
                PlaybackActivity playbackActivity = (PlaybackActivity)screen;
                Intrinsics.checkNotNullParameter(playbackActivity, "this$0");
                ItemList itemList = playbackActivity.playlist;
                // playlist, presetStore, the current item and the remove button must all be set;
                // each check throws if its value is null.
                Intrinsics.checkNotNull(itemList);
                PresetManager presetManager = playbackActivity.presetStore;
                Intrinsics.checkNotNull(presetManager);
                MediaItem mediaItem = itemList.item;
                Intrinsics.checkNotNull(mediaItem);
                DownloadStore downloadStore = presetManager.store;
                // The local removal happens only when the item is present, and it does not depend
                // on the idle check below.
                if (downloadStore.contains(mediaItem)) {
                    downloadStore.remove(mediaItem);
                }
                if (presetManager.isIdle()) {
                    VoidResultCallback voidResultCallback = new VoidResultCallback();
                    NoOpErrorListener errorListener = new NoOpErrorListener();
                    // The request is keyed by the item's URL, and its result and error go to
                    // listener objects that nothing here keeps.
                    PresetDeleteRequest presetDeleteRequest = new PresetDeleteRequest(mediaItem.url, voidResultCallback, errorListener);
                    presetManager.requestQueue.enqueue(presetDeleteRequest);
                }
                View removeButton = playbackActivity.removePresetButton;
                Intrinsics.checkNotNull(removeButton);
                // The add button is shown again only for an
                // item that is not downloadable and whose type is "station".
                removeButton.setVisibility(View.GONE);
                String string;
                if (!mediaItem.isDownloadable() && (string = mediaItem.type) != null && Intrinsics.areEqual(string, "station")) {
                    // n has already picked the branch, so it is reused as a flag: 1 for a
                    // non-downloadable item typed station, 0 otherwise.
                    n = 1;
                } else {
                    n = 0;
                }
                if (n != 0) {
                    View addButton = playbackActivity.addPresetButton;
                    Intrinsics.checkNotNull(addButton);
                    addButton.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 0: 
        }
        DownloadActivity downloadActivity = (DownloadActivity)screen;
        Intrinsics.checkNotNullParameter(downloadActivity, "this$0");
        Download download = downloadActivity.download;
        Intrinsics.checkNotNull(download);
        // The download is cancelled before the screen finishes.
        download.cancel();
        downloadActivity.finish();
    }
}
