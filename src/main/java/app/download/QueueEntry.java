/*
 * Holds one queue entry in one of two forms: a plain URL with an optional label and an
 * advertisement flag, or a media item whose playback position URL becomes the label.
 */
package app.download;

public final class QueueEntry {
    public final boolean advertisement;
    public final String label;
    public final MediaItem item;
    /**
     * Exactly one of url and item is non-null, since each constructor rejects a null argument and
     * leaves the other field null.
     */
    public final String url;

    public QueueEntry(String url, String label, boolean advertisement) {
        if (url != null) {
            this.url = url;
            this.item = null;
            this.advertisement = advertisement;
            this.label = label;
            return;
        }
        throw new IllegalArgumentException("url cannot be null");
    }

    public QueueEntry(MediaItem mediaItem) {
        if (mediaItem != null) {
            this.url = null;
            this.item = mediaItem;
            this.advertisement = false;
            this.label = mediaItem.playbackPositionUrl;
            return;
        }
        throw new IllegalArgumentException("link cannot be null");
    }
}
