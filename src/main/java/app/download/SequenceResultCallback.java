/*
 * Handles each result of resolving a media item and forwards a display-ready form to the wrapped
 * callback. For a downloaded sequence, a LinkPage is filtered to items that are stored or
 * downloading. A page that has a playback position becomes an ItemList; otherwise a sampler or
 * home page is renamed and the network home link is swapped for a login entry. A KeyValuePair
 * becomes an internal or external link, depending on whether its URL is trusted. A MediaItem is
 * resolved again through the same cancellable holder, and any other non-null value passes through
 * unchanged.
 */
package app.download;

import cancellation.CancellableRequest;
import java.util.ArrayList;
import app.http.AsyncCallbacks;
import runtime.Checks;

/**
 * Holds the arguments of a resolve call, so a nested MediaItem result can be resolved with the
 * same sequence, sync flag, callback and error listener.
 */
public final class SequenceResultCallback implements AsyncCallbacks.ResultCallback<Object> {
    /**
     * forceSync also blocks the ItemList shortcut for pages that have a playback position.
     */
    public final boolean forceSync;
    public final AsyncCallbacks.ResultCallback<Object> callback;
    public final MediaItem item;
    /**
     * The caller's cancel handle; a nested resolve stores its request here as inner.
     */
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
        // Each branch ends by calling the wrapped callback once, except the MediaItem branch,
        // which hands the callback on to the nested resolve.
        boolean isPage = obj instanceof LinkPage;
        AsyncCallbacks.ResultCallback<Object> callback = this.callback;
        LinkResolver state = this.state;
        MediaItem item = this.item;
        if (isPage) {
            LinkPage page = (LinkPage) obj;
            // Filtering applies only to recording sequences, and only when a download store exists
            // and the item's type is "downloaded_sequence".
            if (page.isRecordingSequence) {
                if (state.playlistStore != null) {
                    String itemType = item.type;
                    if (itemType != null && Checks.areEqual(itemType, "downloaded_sequence")) {
                        ArrayList<MediaItem> newList = new ArrayList<>();
                        for (MediaItem sequenceItem : page.items) {
                            DownloadManager store = state.playlistStore;
                            // Keeps an entry that is stored or still downloading; an entry that is
                            // neither is dropped.
                            if (!store.isStored(sequenceItem) && !store.hasActiveDownload(sequenceItem)) {
                                continue;
                            }
                            newList.add(sequenceItem);
                        }
                        LinkPage newSequence = page.withItems(newList);
                        String type = item.type;
                        String name = newSequence.name;
                        String url = newSequence.url;
                        ArrayList<MediaItem> items = newSequence.items;
                        String networkHomeUrl = newSequence.networkHomeUrl;
                        String locationSearchUrl = newSequence.locationSearchUrl;
                        int pageNumber = newSequence.pageNumber;
                        int pageCount = newSequence.pageCount;
                        String previousPageUrl = newSequence.previousPageUrl;
                        String nextPageUrl = newSequence.nextPageUrl;
                        boolean isRecordingSequence = newSequence.isRecordingSequence;
                        String popupMessage = newSequence.popupMessage;
                        String playbackPositionUrl = newSequence.playbackPositionUrl;
                        boolean hasPlaybackPosition = newSequence.hasPlaybackPosition;
                        String playerEmbeddedPageUrl = newSequence.playerEmbeddedPageUrl;
                        String itemDeleteUrl = newSequence.itemDeleteUrl;
                        String shareUrl = newSequence.shareUrl;
                        String shareMessage = newSequence.shareMessage;
                        String averageUserRating = newSequence.averageUserRating;
                        String userRatingUrl = newSequence.userRatingUrl;
                        if (items == null) {
                            throw new IllegalArgumentException("items cannot be null");
                        }
                        ArrayList<MediaItem> itemsCopy = new ArrayList<>(items);
                        boolean hasSections = false;
                        for (MediaItem listed : items) {
                            Checks.checkNotNull(listed);
                            if (listed.sectionName != null) {
                                hasSections = true;
                                break;
                            }
                        }
                        if (hasSections) {
                            // group consecutive items by section
                            ArrayList<LinkPage.ItemGroup> itemGroups = new ArrayList<>();
                            ArrayList<MediaItem> group = null;
                            String currentSection = null;
                            for (MediaItem sectionItem : items) {
                                Checks.checkNotNull(sectionItem);
                                String section = sectionItem.sectionName;
                                boolean notSameSection = group != null && currentSection != section && (currentSection == null || section == null || !Checks.areEqual(currentSection, section));

                                if (notSameSection) {
                                    itemGroups.add(new LinkPage.ItemGroup(group));
                                    group = null;
                                    currentSection = null;
                                }

                                if (group == null) {
                                    group = new ArrayList<>();
                                    currentSection = section;
                                }
                                group.add(sectionItem);
                            }

                            if (group != null) {
                                itemGroups.add(new LinkPage.ItemGroup(group));
                            }
                        }
                        // The rebuilt page takes the filtered items, the requesting item's type
                        // instead of the page's own, and a null keyword search URL.
                        page = new LinkPage(name, url, itemsCopy, type, networkHomeUrl, locationSearchUrl, null, pageNumber, pageCount, previousPageUrl, nextPageUrl, isRecordingSequence, popupMessage, playbackPositionUrl, hasPlaybackPosition, playerEmbeddedPageUrl, itemDeleteUrl, shareUrl, shareMessage, averageUserRating, userRatingUrl);
                    }
                }
                // A page with a saved position is wrapped as an ItemList and returned at once,
                // skipping the renaming and login swap below, unless forceSync is set.
                if (page.hasPlaybackPosition && !this.forceSync) {
                    callback.onResult(new ItemList(page));
                    return;
                }
            }

            // Sampler and home pages get a fixed display name; every other field is copied.
            if (LinkResolver.isSamplerOrHome(page)) {
                page = new LinkPage("Orvel", page.url, page.items, page.type, page.networkHomeUrl, page.locationSearchUrl, page.keywordSearchUrl, page.pageNumber, page.pageCount, page.previousPageUrl, page.nextPageUrl, page.isRecordingSequence,
                        page.popupMessage, page.playbackPositionUrl, page.hasPlaybackPosition, page.playerEmbeddedPageUrl, page.itemDeleteUrl, page.shareUrl, page.shareMessage, page.averageUserRating, page.userRatingUrl);
            }
            // The page's network home URL is remembered in the shared resolver state, and the
            // page's own link is replaced by the fixed portal home address.
            String networkHomeUrl = page.networkHomeUrl;
            if (networkHomeUrl != null) {
                state.redirectUrl = networkHomeUrl;
                page = new LinkPage(page.name, page.url, page.items, page.type, "https://secure.portal.example/home.html", page.locationSearchUrl, page.keywordSearchUrl,
                        page.pageNumber, page.pageCount, page.previousPageUrl, page.nextPageUrl, page.isRecordingSequence, page.popupMessage, page.playbackPositionUrl, page.hasPlaybackPosition, page.playerEmbeddedPageUrl, page.itemDeleteUrl, page.shareUrl, page.shareMessage, page.averageUserRating,
                        page.userRatingUrl);
            }
            // redirectUrl lives on the resolver, so once any page sets it, later pages handled
            // here also get each item whose URL equals it replaced by a "Log In" entry of type
            // "home".
            if (state.redirectUrl != null) {
                ArrayList<MediaItem> shownItems = new ArrayList<>();
                for (MediaItem listed : page.items) {
                    Checks.checkNotNull(listed);
                    String redirectUrl = state.redirectUrl;
                    if (Checks.areEqual(listed.url, redirectUrl)) {
                        listed = new MediaItem("Log In", "https://secure.portal.example/home.html", "home");
                    }
                    shownItems.add(listed);
                }
                page = page.withItems(shownItems);
            }

            callback.onResult(page);
            return;
        }

        if (obj instanceof KeyValuePair) {
            KeyValuePair pair = (KeyValuePair) obj;
            String targetUrl = pair.value;
            // A trusted URL becomes a link carrying the item and the pair's key; any other URL is
            // added to history under the item's name and passed on as an external URL.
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
            // The nested request replaces the holder's inner request, and it is cancelled at once
            // if the holder was already cancelled.
            CancellableRequest inner = state.resolve((MediaItem) obj, this.sequence, this.forceSync, callback, this.errorListener);
            CancellableRequest holder = this.holder;
            holder.inner = inner;
            if (holder.cancelled) {
                inner.cancel();
            }
            return;
        }
        // Any other result must be non-null and is passed on unchanged.
        Checks.checkNotNull(obj);
        callback.onResult(obj);
    }
}
