package app.download

import app.http.AsyncCallbacks

/**
 * Called when collection has been iterated to test if a link exists.
 *
 * @param target Link to match
 * @param callback Result interface called as onResult(Boolean)
 *
 */
class LinkMatchCallback(val target:MediaItem, val callback:PresetManager.ResultCallback):AsyncCallbacks.ResultCallback<Any> {
    override fun onResult(value: Any) {
        var isMatch = false
        // Any value other than a LinkPage throws ClassCastException. An empty page reports false,
        // and the callback is always called exactly once.
        val page = value as LinkPage
        for (item in page.items) {
            // Check points to the same exact file
            if (item.url == target.url) {
                isMatch = true
                break
            }
            // Check points to different file in same playlist
            if (item.playlistUrl != null && target.playlistUrl != null) {
                // Reached only when both playlist URLs are non-null, so two items without a
                // playlist never match this way.
                if (item.playlistUrl == target.playlistUrl) {
                    isMatch = true
                    break
                }
            }
        }
        callback.onResult(isMatch)
    }
}
