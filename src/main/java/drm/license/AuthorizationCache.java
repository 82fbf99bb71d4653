/*
 * Lookup, removal and body-to-authorization parsing for book authorizations, keyed by URL.
 */
package drm.license;

public interface AuthorizationCache {
   boolean isCached(String url);

   BookAuthorization getCached(String url);

   void remove(String url);

   BookAuthorization fetch(String body);
}
