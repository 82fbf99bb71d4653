/*
 * Continues the chain that KeyExchangeCallback starts, turning the returned BookUrls into an
 * AuthorizationRequest to its authorizationUrl. The same error listener and item index are passed
 * along.
 */
package app.download;

import drm.license.AuthorizationRequest;
import drm.license.BookUrls;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;

/** The StreamAuthCallback waits for a BookUrls response and uses the value to make the
 *  next DRM authorization request.
 */
public final class StreamAuthCallback implements ResultCallback
{
    public final PlaylistPlayer owner;
    public final ResultErrorCallback errorListener;    
    public final MediaItem link;
    public final int index;

    public StreamAuthCallback(int index, PlaylistPlayer owner, MediaItem link,
        ResultErrorCallback errorListener)
    {
        this.owner = owner;
        this.errorListener = errorListener;
        this.link = link;
        this.index = index;
    }

    @Override
    public void onResult(Object response) {
        BookUrls streamAuth = (BookUrls)response;        
        PdtbAuthCallback callback = new PdtbAuthCallback(owner, link, streamAuth, index);
        // The new task replaces owner.resolveTask, so the owner keeps a reference only to the
        // latest request in the chain. PdtbAuthCallback then receives the result along with the
        // BookUrls and the index.
        owner.resolveTask = owner.executor.enqueue(new AuthorizationRequest(
            streamAuth.authorizationUrl, null, callback, errorListener));
    }
}
