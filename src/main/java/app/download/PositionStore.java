/*
 * Stores playback positions by URL, each entry with its media item and a downloaded flag, and can
 * list or clear all entries.
 */
package app.download;

import java.util.Collection;

public interface PositionStore {

    PlaybackPosition findPosition(String url);

    void put(String url, PlaybackPosition position, MediaItem item, boolean downloaded);

    Collection<PositionEntry> getAll();

    void clear();

    public interface PositionEntry {
        String getUrl();

        PlaybackPosition getPosition();

        MediaItem getItem();

        boolean isDownloaded();
    }
}
