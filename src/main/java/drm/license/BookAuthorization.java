/*
 * Holds a book's uid, the name of the key protecting its content key, and the content key bytes
 * decoded from Base64. The nested parser steps through a namespace-aware pull parser event by
 * event. It reacts only to start tags for Book, KeyInfo and ContentKey in their expected
 * namespaces and ignores everything else. Each of those starts a nested loop that consumes events
 * up to the matching end tag, and the outer loop then resumes from there. Values the document does
 * not supply stay null in the returned object.
 */
package drm.license;

import codec.Base64Decoder;
import source.CharSource;
import text.parse.HtmlParser;
import text.parse.PositionalException;
import runtime.Checks;

public final class BookAuthorization {
   public final String uid;
   public final String keyName;
   /**
    * Raw bytes from the CipherValue inside ContentKey, or null when none was read.
    */
   public final byte[] contentKey;

   public BookAuthorization(String uid, String keyName, byte[] contentKey) {
      this.uid = uid;
      this.keyName = keyName;
      this.contentKey = contentKey;
   }

   public static final class AuthorizationParser {
      // Event types: 1 = end of document, 2 = start tag, 3 = end tag, 4 = text.
      public static final BookAuthorization parse(CharSource source) throws PositionalException {
         HtmlParser parser = new HtmlParser();
         parser.setNamespaceAware(true);
         parser.setInput(source);
         // The first event examined is whatever is current after setInput; the loop advances only
         // at its end.
         int eventType = parser.eventType;
         String uid = null;
         String keyName = null;
         byte[] contentKey = null;

         while (true) {
            if (eventType == 2) {
               String namespace = parser.namespace;
               String name = parser.name;
               if (Checks.areEqual("http://www.daisy.org/DRM/2005/BookAuthorization", namespace) && Checks.areEqual("Book", name)) {
                  // Only the uid attribute is taken here; the Book element's children are still
                  // visited by the outer loop.
                  uid = parser.getAttribute("uid");
               } else if (Checks.areEqual("http://www.w3.org/2000/09/xmldsig#", namespace) && Checks.areEqual("KeyInfo", name)) {
                  // The loop starts on the KeyInfo start tag itself, so its first pass sees a
                  // start tag that is not KeyName and just advances.
                  int innerType = parser.eventType;
                  // Reset so that a later KeyInfo with no KeyName leaves null rather than an
                  // earlier name.
                  keyName = null;

                  while (true) {
                     if (innerType != 2) {
                        if (innerType == 3) {
                           String innerNamespace = parser.namespace;
                           String innerName = parser.name;
                           if (Checks.areEqual("http://www.w3.org/2000/09/xmldsig#", innerNamespace) && Checks.areEqual("KeyInfo", innerName)) {
                              // Stops on the KeyInfo end tag; the outer loop's next call moves
                              // past it.
                              break;
                           }
                        }
                     } else {
                        String innerNamespace = parser.namespace;
                        String innerName = parser.name;
                        if (Checks.areEqual("http://www.w3.org/2000/09/xmldsig#", innerNamespace) && Checks.areEqual("KeyName", innerName)) {
                           int nameType = parser.eventType;
                           keyName = null;

                           while (true) {
                              if (nameType != 3) {
                                 if (nameType == 4) {
                                    // Each text event overwrites keyName, so the value is the last
                                    // text seen before the KeyName end tag.
                                    keyName = parser.getText();
                                 }
                              } else {
                                 String endNamespace = parser.namespace;
                                 String endName = parser.name;
                                 if (Checks.areEqual("http://www.w3.org/2000/09/xmldsig#", endNamespace) && Checks.areEqual("KeyName", endName)) {
                                    break;
                                 }
                              }

                              nameType = parser.next();
                              // End of document also stops this loop, leaving keyName as read so
                              // far.
                              if (nameType == 1) {
                                 break;
                              }
                           }
                        }
                     }

                     innerType = parser.next();
                     if (innerType == 1) {
                        break;
                     }
                  }
               } else if (Checks.areEqual("http://www.daisy.org/DRM/2005/BookAuthorization", namespace) && Checks.areEqual("ContentKey", name)) {
                  int innerType = parser.eventType;
                  // Reset so that a ContentKey with no CipherValue yields null.
                  contentKey = null;

                  while (true) {
                     if (innerType != 2) {
                        if (innerType == 3) {
                           String innerNamespace = parser.namespace;
                           String innerName = parser.name;
                           if (Checks.areEqual("http://www.daisy.org/DRM/2005/BookAuthorization", innerNamespace) && Checks.areEqual("ContentKey", innerName)) {
                              break;
                           }
                        }
                     } else {
                        String innerNamespace = parser.namespace;
                        String innerName = parser.name;
                        // Only an xmlenc CipherValue inside ContentKey is read; other children are
                        // passed over.
                        if (Checks.areEqual("http://www.w3.org/2001/04/xmlenc#", innerNamespace) && Checks.areEqual("CipherValue", innerName)) {
                           int nameType = parser.eventType;
                           String cipherText = null;

                           while (true) {
                              if (nameType != 3) {
                                 if (nameType == 4) {
                                    cipherText = parser.getText();
                                 }
                              } else {
                                 String endNamespace = parser.namespace;
                                 String endName = parser.name;
                                 if (Checks.areEqual("http://www.w3.org/2001/04/xmlenc#", endNamespace) && Checks.areEqual("CipherValue", endName)) {
                                    break;
                                 }
                              }

                              nameType = parser.next();
                              if (nameType == 1) {
                                 break;
                              }
                           }

                           // The Base64 text of the CipherValue becomes the content key bytes.
                           contentKey = Base64Decoder.decode(cipherText);
                        }
                     }

                     innerType = parser.next();
                     if (innerType == 1) {
                        break;
                     }
                  }
               }
            }

            eventType = parser.next();
            if (eventType == 1) {
               // The result is built only once the parser reports end of document.
               return new BookAuthorization(uid, keyName, contentKey);
            }
         }
      }
   }
}
