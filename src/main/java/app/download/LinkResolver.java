package app.download;

import app.playback.JsonFileStore;
import playback.FilesystemItemPlaybackPositionStore;
import app.scheduler.TaskScheduler;
import auth.request.LoginService;
import cancellation.CancellableRequest;
import app.chat.ChatRoom;
import drm.license.KeyCache;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.ErrorEvent;
import app.http.Request;
import schedule.Scheduler;

/** The LinkResolver turns a MediaItem into a result for its listener: a page of links, a queue
 *  of items to play, an external URL or a URL to open. Pages come from local stores or from
 *  requests sent through the request queue, and results are delivered through the scheduler.
 */
public final class LinkResolver
{
    /**
     * Requests for pages and history additions go through this queue, and resolve() reads the
     * sign-in state from it on every call.
     */
    public final LoginService requestQueue;
    public final PositionStore historyStore;
    public final ChatRoom.ChatRoomParamsParser sourceFactory;
    public final DownloadManager playlistStore;
    public final PresetManager presetStore;
    public final KeyCache sessionAuth;
    public final LinkStore downloadCache;
    public final Scheduler executor;
    public final ArrayList<ContentHandler> listeners;
    public final ArrayList<String> trustedHosts;
    /**
     * Set from the sign-in state once, when the resolver is constructed.
     */
    public boolean online;
    public String redirectUrl;
    /**
     * When true, resolve() adds the leading advertisements, the movie disclaimer and the trailing
     * advertisements around a played item. ResolveErrorHandler sets it to false on every failed
     * content request.
     */
    public boolean loading;

    /** The NoOpErrorListener ignores errors from history notifications. */
    public static final class NoOpErrorListener implements ResultErrorCallback
    {
        @Override
        public void onError(ErrorEvent error) {
        }        
    }

    /** The VoidListener is passed as success callback when adding links to the history. */
    public static final class VoidListener implements ResultCallback<Void>
    {
        @Override
        public void onResult(Void response) {
        }
    }

    /** The ListenerNotifier runnable is invoked by the scheduler to notify listeners of a result.
     */
    public static final class ListenerNotifier implements Runnable
    {
        public final ResultCallback<Object> listener;
        public final Object value;

        public ListenerNotifier(ResultCallback<Object> listener, Object value)
        {
            this.listener = listener;
            this.value = value;
        }

        @Override
        public void run() {
            listener.onResult(value);
        }
    }

    /** The ForbiddenError result signals that the user may not open the link. */
    public static final class ForbiddenError
    {
    }

    /** The ExternalUrl result carries a URL to be opened outside the player. */
    public static final class ExternalUrl
    {
        public final String url;
        
        public ExternalUrl(String url)
        {
            this.url = url;
        }        
    }

    /** The LinkWithUrl result pairs a link and its name with a URL to open. */
    public static final class LinkWithUrl
    {
        public final MediaItem link;
        public final String sourceUrl;
        public final String url;

        public LinkWithUrl(MediaItem link, String sourceUrl, String url)
        {
            this.link = link;
            this.sourceUrl = sourceUrl;
            this.url = url;
        }        
    }

    /** The LinkResolver stores its collaborators, registers a logout listener with the request
     *  queue and sets up the list of trusted host prefixes.
     */
    public LinkResolver(LoginService executor, ChatRoom.ChatRoomParamsParser sourceFactory, DownloadManager resolver, 
        FilesystemItemPlaybackPositionStore positionManager, KeyCache sessionManager, JsonFileStore downloadCache, 
        PresetManager presetStore, TaskScheduler ec)
    {
        this.requestQueue = executor;
        this.sourceFactory = sourceFactory;
        this.playlistStore = resolver;
        this.historyStore = positionManager;
        this.sessionAuth = sessionManager;
        this.downloadCache = downloadCache;
        this.presetStore = presetStore;
        this.executor = ec;
        listeners = new ArrayList<ContentHandler>();
        trustedHosts = new ArrayList<String>();
        executor.addLogoutListener(new CancelCallback(this));
        online = executor.isLoggedIn();
        // Prefixes are matched with startsWith, so each one includes its scheme and ends in a
        // slash. A bare host only matches after isTrustedUrl appends the slash.
        trustedHosts.add("https://secure.portal.example/");
        trustedHosts.add("http://portal.example/");
        trustedHosts.add("http://www.portal.example/");
        trustedHosts.add("http://hs.portal.example/");
        trustedHosts.add("https://hs.portal.example/");
        trustedHosts.add("http://members.example/");
        trustedHosts.add("https://members.example/");
        trustedHosts.add("http://www.members.example/");
        trustedHosts.add("https://www.members.example/");
    }

    /** The addToHistory() method asks the server to add a link to the user's history. */
    public void addToHistory(String linkName, String linkUrl)
    {        
        requestQueue.enqueue(new HistoryAddRequest(linkName, linkUrl, new VoidListener(), 
                new NoOpErrorListener()));
    }

    /** The postResult method relays a response object to the listener through a task on the
     *  scheduler.
     */
    public void postResult(ResultCallback<Object> listener, CancellableRequest request,
        Object value)
    {
        // The task is stored on the request before the cancelled check. A cancel that arrived
        // while scheduling was under way is applied to the new task at once, and a later cancel
        // can reach it through request.task.
        request.task = executor.schedule(0, 
            new ListenerNotifier(listener, value));
        if (request.task != null && request.cancelled) {
            request.task.cancel();
        }
    }

    /**
     * A null type gives false. Any type other than "sampler" or "home" also gives false.
     */
    public static boolean isSamplerOrHome(LinkPage linkList)
    {
        String type = linkList.type;
        return type != null && (Objects.equals(type, "sampler") || Objects.equals(type, "home"));
    }

    /** The buildLinkList() method builds the downloads page from the download manager. Items
     *  whose parent category is stored are skipped, and downloaded recording sequences are
     *  marked as such.
     */
    public static ArrayList<MediaItem> buildLinkList(LinkResolver resolver)
    {
        ArrayList<MediaItem> links = new ArrayList<MediaItem>();
        DownloadManager store = resolver.playlistStore;        
        for (MediaItem item : store.getAllItems()) {
            // An item whose parent category is itself stored is left out, so the parent entry
            // stands in the list on its own.
            if (item.parentCategoryUrl != null && store.isStored(new MediaItem("test", item.parentCategoryUrl, null))) {
                continue;                
            }        
            LinkStore cache = resolver.downloadCache;
            if (cache != null) { 
                String url = item.url;
                if (cache.has(url)) {
                    LinkPage page = cache.get(url);
                    // A stored page marked as a recording sequence replaces the item with a copy
                    // of type "downloaded_sequence". resolve() then reads that page from the link
                    // store instead of requesting it.
                    MediaItem x = page.isRecordingSequence ? new MediaItem(item.name, url,
                        "downloaded_sequence") : null;
                    if (x != null) {
                        item = x;
                    }
                }
            }
            links.add(item);
        }
        Collections.sort(links, new NameSortComparator());
        return links;
    }

    /** The getRecentLinks() method returns the 10 most recently played links. */
    public ArrayList<MediaItem> getRecentLinks()
    {
        // The entries are copied so that sorting never reorders the store's own collection.
        ArrayList<PositionStore.PositionEntry> positions = new ArrayList<PositionStore.PositionEntry>();
        for (PositionStore.PositionEntry entry : historyStore.getAll())
            positions.add(entry);
        Collections.sort(positions, new PositionDateComparator());
        ArrayList<MediaItem> links = new ArrayList<MediaItem>();
        int count = 0;
        for (PositionStore.PositionEntry entry : positions) {
            // The check comes before the increment takes effect, so entries 0 to 9 are kept: at
            // most 10 links, or all of them if there are fewer.
            if (count++ >= 10) {
                break;
            }
            MediaItem item = entry.getItem();
            // An entry saved without an item has nothing to list.
            if (item != null) {
                links.add(item);
            }
        }
        return links;        
    }
    
    /** The PositionDateComparator class compares two playback position entries on the basis of
     *  date descending, (most recent first)
     */
    public static final class PositionDateComparator implements Comparator
    {
        @Override
        public int compare(Object a, Object b)
        {
            // Both entries need a non-null timestamp, or compareTo throws a NullPointerException.
            PlaybackPosition position1 = ((PositionStore.PositionEntry)a).getPosition();
            Date date1 = position1.timestamp;
            PlaybackPosition position2 = ((PositionStore.PositionEntry)b).getPosition();           
            Date date2 = position2.timestamp;
            // Negating the result puts the newer date first.
            return (-1) * date1.compareTo(date2);
        }        
    }

    /** The isTrustedUrl method checks whether the URL starts with one of the trusted host
     *  prefixes. */
    public boolean isTrustedUrl(String url)
    {
        // check to see if the external marker is used
        if (url.endsWith("#disposition=external")) {
            // A URL with the external marker is never trusted, even when its host is listed.
            return false;
        }        
        String separator = "://";
        int schemeEnd = url.indexOf(separator);
        boolean hasScheme = schemeEnd != -1;
        int start = schemeEnd + separator.length();
        String substring = url.substring(start);
        start = substring.indexOf("/");
        schemeEnd = start;
        Integer offset = Integer.valueOf(schemeEnd);        
        boolean hasNoPath = offset == -1;
        // a URL without a path gets a trailing slash so that it can match a host prefix
        if (hasScheme & hasNoPath) {
            url = (new StringBuilder(url)).append("/").toString();
        }
        // The match is a case-sensitive prefix match against every listed host.
        for (String trusted : trustedHosts) {
            if (url.startsWith(trusted)) {
                return true;
            }
        }
        return false;
    }
    
    /** The resolve() method turns a link into a result for the listener: a page of links, a
     *  queue of items to play, an external URL or a URL to open. Pages are read from local
     *  stores or requested from the server through the request queue.
     *  @param originalLink a link from a category list or other page
     *  @param cachedLinks the page the link was chosen from, if any
     */
    public CancellableRequest resolve(MediaItem originalLink, LinkPage cachedLinks, 
        boolean recurse, ResultCallback<Object> listener, ResultErrorCallback errorListener)
    {
        String displayName = originalLink.standaloneName;
        if (displayName != null) {
            // use a copy of the link that carries the display name as its name
            originalLink = new MediaItem(displayName, originalLink.url, originalLink.type,
                originalLink.daisyContentId, originalLink.userKeyUrl, originalLink.downloadAuthorizationUrl,
                originalLink.downloadAuthorizationInstanceUrl, originalLink.streamAuthorizationUrl, originalLink.playbackPositionUrl,
                originalLink.leadingAdvertisementUrls, originalLink.recordingUrl,
                originalLink.trailingAdvertisementUrls, originalLink.playlistUrl, originalLink.pageUrl,
                originalLink.bodyUrl, originalLink.description, originalLink.year, originalLink.mpaaRating,
                originalLink.stars, originalLink.cast, originalLink.director,
                originalLink.trailerLinks, originalLink.phone, originalLink.email,
                originalLink.siteUrl, originalLink.parentCategoryUrl, originalLink.pdsyncParameters,
                originalLink.pdsyncSupportedProducts, null, originalLink.downloadUrl, originalLink.downloadSize,
                originalLink.playerEmbeddedPageUrl, originalLink.sectionName, originalLink.shareUrl, originalLink.shareMessage,
                originalLink.averageUserRating, originalLink.userRatingUrl, originalLink.downloadAuthorization);
        }
        // The same request object is returned on every path. Its task is set whenever work is
        // scheduled or enqueued, so the caller can cancel it.
        final CancellableRequest request = new CancellableRequest();
        String originalUrl = originalLink.url;
        // the home page is only available to signed-in users
        if (Objects.equals(originalUrl, "https://secure.portal.example/home.html") && !requestQueue.isLoggedIn()) {
            // A ForbiddenError goes to the success listener as a result, never to the error
            // listener.
            postResult(listener, request, new ForbiddenError());
            return request;
        }
        if (Objects.equals(originalUrl, "miteto:presets")) {
            // When the preset store is idle, the presets are requested from the server URL below.
            // Otherwise they are listed locally.
            if (presetStore.isIdle()) {
                originalUrl = presetStore.isIdle() ? "https://secure.portal.example/content/api/presets/" : null;
            }
            else {
                /* presets are listed from the local store */
                ArrayList<MediaItem> links = new ArrayList<MediaItem>();
                for (MediaItem item : presetStore.store.getAll()) {
                    links.add(item);
                }
                Collections.sort(links, new NameSortComparator());                
                LinkPage page = new LinkPage(originalLink.name, originalUrl, null, links);
                postResult(listener, request, page);
                return request;                
            }
        }
        if (Objects.equals(originalUrl, "miteto:recent")) {
            /* Recent items are presented directly from history list without a request. */
            if (!requestQueue.isLoggedIn()) {
                // signed out: build the list from the local playback history
                ArrayList<MediaItem> links = getRecentLinks();                
                LinkPage page = new LinkPage(originalLink.name, originalUrl, null, links);
                postResult(listener, request, page);               
                return request;
            }
            // signed in: request the list from the server
            originalUrl = "https://secure.portal.example/content/api/recently_played/";
        }
        if (Objects.equals(originalUrl, "miteto:downloads")) {
            /* download items are presented directly from the download manager */
            if (recurse) {
                // With recurse the page is built on the scheduler. Otherwise the build task is
                // handed to the download manager's fetchIndex. In both cases the listener is
                // called directly, not through postResult.
                request.task = executor.schedule(0, new PlaylistDelivery(this, originalLink, listener));
                if (request.task != null && request.cancelled) {
                    request.task.cancel();
                }
            }
            else {
                DownloadManager store = playlistStore;
                request.task = store.fetchIndex(new PlaylistDeliveryTask(this, originalLink, listener));
                if (request.task != null && request.cancelled) {
                    request.task.cancel();
                }
            }
            return request;
        }
        // a playlist URL takes the place of the link URL
        String originalPlaylistUrl = originalLink.playlistUrl;
        String linkUrl = originalPlaylistUrl != null ? originalPlaylistUrl : originalUrl;
        String linkName = originalLink.name;        
        String streamAuthorizationUrl = originalLink.streamAuthorizationUrl;
        // Only a link with no stream or download authorization URL and no recording URL takes the
        // non-stream branch. Every other link falls through to the queueing below.
        if (streamAuthorizationUrl == null && originalLink.downloadAuthorizationUrl == null) {
            String recordingUrl = originalLink.recordingUrl;
            if (recordingUrl == null) {
                /* The nonstream case */
                String bodyUrl = originalLink.bodyUrl;
                if (bodyUrl != null) {
                    // bodyUrl takes precedence over pageUrl and over the web_link type.
                    postResult(listener, request, new LinkWithUrl(originalLink, linkName, bodyUrl));
                    return request;
                }
                String pageUrl = originalLink.pageUrl;
                if ((pageUrl != null) && (originalPlaylistUrl == null) && 
                    (recordingUrl == null) && (streamAuthorizationUrl == null)) {
                    // page links are opened externally and added to the history
                    addToHistory(linkName, pageUrl);
                    postResult(listener, request, new ExternalUrl(pageUrl));
                    return request;
                }
                String type = originalLink.type;
                if (type != null && Objects.equals(type, "web_link")) {
                    // A trusted web link is returned as a LinkWithUrl and is not added to the
                    // history.
                    if (isTrustedUrl(linkUrl)) {
                        postResult(listener, request, new LinkWithUrl(originalLink, linkName, linkUrl));
                        return request;
                    }
                    /* Links from other hosts are opened externally and added to the history. */
                    addToHistory(linkName, linkUrl);
                    postResult(listener, request, new ExternalUrl(linkUrl));
                    return request;
                }
                // The fragment is cut off only for the extension check. "a.mp3#t=5" counts as
                // audio, but the full linkUrl with its fragment is queued. The check is
                // case-sensitive, so ".MP3" is requested as a page.
                int hashIndex = linkUrl.indexOf("#");        
                String downloadUrl = hashIndex != -1 ? linkUrl.substring(0, hashIndex) : linkUrl;
                // audio files are queued directly, other URLs are requested as pages
                if (!downloadUrl.endsWith(".mp3")
                    && !downloadUrl.endsWith(".aac") && !downloadUrl.endsWith(".m4a") 
                    && !downloadUrl.endsWith(".ogg"))
                {
                    SequenceResultCallback sequenceCallback = new SequenceResultCallback(this, originalLink, 
                        recurse, listener, request, cachedLinks, errorListener);
                    // a downloaded sequence is read from the local link store
                    if (recurse && "downloaded_sequence".equals(type) && 
                        playlistStore != null && downloadCache != null && 
                        downloadCache.has(originalLink.url)) {
                        request.task = executor.schedule(0,
                            new RecentLinksTask(this, originalLink, sequenceCallback));
                        if (request.task != null && request.cancelled) {
                            request.task.cancel();
                        }
                        return request;
                    }            
                    SequenceSyncCallback syncCallback =
                        new SequenceSyncCallback(this, linkUrl, sequenceCallback);           
                    ResolveErrorHandler errorCallback =
                        new ResolveErrorHandler(this, listener, originalLink, linkUrl, sequenceCallback, 
                        errorListener);
                    Request conn =
                        new ContentRequest(originalLink, linkUrl, sourceFactory, listeners, syncCallback,
                        errorCallback);
                    // shouldCache is cleared only for the recently played URL and, while the
                    // preset store is idle, for the presets URL. Every other page request keeps
                    // the default.
                    if (Objects.equals(linkUrl, "https://secure.portal.example/content/api/recently_played/") || 
                        presetStore.isIdle() && Objects.equals(linkUrl, presetStore.isIdle() ? 
                        "https://secure.portal.example/content/api/presets/" : null)) {
                        conn.shouldCache = false;
                    }
                    request.task = requestQueue.enqueue(conn);
                    if (request.task != null && request.cancelled) {
                        request.task.cancel();
                    }         
                    return request;
                }
                // the only element in the resolved item list is the audio file itself
                ArrayList<QueueEntry> items = new ArrayList<QueueEntry>();
                items.add(new QueueEntry(linkUrl, null, false));        
                ItemList list = new ItemList(originalLink, items, true, null, null);
                postResult(listener, request, list);
                return request;
            }
        }
        boolean refresh = false;
        // a link from a recorded sequence is played from its place in that sequence
        if (cachedLinks != null && cachedLinks.isRecordingSequence) {
            // i stays -1 when the link is not found in the cached page, and ItemList receives -1.
            int i = -1;
            int index = 0;
            for (MediaItem item : cachedLinks.items) {
                if (Objects.equals(item.url, originalLink.url)) {
                    i = index;
                    break;
                }
                index += 1;
            }
            // refresh is false only when a download manager exists and the link is not stored.
            // With no download manager it is true.
            if (playlistStore != null && !playlistStore.isStored(originalLink)) {
                refresh = false;
            }
            else refresh = true;
            ItemList list = new ItemList(cachedLinks, refresh, i);
            postResult(listener, request, list);
            return request;
        }
        // queue the leading advertisements before the item
        ArrayList<QueueEntry> links = new ArrayList<QueueEntry>();
        if (loading) {
            if (originalLink.leadingAdvertisementUrls != null) {
                for (String url : originalLink.leadingAdvertisementUrls) {
                    links.add(new QueueEntry(url, null, true));
                }
            }
        }
        // The disclaimer is considered only when no leading advertisement was added and the link
        // URL contains "/movies/".
        if (loading && links.size() == 0 && originalLink.url.indexOf("/movies/") != -1) {
            // add a disclaimer unless the most recently played movie was played
            // within the last 4 hours
            PlaybackPosition position = null;
            // getRecentLinks() is sorted newest first, so the first movie found is the most
            // recently played one. Only the 10 most recent entries are searched.
            for (MediaItem item : getRecentLinks()) {
                if (item.url.indexOf("/movies/") != -1) {
                    position = historyStore.findPosition(item.playbackPositionUrl);
                    break;
                }
            }
            Date date = new Date();
            // 14400000 ms = 4 × 60 × 60 × 1000, which is four hours. With no earlier movie, the
            // disclaimer is always added.
            if (position == null || date.getTime() - position.timestamp.getTime() >= 14400000L) {
                links.add(new QueueEntry("https://audio.portal.example/ads/dvsdisclaim.mp3",
                    null, true));
            }
        }
        // Queue order is leading advertisements or disclaimer, then the item, then trailing
        // advertisements.
        links.add(new QueueEntry(originalLink));
        if (loading && originalLink.trailingAdvertisementUrls != null) {
            for (String url : originalLink.trailingAdvertisementUrls) {
                links.add(new QueueEntry(url, null, true));
            }
        }
        // Unlike the recording-sequence case above, refresh is false here when there is no
        // download manager.
        refresh = playlistStore != null && playlistStore.isStored(originalLink);
        ItemList list = new ItemList(originalLink, links, refresh, null, null);
        postResult(listener, request, list);
        return request;
    }
}
