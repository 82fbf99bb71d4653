package app.ui

import app.download.MediaItem
import com.miteto.iblink.activity.Main

/** Opens local content again once a location fix has arrived. */
class PendingLocationAction(val activity: Main, val item: MediaItem, val refresh: Boolean) : Runnable {
    override fun run() {
        activity.openLocalContent(item, refresh)
    }
}
