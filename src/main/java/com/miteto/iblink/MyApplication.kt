/*
 * Builds, once per process, the shared service graph that activities reach through this object's
 * public fields, and turns download outcomes into system notifications. onCreate creates one task
 * scheduler, one main-thread executor, one HTTP stack and several file-backed stores. It wires
 * them into the login client first, then passes that client into the preset, download, sync and
 * playback services in dependency order. It also preloads sounds into a sound pool, picks a
 * billing path based on the installer, and removes leftover partial downloads. The download
 * manager reports back through the two DownloadListener methods, which post notifications.
 */
package com.miteto.iblink

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.billing.AmazonBillingManager
import app.billing.AmazonOrderParserFactory
import app.billing.BillingManager
import app.billing.FileDownloadIndex
import app.billing.AmazonClient
import app.billing.PurchaseOrderParserFactory
import auth.request.LoginManager
import app.download.Download
import app.download.DownloadManager
import app.download.LinkResolver
import app.download.PlaylistPlayer
import app.download.PresetManager
import files.FileStore
import files.UserKeyStore
import http.NetworkExecutor
import app.download.MediaPlayerFactory
import net.HttpStack
import app.scheduler.MainThreadExecutor
import app.scheduler.TaskScheduler
import app.session.TeamTalkSession
import app.playback.JsonFileStore
import app.playback.ListFileStore
import app.playback.MapFileStore
import playback.FilesystemItemPlaybackPositionStore
import app.auth.OAuthTokenStore
import java.util.HashMap

class MyApplication : Application(), DownloadManager.DownloadListener {
    var apiClient: LoginManager? = null
    var uploadQueue: TeamTalkSession.ConfigParser? = null
    var playbackService: PlaylistPlayer.Dependencies? = null
    var mediaManager: DownloadManager? = null
    var userAgent: String? = null
    var downloadStore: PresetManager? = null
    var notificationManager: NotificationManager? = null
    var purchaseService: BillingManager? = null
    var pendingSyncService: AmazonBillingManager? = null
    var syncService: LinkResolver? = null
    var soundPool: SoundPool? = null
    /**
     * Starting id for notifications. showNotification advances it after each post, so each message
     * gets its own id and does not replace an earlier one.
     */
    var notificationId = 2000
    /**
     * Maps a raw resource id to the sample id that SoundPool.load returned for it.
     */
    val soundIds = HashMap<Int, Int>()

    /**
     * Needs soundPool to be set first, which onCreate does before its first load. Loading the same
     * resource again overwrites its entry with the new sample id.
     */
    fun loadSound(soundId: Int) {
        this.soundIds.put(soundId, this.soundPool!!.load(this, soundId, 1))
    }

    public fun showNotification(message: String) {
        val builder = Notification.Builder(this)
        builder.setSmallIcon(R.drawable.ic_launcher)
        builder.setTicker(this.getText(R.string.app_name))
        builder.setContentTitle(this.getText(R.string.app_name))
        builder.setContentText(message)

        // Posts under the current id and then advances it: the first call uses 2000, the next
        // 2001.
        val notification = builder.getNotification()
        this.notificationManager!!.notify(this.notificationId, notification)
        this.notificationId += 1
    }

    /**
     * Notifies only for downloads that are not a key of DownloadActivity.activeDownloads. Here
     * both the download and its item are force-unwrapped, so both must be non-null.
     */
    override fun onDownloadCompleted(d: Download?) {
        if (!DownloadActivity.activeDownloads.containsKey(d)) {
            val item = d!!.getItem()!!
            this.showNotification("Your download of \"" + item.name + "\" has finished.")
        }
    }

    /**
     * Same rule as onDownloadCompleted, with wording for a failed download.
     */
    override fun onDownloadStopped(d: Download?) {
        if (!DownloadActivity.activeDownloads.containsKey(d)) {
            val item = d!!.getItem()!!
            this.showNotification("Your download of \"" + item.name + "\" has failed.")
        }
    }

    /**
     * Order matters here. apiClient must exist before every service that takes it with !!.
     * mediaManager and uploadQueue must exist before syncService, and syncService before the
     * billing branch adds parsers to its listeners.
     */
    override fun onCreate() {
        Log.i("MyApplication", "MyApplication.onCreate")
        super.onCreate()
        Log.i("MyApplication", "called super.onCreate")
        this.notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // These three instances, and the HTTP stack built on them, are the only ones; every
        // service below receives the same objects.
        val taskScheduler = TaskScheduler()
        val mainThreadExecutor = MainThreadExecutor()
        val networkExecutor = NetworkExecutor()
        val httpStack = HttpStack(networkExecutor, mainThreadExecutor)
        var userAgent: String? = null
        // If the package lookup throws NameNotFoundException, the agent stays null, and that null
        // is what both the field and LoginManager receive.
        try {
            userAgent =
                "Sero/" + this.packageManager.getPackageInfo(this.packageName, 0).versionName + " Android/" + Build.VERSION.RELEASE + " VoiceMessageRecorder"
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        this.userAgent = userAgent
        val clientId = ArrayList<String>()
        var clientSecret: String? = null
        try {
            Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (ignored: Exception) {
        }

        // Joins the collected entries with semicolons, so ["a", "b"] gives "a;b". With no entries,
        // clientSecret remains null.
        if (clientId.size != 0) {
            clientSecret = ""

            for (element in clientId) {
                if (clientSecret!!.length > 0) {
                    clientSecret = clientSecret + ";"
                }

                clientSecret = clientSecret + element
            }
        }

        val tokenStore = OAuthTokenStore(this)
        val clientIdFinal = this.getString(R.string.oauth_client_id)
        this.apiClient = LoginManager(httpStack, userAgent, tokenStore, clientIdFinal, clientSecret)
        // getFileStreamPath only builds a path inside the app's files directory; the file itself
        // is not created here.
        val downloadsPath = this.getFileStreamPath("downloads.json").absolutePath
        // getDir with mode 0 creates the private directory if it is missing and returns it.
        val filesDir = this.getDir("audio", 0).absolutePath
        val downloadIndex = FileDownloadIndex(this, downloadsPath, filesDir)
        val savePartialPlaybackPositions = this.getFileStreamPath("itemPlaybackPositions.json").absolutePath
        // This single position store is shared by syncService and playbackService.
        val playbackPositionFileStore = FilesystemItemPlaybackPositionStore(savePartialPlaybackPositions)
        val userKeyPath = this.getFileStreamPath("userkey.kxo").absolutePath
        val userKeyStore = UserKeyStore(userKeyPath)
        val direntPath = this.filesDir.absolutePath
        val directFileStore = FileStore(direntPath)
        val presetsPath = this.getFileStreamPath("presets.json").absolutePath
        val presetStore = MapFileStore(presetsPath)
        this.downloadStore = PresetManager(this.apiClient!!, presetStore)
        // Two separate factories on the same executor: previewerFactory goes to DownloadManager,
        // and downloaderFactory goes to the playback dependencies.
        val downloaderFactory = MediaPlayerFactory(mainThreadExecutor)
        val previewerFactory = MediaPlayerFactory(mainThreadExecutor)
        val testJsonFileStorePath = this.filesDir.absolutePath
        val jsonFileStore = JsonFileStore(testJsonFileStorePath)
        val pendingDownloadsStorePath = this.getFileStreamPath("pendingDownloads.json").absolutePath
        val pendingDownloadsStore = ListFileStore(pendingDownloadsStorePath)
        this.mediaManager =
            DownloadManager(this.apiClient!!, previewerFactory, downloadIndex, userKeyStore, jsonFileStore, directFileStore, pendingDownloadsStore, taskScheduler)
        // Registering this application is what makes onDownloadCompleted and onDownloadStopped
        // fire.
        this.mediaManager!!.mListeners.add(this)
        this.uploadQueue = TeamTalkSession.ConfigParser(taskScheduler)
        // Receives the same user key store, JSON store, preset manager and scheduler instances
        // given to the other services.
        this.syncService =
            LinkResolver(
                this.apiClient!!,
                this.uploadQueue!!,
                this.mediaManager,
                playbackPositionFileStore,
                userKeyStore,
                jsonFileStore,
                this.downloadStore!!,
                taskScheduler
            )
        this.playbackService = PlaylistPlayer.Dependencies(
            this.apiClient!!,
            this.mediaManager!!,
            playbackPositionFileStore,
            userKeyStore,
            downloaderFactory,
            directFileStore,
            taskScheduler
        )
        // Allows at most one stream at a time and plays on the music stream; the last argument is
        // the sample-rate quality.
        this.soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        this.loadSound(R.raw.chat_welcome)
        this.loadSound(R.raw.chat_start_talking)
        this.loadSound(R.raw.chat_stop_talking)
        this.loadSound(R.raw.vmsg_record_start)

        // A null installer name, as for an install with no recorded installer, fails the
        // comparison and takes the else branch. Only one of purchaseService and pendingSyncService
        // is ever set; the other stays null.
        val installerPackage = this.packageManager.getInstallerPackageName(this.packageName)
        // Installs from Google Play use Play billing; all others use the alternative billing path
        if ("com.android.vending" == installerPackage) {
            this.purchaseService = BillingManager(this.apiClient!!, this)
            this.syncService!!.listeners.add(PurchaseOrderParserFactory())
        } else {
            val surveyListener = AmazonClient(this)
            this.pendingSyncService = AmazonBillingManager(this.apiClient!!, surveyListener)
            // Each branch adds the order parser factory that matches its billing manager, so
            // syncService gets exactly one of the two.
            this.syncService!!.listeners.add(AmazonOrderParserFactory())
        }

        // Delete partial downloads left behind in the temp directory
        val parentDir = this.getDir("tmp", 0)
        // listFiles returns null when the directory cannot be listed, hence the check. Only names
        // ending in ".download" are removed, and delete failures are ignored.
        val files = parentDir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.getName().endsWith(".download")) {
                    file.delete()
                }
            }
        }

        return
    }

}
