/*
 * Deletes each stored file that the fetched page lists, commits the store once, then reloads the
 * index and passes onDone along.
 */
package app.download

import app.http.AsyncCallbacks

class LinkRemoveCallback  (val store: DownloadManager, val onDone:Runnable):AsyncCallbacks.ResultCallback<Any> {
    override fun onResult(value: Any) {
        val items = (value as LinkPage).items
        for (item in items) {
            if (store.mStore.contains(item)) {
                store.mStore.deleteFile(item)
            }
        }
        store.mStore.commit()
        store.fetchIndex(onDone)
    }
}
