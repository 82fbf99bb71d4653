/*
 * Finishes playback setup once a book authorization arrives. It registers the encrypted content
 * key with the player factory under the item's content id, clears the player's pending task, then
 * prepares the encrypted file URL at the stored queue index.
 */
package app.download;

import app.http.AsyncCallbacks;
import drm.license.BookAuthorization;
import drm.license.BookUrls;
import player.PlayerFactory;

public final class PdtbAuthCallback implements AsyncCallbacks.ResultCallback {
    public final PlaylistPlayer owner;
    public final MediaItem item;
    public final BookUrls authInfo;
    public final int index;

    public PdtbAuthCallback(PlaylistPlayer playlistPlayer, MediaItem mediaItem, BookUrls bookUrls, int i) {
        this.owner = playlistPlayer;
        this.item = mediaItem;
        this.authInfo = bookUrls;
        this.index = i;
    }

    @Override // callbacks.AsyncCallbacks.ResultCallback
    public final void onResult(Object obj) {
        BookAuthorization pdtbAuth = (BookAuthorization) obj;
        PlaylistPlayer playlistPlayer = this.owner;
        PlayerFactory playerFactory = playlistPlayer.playerFactory;
        MediaItem mediaItem = this.item;
        playerFactory.addContentKeyEncrypted(mediaItem.daisyContentId, pdtbAuth.keyName, pdtbAuth.contentKey);
        playlistPlayer.resolveTask = null;
        // The URL fragment carries the same content id the key was registered under just above.
        playlistPlayer.prepareUrl(this.authInfo.encryptedFileUrl + "#pdtb-content-id=" + this.item.daisyContentId, this.index);
    }
}
