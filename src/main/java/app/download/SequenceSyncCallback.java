/*
 * Wraps a SequenceResultCallback and runs sync work whenever a result arrives. It marks the
 * resolver as loading and refreshes the online flag from the login state. When needed, it uploads
 * the positions not marked downloaded and restores stored presets. Pages are cached under this
 * callback's key before each result goes to the delegate.
 */
package app.download;

import auth.request.LoginService;
import java.util.Iterator;
import app.http.AsyncCallbacks;
import runtime.Checks;

public final class SequenceSyncCallback implements AsyncCallbacks.ResultCallback<Object> {
    public final String key;
    public final AsyncCallbacks.ResultCallback<Object> delegate;
    public final LinkResolver state;

    public SequenceSyncCallback(LinkResolver state, String key, SequenceResultCallback delegate) {
        this.state = state;
        this.key = key;
        this.delegate = delegate;
    }

    @Override
    public final void onResult(Object obj) {
        LinkResolver state = this.state;
        // Saves the previous loading and online flags before overwriting them, since the checks
        // below compare the old state with the new.
        boolean wasLoading = state.loading;
        state.loading = true;
        boolean wasOnline = state.online;
        LoginService queue = state.requestQueue;
        state.online = queue.isLoggedIn();
        // The download index is fetched only when loading was not yet set and the user was already
        // online.
        if (!wasLoading && wasOnline) {
            DownloadManager store = state.playlistStore;
            if (store != null) {
                store.fetchIndex(null);
            }
        }
        // Runs when loading was not yet set, or when the user was offline and is now logged in;
        // for example wasLoading true, wasOnline false and logged in true still runs.
        if (!wasLoading || !wasOnline && queue.isLoggedIn()) {
            PositionStore historyStore = state.historyStore;
            Checks.checkNotNull(historyStore);
            for (PositionStore.PositionEntry positionEntry : historyStore.getAll()) {
                Checks.checkNotNull(positionEntry);
                // Entries marked downloaded are skipped; each other entry is sent with a callback
                // bound to that entry, and its errors are discarded.
                if (positionEntry.isDownloaded()) {
                    continue;
                }
                PlayRequestCallback callback = new PlayRequestCallback(state, positionEntry);
                NoOpErrorListener paramErrorListener = new NoOpErrorListener();
                queue.enqueue(new PositionUpdateRequest(positionEntry.getUrl(), positionEntry.getPosition(), callback, paramErrorListener));
            }
            PresetManager presetManager = state.presetStore;
            if (presetManager.isIdle()) {
                Iterator iterator = presetManager.store.getAll().iterator();
                while (iterator.hasNext()) {
                    presetManager.addPreset((MediaItem) iterator.next());
                }
            }
        }
        if (obj instanceof LinkPage) {
            LinkStore cache = state.downloadCache;
            if (cache != null) {
                cache.put(this.key, (LinkPage) obj);
            }
        }
        Checks.checkNotNull(obj);
        this.delegate.onResult(obj);
    }
}
