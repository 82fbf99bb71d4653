/*
 * Abstract contract for a download. It exposes the item, a playable source, progress, error,
 * cancelled and finished states, and lets listeners register for change notices.
 */
package app.download;

public abstract class Download {
    public abstract void addListener(DownloadListener downloadListener);

    public abstract void cancel();

    public abstract Exception getError();

    public abstract MediaItem getItem();

    public abstract ItemList getMediaSource();

    public abstract double getProgress();

    public abstract boolean isCancelled();

    public abstract boolean isFailed();

    public abstract boolean isFinished();

    public abstract void removeListener(DownloadListener downloadListener);

    /**
     * Listeners get the download itself and re-read whatever state they need from it.
     */
    public interface DownloadListener {
        void onDownloadChanged(Download download);
    }
}
