/*
 * Handles a successful per-item playback-position lookup made by PlaylistPlayer.loadCurrent. It
 * resumes the owner at the playlist index it was created with, or restarts when the reply has no
 * usable duration. It then stores the reply locally under the item's label URL.
 */
package app.download;

import app.http.AsyncCallbacks;

public final class ItemFetchCallback implements AsyncCallbacks.ResultCallback<PlaybackPosition> {
    public final int index;
    public final PlaylistPlayer owner;
    public final String url;

    public ItemFetchCallback(int index, PlaylistPlayer owner, String url) {
        this.index = index;
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onResult(PlaybackPosition response) {
        // The lookup is finished, so the load task is dropped and isIdle no longer counts it.
        owner.loadTask = null;
        int duration = response.duration;
        // A duration of zero or less means there is no position to resume from, so restart falls
        // back to the saved index and position, or to item 0 at 0.
        if (duration <= 0) {
            owner.restart();
        } else {
            owner.seekToPosition(index, response.position, duration);
        }

        PositionStore listener = owner.listener;
        if (listener != null) {
            MediaItem item = owner.playlist.item;
            // The final true marks the record as coming from the server, unlike the false local
            // write in reportPlayback.
            listener.put(url, response, item, true);
        }

    }
}
