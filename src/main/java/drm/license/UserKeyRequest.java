/*
 * Sends a user key header to get a book's URLs as JSON, parses them into BookUrls and passes the
 * result to the stream callback. IOException and JsonException from parsing become a NetworkError
 * result instead of being thrown. The IllegalArgumentException raised for a missing required field
 * is not caught and propagates.
 */
package drm.license;

import app.download.StreamAuthCallback;
import errors.JsonException;
import json.JsonReader;
import app.http.AsyncCallbacks;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.NetworkError;
import app.http.NetworkResponse;
import auth.request.JsonRequest;
import runtime.Checks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class UserKeyRequest extends JsonRequest {
   public final HashMap<String, String> headers;
   public final ResultCallback<BookUrls> listener;

   public UserKeyRequest(String url, String userKey, StreamAuthCallback callback, ResultErrorCallback errorListener) {
      super(1, url, errorListener);
      Checks.checkNotNull(url);
      this.setAccept("application/json");
      shouldCache = false;
      this.headers = new HashMap<>();
      // A null userKey is stored in the header map as is.
      this.headers.put("user_key", userKey);
      // The StreamAuthCallback acts as the listener that receives the parsed BookUrls.
      this.listener = callback;
   }

   @Override
   public final AsyncCallbacks<BookUrls> parseNetworkResponse(NetworkResponse response) {
      try {
         // Keeps the IOException handler valid; nothing below declares it.
         if (false) {
            throw (IOException) null;
         }
         BookUrls urls = BookUrls.BookUrlsParser.parse(new JsonReader(response.getBody()));
         return new AsyncCallbacks<>(urls);
      } catch (IOException e) {
         // The error goes back as a failed result through the request machinery rather than as an
         // exception.
         return new AsyncCallbacks<>(new NetworkError(e));
      } catch (JsonException e) {
         return new AsyncCallbacks<>(new NetworkError(e));
      }
   }

   @Override
   public final Map<String, String> getHeaders() {
      return this.headers;
   }

   @Override
   public final void deliverResponse(Object response) {
      BookUrls urls = (BookUrls) response;
      Checks.checkNotNull(urls);
      this.listener.onResult(urls);
   }
}
