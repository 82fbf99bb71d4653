/*
 * Drives the playback screen for a playlist by binding to PlaybackService and mirroring the state
 * of its PlaylistPlayer in buttons, a seek bar, the title and a WebView. The playlist is not read
 * from the intent; refreshUi adopts it from the player once the service connects, and most other
 * methods require it to be set by then. Service callbacks, download callbacks and a
 * self-rescheduling progress runnable all funnel back into refreshUi, updateButtons and
 * updateTitle. Binding happens in onStart and is undone in onStop or onServiceDisconnected, and
 * listeners are registered and removed in step with it. Download and preset actions go through the
 * application's DownloadManager and PresetManager.
 */
package com.miteto.iblink

import app.http.AsyncCallbacks
import auth.request.LoginService
import app.billing.ActivityClickListener
import app.billing.DownloadDialogListener
import app.billing.LinkOrStopDialogListener
import app.billing.PlaybackDialogListener
import app.billing.PlaybackVisibilityListener
import app.billing.ResumeClickListener
import app.billing.ViewActionClickListener
import app.download.ContentRequest
import app.download.Download
import app.download.DownloadManager
import app.download.ErrorAdapter
import app.download.ItemList
import app.download.LinkMatchCallback
import app.download.LinkPage
import app.download.MediaItem
import app.download.PlaylistPlayer
import app.download.PresetManager
import http.PageMessage

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.format.DateUtils
import android.view.Menu
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.SeekBar

import app.AppHelpers
import androidx.appcompat.widget.ShareActionProvider
import androidx.core.view.MenuItemCompat

import bolts.AppLinkNavigation

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Activity for the display of interactive media playback.
 */
class PlaybackActivity : ContentLoadingActivity(), ServiceConnection, SeekBar.OnSeekBarChangeListener,
    PlaybackService.ServiceStateListener, Download.DownloadListener, PlaybackService.ServiceListener {
    /**
     * Plays the current episode.
     */
    var playButton: Button? = null

    /**
     * Skips to the next item in the playlist.
     */
    var nextButton: Button? = null

    /**
     * Skips to the previous item in the playlist.
     */
    var prevButton: Button? = null

    /**
     * Adds the current program to the user's presets.
     */
    @JvmField var addPresetButton: Button? = null

    /**
     * Removes the current program from the user's presets.
     */
    @JvmField var removePresetButton: Button? = null
    /**
     * The three download buttons start hidden in onCreate, and updateButtons decides which one is
     * shown for the current media item.
     */
    var downloadButton: Button? = null
    var viewDownloadButton: Button? = null
    var removeDownloadButton: Button? = null

    /**
     * Shows the playlist's page or its list of links.
     */
    var webView: WebView? = null
    /**
     * Its max is set to the player's duration and its progress to the current position by
     * updateProgress; user drags are sent back to the player in onProgressChanged.
     */
    var seekBar: SeekBar? = null
    /**
     * Each run calls updateProgress, which posts this runnable again one second later, so it keeps
     * looping while the player has playback and stops once the handler's callbacks are cleared.
     */
    val progressUpdater = Runnable {
        updateProgress()
    }
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected or onStop; while it is
     * null the player getter returns null and the UI shows its no-player state.
     */
    var observedService: PlaybackService? = null

    /**
     * The queue of items to be played.
     */
    @JvmField var playlist: ItemList? = null
    /**
     * -1 means no start index was requested; otherwise it holds the intent's start index until the
     * first play press uses it.
     */
    var initialPosition = -1
    /**
     * Its headers are sent when the playlist title is loaded as a page in refreshUi.
     */
    lateinit var loader: LoginService
    @JvmField var downloadManager: DownloadManager? = null
    var currentDownload: Download? = null
    @JvmField var presetStore: PresetManager? = null
    /**
     * Remembers the last pending action that a resume dialog was shown for, so repeated refreshUi
     * calls don't show the same dialog twice.
     */
    @JvmField var resumePrompt: PlaylistPlayer.PendingAction? = null

    /**
     * Posts messages with deferred execution.
     */
    val handler = Handler()
    /**
     * Only wires views and listeners here; the playlist and service are not known yet, so every
     * state-dependent view is set up hidden or inert until refreshUi runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MyApplication
        loader = app.apiClient!!
        downloadManager = app.mediaManager
        presetStore = app.downloadStore
        initialPosition =
            intent.getIntExtra("com.miteto.iblink.initialPlaylistPosition", -1)
        setContentView(R.layout.activity_playback)
        webView = findViewById(R.id.webView)
        // JavaScript is needed for the page's callback URLs and for the onCompletion call made in
        // onServiceUpdated.
        requireNotNull(webView).settings.javaScriptEnabled = true
        requireNotNull(webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
                // URLs with this seven-character prefix carry a URL-encoded message after the
                // prefix; it is decoded, parsed, and its play or pause action is applied only when
                // the player is in the matching idle or busy state. Returning true keeps the
                // WebView from trying to load the URL.
                if (url.substring(0, 7) == "serocb:") {
                    try {
                        val data =
                            PageMessage(URLDecoder.decode(url.substring(7), "UTF-8"))
                        try {
                            data.parse()
                        } catch (e: IOException) {
                            throw RuntimeException(e)
                        }
                        val service = player
                        val action = data.getAction()
                        if (action == "play") {
                            if (null != service && service.isIdle()) {
                                service.play()
                            }
                        } else if (action == "pause") {
                            if (null != service && service.isBusy()) {
                                service.pause()
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        throw RuntimeException(e)
                    }
                    return true
                } else if (url.startsWith("javascript:")) {
                    return false
                } else if (!requireNotNull(linkResolver)
                        .isTrustedUrl(url)
                ) {
                    AppLinkNavigation.navigateInBackground(this@PlaybackActivity, url)
                    return true
                }
                return false
            }
        }
        // The application's user agent is used for every page this WebView loads.
        requireNotNull(webView).settings.userAgentString = app.userAgent
        prevButton = findViewById(R.id.btnPrev)
        // Skipping only happens when the player already has playback; otherwise the press is
        // ignored.
        requireNotNull(prevButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val svc = player
                if (svc != null && svc.hasPlayback()) {
                    svc.skipPrevious()
                }
            }
        })
        nextButton = findViewById(R.id.btnNext)
        requireNotNull(nextButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val svc = player
                if (svc != null && svc.hasPlayback()) {
                    svc.skipNext()
                }
            }
        })
        playButton = findViewById(R.id.btnPlay)
        requireNotNull(playButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no player yet but a known playlist, the service is started explicitly so it
                // can outlive the binding, then playback is created on the bound service; this
                // requires onServiceConnected to have already run.
                var player = player
                if (player == null && null != playlist) {
                    startService(
                        Intent(
                            this@PlaybackActivity,
                            PlaybackService::class.java
                        )
                    )
                    val svc = requireNotNull(observedService)
                    player = svc.startPlayback(requireNotNull(playlist))
                }
                if (player != null) {
                    if (player.isIdle()) {
                        // A pending start index takes priority over resuming: the saved index and
                        // position are cleared so no resume state is reused, and the player loads
                        // that index. The index is then reset to -1, so a later press just plays.
                        // For example, with index 2, the first press loads item 2 and the second
                        // press calls play.
                        if (initialPosition != -1) {
                            player.stopPlayer()
                            player.savedIndex = -1
                            player.savedPosition = -1
                            player.currentIndex = initialPosition
                            player.loadCurrent()
                            initialPosition = -1
                        } else {
                            player.play()
                        }
                    } else {
                        // A press while the player is not idle pauses it, so one button toggles
                        // play and pause.
                        player.pause()
                    }
                }
            }
        })
        seekBar = findViewById(R.id.seekbar)
        requireNotNull(seekBar).setOnSeekBarChangeListener(this)
        addPresetButton = findViewById(R.id.btnAddPreset)
        // The preset buttons stay hidden until the preset check in refreshUi reports a result.
        requireNotNull(addPresetButton).visibility = View.GONE
        requireNotNull(addPresetButton).setOnClickListener(
            ActivityClickListener(
                this, 3
            )
        )
        removePresetButton = findViewById(R.id.btnRemovePreset)
        requireNotNull(removePresetButton).visibility = View.GONE
        requireNotNull(removePresetButton).setOnClickListener(
            ViewActionClickListener(
                this, 1
            )
        )
        // Acts only when the item is neither stored nor downloading. If the item's playlist URL
        // maps to a recording sequence, a category link for that sequence is put in the store
        // once, since contains prevents duplicates, and is committed before the item is queued
        // with that category. The download manager listens to the new download, and the screen is
        // replaced by DownloadActivity for the item.
        downloadButton = findViewById(R.id.btnDownload)
        requireNotNull(downloadButton).visibility = View.GONE
        requireNotNull(downloadButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val playItem = currentMediaItem
                requireNotNull(playItem)
                val mediaMgr = requireNotNull(downloadManager)
                if (!mediaMgr.isStored(playItem) && !mediaMgr.hasActiveDownload(
                        playItem
                    )
                ) {
                    val playlistUrl = playItem.playlistUrl
                    val category: LinkPage?
                    if (null != playlistUrl && mediaMgr.mRecordingRegistry
                            .has(playlistUrl) && mediaMgr.mRecordingRegistry.get(playlistUrl).isRecordingSequence
                    ) {
                        category = mediaMgr.mRecordingRegistry.get(playlistUrl)
                        val link = MediaItem(
                            category.name,
                            category.url, "category"
                        )
                        val store = mediaMgr.mStore
                        if (!store.contains(link)) {
                            store.put(link)
                            store.commit()
                        }
                    } else {
                        category = null
                    }
                    val download = mediaMgr.enqueue(playItem, category)
                    download.addListener(mediaMgr)
                    val intent =
                        Intent(
                            this@PlaybackActivity,
                            DownloadActivity::class.java
                        )
                    intent.putExtra("com.miteto.iblink.link", playItem)
                    startActivity(intent)
                    finish()
                }
            }
        })
        // Opens DownloadActivity for the item only while it has an active download; otherwise the
        // press does nothing.
        viewDownloadButton = findViewById(R.id.btnViewDownload)
        requireNotNull(viewDownloadButton).visibility = View.GONE
        requireNotNull(viewDownloadButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val playItem = currentMediaItem
                requireNotNull(playItem)
                val mediaMgr = requireNotNull(downloadManager)
                if (!mediaMgr.hasActiveDownload(playItem)) {
                    return
                }
                val intent =
                    Intent(
                        this@PlaybackActivity,
                        DownloadActivity::class.java
                    )
                intent.putExtra("com.miteto.iblink.link", playItem)
                startActivity(intent)
                finish()
            }
        })
        // Acts only on a stored item. Busy playback is paused first and the flag lets the "no"
        // button resume it, while "yes" hands the item and service to PlaybackDialogListener.
        removeDownloadButton = findViewById(R.id.btnRemoveDownload)
        requireNotNull(removeDownloadButton).visibility = View.GONE
        requireNotNull(removeDownloadButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val item = currentMediaItem
                requireNotNull(item)
                val mediaMgr = requireNotNull(downloadManager)
                if (!mediaMgr.isStored(item)) {
                    return
                }
                val service = player
                var resumePlayback = false
                if (service != null && service.isBusy()) {
                    service.pause()
                    resumePlayback = true
                }
                AlertDialog.Builder(this@PlaybackActivity).setTitle(
                    getString(
                        R.string.app_name
                    )
                ).setMessage(getString(R.string.confirm_remove_download))
                    .setCancelable(true).setNegativeButton(
                        android.R.string.no,
                        ResumeClickListener(service, resumePlayback)
                    )
                    .setPositiveButton(
                        android.R.string.yes,
                        PlaybackDialogListener(service, this@PlaybackActivity, item)
                    )
                    .show()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.playback_menu, menu)
        return true
    }

    /**
     * Sharing is shown only when a playlist is present and AppHelpers.canShare accepts its item;
     * the share intent is rebuilt each time the menu is prepared, and invalidateOptionsMenu in
     * refreshUi triggers this.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val shareItem = menu.findItem(R.id.menu_item_share)
        if (!(null == playlist || !AppHelpers.canShare(
                requireNotNull(
                    requireNotNull(playlist).item
                )
            ))
        ) {
            shareItem.isVisible = true
            val provider = MenuItemCompat.getActionProvider(shareItem) as ShareActionProvider
            provider.setShareIntent(AppHelpers.shareIntent(requireNotNull(requireNotNull(playlist).item)))
        } else {
            shareItem.isVisible = false
        }
        return true
    }

    /**
     * Throws if no playlist is set. For a non-sequence playlist the result is the playlist's own
     * item. For a recording sequence it uses the player's current index, then the pending start
     * index, and otherwise the playlist item. For example, with no player and initialPosition 3,
     * it returns getItem(3).item.
     */
    val currentMediaItem: MediaItem?
        get() {
            var result: MediaItem? = null
            val data = checkNotNull(playlist)
            val lp = data.linkList
            if (null == lp || !lp.isRecordingSequence) {
                result = data.item
            } else {
                val player = player
                var idx = -1
                if (null != player) idx = player.currentIndex
                if (-1 == idx && -1 != initialPosition) idx = initialPosition
                if (-1 != idx) result = data.getItem(idx).item else result = data.item
            }
            return result
        }
    /**
     * Null whenever the service is not bound, even if the service itself still runs.
     */
    val player: PlaylistPlayer?
        get() = if (null == observedService) null else requireNotNull(
            observedService
        ).player

    /**
     * Requires a playlist. At most one of the download and view-download buttons can show, because
     * each depends on whether a download is active. Remove shows only for a stored item with no
     * active download.
     */
    fun updateButtons() {
        val data = requireNotNull(playlist)

        /* The current media item. */
        val playItem = currentMediaItem
        val lp = data.linkList

        // check if the series itself, rather than an episode, is selected
        if (null != lp && lp.isRecordingSequence) if (playItem == data.item) { // yes, so hide download related buttons
            requireNotNull(downloadButton).visibility = View.GONE
            requireNotNull(viewDownloadButton).visibility = View.GONE
            requireNotNull(removeDownloadButton).visibility = View.GONE
            return
        }
        requireNotNull(downloadButton).visibility =
            // not downloaded and not being downloaded
            if (requireNotNull(playItem).isDownloadable() && !requireNotNull(
                    downloadManager
                ).isStored(
                    playItem
                ) && !requireNotNull(
                    downloadManager
                ).hasActiveDownload(playItem)
            ) View.VISIBLE else View.GONE

        // show the view download button while the item is being downloaded
        if (requireNotNull(downloadManager).hasActiveDownload(playItem)) {
            // The listener is attached once per active download so onDownloadChanged can refresh
            // the buttons when it ends; it is detached below once the download is no longer
            // active.
            if (null == currentDownload) {
                currentDownload = requireNotNull(downloadManager).findDownload(playItem)
                requireNotNull(currentDownload).addListener(this)
            }
            requireNotNull(viewDownloadButton).visibility = View.VISIBLE
        } else {
            if (null != currentDownload) {
                currentDownload!!.removeListener(this)
                currentDownload = null
            }
            requireNotNull(viewDownloadButton).visibility = View.GONE
        }
        requireNotNull(removeDownloadButton).visibility =
            if (requireNotNull(downloadManager).isStored(playItem) && !requireNotNull(
                    downloadManager
                ).hasActiveDownload(playItem)
            ) View.VISIBLE else View.GONE
    }

    /**
     * Runs on bind, on start and on every service state change. It adopts a changed playlist from
     * the player, then handles any pending resume prompt or error, and finally sets the play, seek
     * and skip controls.
     */
    fun refreshUi() {
        val player = player
        var playlist = this.playlist

        // if we have a new playlist it's time to update the UI with links
        if (null != player) {
            val pl = player.playlist
            if (playlist != pl) {
                this.playlist = pl
                updateTitle()

                // The playlist's title is loaded as a URL with the loader's headers; without it
                // the page is built from the playlist's detail HTML and related links.
                if (null != this.playlist!!.title) {
                    requireNotNull(webView).loadUrl(
                        requireNotNull(
                            requireNotNull(
                                this.playlist
                            ).title
                        ),
                        requireNotNull(
                            loader
                        ).headers as Map<String, String>
                    )
                } else {
                    val relatedItems = pl.relatedItems

                    // create web view content from HTML app data
                    var html = pl.detailHtml ?: ""
                    // Each related item becomes an escaped link followed by a line break. For
                    // example, name "A&B" becomes the link text "A&amp;B".
                    if (null != relatedItems) {
                        var i = 0
                        val count = relatedItems.size
                        loop@ while (true) {
                            if (i < count) {
                                val related = relatedItems[i]
                                html += "<a href=\""
                                html += escapeHtml(related.url)
                                html += "\">"
                                html += escapeHtml(related.name)
                                html += "</a><br>"
                                i++
                            } else {
                                break@loop
                            }
                        }
                    }
                    // An empty result leaves the WebView's current content in place.
                    if (html.length > 0) {
                        requireNotNull(webView).loadData(html, "text/html", "UTF-8")
                    }
                }
                updateButtons()

                // hide the preset buttons until the preset check completes
                requireNotNull(addPresetButton).visibility = View.GONE
                requireNotNull(removePresetButton).visibility = View.GONE

                // query the local store, or else the server, for a preset
                val presets = requireNotNull(presetStore)
                val item = requireNotNull(pl.item)
                val visibilityListener = PlaybackVisibilityListener(
                    this,
                    item
                )
                // A locally stored preset shows the result at once. If the preset manager is idle,
                // a request for the preset list is queued and LinkMatchCallback reports whether
                // the item is in it. If the manager is busy, the result is reported as false.
                if (presets.store.contains(item)) {
                    visibilityListener.onResult(true)
                } else if (presets.isIdle()) {
                    val matchCallback = LinkMatchCallback(item, visibilityListener)
                    val errorAdapter = ErrorAdapter(visibilityListener)
                    val presetsLink = MediaItem("Presets", "https://secure.portal.example/content/api/presets/", null)
                    val request = ContentRequest(
                        presetsLink,
                        "https://secure.portal.example/content/api/presets/",
                        null,
                        null,
                        matchCallback,
                        errorAdapter
                    )
                    presets.requestQueue.enqueue(request)
                } else {
                    visibilityListener.onResult(false)
                }
                // Refreshes the menu so the share item follows the new playlist.
                invalidateOptionsMenu()
            }
            // The local copy now names the adopted playlist, which the skip-button count below
            // reads.
            playlist = pl
        }
        if (null != player) {
            val pendingAction = player.pendingAction
            // A dialog is shown once for each new pending action. Both dialogs are not cancelable,
            // so the user must pick one of the offered choices.
            if (pendingAction != resumePrompt && null != pendingAction) {
                resumePrompt = pendingAction
                val data = requireNotNull(this.playlist)
                val lp = data.linkList
                val ad: AlertDialog.Builder
                val message: String
                if (lp != null && lp.isRecordingSequence) {
                    // Positions are divided by 1000 so formatElapsedTime receives seconds. For
                    // example, 754000 gives 12:34.
                    message = ("You left off in episode \""
                            + requireNotNull(data.getItem(pendingAction.getIndex()).item).name
                            + "\". Do you want to continue from there?")
                    val items: Array<CharSequence> = arrayOf<CharSequence>(
                        ("Continue Where I Left Off ("
                                + DateUtils.formatElapsedTime(pendingAction.getPosition() / 1000L) + " of "
                                + DateUtils.formatElapsedTime(pendingAction.getDuration() / 1000L) + ")"),
                        "Start from the Beginning of This Episode",
                        "Go to List of Episodes",
                        "Cancel"
                    )
                    ad = AlertDialog.Builder(this@PlaybackActivity).setTitle(message).setCancelable(false)
                        .setItems(items, PlaybackDialogListener(pendingAction, this@PlaybackActivity, player))
                } else {
                    message = "Do you want to continue where you left off (" +
                            DateUtils.formatElapsedTime(pendingAction.getPosition() / 1000L) + " of " +
                            DateUtils.formatElapsedTime(pendingAction.getDuration() / 1000L) + ")?"
                    ad = AlertDialog.Builder(this@PlaybackActivity)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(message)
                        .setCancelable(false)
                        .setNegativeButton("Start Over", DownloadDialogListener(0, pendingAction, this@PlaybackActivity))
                        .setPositiveButton("Continue", LinkOrStopDialogListener(pendingAction, this@PlaybackActivity, 1))
                        .setNeutralButton(
                            R.string.cancel, DownloadDialogListener(1, pendingAction, this@PlaybackActivity)
                        )
                }
                ad.show()
            }
            val errorDesc = player.error
            // The error is cleared before the dialog is shown so later refreshes don't show it
            // again.
            if (null != errorDesc) {
                player.error = null
                val ad =
                    AlertDialog.Builder(this@PlaybackActivity)
                        .setTitle(getString(R.string.app_name)).setMessage(errorDesc)
                ad.setCancelable(true)
                    .setNeutralButton(android.R.string.ok, null).show()
            }
        }

        // should have a usable play or pause button
        if (null != player && player.isIdle() || null != player && player.isBusy() || null == player && null != this.playlist) {
            requireNotNull(playButton).visibility = View.VISIBLE
        } else {
            requireNotNull(playButton).visibility = View.GONE
        }

        // fix the paused state
        if (null != player && player.isBusy()) {
            requireNotNull(playButton).setText(R.string.a11y_pause_button_name)
        } else {
            requireNotNull(playButton).setText(R.string.a11y_play_button_name)
        }

        // should have a valid seek bar
        if (null != player && player.hasPlayback()) {
            requireNotNull(seekBar).visibility = View.VISIBLE
            updateProgress()
            val data = requireNotNull(playlist)
            val length = data.size()
            var count = 0
            // Only non-advertisement items count toward skipping. For example, three items of
            // which two are ads give a count of 1, and the skip buttons stay hidden.
            for (x in 0 until length) {
                if (!data.getItem(x).advertisement) ++count
            }

            // should have a valid prev/next buttons
            if (count > 1) {
                requireNotNull(nextButton).visibility = View.VISIBLE
                requireNotNull(prevButton).visibility = View.VISIBLE
                return
            }
        } else {
            requireNotNull(seekBar).visibility = View.GONE
            // Without playback there is nothing to track, so the pending progress runnable is
            // dropped.
            handler.removeCallbacksAndMessages(null)
        }
        requireNotNull(prevButton).visibility = View.GONE
        requireNotNull(nextButton).visibility = View.GONE
    }

    /**
     * Does nothing without playback. Clearing the handler first keeps just one progress update
     * pending, though it also drops any other message posted to this handler.
     */
    fun updateProgress() {
        val service = player
        if (service != null && service.hasPlayback()) {
            requireNotNull(seekBar).max =
                (requireNotNull(service.player)).duration
            requireNotNull(seekBar).progress = service.player!!.currentPosition
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(checkNotNull(progressUpdater), 1000)
        }
    }

    /**
     * Updates the activity title when the current playback changes.
     */
    fun updateTitle() {
        val data = checkNotNull(playlist)
        val item = checkNotNull(data.item)
        var title = item.name
        val lp = data.linkList
        // For a recording sequence with a known index from the player or the start index, the
        // episode name is appended. For example, "Show" becomes "Show: Episode 4".
        if (null != lp && lp.isRecordingSequence) {
            val player = player
            var idx = -1
            if (null != player) idx = player.currentIndex
            if (-1 == idx && -1 != initialPosition) idx = initialPosition
            if (-1 != idx) title += ": " + checkNotNull(currentMediaItem).name
        }
        setTitle(title)
    }

    /**
     * Only user drags seek; progress set by updateProgress arrives with fromUser false and is
     * ignored.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val service = player
        if (fromUser && service != null && service.hasPlayback()) {
            check(service.hasPlayback())
            service.player!!.seekTo(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * refreshUi already updates the buttons and title when the playlist changes; these calls also
     * cover state changes within the same playlist.
     */
    override fun onServiceStateChanged(service: PlaybackService) {
        refreshUi()
        updateButtons()
        updateTitle()
    }

    /**
     * Calls the page's onCompletion function, if it has one; the try block keeps pages without it
     * from raising a script error.
     */
    override fun onServiceUpdated(service: PlaybackService) {
        requireNotNull(webView).loadUrl(
            "javascript:try { onCompletion(); } catch (e) { }; void(0)"
        )
    }

    /**
     * Reloads the content for the activity's playlist item through loadContent once the async call
     * reports success; it throws if the activity or its playlist item is null.
     */
    class ContentLoadCallback(private val activity: PlaybackActivity?) :
        AsyncCallbacks.ResultCallback<Void?> {
        override fun onResult(data: Void?) {
            val item = checkNotNull(checkNotNull(checkNotNull(activity).playlist).item)
            requireNotNull(activity).loadContent(item, true)
        }
    }

    /**
     * The binder is a local one, so the service object is read directly and this activity
     * registers for both kinds of service callbacks before refreshing.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        observedService = (service as PlaybackService.LocalBinder).service
        requireNotNull(observedService).stateListeners.add(this)
        requireNotNull(observedService).listeners.add(this)
        refreshUi()
    }

    /**
     * Mirrors the cleanup in onStop so no progress updates or listener registrations outlive the
     * connection.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        if (observedService != null) {
            handler.removeCallbacksAndMessages(null)
            requireNotNull(observedService).stateListeners.remove(this)
            requireNotNull(observedService).listeners.remove(this)
            observedService = null
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed. The connection arrives later,
     * so this refreshUi call sees no player.
     */
    override fun onStart() {
        super.onStart()
        val intent = Intent(this@PlaybackActivity, PlaybackService::class.java)
        val flags: Int = Context.BIND_AUTO_CREATE
        bindService(intent, this, flags)
        refreshUi()
    }

    /**
     * Listeners are removed before unbinding, and the download listener is detached so a stopped
     * activity gets no callbacks.
     */
    override fun onStop() {
        if (observedService != null) {
            handler.removeCallbacksAndMessages(null)
            requireNotNull(observedService).stateListeners.remove(this)
            requireNotNull(observedService).listeners.remove(this)
            observedService = null
        }
        unbindService(this)
        if (currentDownload != null) {
            requireNotNull(currentDownload).removeListener(this)
            currentDownload = null
        }
        super.onStop()
    }

    /**
     * Only terminal download states change which download buttons apply.
     */
    override fun onDownloadChanged(d: Download) {
        if (d.isCancelled || d.isFailed || d.isFinished) updateButtons()
    }

    companion object {
        /**
         * Ampersands are replaced first so the entities added by the later replacements are not
         * escaped again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
         */
        fun escapeHtml(html: String): String {
            var html = html
            html = html.replace("&", "&amp;")
            html = html.replace("<", "&lt;")
            html = html.replace(">", "&gt;")
            html = html.replace("\"", "&quot;")
            html = html.replace("'", "&#39;")
            return html
        }
    }
}
