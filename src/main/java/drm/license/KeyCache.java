/*
 * Single-slot store for an encrypted key that can also build one from a response body.
 */
package drm.license;

public interface KeyCache {
   boolean isCached();

   EncryptedKey getKey(String body);

   void remove();

   EncryptedKey get();
}
