/*
 * Adds presets on the server through the login service's request queue. When an add succeeds, it
 * removes the item from the local store if the item is there. Errors from the add are dropped by
 * IgnoreErrorListener.
 */
package app.download;

import app.playback.MapFileStore;
import auth.request.LoginService;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

public final class PresetManager {
    public final LoginService requestQueue;
    public final DownloadStore store;

    /**
     * Swallows every error, so a failed add leaves the store unchanged.
     */
    public static final class IgnoreErrorListener implements AsyncCallbacks.ResultErrorCallback {
        @Override
        public final void onError(ErrorEvent errorEvent) {
        }
    }

    public PresetManager(LoginService requestQueue, MapFileStore itemStore) {
        this.requestQueue = requestQueue;
        this.store = itemStore;
    }

    public final void addPreset(MediaItem item) {
        PresetAddRequest request = new PresetAddRequest(
                item.name,
                item.url,
                new AsyncCallbacks.ResultCallback<Void>() {
                    @Override
                    public void onResult(Void value) {
                        // if item exists in store -> remove
                        if (store.contains(item)) {
                            store.remove(item);
                        }
                    }
                },
                new PresetManager.IgnoreErrorListener()
        );

        requestQueue.enqueue(request);
    }

    public final boolean isIdle() {
        // Reports the queue's logged-in state.
        return this.requestQueue.isLoggedIn();
    }

    /**
     * Boolean result callback; ErrorAdapter feeds it false on any error.
     */
    public interface ResultCallback {
        void onResult(boolean z);
    }
}
