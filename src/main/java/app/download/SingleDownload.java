/*
 * Takes one item's download through a chain of asynchronous steps and reports its state to
 * listeners and to the DownloadManager. The constructor builds the handlers that form the chain.
 * responseHandler takes an Authorization, saves the encrypted file URL and enqueues an
 * AuthorizationRequest whose success goes to pdtbHandler, which starts the transfer through
 * requestDownload. authHandler passes an EncryptedKey to the manager's fetchIndex, and errors go
 * to errorHandler. Each handler does nothing once the download is cancelled. finish() removes the
 * download from the manager queue, keeps or removes the stored item, starts the next queued
 * download if needed and notifies listeners.
 */
package app.download;

import auth.request.LoginService;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;
import task.Cancellable;
import drm.license.AuthorizationCache;
import drm.license.AuthorizationRequest;
import drm.license.EncryptedKey;
import drm.license.KeyCache;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import task.Task;
import download.Downloader;

public final class SingleDownload extends Download {
    public boolean cancelled;
    /**
     * Holds the Authorization's encryptedFileUrl between the two authorization steps; pdtbHandler
     * passes it to requestDownload.
     */
    public String contentKey;
    public Exception error;
    public boolean finished;
    public MediaItem item;
    public LinkPage collection;
    /**
     * The current transfer task; cancel() stops it, and cancel() and finish() clear it.
     */
    public Task activeRequest;
    public final LoginService apiClient;
    public final DownloadManager downloadManager;
    public final KeyCache keyExchangeStore;
    public final AuthorizationCache pdtbAuthorizationStore;
    public final AsyncCallbacks.ResultCallback responseHandler;
    public final AsyncCallbacks.ResultErrorCallback errorHandler;
    public final AsyncCallbacks.ResultCallback authHandler;
    public final ArrayList<Download.DownloadListener> listeners;
    public final AsyncCallbacks.ResultCallback pdtbHandler;
    /**
     * Both byte counts start at -1, meaning unknown.
     */
    public long totalBytes;
    public long downloadedBytes;

    public SingleDownload(MediaItem item, LinkPage byId, LoginService mApiClient, DownloadManager mDownloadManager, KeyCache mKeyExchangeStore, AuthorizationCache mPdtbAuthorizationStore) {
        super();
        this.item = item;
        this.collection = byId;
        this.apiClient = mApiClient;
        this.downloadManager = mDownloadManager;
        this.keyExchangeStore = mKeyExchangeStore;
        this.pdtbAuthorizationStore = mPdtbAuthorizationStore;
        this.responseHandler = new AsyncCallbacks.ResultCallback() {
            @Override // callbacks.AsyncCallbacks.ResultCallback
            public final void onResult(Object obj) {
                Authorization response = (Authorization) obj;
                SingleDownload singleDownload = SingleDownload.this;
                if (singleDownload.cancelled) {
                    return;
                }
                MediaItem mediaItem = singleDownload.item;
                singleDownload.item = mediaItem.withDownloadAuthorization(response);
                singleDownload.contentKey = response.encryptedFileUrl;
                // The second step uses the same errorHandler, so a failure at either step ends the
                // download the same way.
                singleDownload.apiClient.enqueue(new AuthorizationRequest(response.authorizationUrl, singleDownload.pdtbAuthorizationStore, singleDownload.pdtbHandler, singleDownload.errorHandler));
            }
        };
        this.errorHandler = new AsyncCallbacks.ResultErrorCallback() {
            @Override // callbacks.AsyncCallbacks.ResultErrorCallback
            public final void onError(ErrorEvent error) {
                SingleDownload singleDownload = SingleDownload.this;
                // Errors arriving after cancel() are dropped, since cancel() has already called
                // finish().
                if (singleDownload.cancelled) {
                    return;
                }
                singleDownload.error = error;
                singleDownload.finish();
            }
        };
        this.authHandler = new AsyncCallbacks.ResultCallback() {
            @Override // callbacks.AsyncCallbacks.ResultCallback
            public final void onResult(Object obj) {
                EncryptedKey response = (EncryptedKey) obj;
                SingleDownload singleDownload = SingleDownload.this;
                if (singleDownload.cancelled) {
                    return;
                }
                // The manager runs the next stage through a CacheLoadRunnable that holds this
                // download and the key.
                singleDownload.downloadManager.fetchIndex(new CacheLoadRunnable(singleDownload, response));
            }
        };
        this.listeners = new ArrayList<>();
        this.pdtbHandler = new AsyncCallbacks.ResultCallback() {
            @Override // callbacks.AsyncCallbacks.ResultCallback
            public final void onResult(Object obj) {
                SingleDownload singleDownload = SingleDownload.this;
                if (singleDownload.cancelled) {
                    return;
                }
                singleDownload.requestDownload(singleDownload.contentKey);
            }
        };
        this.totalBytes = -1L;
        this.downloadedBytes = -1L;
    }

    @Override // app.download.Download
    public final void addListener(Download.DownloadListener listener) {
        this.listeners.add(listener);
    }

    @Override // app.download.Download
    public final void cancel() {
        // Repeated calls return here, so the task is stopped and finish() runs only once.
        if (this.cancelled) {
            return;
        }
        this.cancelled = true;
        Cancellable cancellable = this.activeRequest;
        if (cancellable != null) {
            cancellable.cancel();
            this.activeRequest = null;
        }
        // finish() sees cancelled set, so it removes the item from the store instead of keeping
        // it.
        finish();
    }

    @Override // app.download.Download
    public final Exception getError() {
        return this.error;
    }

    @Override // app.download.Download
    public final MediaItem getItem() {
        return this.item;
    }

    @Override // app.download.Download
    public final ItemList getMediaSource() {
        LinkPage linkList = this.collection;
        // For a recording sequence, the source is the page reduced to items that are stored or
        // actively downloading. The start index is this item's position, matched by URL. Example:
        // if the kept items are A, B, C and this item is B, the index is 1; with no match it is
        // -1.
        if (linkList != null && linkList.isRecordingSequence) {
            ArrayList storedItems = new ArrayList();
            Iterator it = linkList.items.iterator();
            while (it.hasNext()) {
                MediaItem mediaItem = (MediaItem) it.next();
                if (downloadManager.isStored(mediaItem) || downloadManager.hasActiveDownload(mediaItem)) {
                    storedItems.add(mediaItem);
                }
            }
            LinkPage withItems = linkList.withItems(storedItems);
            ArrayList items = withItems.items;
            int size = items.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    i = -1;
                    break;
                }
                MediaItem item = (MediaItem) items.get(i);
                if (Objects.equals(item.url, this.item.url)) {
                    break;
                }
                i++;
            }
            return new ItemList(withItems, true, i);
        }
        // Any other case plays just this item as a one-entry list.
        ArrayList entries = new ArrayList();
        entries.add(new QueueEntry(this.item));
        return new ItemList(this.item, entries, true, null, null);
    }

    @Override // app.download.Download
    public final double getProgress() {
        // Stays at 0 until a positive total is known. Example: 250 of 1000 bytes gives 0.25.
        long j = this.totalBytes;
        if (j <= 0) {
            return 0.0d;
        }
        return (double) this.downloadedBytes / j;
    }

    @Override // app.download.Download
    public final boolean isFailed() {
        return this.error != null;
    }

    @Override // app.download.Download
    public final boolean isCancelled() {
        return this.cancelled;
    }

    @Override // app.download.Download
    public final boolean isFinished() {
        return this.finished;
    }

    @Override // app.download.Download
    public final void removeListener(Download.DownloadListener listener) {
        this.listeners.remove(listener);
    }

    public final void finish() {
        this.finished = true;
        this.activeRequest = null;
        ArrayList arrayList = downloadManager.mQueue;
        // set when this download was at the head of the queue
        int i = 0;
        // The head is checked before removal, because removing it moves the next download to index
        // 0.
        if (arrayList.size() > 0 && this == arrayList.get(0)) {
            i = 1;
        }
        arrayList.remove(this);
        downloadManager.notifyQueueChanged();
        // A normal finish keeps the item in the store. A failed or cancelled one is removed. Each
        // path commits.
        if (!isFailed() && !this.cancelled) {
            downloadManager.mStore.put(this.item);
            downloadManager.mStore.commit();
        } else {
            downloadManager.removeItem(this.item);
            downloadManager.mStore.commit();
        }
        // The next download starts only when this one was at the head. Finishing a download
        // further back leaves the running one alone.
        if (i != 0 && arrayList.size() > 0) {
            downloadManager.startHead();
        }
        // Listeners are told last, so they see the updated queue and store.
        notifyListeners();
    }

    public final void notifyListeners() {
        // Iterates over a copy so a listener can change the listener list during its callback.
        Iterator it = new ArrayList(this.listeners).iterator();
        while (it.hasNext()) {
            Object next = it.next();
            Download.DownloadListener listener = (Download.DownloadListener) next;
            listener.onDownloadChanged(this);
        }
    }

    /**
     * Starts the file transfer for downloadUrl. The task is mapped back to this download so task
     * events can reach it. activeRequest is kept so cancel() can stop the task.
     */
    public final void requestDownload(String downloadUrl) {
        Downloader taskHandle = downloadManager.mDownloader;
        taskHandle.release();
        MediaItem mediaItem = this.item;
        // The store key comes from the item before its downloadUrl is replaced below.
        String keyOf = downloadManager.mStore.keyOf(mediaItem);
        DownloadThread task = taskHandle.createTask(downloadUrl, keyOf);
        // Records which download owns the new task in the manager's downloadCalls map.
        downloadManager.downloadCalls.put(task, this);
        this.activeRequest = task;
        // Copies every field of the current item, except that downloadUrl takes the argument position
        // after standaloneName.
        this.item = new MediaItem(mediaItem.name, mediaItem.url, mediaItem.type, mediaItem.daisyContentId, mediaItem.userKeyUrl, mediaItem.downloadAuthorizationUrl, mediaItem.downloadAuthorizationInstanceUrl, mediaItem.streamAuthorizationUrl, mediaItem.playbackPositionUrl, mediaItem.leadingAdvertisementUrls, mediaItem.recordingUrl, mediaItem.trailingAdvertisementUrls, mediaItem.playlistUrl, mediaItem.pageUrl, mediaItem.bodyUrl, mediaItem.description, mediaItem.year, mediaItem.mpaaRating, mediaItem.stars, mediaItem.cast, mediaItem.director, mediaItem.trailerLinks, mediaItem.phone, mediaItem.email, mediaItem.siteUrl, mediaItem.parentCategoryUrl, mediaItem.pdsyncParameters, mediaItem.pdsyncSupportedProducts, mediaItem.standaloneName, downloadUrl, mediaItem.downloadSize, mediaItem.playerEmbeddedPageUrl, mediaItem.sectionName, mediaItem.shareUrl, mediaItem.shareMessage, mediaItem.averageUserRating, mediaItem.userRatingUrl, mediaItem.downloadAuthorization);
        // Queue observers and listeners are notified after the item is replaced, so they see the
        // new downloadUrl.
        downloadManager.notifyQueueChanged();
        notifyListeners();
    }
}
