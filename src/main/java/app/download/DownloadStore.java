/*
 * Contract for a collection of media items that can be added, removed, listed and queried.
 */
package app.download;

import java.util.Collection;

public interface DownloadStore {

    public void add(MediaItem item);

    public void remove(MediaItem item);

    public Collection<MediaItem> getAll();

    public boolean contains(MediaItem item);
}
