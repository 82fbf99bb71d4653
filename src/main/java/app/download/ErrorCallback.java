/*
 * Handles a failed resolve for a PlaylistPlayer. It clears the player's pending task, stores a
 * message for the user and tells the player its state changed.
 */
package app.download;

import auth.request.ActionResponse;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

public final class ErrorCallback implements AsyncCallbacks.ResultErrorCallback {
    public final PlaylistPlayer owner;

    public ErrorCallback(PlaylistPlayer playlistPlayer) {
        this.owner = playlistPlayer;
    }

    @Override // callbacks.AsyncCallbacks.ResultErrorCallback
    public final void onError(ErrorEvent errorEvent) {
        PlaylistPlayer playlistPlayer = this.owner;
        playlistPlayer.resolveTask = null;
        // An ActionResponse supplies its own message; any other error event gets the fixed generic
        // text.
        playlistPlayer.error = errorEvent instanceof ActionResponse ? ((ActionResponse) errorEvent).getMessage() : "Lumio was unable to play this content.";
        playlistPlayer.notifyStateChanged();
    }
}
