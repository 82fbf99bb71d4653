/*
 * Holds a key name, an alternative key name and the decoded bytes of an encrypted key, parsed from
 * an XML key document. The parser steps through pull-parser events. It takes the first KeyName
 * start tag as the key name and any later one as the alternative. It Base64-decodes the text of a
 * CipherValue element. parseKeyName serves both KeyName cases and consumes events up to the
 * KeyName end tag, so the outer loop advances from there.
 */
package drm.license;

import codec.Base64Decoder;
import io.ReaderSource;
import text.parse.HtmlParser;
import text.parse.PositionalException;
import runtime.Checks;

public final class EncryptedKey {
   public final String keyName;
   public final String altKeyName;
   public final byte[] cipherValue;

   public EncryptedKey(String keyName, String altKeyName, byte[] cipherValue) {
      this.keyName = keyName;
      this.altKeyName = altKeyName;
      this.cipherValue = cipherValue;
   }

   public static final class EncryptedKeyParser {
      // Event types: 1 = end of document, 2 = start tag, 3 = end tag, 4 = text.
      public static final EncryptedKey parse(ReaderSource source) throws PositionalException {
         HtmlParser parser = new HtmlParser();
         parser.setNamespaceAware(true);
         parser.setInput(source);
         int eventType = parser.eventType;
         String keyName = null;
         String altKeyName = null;
         byte[] cipherValue = null;

         while (true) {
            if (eventType == 2) {
               String namespace = parser.namespace;
               String name = parser.name;
               if (Checks.areEqual("http://www.w3.org/2000/09/xmldsig#", namespace)
                  && Checks.areEqual("KeyName", name)) {
                  // The first KeyName fills keyName and every later one overwrites altKeyName, so
                  // with three KeyName elements the third becomes the alternative.
                  if (keyName == null) {
                     keyName = EncryptedKeyParser.parseKeyName(parser);
                  } else {
                     altKeyName = EncryptedKeyParser.parseKeyName(parser);
                  }
               } else if (Checks.areEqual("http://www.w3.org/2000/09/xmldenc#", namespace)
                  && Checks.areEqual("CipherValue", name)) {
                  // Starts on the CipherValue start tag; text events overwrite cipherText until
                  // the matching end tag.
                  int innerType = parser.eventType;

                  String cipherText = null;
                  while (true) {
                     if (innerType != 3) {
                        if (innerType == 4) {
                           cipherText = parser.getText();
                        }
                     } else {
                        String innerNamespace = parser.namespace;
                        String innerName = parser.name;
                        if (Checks.areEqual("http://www.w3.org/2000/09/xmldenc#", innerNamespace)
                           && Checks.areEqual("CipherValue", innerName)) {
                           break;
                        }
                     }

                     innerType = parser.next();
                     if (innerType == 1) {
                        break;
                     }
                  }

                  // A later CipherValue replaces the bytes from an earlier one.
                  cipherValue = Base64Decoder.decode(cipherText);
               }
            }

            eventType = parser.next();
            if (eventType == 1) {
               // The result is assembled only at end of document.
               return new EncryptedKey(keyName, altKeyName, cipherValue);
            }
         }
      }

      /**
       * Returns the last text seen before the KeyName end tag, or null if there was none. Reaching
       * end of document also returns what has been read so far.
       */
      public static final String parseKeyName(HtmlParser parser) {
         int eventType = parser.eventType;
         String keyName = null;

         while (true) {
            if (eventType != 3) {
               if (eventType == 4) {
                  keyName = parser.getText();
               }
            } else {
               String namespace = parser.namespace;
               String name = parser.name;
               if (Checks.areEqual("http://www.w3.org/2000/09/xmldsig#", namespace)
                  && Checks.areEqual("KeyName", name)) {
                  return keyName;
               }
            }

            eventType = parser.next();
            if (eventType == 1) {
               return keyName;
            }
         }
      }
   }
}
