/*
 * Shows the progress of one download, which the DownloadManager finds from the MediaItem passed in
 * the intent. Between onStart and onStop the screen listens to the download. onDownloadChanged
 * then picks one outcome: close on cancel, an error dialog, a finished dialog with an optional
 * play-now button, or a progress update. The screen also binds to PlaybackService and keeps the
 * instance while connected. It records itself in activeDownloads as the screen shown for its
 * download.
 */
package com.miteto.iblink

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.ProgressBar
import app.billing.ActivityClickListener
import app.billing.ConfirmDialogClickListener
import app.billing.DownloadDialogListener
import app.billing.DownloadWebDialogListener
import app.billing.ViewActionClickListener
import app.download.Download
import app.download.DownloadManager
import app.download.MediaItem
import androidx.appcompat.app.AppCompatActivity

class DownloadActivity : AppCompatActivity(), ServiceConnection, Download.DownloadListener {
    private var link: MediaItem? = null
    private lateinit var downloadManager: DownloadManager
    @JvmField var download: Download? = null
    @JvmField var playbackService: PlaybackService? = null
    private lateinit var progressBar: ProgressBar
    /**
     * Cases are checked in the order cancelled, error, finished, progress, so a cancelled download
     * closes the screen even if it also has an error. Each end state removes the listener first,
     * so its dialog or finish happens only once.
     */
    override fun onDownloadChanged(download: Download) {
        if (this.download!!.isCancelled()) {
            this.download!!.removeListener(this)
            finish()
            return
        }
        val error= this.download!!.getError()
        if (error!= null) {
            this.download!!.removeListener(this)
            AlertDialog.Builder(this@DownloadActivity)
                .setTitle(getString(R.string.app_name))
                .setMessage(error.message)
                .setCancelable(true)
.setNeutralButton(android.R.string.ok, DownloadWebDialogListener(this, 0))
                .show()
            return
        }
        if (this.download!!.isFinished()) {
            this.download!!.removeListener(this)
            val builder= AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.download_finished))
                .setCancelable(true)
.setNeutralButton(android.R.string.ok, ConfirmDialogClickListener(this, 2))
            val list= this.download!!.getMediaSource()
            // The play-now button is added only when the download has a media source.
            if (list!= null) {
                builder.setPositiveButton(R.string.play_now, DownloadDialogListener(2, this, list))
            }
            builder.show()
            return
        }
        // The bar's maximum is 1000, so a progress of 0.25 is drawn as 250.
        progressBar.setProgress((1000F* this.download!!.getProgress()).toInt())
    }
    companion object {
        @JvmField val activeDownloads= HashMap<Download, DownloadActivity>()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        downloadManager= (getApplication() as MyApplication).mediaManager!!
        link= getIntent().getSerializableExtra("com.miteto.iblink.link") as MediaItem?
        download= downloadManager.findDownload(link)
        // A later screen for the same download replaces this entry; onDestroy removes the entry
        // only while it still points here.
        activeDownloads.put(download!!, this)
        setTitle(getString(R.string.downloading)+ ": "+ link!!.name)
        setContentView(R.layout.activity_download)
        progressBar= findViewById(R.id.progressBar)
        progressBar.setMax(1000)
        progressBar.setProgress(0)
        progressBar.setIndeterminate(false)
        findViewById<Button>(R.id.btnContinueInBackground)
            .setOnClickListener(ActivityClickListener(this, 1))
        findViewById<Button>(R.id.btnCancel).setOnClickListener(ViewActionClickListener(this, 0))
    }
    override fun onDestroy() {
        if (download!= null) {
            if (activeDownloads.get(download!!) == this) activeDownloads.remove(download!!)
        }
        super.onDestroy()
    }
    override fun onServiceConnected(classname: ComponentName, obj: IBinder) {
        playbackService = (obj as PlaybackService.LocalBinder).service
    }
    override fun onServiceDisconnected(className: ComponentName) {
        playbackService = null
    }
    override fun onStart() {
        super.onStart()
        bindService(Intent(this, PlaybackService::class.java), this, Context.BIND_AUTO_CREATE)
        if (download!= null) {
            download!!.addListener(this)
            // Calling the handler at once shows changes, such as completion, that happened while
            // the screen was stopped.
            onDownloadChanged(download!!)
        }
    }
    override fun onStop() {
        if (download!= null) download!!.removeListener(this)
        unbindService(this)
        playbackService= null
        super.onStop()
    }
}
