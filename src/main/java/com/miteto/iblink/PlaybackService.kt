/*
 * A started and bound Android service that owns one PlaylistPlayer at a time and turns its state
 * changes into a media session, a media-style notification, audio focus and a wifi lock.
 * startPlayback builds the player from dependencies held by the application and registers the
 * service as its state and completion listener. Each onStateChanged then either sets up foreground
 * playback on the first loaded state, refreshes the notification, or tears everything down once
 * nothing is loaded. The bound flag, lastStartId and a 30-second delayed stopSelf on the shared
 * handler decide when the service ends.
 */
package com.miteto.iblink

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.media.session.MediaButtonReceiver

import androidx.core.app.NotificationCompat

import app.download.ItemList
import app.download.PlaylistPlayer

import java.util.ArrayList

class PlaybackService : Service(), PlaylistPlayer.StateListener, PlaylistPlayer.CompletionListener {

    /**
     * The player's deferred flag marks a pause caused by a transient focus loss, so that a later
     * gain resumes only that kind of pause.
     */
    inner class AudioFocusHandler : AudioManager.OnAudioFocusChangeListener {

        override fun onAudioFocusChange(focusChange: Int) {
            val player = player ?: return
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Resumes only an idle player that a transient loss paused, then restores the
                    // stored volume in case a duck lowered it.
                    if (player.isIdle && player.deferred) player.play()
                    player.player?.setVolume(player.volume)
                }

                AudioManager.AUDIOFOCUS_LOSS -> {
                    // A permanent loss clears deferred, so a later gain does not restart playback.
                    player.deferred = false
                    if (player.isBusy) player.pause()
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (player.isBusy) {
                        player.deferred = true
                        player.pause()
                    }
                }

                // Ducking scales the stored volume, for example 1.0 down to 0.2; the gain branch
                // restores it.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> player.player?.setVolume(player.volume * 0.2f)

                else -> {}
            }
        }

    }

    /**
     * Sends media session transport commands to the player passed in at construction.
     */
    class PlaybackSessionCallback(private val player: PlaylistPlayer) : MediaSessionCompat.Callback() {

        override fun onPause() = player.pause()

        override fun onPlay() = player.play()

        override fun onSkipToNext() = player.skipNext()

        override fun onSkipToPrevious() = player.skipPrevious()

    }

    /**
     * Gives in-process clients the service instance itself.
     */
    inner class LocalBinder : Binder() {
        val service: PlaybackService
            get() = this@PlaybackService
    }

    companion object {
        /**
         * Zero, used as the request code of the notification's content intent.
         */
        const val NO_FLAGS = 0
    }

    val audioFocusListener = AudioFocusHandler()
    val binder = LocalBinder()
    /**
     * Shared with the stop timer; cancelStopTimer clears everything posted here, not only
     * stopRunnable.
     */
    val handler = Handler()
    /**
     * stopSelf with an id stops the service only if no newer start request has arrived since.
     */
    val stopRunnable = Runnable { stopSelf(lastStartId) }

    var player: PlaylistPlayer? = null

    lateinit var notificationManager: NotificationManager
    var mediaSession: MediaSessionCompat? = null
    var wifiManager: WifiManager? = null
    var audioManager: AudioManager? = null
    var wifiLock: WifiManager.WifiLock? = null
    val listeners: MutableList<ServiceListener> = ArrayList()
    val stateListeners: MutableList<ServiceStateListener> = ArrayList()

    /**
     * Holds whether the last onStateChanged saw a loaded player, which selects between refreshing
     * the notification and first-time foreground setup.
     */
    @JvmField var foreground = false
    var bound = false
    /**
     * Stays -1 until the first onStartCommand; onUnbind only stops a service that was started.
     */
    var lastStartId = -1

    // True when no client is bound and the player, if there is one, holds nothing.
    val canStop: Boolean
        get() {
            if (bound) return false
            val current = player
            return current == null || !current.isLoaded
        }

    override fun onStateChanged(source: PlaylistPlayer) {
        val isPlaying = source.isLoaded
        if (isPlaying) {
            // The session is created on the first loaded state and released when playback unloads,
            // with its callback bound to that source.
            if (mediaSession == null) {
                val session = MediaSessionCompat(this, "SeroPlayer")
                mediaSession = session
                session.setCallback(PlaybackSessionCallback(source))
            }
            val pendingIntent = PendingIntent.getActivity(
                this,
                NO_FLAGS,
                Intent(this, PlaybackActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            // Chained rather than apply { }: the style's own apply(builder) member would take the block.
            val style = androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession!!.sessionToken)
                .setShowActionsInCompactView(0)

            val notification = NotificationCompat.Builder(this, "SeroPlayer").apply {
                setSmallIcon(R.drawable.ic_launcher)
                // Requires the playlist to have a current item with a non-null name; either null
                // throws.
                setContentTitle(source.playlist.item!!.name!!)
                setContentIntent(pendingIntent)
                setOngoing(true)
                setStyle(style)
                // A single action at index 0, which setShowActionsInCompactView(0) shows in
                // compact view, toggling between pause and play by isBusy.
                addAction(
                    if (source.isBusy)
                        NotificationCompat.Action(
                            android.R.drawable.ic_media_pause,
                            getText(R.string.a11y_pause_button_name),
                            mediaButtonIntent(PlaybackStateCompat.ACTION_PAUSE)
                        )
                    else
                        NotificationCompat.Action(
                            android.R.drawable.ic_media_play,
                            getText(R.string.a11y_play_button_name),
                            mediaButtonIntent(PlaybackStateCompat.ACTION_PLAY)
                        )
                )
            }.build()
            val current = player
            var actions: Long
            if (current != null && current.isBusy)
                actions = PlaybackStateCompat.ACTION_PAUSE
            else
                actions = PlaybackStateCompat.ACTION_PLAY
            // For example, a busy player with playback yields PAUSE | SKIP_TO_PREVIOUS |
            // SKIP_TO_NEXT, while an idle one without playback yields PLAY alone.
            if (current != null && current.hasPlayback())
                actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            val state = if (current != null && current.isBusy) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            val position = if (current != null && current.hasPlayback()) current.player!!.currentPosition.toLong() else PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN
            // Speed 0 while paused keeps controllers from advancing the position past the
            // elapsedRealtime timestamp.
            val playbackSpeed = if (current != null && current.isBusy) 1.0f else 0.0f
            val playbackState = PlaybackStateCompat.Builder()
                .setState(state, position, playbackSpeed, SystemClock.elapsedRealtime())
                .setActions(actions)
                .build()
            mediaSession!!.setPlaybackState(playbackState)
            if (foreground)
                // Already foreground, so posting id 1 again replaces the existing notification.
                notificationManager.notify(1, notification)
            else {
                // First loaded state: take focus, hold wifi, activate the session, then enter the
                // foreground with the same notification id 1.
                audioManager?.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
                wifiManager?.let {
                    wifiLock = it.createWifiLock(WifiManager.WIFI_MODE_FULL, "iblink_wifi_lock")
                    wifiLock!!.acquire()
                }
                mediaSession!!.isActive = true

                // Both branches pass the type declared in the manifest; only older releases use
                // the call without a type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                        1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                    )
                } else
                    startForeground(1, notification)
            }
        } else if (foreground) {
            // Leaving the loaded state undoes the setup; stopForeground(true) also removes the
            // notification, and the session is dropped so the next load creates a fresh one.
            audioManager?.abandonAudioFocus(audioFocusListener)
            wifiLock?.run {
                release()
                wifiLock = null
            }
            stopForeground(true)
            mediaSession?.release()
            mediaSession = null
        }
        // Recorded after the branches so the next call knows which path applies.
        foreground = isPlaying
        // With no client bound and nothing loaded, restart the 30-second stop timer; otherwise
        // cancel any pending stop.
        if (canStop) {
            cancelStopTimer()
            handler.postDelayed(stopRunnable, 30000L)
        } else
            cancelStopTimer()
        notifyStateListeners()
    }

    override fun onCompleted() {
        // Fired when the playlist completes, not on ordinary state changes.
        listeners.forEach { it.onServiceUpdated(this) }
    }

    fun cancelStopTimer() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Does nothing without a player; unregistering stops later callbacks from the discarded player
     * reaching this service.
     */
    fun releasePlayer() {
        val current = player ?: return
        current.stopPlayer()
        current.stateListeners.remove(this)
        current.completionListeners.remove(this)
        player = null
        notifyStateListeners()
    }

    fun mediaButtonIntent(action: Long): PendingIntent {
        // Maps a session action to its media key; unlisted actions give keycode 0.
        val key = when (action) {
            PlaybackStateCompat.ACTION_PLAY_PAUSE -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            PlaybackStateCompat.ACTION_PAUSE -> KeyEvent.KEYCODE_MEDIA_PAUSE
            PlaybackStateCompat.ACTION_PLAY -> KeyEvent.KEYCODE_MEDIA_PLAY
            PlaybackStateCompat.ACTION_STOP -> KeyEvent.KEYCODE_MEDIA_STOP
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT -> KeyEvent.KEYCODE_MEDIA_NEXT
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            PlaybackStateCompat.ACTION_FAST_FORWARD -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            PlaybackStateCompat.ACTION_REWIND -> KeyEvent.KEYCODE_MEDIA_REWIND
            else -> 0
        }
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
        intent.component = ComponentName(packageName, MediaButtonReceiver::class.java.name)
        intent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, key))
        // The keycode doubles as request code, so each key has its own PendingIntent and
        // FLAG_CANCEL_CURRENT replaces only an earlier one for the same key.
        return PendingIntent.getBroadcast(
            this, key, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Replaces any current player and returns the new one already registered; the application's
     * playbackService must be non-null here.
     */
    fun startPlayback(playlist: ItemList): PlaylistPlayer {
        releasePlayer()
        cancelStopTimer()
        val globals = (application as MyApplication).playbackService!!
        return PlaylistPlayer(
            playlist, globals.loginService,
            globals.resolver,
            globals.listener, globals.memoryCache, globals.diskCache,
            globals.playerFactory,
            globals.scheduler
        ).apply {
            // The field is set before listeners are told, so they see the new player.
            this@PlaybackService.player = this
            stateListeners.add(this@PlaybackService)
            completionListeners.add(this@PlaybackService)
        }.also { notifyStateListeners() }
    }

    fun notifyStateListeners() {
        stateListeners.forEach { it.onServiceStateChanged(this) }
    }

    override fun onBind(intent: Intent?): IBinder {
        // A bound client keeps the service alive, so any pending stop is cancelled.
        bound = true
        cancelStopTimer()
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id must match the one the notification builder uses; the channel is silent,
        // without vibration or lights.
        val channel = NotificationChannel(
            "SeroPlayer" /* Channel_Id = 'SeroPlayer' */,
            "Sero player", NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.enableVibration(false)
        channel.vibrationPattern = null
        channel.enableLights(false)
        channel.setSound(null, null)
        notificationManager.createNotificationChannel(channel)
        // A failed lookup leaves the manager null, and every later use goes through a safe call.
        wifiManager = try {
            getSystemService(Context.WIFI_SERVICE) as WifiManager
        } catch (_: RuntimeException) {
            null
        }
        audioManager = try {
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        } catch (_: RuntimeException) {
            null
        }
    }

    override fun onDestroy() {
        // Releasing first unregisters the service from the player before it is destroyed.
        releasePlayer()
        cancelStopTimer()
        super.onDestroy()
    }

    override fun onRebind(intent: Intent?) {
        // Reached because onUnbind returns true.
        bound = true
        cancelStopTimer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media button intents are handled only while a session exists; otherwise they are
        // ignored.
        mediaSession?.run {
            if (intent != null)
                MediaButtonReceiver.handleIntent(this, intent)
        }
        lastStartId = startId
        cancelStopTimer()
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        bound = false
        // A started service with no player stops at once, and one with an unloaded player waits 30
        // seconds; a service that was never started is left alone.
        if (lastStartId != -1)
            if (player == null)
                stopSelf(lastStartId)
            else if (canStop) {
                cancelStopTimer()
                handler.postDelayed(stopRunnable, 30000L)
            }
        return true
    }

    interface ServiceListener {
        /**
         * Called on playlist completion.
         */
        fun onServiceUpdated(service: PlaybackService)
    }

    interface ServiceStateListener {
        /**
         * Called after each state change handled by the service and each player replacement or
         * release.
         */
        fun onServiceStateChanged(service: PlaybackService)
    }

}
