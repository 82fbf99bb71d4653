package app.download;

import drm.license.EncryptedKey;
import drm.license.UserKeyRequest;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;

/** The KeyExchangeCallback waits for an encrypted key response and registers the key with
 *  the player factory. It then makes the next server request in the processing chain to
 *  obtain a BookUrls object for the DRM "streamAuth" operation. */
public final class KeyExchangeCallback implements ResultCallback
{
    public final PlaylistPlayer owner;
    public final MediaItem link;
    public final ResultErrorCallback listener;
    public final int index;
    
    public KeyExchangeCallback(int index, PlaylistPlayer owner, MediaItem link, ResultErrorCallback listener)
    {
        this.owner = owner;
        this.link = link;
        this.listener = listener;
        this.index = index;
    }
    
    @Override
    public void onResult(Object response)
    {
        EncryptedKey key = (EncryptedKey)response;        
        // The key is registered before the user key request is sent. altKeyName is both registered
        // here and sent with that request.
        owner.playerFactory.addUserKeyEncryptedDER(key.altKeyName, key.keyName, key.cipherValue);
        StreamAuthCallback callback = new StreamAuthCallback(index, owner, link, listener);
        // The request replaces the task stored in owner.resolveTask. StreamAuthCallback handles
        // the next step.
        owner.resolveTask = owner.executor.enqueue(new UserKeyRequest(link.streamAuthorizationUrl, 
            key.altKeyName, callback, listener));
    }
}
