/*
 * Holds the authorization URL and encrypted-file URL returned for a book, and parses them from a
 * JSON object. The parser reads each name in turn and keeps three string values. It skips every
 * other value, then requires all three strings to be present.
 */
package drm.license;

import json.JsonReader;

import java.io.Serializable;

public final class BookUrls implements Serializable {
   public final String authorizationUrl;
   public final String encryptedFileUrl;

   /**
    * The url argument is required by the parser but not stored.
    */
   public BookUrls(String url, String authorizationUrl, String encryptedFileUrl) {
      this.authorizationUrl = authorizationUrl;
      this.encryptedFileUrl = encryptedFileUrl;
   }

   public static final class BookUrlsParser {
      public static final BookUrls parse(JsonReader source) {
         source.beginObject();
         String url = null;
         String authorizationUrl = null;
         String encryptedFileUrl = null;

         while (source.hasNext()) {
            String name = source.nextName();
            switch (name) {
            // Either key name supplies the authorization URL; if both appear, the later one wins.
            case "pdtb_authorization_url":
            case "authorization_object_url":
               authorizationUrl = source.nextString();
               continue;
            case "url":
               url = source.nextString();
               continue;
            case "encrypted_file_url":
               encryptedFileUrl = source.nextString();
               continue;
            // Unknown names fall through to skipValue. The known cases have already consumed their
            // value and continue past it.
            default:
               break;
            }

            source.skipValue();
         }

         source.endObject();
         // A missing url, authorization URL or encrypted file URL each raises the same
         // IllegalArgumentException.
         if (url == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
         } else {
            if (authorizationUrl == null) {
               throw new IllegalArgumentException("Required value was null.".toString());
            } else {
               if (encryptedFileUrl == null) {
                  throw new IllegalArgumentException("Required value was null.".toString());
               } else {
                  return new BookUrls(url, authorizationUrl, encryptedFileUrl);
               }
            }
         }
      }
   }
}
