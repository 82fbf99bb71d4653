/*
 * Holds the chat session and what it needs while connected: a Wi-Fi lock, a full-duplex audio
 * manager and audio focus, plus a silent notification channel. Activities bind through LocalBinder
 * to reach the instance directly, read chatClient and register as RoomChangeListener. leaveRoom
 * tears all of this down, whether clients or onDestroy call it, and then tells every listener.
 */
package com.miteto.iblink

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import app.audio.FullDuplexAudioManager
import app.billing.ChatAudioFocusListener
import app.session.TeamTalkSession

class ChatService: Service() {
    var notificationManager: NotificationManager? = null
    var wifiManager: WifiManager? = null
    var audioManager: AudioManager? = null
    var wifiLock: WifiManager.WifiLock? = null
    internal var player: FullDuplexAudioManager? = null
    val audioFocusListener= ChatAudioFocusListener(this)
    private val binder= LocalBinder()
    val listeners= mutableListOf<RoomChangeListener>()
    private var lastStartId= -1
    val handler= Handler()
    var chatClient: TeamTalkSession? = null
    /**
     * Order matters. The session is closed first, and a failure there is rethrown before any field
     * changes, so chatClient stays set and nothing else is released. Listeners are told last, when
     * chatClient already reads null.
     */
    fun leaveRoom() {
        if (chatClient!= null) {
            try {
                chatClient!!.close()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
            chatClient= null
            wifiLock?.release()
            wifiLock= null
            player!!.disable()
            audioManager?.abandonAudioFocus(audioFocusListener)
            // Passing true also removes the notification.
            stopForeground(true)
            for (listener in listeners) {
                listener.onRoomChanged(this)
            }
        }
    }
    override fun onBind(intent: Intent?): IBinder? {
        handler.removeCallbacksAndMessages(null)
        return binder
    }
    override fun onCreate() {
        super.onCreate()
        notificationManager= getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel= NotificationChannel("SeroChat", "Sero player", NotificationManager.IMPORTANCE_DEFAULT)
        channel.enableVibration(false)
        channel.setVibrationPattern(null)
        channel.enableLights(false)
        channel.setSound(null, null)
        notificationManager!!.createNotificationChannel(channel)
        try {
            wifiManager= getSystemService(Context.WIFI_SERVICE) as WifiManager
        } catch (e: RuntimeException) {
            // Left unset when the system service is unavailable.
        }
        try {
            audioManager= getSystemService(Context.AUDIO_SERVICE) as AudioManager
        } catch (e: RuntimeException) {
            // Left unset when the system service is unavailable.
        }
        player= FullDuplexAudioManager(this)
    }
    override fun onDestroy() {
        leaveRoom()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    override fun onRebind(intent: Intent) {
        handler.removeCallbacksAndMessages(null)
    }
    /**
     * START_STICKY asks the system to restart the service after it is killed; the start id is kept
     * so onUnbind can stop exactly this start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId= startId
        handler.removeCallbacksAndMessages(null)
        return START_STICKY
    }
    /**
     * A started service with no session stops when its last client unbinds, and
     * stopSelf(lastStartId) is ignored if a newer start has arrived since. Returning true makes
     * later binds go through onRebind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        if (lastStartId!= -1&& chatClient== null) stopSelf(lastStartId)
        return true
    }
    inner class LocalBinder : Binder() {
        val service: ChatService      get() = this@ChatService
    }
    interface RoomChangeListener {
        fun onRoomChanged(service: ChatService)
    }
}
