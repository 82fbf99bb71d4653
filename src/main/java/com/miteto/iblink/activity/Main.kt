/*
 * Shows the main list of media links: each page passed to showPage gets extra entries added, is
 * stored as currentPage, and rebuildList turns its items into ListItem rows. Keyword search builds
 * a query URL from the unfiltered page's search URL and loads it through loadLink, while clearing
 * the search text restores unfilteredPage without a request. Pseudo-links are handled in
 * loadContent: one starts or shows a group download of the current page, another waits for a
 * coarse location fix and then loads a location search. The activity listens to the download
 * manager and, between onStart and onStop, to the bound playback service, reloading the page when
 * downloads end and toggling the now-playing button when playback state changes.
 */
package com.miteto.iblink.activity

import app.billing.ConfirmDialogClickListener
import app.billing.MainDialogClickListener
import app.billing.MainDialogListener
import app.download.DownloadManager
import app.download.GroupDownload
import app.download.LinkPage
import app.download.LinkResolver
import app.download.MediaItem
import app.download.Download
import app.download.SingleDownload
import app.ui.ActionClickListener
import app.ui.EditorActionListener
import app.ui.ItemClickListener
import app.ui.PendingLocationAction
import auth.request.LoginManager
import app.http.AsyncCallbacks
import app.http.ErrorEvent
import com.miteto.iblink.ContentLoadingActivity
import com.miteto.iblink.DownloadActivity
import com.miteto.iblink.MyApplication
import com.miteto.iblink.PlaybackService
import com.miteto.iblink.R
import json.JsonReader
import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import app.AppHelpers
import androidx.appcompat.widget.ShareActionProvider
import bolts.AppLinks
import androidx.core.view.MenuItemCompat
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Implements three listener interfaces so the location manager, playback service and download
 * manager call back into this activity directly; each registration is undone in onStop, and
 * location updates also stop on the first fix.
 */
class Main : ContentLoadingActivity(),
        LocationListener,
        PlaybackService.ServiceStateListener,
        DownloadManager.DownloadListener {

    /**
     * Taken from the application in onCreate; here it only decides whether the log-out menu item
     * is visible.
     */
    lateinit var accountManager: LoginManager

    /**
     * The page currently listed, including the entries showPage adds; null until the first page
     * arrives.
     */
    var currentPage: LinkPage? = null

    var adapter: ListItemAdapter? = null
    var listItems: ArrayList<ListItem>? = null
    /**
     * Cleared by showPage and restored from unfilteredLoadPending when the search is cleared;
     * while true, onStart and updateDownloadState do not start a reload.
     */
    var loadPending = false

    /**
     * Last page shown while the search box was empty; its keywordSearchUrl decides whether search
     * is offered, and it comes back when the search text is cleared.
     */
    var unfilteredPage: LinkPage? = null
    var unfilteredLoadPending = false

    lateinit var downloadManager: DownloadManager
    var lastLocation: Location? = null
    /**
     * Non-null only while location updates are registered; openLocalContent uses it with
     * lastLocation to tell "never asked" from "waiting for a fix".
     */
    var locationManager: LocationManager? = null
    /**
     * Held until the next location fix, then run once by onLocationChanged.
     */
    var pendingLocationAction: PendingLocationAction? = null
    lateinit var listView: ListView
    lateinit var nowPlayingButton: Button
    /**
     * Set between onServiceConnected and onStop or a disconnect.
     */
    var observedService: PlaybackService? = null
    lateinit var searchEdit: EditText
    lateinit var clearSearchButton: Button

    /**
     * Once bound, the activity registers as a state listener so playback changes reach
     * updateNowPlayingButton; the same object is passed to bindService and unbindService.
     */
    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            observedService = (binder as PlaybackService.LocalBinder).service
            observedService!!.stateListeners.add(this@Main)
            updateNowPlayingButton()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            observedService?.let {
                it.stateListeners.remove(this@Main)
                observedService = null
            }
        }
    }

    /* ContentLoadingActivity */

    override fun getLinkRequest(): LinkPage? {
        return currentPage
    }

    /**
     * Finishes the activity only when there is no page to fall back to; with a page already
     * listed, nothing changes.
     */
    override fun clearLoadState() {
        if (currentPage == null) {
            finish()
        }
    }

    /**
     * Routes by URL: the group-download and local-content pseudo-links are handled here, and every
     * other item goes to the base class.
     */
    override fun loadContent(item: MediaItem, refresh: Boolean) {
        // "sero:downloadSequence" is the pseudo-link of the "Download All" / "Download Progress" entries
        if (item.url == "sero:downloadSequence") {
            // These entries are only added by showPage, which also sets currentPage, so the
            // assertion holds when they are tapped.
            val curPage = currentPage!!
            // With no group download running for this page, one is built: the page is recorded in
            // the store as a category (put and committed only if absent), each downloadable child
            // not yet stored gets its running task or a new one, and the group is registered under
            // the page URL.
            if (!downloadManager.hasActiveDownload(curPage.toItem())) {
                val categoryUrl = curPage.url
                val category = MediaItem(curPage.name, categoryUrl, "category")
                val store = downloadManager.mStore
                if (!store.contains(category)) {
                    store.put(category)
                    store.commit()
                }
                val downloads = ArrayList<SingleDownload>()
                for (child in curPage.items) {
                    if (child.isDownloadable() && !downloadManager.isStored(child)) {
                        // Reusing a running task keeps the same child from being enqueued twice.
                        val task = if (downloadManager.hasActiveDownload(child)) {
                            downloadManager.findTask(child)
                        } else {
                            downloadManager.enqueue(child, curPage)
                        }
                        downloads.add(task)
                    }
                }
                val groupDownload = GroupDownload(curPage, category, downloads, downloadManager)
                groupDownload.addListener(downloadManager)
                downloadManager.mRecordingSequences.put(categoryUrl, groupDownload)
            }
            // Opened in both cases, so "Download Progress" shows the group that is already
            // running.
            val intent = Intent(this, DownloadActivity::class.java)
            intent.putExtra("com.miteto.iblink.link", curPage.toItem())
            startActivity(intent)
        } else if (item.url == "iblink:local") {
            openLocalContent(item, refresh)
        } else {
            super.loadContent(item, refresh)
        }
    }

    /* main methods */

    fun hasSearchText(): Boolean {
        // True for any non-empty text, including whitespace only.
        return searchEdit.text.toString() != ""
    }

    /**
     * Any load already in flight is cancelled, so only the latest request can reach showPage. Both
     * callbacks clear loadTask, which lets onStart and updateDownloadState start the next load; a
     * response that is not a LinkPage is ignored.
     */
    fun loadLink(item: MediaItem, refresh: Boolean) {
        if (loadTask != null) {
            loadTask!!.cancel()
            loadTask = null
        }
        val errorCallback = object : AsyncCallbacks.ResultErrorCallback {
            override fun onError(event: ErrorEvent?) {
                loadTask = null
                Log.e("Main", event.toString())
            }
        }
        val resultCallback = object : AsyncCallbacks.ResultCallback<Any> {
            override fun onResult(response: Any) {
                loadTask = null
                if (response is LinkPage) {
                    showPage(response)
                }
            }
        }
        loadTask = linkResolver!!.resolve(item, null, refresh, resultCallback, errorCallback)
    }

    /**
     * Three cases: location never requested, so the action is stored and a request made; requested
     * but no fix yet, so a "location unknown" dialog is shown; fix known, so the location search
     * URL is loaded. Example: a fix at 42.5, 23.25 loads locationSearchUrl +
     * "?latitude=42.5&longitude=23.25".
     */
    fun openLocalContent(item: MediaItem, refresh: Boolean) {
        if (locationManager == null && lastLocation == null) {
            pendingLocationAction = PendingLocationAction(this, item, refresh)
            requestLocation()
            return
        }
        val location = lastLocation
        if (location == null) {
            val builder = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.location_unknown))
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.cancel, MainDialogClickListener(1))
            builder.show()
            return
        }
        val curPage = currentPage!!
        loadContent(MediaItem(item.name, curPage.locationSearchUrl + "?latitude=" + location.latitude + "&longitude=" + location.longitude, null), refresh)
    }

    /**
     * Reloads the current page with refresh when it is the downloads list, a downloaded sequence,
     * or lists an item that is downloading or stored, and only while no load is running or
     * pending, so a burst of finished downloads starts at most one reload at a time.
     */
    fun updateDownloadState() {
        val curPage = currentPage
        if (curPage != null) {
            val downloads = linkResolver!!.playlistStore
            val isDownloadSequence = curPage.url == "miteto:downloads" || curPage.type == "downloaded_sequence"
            if ((downloads != null && (isDownloadSequence || curPage.items.any { downloads.hasActiveDownload(it) || downloads.isStored(it) }))
                    && loadTask == null && !loadPending) {
                loadLink(curPage.toItem(), true)
            }
        }
    }

    /**
     * Without coarse location permission, permissionAction holds a retry of this method and
     * permission is requested. Otherwise any earlier registration is removed first, so the
     * activity is never registered twice, and the best enabled coarse provider is chosen.
     */
    fun requestLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionAction = Runnable { requestLocation() }
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1003)
            return
        }
        if (locationManager != null) {
            locationManager!!.removeUpdates(this)
            locationManager = null
        }
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_COARSE
        val provider = locationManager!!.getBestProvider(criteria, true)
        // With no provider, locationManager stays null, so the next openLocalContent asks again
        // instead of showing the dialog.
        if (provider == null) {
            locationManager = null
            return
        }
        // Updates come at most every 15*60*1000 = 900000 ms, that is 15 minutes, or after 500 m of
        // movement.
        locationManager!!.requestLocationUpdates(provider, 15*60*1000L, 500.0f, this)
    }

    /**
     * Adds entries in order: sampler pages gain the local-content entry; home pages lose items
     * named "Search" and get a keyword search URL; sampler or home pages gain presets, downloads
     * and recently-played entries unless equivalents exist; recording sequences gain "Download
     * All" or "Download Progress".
     */
    fun showPage(page: LinkPage?) {
        var page = page
        if (page!!.type != null && page.type == "sampler") {
            var items = ArrayList<MediaItem>(page.items)
            items.add(MediaItem(getString(R.string.local_content), "iblink:local", null))
            page = page!!.withItems(items)
        }
        if (page!!.type != null && page.type == "home") {
            val items = ArrayList<MediaItem>()
            for (item in page.items) {
                // An item with a null name is kept; only one named exactly "Search" is dropped,
                // since the search box takes its place.
                if (item.name == null || item.name != "Search") {
                    items.add(item)
                }
            }
            page = page!!.withItems(items).withKeywordSearchUrl("https://secure.portal.example/content/api/categories/1/keyword_search/")
        }
        if (LinkResolver.isSamplerOrHome(page)) {
            val items = ArrayList<MediaItem>(page.items)
            val presetStore = linkResolver!!.presetStore
            // The presets entry is skipped when the page already has the pseudo-link, or has the
            // server presets link while presetStore.isIdle is true; && binds tighter than ||.
            if (!page.items.any { it.url == "miteto:presets" || presetStore.isIdle && it.url == "https://secure.portal.example/content/api/presets/" }) {
                items.add(MediaItem(getString(R.string.presets), "miteto:presets", null))
            }
            if (!page.items.any { it.url == "miteto:downloads" }) {
                items.add(MediaItem(getString(R.string.downloads), "miteto:downloads", null))
            }
            if (!page.items.any { it.url == "miteto:recent" || it.url == "https://secure.portal.example/content/api/recently_played/" }) {
                items.add(MediaItem(getString(R.string.recently_played), "miteto:recent", null))
            }
            page = page.withItems(items)
        }
        val pageItems = page.items
        // "Download All" needs no running group download and at least one downloadable child not
        // yet stored; "Download Progress" needs a running group download. With everything stored
        // and nothing running, neither is added.
        if (page.isRecordingSequence && !downloadManager.hasActiveDownload(page.toItem()) && pageItems.any { it.isDownloadable() && !downloadManager.isStored(it) }) {
            val items = ArrayList(pageItems)
            items += MediaItem("Download All", "sero:downloadSequence", null)
            page = page.withItems(items)
        } else if (page.isRecordingSequence && downloadManager.hasActiveDownload(page.toItem())) {
            val items = ArrayList(pageItems)
            items += MediaItem("Download Progress", "sero:downloadSequence", null)
            page = page.withItems(items)
        }
        currentPage = page
        loadPending = false
        // Search results never become unfilteredPage, so clearing the search returns to the page
        // shown before searching.
        if (!hasSearchText()) {
            unfilteredPage = page
            unfilteredLoadPending = false
        }
        rebuildList()
    }

    /**
     * Requires currentPage; builds new rows and a new adapter each time, then updates the title,
     * options menu and search views.
     */
    fun rebuildList() {
        val curPage = currentPage!!
        listItems = ArrayList<ListItem>()
        for (item in curPage.items) {
            listItems!!.add(ListItem(item))
        }
        adapter = ListItemAdapter(this, listItems!!)
        listView.adapter = adapter
        title = curPage.name
        // Focus moves to the list only when no search is typed, so the search box keeps focus
        // while results arrive.
        if (!hasSearchText()) {
            listView.requestFocus()
        }
        // Makes onPrepareOptionsMenu run again, so share and log-out visibility follow the new
        // page.
        invalidateOptionsMenu()
        updateSearchViews()
    }

    fun updateNowPlayingButton() {
        // Shown only while bound to a service that has a player.
        val visibility = if (observedService?.player != null) View.VISIBLE else View.GONE
        nowPlayingButton.visibility = visibility
    }

    /**
     * The search box is shown only when unfilteredPage has a keyword search URL; the clear button
     * only when the box is shown and holds text. Every other path falls through to hiding the
     * clear button.
     */
    fun updateSearchViews() {
        if (unfilteredPage != null) {
            if (unfilteredPage!!.keywordSearchUrl != null) {
                searchEdit.visibility = View.VISIBLE
                if (hasSearchText()) {
                    clearSearchButton.visibility = View.VISIBLE
                    return
                }
            } else {
                searchEdit.visibility = View.GONE
            }
        } else {
            searchEdit.visibility = View.GONE
        }
        clearSearchButton.visibility = View.GONE
    }

    /* PlaybackService.ServiceStateListener */

    override fun onServiceStateChanged(service: PlaybackService) {
        updateNowPlayingButton()
    }

    /* DownloadManager.DownloadListener */

    override fun onDownloadCompleted(download: Download) {
        updateDownloadState()
    }

    override fun onDownloadStopped(download: Download) {
        updateDownloadState()
    }

    /* android lifecycle */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as MyApplication).let {
            // Both values must be set on the application; the not-null assertions throw otherwise.
            accountManager = it.apiClient!!
            downloadManager = it.mediaManager!!
        }
        setContentView(R.layout.activity_main)
        listView = findViewById<ListView>(R.id.mainView)
        listView.onItemClickListener = ItemClickListener(this)
        listView.setOnCreateContextMenuListener(this)
        nowPlayingButton = findViewById<Button>(R.id.btnNowPlaying)
        nowPlayingButton.setOnClickListener(ActionClickListener(this, 0))
        searchEdit = findViewById<EditText>(R.id.searchEdit)
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                // Clearing the text restores the unfiltered page without a network request, and
                // drops a search still loading.
                if (text == "") {
                    loadTask?.cancel()
                    loadTask = null
                    // Skips the rebuild when the unfiltered page is already listed.
                    if (unfilteredPage != null && currentPage != unfilteredPage) {
                        currentPage = unfilteredPage
                        loadPending = unfilteredLoadPending
                        rebuildList()
                    }
                } else if (unfilteredPage != null && unfilteredPage!!.keywordSearchUrl != null) {
                    val keywordSearchUrl = unfilteredPage!!.keywordSearchUrl
                    // Example: search URL S and text "a b" give S +
                    // "?keywords=a+b&search_text=a+b&instant=true"; if S already contains "?", the
                    // parameters are joined with "&" instead.
                    val url = StringBuilder().append(keywordSearchUrl).append(if (keywordSearchUrl!!.indexOf("?") != -1) "&" else "?").append(try {
                        val encoded = URLEncoder.encode(text, "UTF-8")
                        "keywords=$encoded&search_text=$encoded"
                    } catch (e: UnsupportedEncodingException) {
                        throw RuntimeException(e)
                    }).append("&instant=true").toString()
                    // The same query is already listed, so no request is made.
                    if (currentPage!!.url == url) {
                        updateSearchViews()
                        return
                    }
                    // Uses loadLink rather than loadContent, so search URLs go straight to the
                    // resolver without pseudo-link routing.
                    loadLink(MediaItem("${getString(R.string.search)}: $text", url, null), false)
                }
                updateSearchViews()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        searchEdit.setOnEditorActionListener(EditorActionListener(this))
        clearSearchButton = findViewById<Button>(R.id.btnClearSearch)
        clearSearchButton.setOnClickListener(ActionClickListener(this, 1))
        val intent = intent
        // Another screen can hand over an already resolved page under an int key; it is removed on
        // use, so each is shown once, and 0 means no key.
        val intExtra = intent.getIntExtra("com.miteto.iblink.linkListHashCode", 0)
        var inProgress = if (intExtra != 0 && pendingLinks.containsKey(intExtra)) pendingLinks.remove(intExtra)
        else null
        var requestUrl: MediaItem?
        if (inProgress != null) {
            showPage(inProgress)
        } else {
            val targetUrl = AppLinks.getTargetUrl(intent)
            requestUrl = null
            if (targetUrl != null) {
                // For this scheme the real target is the "target_url" entry in the JSON of the
                // al_applink_data query parameter; a missing parameter or entry throws.
                if (targetUrl.scheme == "miteto-sero") {
                    val data = targetUrl.getQueryParameter("al_applink_data") ?: throw RuntimeException("missing al_applink_data in URI")
                    var appLinkTargetUrl: String
                    try {
                        // the AppLink data is a JSON object; only its "target_url" entry is used
                        val parser = JsonReader(data)
                        parser.beginObject()
                        var targetUrl: String? = null
                        while (parser.hasNext()) {
                            if (parser.nextName() == "target_url") {
                                targetUrl = parser.nextString()
                            } else {
                                parser.skipValue()
                            }
                        }
                        parser.endObject()
                        appLinkTargetUrl = targetUrl ?: throw RuntimeException("missing target_url in AppLink data")
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    }
                    requestUrl = MediaItem("", appLinkTargetUrl, null)
                } else {
                    requestUrl = MediaItem("", targetUrl.toString(), null)
                }
            }
            // With no link, the start page depends on login: one typed "home" when logged in, one
            // typed "sampler" otherwise.
            if (requestUrl == null) {
                requestUrl = if (linkResolver!!.requestQueue.isLoggedIn()) {
                    MediaItem("Sero", "https://secure.portal.example/home.html", "home")
                } else {
                    MediaItem("Sero", "https://secure.portal.example/content/api/iblink/", "sampler")
                }
            }
            loadContent(requestUrl, true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /* LocationListener */

    override fun onLocationChanged(location: Location) {
        // One fix is enough: updates are removed, and the pending action is cleared before it
        // runs, so it runs at most once.
        lastLocation = location
        if (locationManager != null) {
            locationManager!!.removeUpdates(this)
            locationManager = null
        }
        if (pendingLocationAction != null) {
            val action = pendingLocationAction
            pendingLocationAction = null
            action!!.run()
        }
    }

    /**
     * Downloads, presets and recently played are loaded through their pseudo-links without
     * refresh; home starts this activity again with fixed flags; log-out asks for confirmation
     * first.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_downloads -> {
                loadContent(MediaItem(getString(R.string.downloads), "miteto:downloads", null), false)
                return true
            }
            R.id.menu_item_home -> {
                val mainIntent = Intent(this, Main::class.java)
                mainIntent.flags = 67108864
                startActivity(mainIntent)
                return true
            }
            R.id.menu_item_log_out -> {
                val builder = AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.logout_confirmation))
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.no, MainDialogListener(2))
                        .setPositiveButton(android.R.string.yes, ConfirmDialogClickListener(this, 3))
                builder.show()
                return true
            }
            R.id.menu_item_presets -> {
                loadContent(MediaItem(getString(R.string.presets), "miteto:presets", null), false)
                return true
            }
            R.id.menu_item_recently_played -> {
                loadContent(MediaItem(getString(R.string.recently_played), "miteto:recent", null), false)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val shareMenuItem = menu.findItem(R.id.menu_item_share)
        // The share item is shown only when AppHelpers.canShare accepts the current page; its
        // intent is set again on each prepare, which rebuildList triggers.
        if (currentPage != null && AppHelpers.canShare(currentPage!!.toItem())) {
            shareMenuItem.isVisible = true
            val shareProvider = MenuItemCompat.getActionProvider(shareMenuItem) as ShareActionProvider
            shareProvider.setShareIntent(AppHelpers.shareIntent(currentPage!!.toItem()))
        } else {
            shareMenuItem.isVisible = false
        }
        val logOutMenuItem = menu.findItem(R.id.menu_item_log_out)
        logOutMenuItem.isVisible = accountManager.isLoggedIn()
        return true
    }

    override fun onProviderDisabled(provider: String) {
        requestLocation()
    }

    override fun onProviderEnabled(provider: String) {
        requestLocation()
    }

    /**
     * Binds and registers listeners, then reloads the current page with refresh when no load is
     * running or pending, so returning to this screen shows the current download state.
     */
    override fun onStart() {
        super.onStart()
        bindService(Intent(this, PlaybackService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        updateNowPlayingButton()
        downloadManager.mListeners.add(this@Main)
        if (loadTask == null && currentPage != null && !loadPending) {
            loadLink(currentPage!!.toItem(), true)
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        requestLocation()
    }

    /**
     * Listeners are removed before stopping, so no download or playback callbacks reach a stopped
     * activity. The service is unbound whether or not it connected.
     */
    override fun onStop() {
        downloadManager.mListeners.remove(this)
        observedService?.stateListeners?.remove(this@Main)
        unbindService(serviceConnection)
        observedService = null
        // Location updates stop too; a stored pendingLocationAction is kept and runs on the next
        // fix after another request.
        locationManager?.let {
            it.removeUpdates(this@Main)
            locationManager = null
        }
        super.onStop()
    }

    /* nested types */

    inner class ListItem(val link: MediaItem) {

        override fun toString(): String {
            val downloading = downloadManager.hasActiveDownload(link)
            var label = link.name
            if (downloading) {
                if (currentPage == null || !currentPage!!.isRecordingSequence || !downloadManager.hasActiveDownload(currentPage!!.toItem())) {
                    return label + " (downloading)"
                }
            }
            if (link.type == "downloaded_sequence") {
                val count = downloadManager.countChildren(link)
                label = label + if (count == 1) " (1 episode)" else " ($count episodes)"
            }
            return label!!
        }
    }

    companion object {
        /**
         * Shared by every instance of the activity and kept in insertion order; onCreate takes its
         * entry out by key.
         */
        @JvmField val pendingLinks = LinkedHashMap<Int, LinkPage>()
    }
}
