package app.download;

import cancellation.CancellableRequest;
import java.util.ArrayList;
import app.http.AsyncCallbacks;
import runtime.Checks;

/**
 * Routes a resolved result for item. Pages are adjusted and passed on, key/value pairs become
 * links or external URLs, and a MediaItem starts another resolution chained through holder.
 */
public final class SequenceResultCallback implements AsyncCallbacks.ResultCallback<Object> {
    public final boolean forceSync;
    public final AsyncCallbacks.ResultCallback<Object> callback;
    public final MediaItem item;
    public final CancellableRequest holder;
    public final AsyncCallbacks.ResultErrorCallback errorListener;
    public final LinkPage sequence;
    public final LinkResolver state;

    public SequenceResultCallback(LinkResolver state, MediaItem item, boolean forceSync, AsyncCallbacks.ResultCallback<Object> callback, CancellableRequest holder, LinkPage sequence, AsyncCallbacks.ResultErrorCallback errorListener) {
        this.state = state;
        this.item = item;
        this.forceSync = forceSync;
        this.callback = callback;
        this.holder = holder;
        this.sequence = sequence;
        this.errorListener = errorListener;
    }

    @Override
    public final void onResult(Object obj) {
        boolean isPage = obj instanceof LinkPage;
        AsyncCallbacks.ResultCallback<Object> callback = this.callback;
        LinkResolver state = this.state;
        MediaItem item = this.item;
        if (isPage) {
            LinkPage page11 = (LinkPage) obj;
            // Only recording sequences of type "downloaded_sequence" are filtered, and only when a
            // playlist store exists.
            if (page11.isRecordingSequence) {
                if (state.playlistStore != null) {
                    String type14 = item.type;
                    if (type14 != null && Checks.areEqual(type14, "downloaded_sequence")) {
                        ArrayList<MediaItem> newList = new ArrayList<>();
                        for (MediaItem item3 : page11.items) {
                            DownloadManager store = state.playlistStore;
                            // An item is kept if it is already stored or still downloading.
                            if (!store.isStored(item3) && !store.hasActiveDownload(item3)) {
                                continue;
                            }
                            newList.add(item3);
                        }
                        LinkPage newSequence = page11.withItems(newList);
                        String type = item.type;
                        String str = newSequence.name;
                        String url = newSequence.url;
                        ArrayList<MediaItem> items = newSequence.items;
                        String str2 = newSequence.networkHomeUrl;
                        String str4 = newSequence.locationSearchUrl;
                        int intValue = newSequence.pageNumber;
                        int intValue2 = newSequence.pageCount;
                        String str8 = newSequence.previousPageUrl;
                        String str9 = newSequence.nextPageUrl;
                        boolean recordingSequence2 = newSequence.isRecordingSequence;
                        String str10 = newSequence.popupMessage;
                        String str11 = newSequence.playbackPositionUrl;
                        boolean hasPlaybackPosition = newSequence.hasPlaybackPosition;
                        String playerEmbeddedPageUrl = newSequence.playerEmbeddedPageUrl;
                        String itemDeleteUrl = newSequence.itemDeleteUrl;
                        String shareUrl = newSequence.shareUrl;
                        String shareMessage = newSequence.shareMessage;
                        String avgRating = newSequence.averageUserRating;
                        String ratUrl = newSequence.userRatingUrl;
                        if (items == null) {
                            throw new IllegalArgumentException("items cannot be null");
                        }
                        ArrayList<MediaItem> itemsCopy = new ArrayList<>(items);
                        boolean b = false;
                        for (MediaItem obj11 : items) {
                            Checks.checkNotNull(obj11);
                            if (obj11.sectionName != null) {
                                b = true;
                                break;
                            }
                        }
                        if (b) {
                            // group consecutive items by section
                            ArrayList<LinkPage.ItemGroup> itemGroups = new ArrayList<>();
                            ArrayList<MediaItem> group = null;
                            String currentSection = null;
                            for (MediaItem item4 : items) {
                                Checks.checkNotNull(item4);
                                String str14 = item4.sectionName;
                                boolean notSameSection = group != null && currentSection != str14 && (currentSection == null || str14 == null || !Checks.areEqual(currentSection, str14));

                                if (notSameSection) {
                                    itemGroups.add(new LinkPage.ItemGroup(group));
                                    group = null;
                                    currentSection = null;
                                }

                                if (group == null) {
                                    group = new ArrayList<>();
                                    currentSection = str14;
                                }
                                group.add(item4);
                            }

                            if (group != null) {
                                itemGroups.add(new LinkPage.ItemGroup(group));
                            }
                        }
                        // The rebuilt page takes its type from item rather than from the page, and
                        // its keywordSearchUrl is null.
                        page11 = new LinkPage(str, url, itemsCopy, type, str2, str4, null, intValue, intValue2, str8, str9, recordingSequence2, str10, str11, hasPlaybackPosition, playerEmbeddedPageUrl, itemDeleteUrl, shareUrl, shareMessage, avgRating, ratUrl);
                    }
                }
                // Returns before the renaming and redirect handling below, so pages with a
                // playback position bypass them unless forceSync is set.
                if (page11.hasPlaybackPosition && !this.forceSync) {
                    callback.onResult(new ItemList(page11));
                    return;
                }
            }

            if (LinkResolver.isSamplerOrHome(page11)) {
                page11 = new LinkPage("Orvel", page11.url, page11.items, page11.type, page11.networkHomeUrl, page11.locationSearchUrl, page11.keywordSearchUrl, page11.pageNumber, page11.pageCount, page11.previousPageUrl, page11.nextPageUrl, page11.isRecordingSequence,
                        page11.popupMessage, page11.playbackPositionUrl, page11.hasPlaybackPosition, page11.playerEmbeddedPageUrl, page11.itemDeleteUrl, page11.shareUrl, page11.shareMessage, page11.averageUserRating, page11.userRatingUrl);
            }
            // The page's network home URL is kept in state.redirectUrl, which persists for later
            // pages, and the page points at the fixed home URL instead.
            String str24 = page11.networkHomeUrl;
            if (str24 != null) {
                state.redirectUrl = str24;
                page11 = new LinkPage(page11.name, page11.url, page11.items, page11.type, "https://secure.portal.example/home.html", page11.locationSearchUrl, page11.keywordSearchUrl,
                        page11.pageNumber, page11.pageCount, page11.previousPageUrl, page11.nextPageUrl, page11.isRecordingSequence, page11.popupMessage, page11.playbackPositionUrl, page11.hasPlaybackPosition, page11.playerEmbeddedPageUrl, page11.itemDeleteUrl, page11.shareUrl, page11.shareMessage, page11.averageUserRating,
                        page11.userRatingUrl);
            }
            // Any item whose url equals the remembered redirect URL is replaced by a "Log In" item
            // pointing at the home page.
            if (state.redirectUrl != null) {
                ArrayList<MediaItem> newList2 = new ArrayList<>();
                for (MediaItem item5 : page11.items) {
                    Checks.checkNotNull(item5);
                    String str31 = state.redirectUrl;
                    if (Checks.areEqual(item5.url, str31)) {
                        item5 = new MediaItem("Log In", "https://secure.portal.example/home.html", "home");
                    }
                    newList2.add(item5);
                }
                page11 = page11.withItems(newList2);
            }

            callback.onResult(page11);
            return;
        }

        if (obj instanceof KeyValuePair) {
            KeyValuePair pair = (KeyValuePair) obj;
            String targetUrl = pair.value;
            // A trusted URL becomes a link that keeps the pair's key. Any other URL is recorded in
            // history under the item's name and returned as external.
            if (state.isTrustedUrl(targetUrl)) {
                callback.onResult(new LinkResolver.LinkWithUrl(item, pair.key, targetUrl));
            }
            else {
                state.addToHistory(item.name, targetUrl);
                callback.onResult(new LinkResolver.ExternalUrl(targetUrl));
            }
            return;
        }
        if (obj instanceof MediaItem) {
            // The inner request is stored in holder so that cancelling holder reaches it. Checking
            // cancelled after storing it covers a cancel made before inner existed.
            CancellableRequest inner = state.resolve((MediaItem) obj, this.sequence, this.forceSync, callback, this.errorListener);
            CancellableRequest holder = this.holder;
            holder.inner = inner;
            if (holder.cancelled) {
                inner.cancel();
            }
            return;
        }
        // Any other result is forwarded unchanged after a non-null check.
        Checks.checkNotNull(obj);
        callback.onResult(obj);
    }
}
