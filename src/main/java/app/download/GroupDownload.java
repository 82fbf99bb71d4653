/*
 * Combines the SingleDownloads of one collection page into a single Download. The constructor
 * registers the group as a listener on each child. When any child changes, onDownloadChanged
 * records the first failure, cancels the other active children and passes the change on to the
 * group's own listeners. Progress adds the bytes of live children to the file sizes of page items
 * that are already stored and not being downloaded. Cancelling stops active children and removes
 * every stored page item, plus the group's own item, from the DownloadManager store.
 */
package app.download;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public final class GroupDownload extends Download implements Download.DownloadListener {
    /**
     * Set only by cancel() and never reset.
     */
    public boolean cancelled;
    /**
     * Caches the first child error found; once it is non-null, isFailed stays true for good.
     */
    public Exception error;
    public final LinkPage collection;
    public final MediaItem item;
    public final DownloadManager downloadManager;
    public final ArrayList<SingleDownload> downloads;
    public final ArrayList<Download.DownloadListener> listeners;

    /**
     * Each child reports its changes to onDownloadChanged through the listener added below.
     */
    public GroupDownload(LinkPage byId, MediaItem mediaItem, ArrayList<SingleDownload> downloadingItems, DownloadManager downloadManager) {
        super();
        this.collection = byId;
        this.item = mediaItem;
        this.downloads = downloadingItems;
        this.listeners = new ArrayList<>();
        Iterator it = downloadingItems.iterator();
        while (it.hasNext()) {
            SingleDownload singleDownload = (SingleDownload) it.next();
            singleDownload.addListener(this);
        }
        this.downloadManager = downloadManager;
    }

    @Override // app.download.Download
    public final void addListener(Download.DownloadListener listener) {
        this.listeners.add(listener);
    }

    @Override // app.download.Download
    public final void cancel() {
        // Repeated calls return here, so the children and the store are cleaned only once.
        if (this.cancelled) {
            return;
        }
        this.cancelled = true;
        Iterator it = this.downloads.iterator();
        while (it.hasNext()) {
            SingleDownload singleDownload = (SingleDownload) it.next();
            // Only children still in progress are cancelled; finished, failed or already cancelled
            // ones are left alone.
            if (!singleDownload.cancelled && !singleDownload.finished && !singleDownload.isFailed()) {
                singleDownload.cancel();
            }
        }
        LinkPage linkList = this.collection;
        // Each stored page item is removed and committed one at a time, whether or not it belonged
        // to a child.
        Iterator it2 = linkList.items.iterator();
        while (it2.hasNext()) {
            MediaItem mediaItem = (MediaItem) it2.next();
            if (downloadManager.isStored(mediaItem)) {
                downloadManager.removeItem(mediaItem);
                downloadManager.mStore.commit();
            }
        }
        downloadManager.removeItem(this.item);
        downloadManager.mStore.commit();
    }

    @Override // app.download.Download
    public final Exception getError() {
        // Scans the children only while no error is cached. Calling this has a side effect: when a
        // failed child is found, every other child still in progress is cancelled. If several
        // children failed, the last one in list order sets the error.
        if (this.error == null) {
            ArrayList arrayList = this.downloads;
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                SingleDownload singleDownload = (SingleDownload) it.next();
                if (singleDownload.isFailed()) {
                    this.error = singleDownload.error;
                    Iterator it2 = arrayList.iterator();
                    while (it2.hasNext()) {
                        SingleDownload other = (SingleDownload) it2.next();
                        if (!Objects.equals(other, singleDownload)) {
                            if (!other.cancelled && !other.finished && !other.isFailed()) {
                                other.cancel();
                            }
                        }
                    }
                }
            }
        }
        return this.error;
    }

    @Override // app.download.Download
    public final MediaItem getItem() {
        return this.item;
    }

    @Override // app.download.Download
    public final ItemList getMediaSource() {
        // Keeps only the page items the manager has stored, in page order, and wraps them as a new
        // page.
        ArrayList arrayList = new ArrayList();
        LinkPage linkList = this.collection;
        for (MediaItem mediaItem : linkList.items) {
            if (this.downloadManager.isStored(mediaItem)) {
                arrayList.add(mediaItem);
            }
        }
        return new ItemList(linkList.withItems(arrayList));
    }

    @Override // app.download.Download
    public final double getProgress() {
        long downloadSize;
        // Holds the URLs of children already counted, so their items are not counted again from
        // the store below.
        HashSet counted = new HashSet();
        ArrayList arrayList = this.downloads;
        Iterator it = arrayList.iterator();
        long totalBytes = 0;
        long doneBytes = 0;
        while (it.hasNext()) {
            SingleDownload singleDownload = (SingleDownload) it.next();
            // Cancelled and failed children add nothing to either sum.
            if (!singleDownload.cancelled && !singleDownload.isFailed()) {
                doneBytes += singleDownload.downloadedBytes;
                // The size is the child's reported total when positive, else the item's
                // downloadSize unless that is -1, else the non-positive total. Example: totalBytes
                // -1 and downloadSize 5000 give 5000.
                if (singleDownload.totalBytes > 0) {
                    downloadSize = singleDownload.totalBytes;
                } else {
                    if (singleDownload.item.downloadSize != -1) {
                        downloadSize = singleDownload.item.downloadSize;
                    } else {
                        downloadSize = singleDownload.totalBytes;
                    }
                }
                totalBytes += downloadSize;
                counted.add(singleDownload.item.url);
            }
        }
        LinkPage linkList = this.collection;
        Iterator it2 = linkList.items.iterator();
        while (it2.hasNext()) {
            MediaItem mediaItem = (MediaItem) it2.next();
            // Stored items with no live child count as fully done, so their size goes into both
            // sums. Example: one child at 200 of 1000 bytes plus a stored file of 3000 gives
            // (200+3000)/(1000+3000) = 0.8.
            if (!counted.contains(mediaItem.url) && mediaItem.isDownloadable()) {
                if (downloadManager.isStored(mediaItem)) {
                    long storedSize = downloadManager.mStore.getFileSize(mediaItem);
                    doneBytes += storedSize;
                    totalBytes += storedSize;
                }
            }
        }
        // Guards the division when there is nothing to count, for example when every child is
        // cancelled and nothing is stored.
        if (totalBytes <= 0) {
            return 0.0d;
        }
        return (double) doneBytes / totalBytes;
    }

    @Override // app.download.Download
    public final boolean isFailed() {
        // Goes through getError, so asking about failure can cancel the remaining children.
        return getError() != null;
    }

    @Override // app.download.Download
    public final boolean isCancelled() {
        return this.cancelled;
    }

    @Override // app.download.Download
    public final boolean isFinished() {
        // Cancelled or failed counts as finished. Otherwise every child must have its finished
        // flag set; an empty child list counts as finished.
        if (this.cancelled || isFailed()) {
            return true;
        }
        Iterator it = this.downloads.iterator();
        while (it.hasNext()) {
            SingleDownload singleDownload = (SingleDownload) it.next();
            if (!singleDownload.finished) {
                return false;
            }
        }
        return true;
    }

    @Override // app.download.Download
    public final void removeListener(Download.DownloadListener listener) {
        this.listeners.remove(listener);
    }

    @Override // app.download.Download.DownloadListener
    public final void onDownloadChanged(Download download) {
        if (download.isFailed()) {
            // Keeps the first error only; later failures still cancel siblings but leave the
            // stored error alone.
            if (this.error == null) {
                this.error = download.getError();
            }
            Iterator it = this.downloads.iterator();
            while (it.hasNext()) {
                SingleDownload singleDownload = (SingleDownload) it.next();
                if (!Objects.equals(singleDownload, download)) {
                    if (!singleDownload.cancelled && !singleDownload.finished && !singleDownload.isFailed()) {
                        singleDownload.cancel();
                    }
                }
            }
        }
        // Iterates over a copy so a listener can add or remove listeners during its callback.
        Iterator it2 = new ArrayList(this.listeners).iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            Download.DownloadListener listener = (Download.DownloadListener) next;
            listener.onDownloadChanged(this);
        }
    }
}
