/*
 * Requests an encrypted key with a device key header and the key media type, and delivers the
 * resulting EncryptedKey to the listener. Turning the response body into a key is left to the
 * cache's getKey method, so the cache is required.
 */
package drm.license;

import app.http.AsyncCallbacks;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.NetworkResponse;
import auth.request.JsonRequest;
import runtime.Checks;

import java.util.HashMap;
import java.util.Map;

public final class KeyRequest extends JsonRequest {
   public final HashMap<String, String> headers;
   public final KeyCache cache;
   public final ResultCallback<EncryptedKey> listener;

   public KeyRequest(String url, KeyCache cache, ResultCallback<EncryptedKey> listener, ResultErrorCallback errorListener) {
      super(1, url, errorListener);
      Checks.checkNotNullParameter(listener, "listener");
      Checks.checkNotNull(url);
      this.setAccept("application/x-pdtbkxo+xml");
      shouldCache = false;
      this.cache = cache;
      this.headers = new HashMap<>();
      // getHeaders returns this map itself, not a copy, so later changes to it show through.
      this.headers.put("device_key", "YOUR_DEVICE_KEY");
      this.listener = listener;
   }

   @Override
   public final AsyncCallbacks<EncryptedKey> parseNetworkResponse(NetworkResponse response) {
      KeyCache cache = this.cache;
      // Unlike AuthorizationRequest, a cache is mandatory here, and a null cache fails this check.
      Checks.checkNotNull(cache);
      return new AsyncCallbacks<>(cache.getKey(response.getBody()));
   }

   @Override
   public final Map<String, String> getHeaders() {
      return this.headers;
   }

   @Override
   public final void deliverResponse(Object response) {
      EncryptedKey key = (EncryptedKey) response;
      Checks.checkNotNull(key);
      this.listener.onResult(key);
   }
}
