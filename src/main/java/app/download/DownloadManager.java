/*
 * Keeps a persisted queue of media downloads and a store of finished items, runs the queue head
 * through a downloader, and relays progress, completion, failure and cancellation. The constructor
 * prunes store entries whose files are gone and rebuilds the queue from the persisted list. When
 * every downloadable part of a recording sequence is stored or queued, it wraps the queued parts
 * in a group download. Downloader callbacks are matched to queued downloads by URL, and settled
 * downloads are detached and reported to registered listeners. Removal clears files, store
 * entries, queue entries and emptied parent categories, and fetchIndex refreshes download
 * authorizations for stored items, purging those the reply no longer lists.
 */
package app.download;

import task.Cancellable;
import auth.request.LoginService;
import app.billing.FileDownloadIndex;
import download.Downloader;
import task.Task;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import drm.license.AuthorizationCache;
import drm.license.EncryptedKey;
import drm.license.KeyCache;
import drm.license.KeyRequest;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;
import app.http.NetworkResponse;
import app.playback.JsonFileStore;
import app.playback.ListFileStore;
import app.scheduler.TaskScheduler;
import schedule.Scheduler;

public final class DownloadManager implements download.DownloadListener, Download.DownloadListener {

    /**
     * Receives the queue's item list on every queue change; the constructor reads the persisted
     * queue from the same object.
     */
    public final ListCallback queueListener;

    /**
     * Outside listeners told when a download completes or stops; they are called on a copy, so a
     * callback may change this list.
     */
    public final ArrayList<DownloadListener> mListeners;

    public final LoginService mWrapper;

    public final Downloader mDownloader;

    public final ItemStore mStore;

    /**
     * Binds downloader threads to queued downloads; filled lazily by findTaskByCall and cleared
     * when a thread completes or fails.
     */
    public final HashMap<Task, SingleDownload> downloadCalls;

    /**
     * Pending downloads in order; index 0 is the head that startHead runs, and notifyQueueChanged
     * mirrors the list to queueListener.
     */
    public final ArrayList<SingleDownload> mQueue;

    /**
     * Group downloads for recording sequences, keyed by collection URL; detachDownload drops an
     * entry using the detached download's item URL.
     */
    public final HashMap<String, GroupDownload> mRecordingSequences;

    public final KeyCache mKeyHolder;

    public final LinkStore mRecordingRegistry;

    public final AuthorizationCache cache;

    public final Scheduler delayer;

    public DownloadManager(final LoginService loginService, final MediaPlayerFactory mediaPlayerFactory,
                           final FileDownloadIndex store, final KeyCache holder,
                           final JsonFileStore recordingRegistry, final AuthorizationCache downloadAuthCache,
                           final ListFileStore queueListener, final TaskScheduler delayer) {
        mWrapper = loginService;
        downloadCalls = new HashMap<>();
        mListeners = new ArrayList<>();
        mQueue = new ArrayList<>();
        mRecordingSequences = new HashMap<>();

        // Drops store entries whose file no longer exists, except category entries; commit runs
        // only when something was removed.
        final ArrayList<MediaItem> toRemove = new ArrayList<>();
        for(final MediaItem item : store.getAll()) {
            if(!store.hasFile(item) && !Objects.equals(item.type, "category")) {
                toRemove.add(item);
            }
        }
        if(!toRemove.isEmpty()) {
            for(final MediaItem item : toRemove) {
                store.removeEntry(item);
            }
            store.commit();
        }

        mDownloader = mediaPlayerFactory.createDownloader(this);
        mStore = store;
        mKeyHolder = holder;
        mRecordingRegistry = recordingRegistry;
        cache = downloadAuthCache;
        this.queueListener = queueListener;
        this.delayer = delayer;

        mWrapper.addLogoutListener(new ManagerCallback(this));

        //Ensure mQueue contains all downloads from the persisted queue.
        final HashMap<String, ArrayList<SingleDownload>> recordingSequences = new HashMap<>();
        final ArrayList<MediaItem> queue = queueListener.mItems;
        for(final MediaItem linkItem : queue) {
            // Restored downloads start without a collection; sequence members get theirs in the
            // restore loop below.
            final SingleDownload download = new SingleDownload(linkItem,null, mWrapper,this, mKeyHolder, cache);
            mQueue.add(download);

            //Group downloads into their "playable" sequences.
            boolean isSequence = false;
            final String parentUrl = linkItem.parentCategoryUrl;
            // A queued item counts as part of a sequence only if its parent URL is registered,
            // flagged as a recording sequence, and the store holds an entry for that URL.
            if(parentUrl != null && mRecordingRegistry.has(parentUrl)) {
                final LinkPage collection = mRecordingRegistry.get(parentUrl);
                if (collection.isRecordingSequence) {
                    if(mStore.contains(new MediaItem("", parentUrl, null))) {
                        isSequence = true;
                        if(!recordingSequences.containsKey(parentUrl)) {
                            recordingSequences.put(parentUrl, new ArrayList<SingleDownload>());
                        }
                        final ArrayList<SingleDownload> list = recordingSequences.get(parentUrl);
                        list.add(download);
                    }
                }
            }

            //Listen for when the download is completed.
            if(!isSequence) {
                // Sequence members get no listener yet; after all sequences are checked, either
                // their group or each member is listened to.
                download.addListener(this);
            }
        }
        //Restore recording sequences.
        for (final Map.Entry<String, ArrayList<SingleDownload>> entry : recordingSequences.entrySet()) {
            final String url = entry.getKey();
            final ArrayList<SingleDownload> downloads = entry.getValue();
            final LinkPage collection = mRecordingRegistry.get(url);
            //Give each download its collection
            for(final SingleDownload download : downloads) {
                download.collection = collection;
            }

            final MediaItem collectionItem = new MediaItem(collection.name, collection.url, "category");
            // hasActiveDownload consults mQueue, which is fully rebuilt by now, so a part that is
            // still queued counts as covered. Example: with parts A and B, A stored and B queued,
            // a group is made; if B is neither stored nor queued, each queued part is listened to
            // on its own.
            boolean isStored = true;
            for(final MediaItem item : collection.items) {
                if(item.isDownloadable() && (!isStored(item) && !hasActiveDownload(item))) {
                    isStored = false;
                    break;
                }
            }
            if(isStored) {
                // The manager listens to the group rather than its members, so it hears of the
                // sequence through the group.
                final GroupDownload download = new GroupDownload(collection, collectionItem, recordingSequences.get(url), this);
                download.addListener(this);
                mRecordingSequences.put(collection.url, download);
            }
            else {
                for(final SingleDownload download : downloads) {
                    download.addListener(this);
                }
            }
        }



        if(mQueue.size() > 0) {
            startHead();
        }
    }

    /**
     * Removes every stored item that has a daisyContentId, then the stored category entries of
     * their parents, and commits once at the end. A parent is queued once for each matching child.
     * Called when the authorization request fails with a 4xx status.
     */
    public static final void purgeFinished(final DownloadManager downloadManager) {
        final ArrayList<MediaItem> purgeQueue = new ArrayList<>();
        final ArrayList<MediaItem> categoryRemoveQueue = new ArrayList<>();
        final ItemStore downloadIndex = downloadManager.mStore;
        for (final MediaItem mediaItem : downloadIndex.getAll()) {
            if (mediaItem.daisyContentId != null) {
                final String url = mediaItem.parentCategoryUrl;
                if (url != null) {
                    final MediaItem categoryItem = new MediaItem("test", url, null);
                    if (downloadIndex.contains(categoryItem)) {
                        categoryRemoveQueue.add(categoryItem);
                    }
                }
                purgeQueue.add(mediaItem);
            }
        }

        for (final MediaItem item : purgeQueue) {
            downloadManager.removeItem(item);
        }

        for (final MediaItem item : categoryRemoveQueue) {
            downloadManager.removeItem(item);
        }

        downloadIndex.commit();
    }

    public abstract interface DownloadListener {
        public abstract void onDownloadCompleted(final Download download);

        public abstract void onDownloadStopped(final Download download);
    }

    /**
     * Cancelled downloads are detached with no listener callback. Failed ones report
     * onDownloadStopped and finished ones onDownloadCompleted, each after detaching.
     */
    @Override
    public final void onDownloadChanged(Download download) {
        if(download.isCancelled()) {
            detachDownload(download);
            return;
        }

        if(download.isFailed()) {
            detachDownload(download);
            Iterator ex = (new ArrayList<DownloadListener>(mListeners)).iterator();
            while(ex.hasNext()) {
                DownloadListener element = (DownloadListener)ex.next();
                element.onDownloadStopped(download);
            }
        } else if(download.isFinished()) {
            detachDownload(download);
            Iterator ex = (new ArrayList<DownloadListener>(mListeners)).iterator();
            while(ex.hasNext()) {
                DownloadListener element = (DownloadListener)ex.next();
                element.onDownloadCompleted(download);
            }
        }

    }

    /**
     * mQueue must be non-empty, or get(0) throws. The source is chosen in order: a direct
     * downloadUrl, then a daisyContentId using the content key, then the recordingUrl. With a
     * cached key, CacheLoadRunnable is handed to fetchIndex as its callback, so it runs once that
     * refresh settles; without a key, a KeyRequest is sent instead.
     */
    public final void startHead() {
        final SingleDownload head = this.mQueue.get(0);
        head.notifyListeners();
        if(head.item.downloadUrl != null) {
            head.requestDownload(head.item.downloadUrl);
        } else if(head.item.daisyContentId != null) {
            if(head.keyExchangeStore.isCached()) {
                EncryptedKey key = head.keyExchangeStore.get();
                CacheLoadRunnable runnable = new CacheLoadRunnable(head, key);
                head.downloadManager.fetchIndex(runnable);
            } else {
                head.apiClient.enqueue(new KeyRequest(head.item.userKeyUrl, head.keyExchangeStore, head.authHandler, head.errorHandler));
            }
        } else {
            head.requestDownload(head.item.recordingUrl);
        }

    }

    /**
     * Stops this manager hearing from the download and forgets any group registered under its item
     * URL; mQueue is left untouched.
     */
    public final void detachDownload(Download download) {
        download.removeListener(this);
        final MediaItem it = download.getItem();
        if(this.mRecordingSequences.containsKey(it.url)) {
            this.mRecordingSequences.remove(it.url);
        }

    }

    /**
     * Appends and persists the new download, and starts it only if it became the head; otherwise
     * the current head keeps running.
     */
    public final SingleDownload enqueue(MediaItem link, LinkPage collection) {
        final SingleDownload download = new SingleDownload(link, collection, mWrapper, this, mKeyHolder, cache);
        mQueue.add(download);
        notifyQueueChanged();

        if(mQueue.size() == 1) {
            startHead();
        }

        return download;
    }

    /**
     * A failure arriving after cancellation or completion is ignored, so the earlier outcome
     * stands; the thread binding is dropped either way.
     */
    @Override
    public final void onDownloadFailed(final DownloadThread thread, final Exception exception) {
        final SingleDownload download = findTaskByCall(thread);
        if(download != null) {
            downloadCalls.remove(thread);
            if(!download.cancelled && !download.finished) {
                download.error = exception;
                download.finish();
            }

        }
    }

    /**
     * Progress from unknown threads or from settled downloads is dropped.
     */
    @Override
    public final void onDownloadProgress(DownloadThread thread, long progress, long size) {
        SingleDownload download = findTaskByCall(thread);
        if(download != null && (!download.cancelled && !download.cancelled && !download.finished)) {
            download.downloadedBytes = progress;
            download.totalBytes = size;
            download.notifyListeners();
        }

    }

    /**
     * The temporary file is moved to the item's store key before finish is called; for a cancelled
     * download the file is not moved.
     */
    @Override
    public final void onDownloadCompleted(DownloadThread thread, TempFileMover mover) {
        SingleDownload download = findTaskByCall(thread);
        if(download != null) {
            downloadCalls.remove(thread);
            if(!download.cancelled) {
                mover.renameToFileUrl(mStore.keyOf(download.item));
                download.finish();
            }
        }

    }

    /**
     * Binds an unseen thread to the first queued download whose downloadUrl equals the thread URL,
     * records it as that download's active request, and caches the pair. Returns null when nothing
     * matches; entries without a downloadUrl are never matched.
     */
    public final SingleDownload findTaskByCall(final DownloadThread thread) {
        if(!downloadCalls.containsKey(thread)) {
            for(final SingleDownload download : mQueue) {
                if(download.item.downloadUrl != null && Objects.equals(download.item.downloadUrl, thread.url)) {
                    downloadCalls.put(thread, download);
                    download.activeRequest = thread;
                    break;
                }
            }
        }

        return downloadCalls.get(thread);
    }

    /**
     * Stored items come first, then queued items; an item that is both stored and queued appears
     * twice.
     */
    public final ArrayList<MediaItem> getAllItems() {
        ArrayList<MediaItem> items = new ArrayList<>();
        for(final MediaItem item : mStore.getAll()) {
            items.add(item);
        }

        for(final SingleDownload download : mQueue) {
            items.add(download.item);
        }

        return items;
    }

    public final Download findDownload(MediaItem item) {
        return this.mRecordingSequences.containsKey(item.url)?this.mRecordingSequences.get(item.url):this.findTask(item);
    }

    /**
     * Returns the first queued download whose item URL equals the given item's, or null.
     */
    public final SingleDownload findTask(MediaItem mediaItem) {
        Iterator<SingleDownload> it = this.mQueue.iterator();
        SingleDownload foundThread = null;
        while(true) {
            if(it.hasNext()) {
                final SingleDownload download = it.next();
                final MediaItem downloadItem = download.item;
                if(!Objects.equals(downloadItem.url, mediaItem.url)) {
                    continue;
                }

                foundThread = download;
            }

            return foundThread;
        }
    }

    /**
     * Counts stored and queued items whose parentCategoryUrl equals the link URL. Example: two
     * stored children and one queued child of the same category give 3.
     */
    public final int countChildren(final MediaItem link) {
        final ArrayList<MediaItem> allItems = this.getAllItems();
        int count = 0;
        Iterator element = allItems.iterator();

        while(element.hasNext()) {
            MediaItem it = (MediaItem)element.next();
            String parentUrl = it.parentCategoryUrl;
            if(parentUrl != null) {
                if(!Objects.equals(parentUrl, link.url)) {
                    continue;
                }

                ++count;
            }
        }

        return count;
    }

    /**
     * Example: store key k and daisyContentId 7 give k#pdtb-content-id=7; without an id the key is
     * returned unchanged.
     */
    public final String buildLinkUrl(final MediaItem mediaItem) {
        final String mediaItemUrl = this.mStore.keyOf(mediaItem);
        String finalUrlBuilder = mediaItemUrl;
        if(mediaItem.daisyContentId != null) {
            finalUrlBuilder = mediaItemUrl + "#pdtb-content-id=" + mediaItem.daisyContentId;
        }

        return finalUrlBuilder;
    }

    public final boolean isStored(MediaItem item) {
        return mStore.contains(item);
    }

    public final boolean hasActiveDownload(MediaItem item) {
        return null != findDownload(item);
    }

    /**
     * If the item is the queue head, it is only cancelled and nothing else is removed on that
     * path. A later queued match leaves the queue, which is persisted before the purge continues.
     * Store changes are not committed here; callers commit.
     */
    public final void removeItem(final MediaItem link) {
        MediaItem item = this.mStore.getOrCreate(link);
        if(item == null) {
            item = link;
        }

        for(int i = 0, queueSize = this.mQueue.size(); i < queueSize; ++i) {
            final SingleDownload download = this.mQueue.get(i);
            final MediaItem downloadItem = download.item;
            if(Objects.equals(downloadItem.url, item.url)) {
                if(i == 0) {
                    download.cancel();
                    return;
                }

                this.mQueue.remove(i);
                notifyQueueChanged();
                break;
            }
        }

        //Purge the media.
        if(item.resolveDownloadUrl() != null) {
            // Sends a request to the item's download URL and ignores both the reply and any error.
            mWrapper.enqueue(new VoidRequest(item.resolveDownloadUrl(), new VoidResponseCallback(), new NoOpErrorListener()));
        }
        if(item.daisyContentId != null && cache.isCached(item.daisyContentId)) {
            cache.remove(item.daisyContentId);
        }

        // A category is removed by recursively removing each stored or queued child. Children are
        // collected first, so the recursion does not alter the list being iterated. Other items
        // have their file deleted.
        if(item.type != null && Objects.equals(item.type, "category")) {
            final ArrayList<MediaItem> toRemove = new ArrayList<>();
            for (final MediaItem allItem : this.getAllItems()) {
                final String parentUrl = allItem.parentCategoryUrl;
                if(parentUrl != null) {
                    if(Objects.equals(parentUrl, item.url)) {
                        toRemove.add(allItem);
                    }
                }
            }

            for (final MediaItem child : toRemove) {
                this.removeItem(child);
            }
        }
        else {
            this.mStore.deleteFile(item);
        }
        this.mStore.removeEntry(item);


        // Removes the parent category entry once its last child is gone.
        final String parentUrl = item.parentCategoryUrl;
        if(parentUrl != null) {
            final MediaItem categoryItem = new MediaItem("", parentUrl, "category");
            if(this.mStore.contains(categoryItem) && this.countChildren(categoryItem) == 0) {
                this.mStore.removeEntry(categoryItem);
            }
        }
    }

    /**
     * Persists the queue by handing its current item order to queueListener.
     */
    public final void notifyQueueChanged() {
        final ArrayList<MediaItem> queueItems = new ArrayList<>();
        for(final SingleDownload download : this.mQueue) {
            final MediaItem queueItem = download.item;
            queueItems.add(queueItem);
        }

        this.queueListener.onResult(queueItems);
    }

    /**
     * Refreshes the store, then runs callback. Without a cached key nothing is requested, and
     * callback runs on the scheduler with zero delay. With an empty store, the download index for
     * the key's altKeyName is requested instead. The returned handle can cancel the scheduled task
     * or the request.
     */
    public final Cancellable fetchIndex(final Runnable callback) {
        if(!mKeyHolder.isCached()) {
            return delayer.schedule(0, new RunnableWrapper(callback));
        }
        else if(mStore.isEmpty()) {
            final EncryptedKey key = this.mKeyHolder.get();
            final EncryptedKey cacheEntry = key;
            final String url = "https://secure.content.example/content/api/download_index/" + cacheEntry.altKeyName + "/?per_page=1000000";
            final LinkRemoveCallback handler = new LinkRemoveCallback(this, callback);
            return this.mWrapper.enqueue(new ContentRequest(new MediaItem("Download Index", url, null), url, null, null, handler, new RunnableErrorCallback(callback)));
        } else {
            final EncryptedKey cacheEntry = mKeyHolder.get();
            // URLs of stored and queued items are both sent, but only stored items are updated
            // from the reply.
            final ArrayList resources = new ArrayList();
            for(final MediaItem item : mStore.getAll()) {
                if(item.resolveDownloadUrl() != null) {
                    resources.add(item.resolveDownloadUrl());
                }
            }
            for(final SingleDownload apiCall : this.mQueue) {
                if(apiCall.item.resolveDownloadUrl() != null) {
                    resources.add(apiCall.item.resolveDownloadUrl());
                }
            }

            // A 4xx response purges every stored item with a daisyContentId; other errors or a
            // null event leave the store as is. Callback runs in every case.
            AsyncCallbacks.ResultErrorCallback errorCallback = new AsyncCallbacks.ResultErrorCallback() {
                @Override
                public final void onError(ErrorEvent errorEvent) {
                    if (errorEvent != null) {
                        NetworkResponse networkResponse = errorEvent.response;
                        if (networkResponse != null && networkResponse.statusCode >= 400 && networkResponse.statusCode < 500) {
                            purgeFinished(DownloadManager.this);
                        }
                    }
                    if (callback != null) {
                        callback.run();
                    }
                }
            };

            // Stored items whose download URL has no authorization in the reply are removed; the
            // rest are replaced by copies carrying their new authorization. Example: stored URLs
            // u1 and u2 with a reply listing only u1 remove u2 and update u1.
            AsyncCallbacks.ResultCallback responseCallback = new AsyncCallbacks.ResultCallback() {
                @Override
                public final void onResult(Object response) {
                    AuthorizationList response2 = (AuthorizationList) response;
                    final ArrayList<MediaItem> toRemove = new ArrayList<>();
                    final ArrayList<MediaItem> updateQueue = new ArrayList<>();
                    for (MediaItem item3 : mStore.getAll()) {
                        if (item3.resolveDownloadUrl() != null) {
                            final String downloadUrl = item3.resolveDownloadUrl();
                            Authorization foundAuth = null;
                            Iterator<Authorization> it = response2.authorizations.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                final Authorization elem = it.next();
                                if (Objects.equals(elem.url, downloadUrl)) {
                                    foundAuth = elem;
                                    break;
                                }
                            }
                            if (foundAuth == null) {
                                toRemove.add(item3);
                            } else {
                                updateQueue.add(item3.withDownloadAuthorization(foundAuth));
                            }
                        }
                    }

                    // Remove items which are no longer in the index
                    for (MediaItem item2 : toRemove) {
                        removeItem(item2);
                    }

                    // Update the remaining items with their new authorization.
                    for (MediaItem newItem : updateQueue) {
                        mStore.put(newItem);
                    }
                    // Removals and updates are committed together before callback runs.
                    mStore.commit();

                    if (callback != null) {
                        callback.run();
                    }
                }
            };
            return mWrapper.enqueue(new DownloadAuthRequest(new DownloadAuthBody(resources, cacheEntry.altKeyName), responseCallback, errorCallback));
        }
    }
}
