/*
 * Requests a book authorization document and turns the response body into a BookAuthorization,
 * which goes to the result listener. When a cache is supplied, its fetch method converts the body.
 * Otherwise the body is parsed as XML here. Parse failures are rethrown unchecked, not reported as
 * a network error.
 */
package drm.license;

import source.PageSource;
import app.http.AsyncCallbacks;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.NetworkResponse;
import text.parse.PositionalException;
import auth.request.JsonRequest;
import runtime.Checks;

import java.io.IOException;

public final class AuthorizationRequest extends JsonRequest {
   public final AuthorizationCache cache;
   public final ResultCallback<BookAuthorization> listener;

   public AuthorizationRequest(String url, AuthorizationCache cache, ResultCallback<BookAuthorization> listener, ResultErrorCallback errorListener) {
      super(0, url, errorListener);
      Checks.checkNotNullParameter(listener, "listener");
      Checks.checkNotNull(url);
      this.setAccept("application/x-pdtbao+xml");
      shouldCache = false;
      this.cache = cache;
      this.listener = listener;
   }

   @Override
   public final AsyncCallbacks<BookAuthorization> parseNetworkResponse(NetworkResponse response) {
      AuthorizationCache cache = this.cache;
      // Without a cache, the body goes straight to the XML authorization parser.
      if (cache == null) {
         try {
            // Keeps the IOException handler valid; nothing below declares it.
            if (false) {
               throw (IOException) null;
            }
            BookAuthorization authorization = BookAuthorization.AuthorizationParser.parse(new PageSource(response.getBody()));
            return new AsyncCallbacks<>(authorization);
         } catch (IOException e) {
            throw new RuntimeException(e);
         } catch (PositionalException e) {
            throw new RuntimeException(e);
         }
      } else {
         // With a cache, its fetch method alone decides how the body becomes an authorization.
         return new AsyncCallbacks<>(cache.fetch(response.getBody()));
      }
   }

   @Override
   public final void deliverResponse(Object response) {
      BookAuthorization authorization = (BookAuthorization) response;
      // A null result fails here, before the listener is called.
      Checks.checkNotNullParameter(authorization, "response");
      this.listener.onResult(authorization);
   }
}
