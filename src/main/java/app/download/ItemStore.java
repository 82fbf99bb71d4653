/*
 * Declares a store of media items with membership and file queries, a get-or-create lookup, a key
 * per item, bulk listing and a commit step.
 */
package app.download;

import java.util.Collection;

public interface ItemStore {
    void removeEntry(MediaItem item);

    void deleteFile(MediaItem item);

    void put(MediaItem item);

    boolean hasFile(MediaItem mediaItem);

    Collection<MediaItem> getAll();

    String keyOf(MediaItem item);

    MediaItem getOrCreate(MediaItem item);

    boolean isEmpty();

    long getFileSize(MediaItem mediaItem);

    void commit();

    boolean contains(MediaItem mediaItem);
}
