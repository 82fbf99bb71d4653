/*
 * Starts a download-authorization request for the fetcher's media item when run. The request
 * carries the item's download authorization URL, the alternate key name of the given encrypted
 * key, and the fetcher's own result and error handlers, and it is queued on the fetcher's API
 * client.
 */
package app.download;

import app.http.AsyncCallbacks;
import drm.license.EncryptedKey;

public final class CacheLoadRunnable implements Runnable {
    public final SingleDownload fetcher;
    public final EncryptedKey entry;

    public CacheLoadRunnable(SingleDownload fetcher, EncryptedKey entry) {
        this.fetcher = fetcher;
        this.entry = entry;
    }

    @Override
    public void run() {
        MediaItem item = this.fetcher.item;

        // The alternate key name comes from the cached key entry, not from the item.
        String alternatives = entry.altKeyName;
        AsyncCallbacks.ResultErrorCallback errorHandler = fetcher.errorHandler;
        String url = item.downloadAuthorizationUrl;
        AsyncCallbacks.ResultCallback responseHandler = fetcher.responseHandler;
        AuthorizationRequest request = new AuthorizationRequest(url, alternatives, responseHandler, errorHandler);
        // Only queues the request; the fetcher's handlers receive the outcome.
        fetcher.apiClient.enqueue(request);
    }
}
