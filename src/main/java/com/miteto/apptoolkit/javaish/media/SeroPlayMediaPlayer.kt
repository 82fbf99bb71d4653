/*
 * Drives a native media player from Kotlin, with most control calls going straight to external
 * functions and native code reporting back through postEventFromNative. Before any instance is
 * built, loading the class loads the native library, initialises it and registers the HTTP source
 * factory. Each instance hands native setup a weak reference to itself. Events come back carrying
 * that reference and are queued on mMainThreadExecutor. dispatchEvent maps an event code to the
 * prepared, completion or error listener.
 */
package com.miteto.apptoolkit.javaish.media

import app.media.MediaPlayer2
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

class SeroPlayMediaPlayer(val mMainThreadExecutor: Executor) : MediaPlayer2 {
    // Set by the native layer in nativeSetup
    private var mNativeContext: Long = 0

    /**
     * Native code only gets a weak reference, so it never keeps this player alive, and
     * postEventFromNative drops events once the player has been collected.
     */
    init {
        nativeSetup(WeakReference(this))
    }

    fun setDataSource(uri: String) {
        nativeSetDataSource(uri, null, null)
    }

    /**
     * The listeners are cleared before the native release, so any event dispatched afterwards
     * reaches none of them.
     */
    override fun release() {
        preparedListener  =null
        completionListener = null
        errorListener = null
        nativeRelease()
    }

    override fun setVolume(volume: Float) {
        setVolume(volume, volume)
    }

    override fun setOnCompletionListener(listener: MediaPlayer2.CompletionListener?) {
        completionListener = listener
    }

    override fun setOnErrorListener(listener: MediaPlayer2.ErrorListener?) {
        errorListener = listener
    }

    /**
     * A null listener means its event is ignored, except that an error with no error listener
     * falls back to the completion listener.
     */
    var preparedListener: MediaPlayer2.PreparedListener? = null
    var completionListener: MediaPlayer2.CompletionListener? = null
    var errorListener: MediaPlayer2.ErrorListener? = null

    companion object {
        @JvmField
        val STATE_IDLE = 0

        /**
         * The library must be loaded before nativeInit or any other external call. The registered
         * factory ignores uri and headers and returns a new HttpStreamSource for each request.
         */
        init {
            System.loadLibrary("seroplay_jni")
            nativeInit()
            registerHttpDataSourceFactory(
                HttpStreamSource.HttpStreamSourceFactory()
            )
        }

        /**
         * Called once from the static initializer, before any instance
         * is constructed.
         */
        @JvmStatic
        private external fun nativeInit()

        /**
         * Register source of HTTP streams.
         */
        @JvmStatic
        external fun registerHttpDataSourceFactory(sourceFactory: SeroPlayHttpDataSourceFactory?)

        @JvmStatic
        external fun addContentKeyEncrypted(
            uri: String,
            keyId: String,
            keyValue: ByteArray
        )

        @JvmStatic
        external fun addUserKeyEncryptedDER(
            uri: String,
            keyId: String,
            keyValue: ByteArray
        )



        /**
         * Used directly by native code to send events to main thread.
         */
        @JvmStatic
        private fun postEventFromNative(
            playerRef: Any?, what: Int, arg1: Int, arg2: Int,
            obj: Any?
        ) {
            val weakRef = playerRef as WeakReference<*>
            // A null result means the player was already collected, and the event is dropped.
            val player = weakRef.get() as SeroPlayMediaPlayer?
            if (player != null) {
                // Event 200 with code 2 starts playback right away
                if(what == 200 && arg1 == 2) {
                    // start() runs on the native caller's thread, before the event is queued on
                    // the executor.
                    player.start()
                }

                player.mMainThreadExecutor.execute(PlayerEvent(player, what, arg1, arg2, obj))

            }
        }

        /**
         * Delivers a player event to the registered listeners.
         *
         * @param player Player that produced the event
         * @param msg Event type
         * @param arg1 First parameter dependent on event type
         * @param arg2 Second parameter dependent on event type
         */

        @JvmStatic
        fun dispatchEvent(player: SeroPlayMediaPlayer, msg: Int, arg1: Int, arg2: Int) {
            // Events that arrive while mNativeContext is zero reach no listener.
            if (player.mNativeContext == 0L) return
            var callErrorListener = true
            when (msg) {
                1 -> player.preparedListener?.onPrepared()
                2 -> player.completionListener?.onCompletion()
                // For example, msg 100 with arg1 -19 calls errorListener.onError(-19) when one is
                // set. Without an error listener it calls completionListener.onCompletion(), and
                // with neither it does nothing.
                100 -> {
                    if(player.errorListener!=null) {
                        player.errorListener!!.onError(arg1)
                        callErrorListener = false
                    }
                    // Without an error listener the error ends playback
                    if(player.completionListener!=null && callErrorListener) {
                        player.completionListener!!.onCompletion()
                    }
                }
                // Codes 3, 4 and 5, and any code not listed, reach no listener.
                3 -> {}
                4 -> {}
                5 ->
                    return
            }
        }
    }

    override external fun getCurrentPosition(): Int
    override external fun getDuration(): Int
    override external fun isPlaying(): Boolean
    override fun pausePlayback() {
        nativePause()
    }
    override external fun prepareAsync()
    override fun start() {
        nativeStart()
    }
    override fun stop() {
        nativeStop()
    }
    override fun reset() {
        nativeReset()
    }
    override external fun seekTo(msec: Int)
    external fun setVolume(left: Float, right: Float)
    /**
     * Calls nativeFinalize when the object is finalized, whether or not release() was called.
     */
    fun finalize() {
        nativeFinalize()
    }
    private external fun nativeFinalize()
    private external fun nativePause()
    private external fun nativeRelease()
    private external fun nativeStart()
    private external fun nativeStop()
    private external fun nativeReset()
    private external fun nativeSetDataSource(
        uri: String?,
        keys: Array<String>?,
        values: Array<String>?
    )

    private external fun nativeSetup(weak_this: Any)
}
