package app.download;

import java.util.Collection;

/**
 * Store of media items.
 */
public interface ItemStore {
    void add(MediaItem item);

    void remove(MediaItem item);

    void update(MediaItem item);

    boolean isPinned(MediaItem mediaItem);

    Collection<MediaItem> getAll();

    String keyOf(MediaItem item);

    MediaItem getOrCreate(MediaItem item);

    boolean isEmpty();

    long getTimestamp(MediaItem mediaItem);

    void commit();

    boolean contains(MediaItem mediaItem);
}
