package app.download

import d2.AsyncCallbacks

class LinkRemoveCallback  (val store: DownloadManager, val onDone:Runnable):AsyncCallbacks.ResultCallback<Any> {
    override fun accept(value: Any) {
        val items = (value as LinkPage).items
        for (item in items) {
            if (store.store.contains(item)) {
                store.store.remove(item)
            }
        }
        // Commit once after all removals; the index is fetched only after that commit.
        store.store.commit()
        store.fetchIndex(onDone)
    }
}
