/*
 * Runs a service page in a WebView, with a small voice-message recorder below it. Page navigations
 * pass through the WebViewClient, which turns serocb: messages into actions and sends every other
 * link through the link resolver. The recorder's state lives in uploadUrl, startCuePlayer,
 * voiceMessage, playbackPlayer and pendingReload. updateButtons derives the visibility of the four
 * buttons from that state. The usual order is record, the cue's completion, stopRecording, listen,
 * send, and then UploadListener reloading the page.
 */
package com.miteto.iblink

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.audio.FullDuplexAudioManager
import app.billing.AacRecorder
import app.billing.DownloadWebDialogListener
import app.billing.LoginErrorCallback
import app.billing.WebAudioFocusListener
import app.billing.WebFinishSuccessCallback
import app.billing.WebMediaCompletionListener
import app.download.LinkResolver
import app.http.AsyncCallbacks
import app.http.ErrorEvent
import app.upload.FileUploadRequest
import auth.request.LoginService
import bolts.AppLinkNavigation
import http.PageMessage
import java.io.File
import java.io.IOException
import java.net.URLDecoder

/**
 * Shows a web page of the service (the intent's URL, titled by the "title" extra). Trusted links
 * stay here and others open outside. The page talks to the app with serocb: links, parsed as
 * PlaybackActivity parses them: "done" ends the screen with RESULT_OK, "login" signs in with the
 * username and password given, and "voice_message" offers recording a voice message that is sent
 * to the upload_url given.
 */
class WebActivity : AppCompatActivity() {
    /**
     * Non-null while the recorded message is playing, which hides both the play and record
     * buttons.
     */
    @JvmField var playbackPlayer: MediaPlayer? = null
    /**
     * Set by record and released by stopRecording. While it is non-null, isRecording is true, so
     * the stop button is already shown during the cue.
     */
    @JvmField var startCuePlayer: MediaPlayer? = null
    @JvmField var audioSession: FullDuplexAudioManager? = null
    @JvmField var audioManager: AudioManager? = null
    @JvmField val audioFocusListener = WebAudioFocusListener(this)
    /**
     * The recorder that writes to messageFile; its recording flag feeds isRecording.
     */
    @JvmField var voiceMessage: AacRecorder? = null

    /** A sent message waits for the server; its page is reloaded once the upload succeeds. */
    @JvmField var pendingReload = false
    /**
     * Set only by a "voice_message" page message. While it is null, all four buttons stay hidden.
     */
    var uploadUrl: String? = null
    lateinit var loader: LoginService
    var linkResolver: LinkResolver? = null
    var webView: WebView? = null
    var recordButton: Button? = null
    var stopButton: Button? = null
    var playButton: Button? = null
    var sendButton: Button? = null
    /**
     * Each call builds the same path in cacheDir, so record, listen, send and updateButtons all
     * refer to one file.
     */
    val messageFile: File
        get() = File(cacheDir, "voice_message.aac")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MyApplication
        // The !! throws if the application has no api client. loader is lateinit and is later used
        // by onPageMessage and send.
        loader = app.apiClient!!
        linkResolver = app.syncService
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager?
        audioSession = FullDuplexAudioManager(this)
        title = intent.getStringExtra("title")
        setContentView(R.layout.activity_web)
        webView = findViewById(R.id.webView)
        requireNotNull(webView).settings.javaScriptEnabled = true
        requireNotNull(webView).settings.userAgentString = app.userAgent
        requireNotNull(webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
                // Consuming serocb: URLs and returning true keeps the WebView from trying to
                // navigate to them.
                if (url.startsWith("serocb:")) {
                    onPageMessage(url)
                    return true
                } else if (!requireNotNull(linkResolver).isTrustedUrl(url)) {
                    AppLinkNavigation.navigateInBackground(this@WebActivity, url)
                    return true
                }
                return false
            }
        }
        recordButton = findViewById(R.id.btnRecord)
        requireNotNull(recordButton).setOnClickListener { record() }
        stopButton = findViewById(R.id.btnStopRecording)
        requireNotNull(stopButton).setOnClickListener { stopRecording() }
        playButton = findViewById(R.id.btnPlayMessage)
        requireNotNull(playButton).setOnClickListener { listen() }
        sendButton = findViewById(R.id.btnSendMessage)
        requireNotNull(sendButton).setOnClickListener { send() }
        updateButtons()
        // The first load carries the loader's headers. The intent must have data, or the !!
        // throws.
        requireNotNull(webView).loadUrl(intent.dataString!!, loader.headers as Map<String, String>)
    }

    fun onPageMessage(url: String) {
        // "serocb:" is seven characters, so substring(7) keeps only the URL-encoded message after
        // the scheme.
        val message = PageMessage(URLDecoder.decode(url.substring(7), "UTF-8"))
        try {
            message.parse()
        } catch (e: IOException) {
            // A malformed message is rethrown unchecked from inside shouldOverrideUrlLoading.
            throw RuntimeException(e)
        }
        // Actions other than these three fall through and are ignored. A missing username or
        // password is sent as an empty string.
        when (message.getAction()) {
            "done" -> WebFinishSuccessCallback(this).onResult(null)
            "login" -> loader.login(message.getParameter("username") ?: "", message.getParameter("password") ?: "",
                WebFinishSuccessCallback(this) as AsyncCallbacks.ResultCallback<Void>, LoginErrorCallback(this))
            "voice_message" -> {
                // A message without upload_url leaves uploadUrl null, so the buttons stay hidden.
                uploadUrl = message.getParameter("upload_url")
                updateButtons()
            }
        }
    }

    /** Plays the start cue; recording begins when it ends (WebMediaCompletionListener). */
    fun record() {
        // Without RECORD_AUDIO this only asks for it. onRequestPermissionsResult calls record
        // again once request 1003 is fully granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1003)
            return
        }
        voiceMessage = AacRecorder(messageFile.absolutePath)
        // MediaPlayer.create returns null when it fails, and the requireNotNull below would then
        // throw.
        startCuePlayer = MediaPlayer.create(this, R.raw.vmsg_record_start)
        requireNotNull(startCuePlayer).setOnCompletionListener(WebMediaCompletionListener(this, 1))
        requireNotNull(startCuePlayer).start()
        updateButtons()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request delivers an empty grantResults, and all on an empty array is
        // true, so isNotEmpty keeps that case from recording.
        if (requestCode == 1003 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            record()
        }
    }

    fun stopRecording() {
        // Stopping during the cue releases it before recording starts. The ?. calls let onDestroy
        // run this even when nothing was started.
        startCuePlayer?.let {
            it.release()
            startCuePlayer = null
        }
        voiceMessage?.stop()
        audioSession?.disable()
        // Passes the same listener object that listen uses for requestAudioFocus.
        audioManager?.abandonAudioFocus(audioFocusListener)
        updateButtons()
    }

    /** Plays the recorded message back. */
    fun listen() {
        val player = MediaPlayer()
        player.setDataSource(messageFile.absolutePath)
        // prepare blocks on the UI thread and throws if messageFile cannot be read. The play
        // button shows only once the file is non-empty.
        player.prepare()
        player.setOnCompletionListener(WebMediaCompletionListener(this, 0))
        // Setting this before updateButtons hides play and record while the message plays.
        playbackPlayer = player
        audioManager?.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        player.start()
        updateButtons()
    }

    /** Sends the recorded message to the page's upload URL. */
    fun send() {
        // Set first so that send and record hide before the upload is queued, which prevents a
        // second send of the same file.
        pendingReload = true
        updateButtons()
        // uploadUrl is non-null here because the send button is visible only while uploadUrl is
        // set.
        loader.enqueue(FileUploadRequest(requireNotNull(uploadUrl), messageFile.absolutePath, messageFile.name,
            UploadListener(), UploadErrorListener()))
    }

    /**
     * For example, the cue playing with no recorder started yet still counts as recording.
     */
    val isRecording: Boolean
        get() = startCuePlayer != null || voiceMessage?.recording == true

    fun updateButtons() {
        val offered = uploadUrl != null
        // A zero-byte file left by a short or failed recording counts as not recorded, so neither
        // play nor send shows.
        val recorded = !isRecording && messageFile.exists() && messageFile.length() > 0
        // For example, with an upload URL offered, nothing recording, nothing playing and no send
        // pending, only record is visible.
        requireNotNull(recordButton).visibility = visible(offered && !isRecording && playbackPlayer == null && !pendingReload)
        requireNotNull(stopButton).visibility = visible(offered && isRecording)
        requireNotNull(playButton).visibility = visible(offered && recorded && playbackPlayer == null)
        requireNotNull(sendButton).visibility = visible(offered && recorded && !pendingReload)
    }

    private fun visible(shown: Boolean) = if (shown) View.VISIBLE else View.GONE

    override fun onDestroy() {
        // Stops the cue and the recorder and drops audio focus before the playback player is
        // released.
        stopRecording()
        playbackPlayer?.release()
        playbackPlayer = null
        super.onDestroy()
    }

    inner class UploadListener : AsyncCallbacks.ResultCallback<Void?> {
        override fun onResult(result: Void?) {
            // Acts only while a send is pending. Clearing the flag lets record and send show again
            // after the page reloads.
            if (pendingReload) {
                pendingReload = false
                requireNotNull(webView).reload()
                updateButtons()
            }
        }
    }

    inner class UploadErrorListener : AsyncCallbacks.ResultErrorCallback {
        override fun onError(error: ErrorEvent?) {
            // pendingReload is left as it was here. The dialog cannot be cancelled, so only its
            // button, handled by DownloadWebDialogListener, closes it.
            AlertDialog.Builder(this@WebActivity).setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.voice_message_not_sent)).setCancelable(false)
                .setNeutralButton(android.R.string.ok, DownloadWebDialogListener(this@WebActivity, 1)).show()
        }
    }
}
