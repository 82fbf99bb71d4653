/*
 * Resolves a media item through the application's link resolver and sends each kind of result to a
 * screen, to the playback or chat service, or to a purchase flow. loadContent starts the resolve
 * and keeps at most one task in flight. Its result callback branches on the response class, and
 * its error callback shows dialogs; the purchase handlers are given that same error callback.
 * Login, web detours and the microphone permission each store a deferred action, which runs again
 * from the matching result method keyed by request codes 1000, 1001 and 1003. The service fields
 * are only set while the bindings made in onStart are connected.
 */
package com.miteto.iblink

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import app.AppHelpers
import androidx.appcompat.app.AppCompatActivity
import app.billing.AmazonBillingManager
import app.billing.AmazonOrder
import billing.AmazonRequestHandler
import app.billing.BillingManager
import app.billing.ConfirmDialogClickListener
import app.billing.DeferredActionRunnable
import app.billing.DialogActionListener
import app.billing.LinkOrStopDialogListener
import app.billing.MainDialogListener
import app.billing.PurchaseOrder
import app.billing.PurchaseResponseHandler
import app.billing.PurchaseUpdatesHandler
import billingsupport.ProductDetailsQuery
import billingsupport.ProductDetailsTimeout
import bolts.AppLinkNavigation
import app.chat.ChatRoom
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.RequestId
import com.android.billingclient.api.e_2
import com.google.android.gms.internal.play_billing.f4
import com.miteto.iblink.activity.Main
import app.download.ApiError
import app.download.LinkPage
import app.download.LinkResolver
import app.download.MediaItem
import app.download.ItemList
import dk.galbemex.TeamTalkBase
import auth.request.ActionResponse
import auth.request.DetourResponse
import java.util.ArrayList
import java.util.HashSet
import app.http.AsyncCallbacks
import app.http.ErrorEvent
import task.Cancellable
import app.session.TeamTalkSession

open class ContentLoadingActivity : AppCompatActivity() {
    /**
     * Resolve currently in flight. Both callbacks set it to null, and a new loadContent cancels
     * it.
     */
    var loadTask: Cancellable? = null
    var linkResolver: LinkResolver? = null
    /**
     * Set in onCreate from the application. The Amazon order path dereferences it with !!, and
     * onResume skips its update request while it is null.
     */
    var purchasingManager: AmazonBillingManager? = null
    /**
     * Set in onCreate from the application. The PurchaseOrder path dereferences it with !!.
     */
    var billingClient: BillingManager? = null
    /**
     * Set by playbackConnection once the binding connects, and set to null in onStop or on
     * disconnect.
     */
    var playbackService: PlaybackService? = null
    /**
     * Set by chatConnection once the binding connects, and set to null in onStop or on disconnect.
     */
    var chatService: ChatService? = null
    /**
     * Retry stored before LoginActivity opens. onActivityResult runs it for request code 1000.
     */
    var loginAction: Runnable? = null
    /**
     * Retry stored before a detour opens WebActivity. onActivityResult runs it for request code
     * 1001.
     */
    var webResultAction: Runnable? = null
    /**
     * Retry stored before the microphone permission request. onRequestPermissionsResult runs it
     * for request code 1003.
     */
    var permissionAction: Runnable? = null

    /** Page passed along with each resolve request; none by default. */
    open fun getLinkRequest(): LinkPage? = null

    /** Hook for subclasses; does nothing here. */
    open fun clearLoadState() {}

    /**
     * Starts a resolve for item. autoPlay decides whether this screen finishes after handing off
     * to another screen, and it is passed to every retry and follow-up load.
     */
    open fun loadContent(item: MediaItem, autoPlay: Boolean) {
        // Cancels any earlier resolve so that its callbacks cannot race this one.
        loadTask?.cancel()
        loadTask = null

        // Shared error path for the resolve and for both purchase flows, so billing failures reach
        // the same dialogs.
        val errorCallback = object : AsyncCallbacks.ResultErrorCallback {
            override fun onError(errorEvent: ErrorEvent?) {
                // Cleared first, so a later loadContent does not cancel a task that has already
                // finished.
                loadTask = null
                Log.e("ContentLoadingActivity", errorEvent.toString())
                when (errorEvent) {
                    is ApiError -> showUnsupportedDialog(this@ContentLoadingActivity)
                    is DetourResponse -> {
                        // After WebActivity returns RESULT_OK under code 1001, this action repeats
                        // the load with the same item and autoPlay.
                        webResultAction = DeferredActionRunnable(this@ContentLoadingActivity, item, autoPlay, 0)
                        val intent = Intent(this@ContentLoadingActivity, WebActivity::class.java)
                        intent.data = Uri.parse(errorEvent.detourUrl)
                        intent.putExtra("title", errorEvent.detourTitle)
                        startActivityForResult(intent, 1001)
                    }
                    is ActionResponse ->
                        AlertDialog.Builder(this@ContentLoadingActivity).setTitle(getString(R.string.app_name))
                            .setMessage(errorEvent.message).setCancelable(true)
                            .setNeutralButton(android.R.string.ok, DialogActionListener(this@ContentLoadingActivity, 1))
                            .apply {
                                // The positive button is added only when the response carries both
                                // an action name and an action URL; otherwise the dialog has just
                                // OK.
                                errorEvent.actionName?.let { actionName ->
                                    errorEvent.actionUrl?.let { actionUrl ->
                                        setPositiveButton(actionName, LinkOrStopDialogListener(actionUrl,
                                            this@ContentLoadingActivity, 0))
                                    }
                                }
                            }.show()
                    else ->
                        AlertDialog.Builder(this@ContentLoadingActivity).setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.content_request_failure)).setCancelable(true)
                            .setNeutralButton(android.R.string.cancel, DialogActionListener(this@ContentLoadingActivity, 2))
                            .show()
                }
            }
        }

        // Branches on the class of the resolved object. Any class not listed here gets the
        // unsupported-content dialog.
        val resultCallback = object : AsyncCallbacks.ResultCallback<Any> {
            override fun onResult(genericResponse: Any) {
                loadTask = null
                when (genericResponse) {
                    is LinkResolver.ForbiddenError -> {
                        // A forbidden result sends the user to log in; a RESULT_OK under code 1000
                        // replays this same load.
                        loginAction = DeferredActionRunnable(this@ContentLoadingActivity, item, autoPlay, 1)
                        startActivityForResult(Intent(this@ContentLoadingActivity, LoginActivity::class.java), 1000)
                    }
                    is ItemList -> {
                        // Starting the service as well as binding it keeps it running after onStop
                        // unbinds. Nothing plays if the screen has stopped, or the binding made in
                        // onStart has not connected yet, when the playlist arrives.
                        val service = playbackService ?: return
                        // Started only after the null check above, so a missing binding starts
                        // nothing.
                        startService(Intent(this@ContentLoadingActivity, PlaybackService::class.java))
                        val playlistPlayer = service.startPlayback(genericResponse)
                        // A startIndex of -1 means no position was requested.
                        val startIndex = genericResponse.startIndex
                        // Whether playback starts depends on the list's own autoPlay flag, not on
                        // the autoPlay argument, which only controls finish() below.
                        if (genericResponse.autoPlay) {
                            if (startIndex != -1) {
                                // Restart playback at the requested position
                                playlistPlayer.stopPlayer()
                                // The saved index and position are reset to -1 so that play()
                                // begins at currentIndex rather than a remembered spot. For
                                // example, a startIndex of 3 stops the player, clears both values
                                // and plays item 3.
                                playlistPlayer.savedIndex = -1
                                playlistPlayer.savedPosition = -1
                                playlistPlayer.currentIndex = startIndex
                                playlistPlayer.play()
                            } else
                                playlistPlayer.play()
                        }
                        // PlaybackActivity gets the start position as an extra only when one was
                        // requested. With startIndex 3 and the list's autoPlay off, nothing plays
                        // but the screen still opens on position 3.
                        if (startIndex != -1) {
                            val intent = Intent(this@ContentLoadingActivity, PlaybackActivity::class.java)
                            intent.putExtra("com.miteto.iblink.initialPlaylistPosition", startIndex)
                            startActivity(intent)
                        } else
                            startActivity(Intent(this@ContentLoadingActivity, PlaybackActivity::class.java))
                        if (autoPlay)
                            finish()
                    }
                    is ChatRoom.ChatRoomSettings -> startVoiceChat(genericResponse, autoPlay)
                    is LinkPage -> {
                        // The optional popup is shown on this screen before Main is started.
                        genericResponse.popupMessage?.let { popupMessage ->
                            AlertDialog.Builder(this@ContentLoadingActivity).setTitle(getString(R.string.app_name))
                                .setMessage(popupMessage).setCancelable(true)
                                .setNeutralButton(android.R.string.ok, MainDialogListener(0)).show()
                        }
                        // The page is stored under its hashCode, and the same number travels in
                        // the intent extra as its key. A second page with an equal hashCode
                        // replaces the first.
                        Main.pendingLinks[genericResponse.hashCode()] = genericResponse
                        val intent = Intent(this@ContentLoadingActivity, Main::class.java)
                        intent.putExtra("com.miteto.iblink.linkListHashCode", genericResponse.hashCode())
                        // For sampler or home pages, CLEAR_TOP brings back an existing Main
                        // instead of stacking another one.
                        if (LinkResolver.isSamplerOrHome(genericResponse))
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        // This screen is kept for sampler or home pages even when autoPlay is set;
                        // it finishes only for other pages.
                        if (autoPlay && !LinkResolver.isSamplerOrHome(genericResponse))
                            finish()
                    }
                    is LinkResolver.LinkWithUrl -> {
                        // The URL is the page to load, while the title extra carries the source
                        // URL and the sourceLink extra carries the link.
                        val intent = Intent(this@ContentLoadingActivity, WebActivity::class.java)
                        intent.data = Uri.parse(genericResponse.url)
                        intent.putExtra("title", genericResponse.sourceUrl)
                        intent.putExtra("com.miteto.iblink.sourceLink", genericResponse.link)
                        startActivity(intent)
                        if (autoPlay)
                            finish()
                    }
                    is LinkResolver.ExternalUrl -> {
                        // The external URL is opened through AppLinkNavigation, and no result
                        // comes back to this screen.
                        AppLinkNavigation.navigateInBackground(this@ContentLoadingActivity, genericResponse.url)
                        if (autoPlay)
                            finish()
                    }
                    is PurchaseOrder -> {
                        // Called once the purchase completes. It either chains a load of the
                        // follow-up link, with the same autoPlay, or finishes when autoPlay is set
                        // and there is nothing to follow.
                        val resultListener = object : AsyncCallbacks.ResultCallback<Void?> {
                            override fun onResult(`object`: Void?) {
                                genericResponse.afterPurchaseLink?.let { loadContent(it, autoPlay) } ?: run {
                                    if (autoPlay)
                                        finish()
                                }
                            }
                        }
                        val manager = billingClient!!
                        // Product-details query for the single product being bought
                        val productBuilder = e_2.b_2.a_2()
                        productBuilder.a = genericResponse.sku
                        productBuilder.b = genericResponse.itemType
                        // The item type "first_party" is rejected, and a null sku or a null item
                        // type throws IllegalArgumentException before any billing call.
                        if ("first_party" == productBuilder.b)
                            throw IllegalArgumentException("Serialized doc id must be provided for first party products.")
                        if (productBuilder.a == null)
                            throw IllegalArgumentException("Product id must be provided.")
                        if (productBuilder.b == null)
                            throw IllegalArgumentException("Product type must be provided.")
                        val product = e_2.b_2(productBuilder)
                        val paramsBuilder = e_2.a_2()
                        val productList: List<e_2.b_2> = listOf(product)
                        // The list holds exactly one product here, so these checks pass whenever
                        // the checks above passed.
                        if (productList.isEmpty())
                            throw IllegalArgumentException("Product list cannot be empty.")
                        // Entries with type "play_pass_subs" are left out of the same-type check;
                        // with one product the set has at most one type.
                        val productTypes = HashSet<String?>()
                        for (entry in productList) {
                            if ("play_pass_subs" != entry.b)
                                productTypes.add(entry.b)
                        }
                        if (productTypes.size > 1)
                            throw IllegalArgumentException("All products should be of the same product type.")
                        paramsBuilder.a = f4.o(productList)
                        val params = e_2(paramsBuilder)
                        // Receives the product details, or the result from whichever branch below
                        // handles the query, together with the order and both callbacks.
                        val responseHandler = AmazonRequestHandler(manager, genericResponse,
                            resultListener, errorCallback, this@ContentLoadingActivity)
                        val client = manager.client
                        val result: com.android.billingclient.api.c_2
                        // Both of the first two branches produce a result without querying and log
                        // it with different codes before it reaches the handler.
                        if (!client.h()) {
                            val logger = client.f
                            result = com.android.billingclient.api.f_2.j
                            logger.log(AppHelpers.billingLogRecord(2, 7, result))
                        } else if (!client.p) {
                            com.google.android.gms.internal.play_billing.u_2.e("BillingClient",
                                "Querying product details is not supported.")
                            val logger = client.f
                            result = com.android.billingclient.api.f_2.o
                            logger.log(AppHelpers.billingLogRecord(20, 7, result))
                        } else {
                            // When this call returns non-null, the handler is left to be called
                            // through the query or timeout objects passed in, so this method
                            // returns here.
                            if (client.m(ProductDetailsQuery(client, params, responseHandler, 0), 30000L,
                                    ProductDetailsTimeout(0, client, responseHandler), client.j()) != null)
                                return
                            result = client.k()
                            client.f.log(AppHelpers.billingLogRecord(25, 7, result))
                        }
                        // Each branch that did not return hands its result and an empty product
                        // list to the handler.
                        responseHandler.a(result, ArrayList())
                    }
                    is AmazonOrder -> {
                        // Same completion behaviour as the Play order: chain the follow-up link,
                        // or finish when autoPlay is set.
                        val resultListener = object : AsyncCallbacks.ResultCallback<Void?> {
                            override fun onResult(`object`: Void?) {
                                genericResponse.afterPurchaseLink?.let { loadContent(it, autoPlay) } ?: run {
                                    if (autoPlay)
                                        finish()
                                }
                            }
                        }
                        val productResultListener = object : AsyncCallbacks.ResultCallback<ProductDataResponse> {
                            override fun onResult(productDataResponse: ProductDataResponse) {
                                // The purchase goes ahead only when the product request succeeded
                                // and no sku came back as unavailable. A null or empty unavailable
                                // set both count as none.
                                if (productDataResponse.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL &&
                                        (productDataResponse.unavailableSkus == null || productDataResponse.unavailableSkus.size <= 0)) {
                                    val manager = purchasingManager!!
                                    val sku = genericResponse.sku
                                    val handler = PurchaseResponseHandler(manager, resultListener, errorCallback)
                                    val requests = manager.client
                                    // The request id returned by purchase is the key that lets the
                                    // response be routed to this handler.
                                    val requestId: RequestId = PurchasingService.purchase(sku)
                                    requests.purchaseListeners[requestId] = handler
                                } else
                                    AlertDialog.Builder(this@ContentLoadingActivity).setTitle(getString(R.string.app_name))
                                        .setMessage(getString(R.string.iap_product_unavailable)).setCancelable(true)
                                        .setNeutralButton(android.R.string.cancel,
                                            ConfirmDialogClickListener(this@ContentLoadingActivity, 1)).show()
                            }
                        }
                        // Asks for data on the single sku first; productResultListener above
                        // decides whether to buy.
                        val skus = HashSet<String>()
                        skus.add(genericResponse.sku)
                        val manager = purchasingManager!!
                        val requests = manager.client
                        // The listener is stored under the request id that getProductData
                        // returned.
                        val requestId: RequestId = PurchasingService.getProductData(skus)
                        requests.productDataListeners[requestId] = productResultListener
                    }
                    else -> showUnsupportedDialog(this@ContentLoadingActivity)
                }
            }
        }

        // The resolver is taken from the application in onCreate; !! throws if that left it null.
        loadTask = linkResolver!!.resolve(item, getLinkRequest(), false, resultCallback, errorCallback)
    }

    /**
     * Joins the voice room described by channel. Without the microphone permission it asks for it
     * and stores a retry that onRequestPermissionsResult runs once it is granted.
     */
    fun startVoiceChat(channel: ChatRoom.ChatRoomSettings, autoPlay: Boolean) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionAction = DeferredActionRunnable(this, channel, autoPlay, 2)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1003)
            return
        }
        // Read before the service check, and later used to choose between the plain join and the
        // full-duplex setup below.
        val hasChannel = channel.supportsFullDuplex()
        // Nothing starts if the screen has stopped, or the chat service has not connected yet.
        val service = chatService ?: return
        // Starting the service as well as binding it keeps it alive after onStop unbinds.
        startService(Intent(this, ChatService::class.java))
        // Leaves any current room and drops every pending message on the service handler before a
        // new session replaces chatClient.
        service.leaveRoom()
        service.handler.removeCallbacksAndMessages(null)
        val clientHolder = (service.application as MyApplication).uploadQueue!!
        // Throws ClassCastException unless the settings object is also a
        // TeamTalkSession.SessionParams.
        service.chatClient = TeamTalkSession(channel as TeamTalkSession.SessionParams, clientHolder.scheduler)
        val wifiManager: WifiManager? = service.wifiManager
        if (wifiManager != null) {
            // The lock is kept on the service so that it outlives this screen.
            val lock = wifiManager.createWifiLock(1, "iblink_wifi_lock")
            service.wifiLock = lock
            lock!!.acquire()
        }
        // Ongoing notification that keeps the chat service in the foreground
        val activity = PendingIntent.getActivity(service, 0, Intent(service, ChatActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(service, "SeroChat")
        builder.setSmallIcon(R.drawable.ic_launcher)
        builder.setTicker(service.getText(R.string.app_name))
        builder.setContentTitle(service.getText(R.string.app_name))
        builder.setContentIntent(activity)
        builder.setOngoing(true)
        val notification = builder.notification
        val sdk = Build.VERSION.SDK_INT
        // The overload that takes a service type exists from API 29; older releases use the
        // two-argument form. Every branch uses notification id 2.
        if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            service.startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
        else if (sdk >= Build.VERSION_CODES.Q)
            service.startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
        else
            service.startForeground(2, notification)
        val audioManager: AudioManager? = service.audioManager
        if (audioManager != null)
            // Focus is requested only when the service holds an audio manager.
            audioManager.requestAudioFocus(service.audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        // Listeners hear about the new room before the session connects.
        for (listener in service.listeners)
            listener.onRoomChanged(service)
        val session = service.chatClient!!
        if (hasChannel) {
            // Throws IllegalStateException if the settings report full duplex but the session
            // parameters do not.
            check(session.parameters.fullDuplex)
            session.speaking = true
            session.updateVoiceTransmission()
            val audio = service.player!!
            // The flag guards enterDuplexMode, so a player already in an active session is not
            // switched again.
            if (!audio.audioSessionActive) {
                audio.audioSessionActive = true
                audio.enterDuplexMode()
            }
        }
        // ChatActivity opens before the sound devices are set up below.
        startActivity(Intent(this, ChatActivity::class.java))
        val teamTalk: TeamTalkBase = session.client
        val inputDeviceId = session.inputDeviceId
        // A negative input device id skips input setup, for example -1 for listening only. Output
        // setup always runs, and either failure throws RuntimeException.
        if (inputDeviceId >= 0 && !teamTalk.initSoundInputDevice(inputDeviceId))
            throw RuntimeException("can't initialize sound input device")
        if (!teamTalk.initSoundOutputDevice(session.outputDeviceId))
            throw RuntimeException("can't initialize sound output device")
        // Event polling starts before connectServer is called.
        session.pollEvents()
        session.connectServer()
        // With autoPlay this screen closes once chat has started; without it, the screen stays
        // under ChatActivity.
        if (autoPlay)
            finish()
    }

    /**
     * Subclasses that override this must call super, or the resolver and both billing managers
     * stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as MyApplication
        this.purchasingManager = application.pendingSyncService
        this.linkResolver = application.syncService
        this.billingClient = application.purchaseService
    }

    /**
     * Each deferred action is cleared before it is checked, so it runs at most once and is dropped
     * on any result other than RESULT_OK. A screen recreated meanwhile has no action to run.
     */
    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes match the startActivityForResult calls in loadContent; any other code is
        // ignored.
        when (requestCode) {
            1000 -> {
                val action = loginAction
                loginAction = null
                if (resultCode == RESULT_OK)
                    action?.run()
            }
            1001 -> {
                val action = webResultAction
                webResultAction = null
                if (resultCode == RESULT_OK)
                    action?.run()
            }
        }
    }

    /**
     * The stored action runs only if every entry in grantResults is PERMISSION_GRANTED. On a
     * denial the action stays stored, and the next successful request replaces it.
     */
    final override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        when (requestCode) {
            1003 -> {
                // An empty grantResults array skips this loop, so the action still runs.
                for (result in grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED)
                        return
                val action = permissionAction
                permissionAction = null
                action?.run()
            }
        }
    }

    /**
     * On every resume the Amazon manager is asked for purchase updates, with false as the
     * argument, and the handler is registered under the returned request id.
     */
    final override fun onResume() {
        super.onResume()
        val manager = this.purchasingManager
        if (manager != null) {
            val handler = PurchaseUpdatesHandler(manager)
            val requests = manager.client
            val requestId: RequestId = PurchasingService.getPurchaseUpdates(false)
            requests.purchaseUpdatesListeners[requestId] = handler
        }
    }

    /**
     * Both bindings create their service if needed. The service fields stay null until
     * onServiceConnected arrives.
     */
    override fun onStart() {
        super.onStart()
        bindService(Intent(this, PlaybackService::class.java), playbackConnection, BIND_AUTO_CREATE)
        bindService(Intent(this, ChatService::class.java), chatConnection, BIND_AUTO_CREATE)
    }

    /**
     * Pairs with the two binds in onStart; the fields are cleared so that later callbacks find no
     * service and return early.
     */
    override fun onStop() {
        // The bindings made in onStart are released whether or not their services connected.
        unbindService(playbackConnection)
        playbackService = null
        unbindService(chatConnection)
        chatService = null
        super.onStop()
    }

    /**
     * Casts the binder to PlaybackService.LocalBinder, so this works only for a binder of that
     * type from PlaybackService.
     */
    val playbackConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            playbackService = (binder as PlaybackService.LocalBinder).service
        }

        // Called when the service connection is lost; the binding itself stays until onStop
        // unbinds it.
        override fun onServiceDisconnected(name: ComponentName) {
            if (playbackService != null)
                playbackService = null
        }
    }

    /**
     * Same pattern as playbackConnection, for ChatService.
     */
    val chatConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            chatService = (binder as ChatService.LocalBinder).service
        }

        // Clears the reference after a lost connection so that startVoiceChat returns early.
        override fun onServiceDisconnected(name: ComponentName) {
            if (chatService != null)
                chatService = null
        }
    }

    companion object {
        /**
         * Shared fallback for ApiError and for any response class that loadContent does not
         * handle. Cancel goes to a DialogActionListener for the given activity.
         */
        fun showUnsupportedDialog(activity: ContentLoadingActivity) {
            AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name))
                .setMessage(activity.getString(R.string.unsupported_content)).setCancelable(true)
                .setNeutralButton(android.R.string.cancel, DialogActionListener(activity, 0)).show()
        }
    }
}
