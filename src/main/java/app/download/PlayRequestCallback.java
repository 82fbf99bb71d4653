/*
 * When an asynchronous request completes, stores the held position entry's URL, position and item
 * in the resolver's history store, ignoring the result object.
 */
package app.download;

import app.http.AsyncCallbacks;

public final class PlayRequestCallback implements AsyncCallbacks.ResultCallback {
    public final LinkResolver host;
    public final PositionStore.PositionEntry request;

    public PlayRequestCallback(LinkResolver host, PositionStore.PositionEntry request) {
        this.host = host;
        this.request = request;
    }

    @Override
    public void onResult(Object ignore) {
        PositionStore hs = host.historyStore;

        PositionStore.PositionEntry r = this.request;

        hs.put(r.getUrl(), r.getPosition(), r.getItem(), true);
    }
}
