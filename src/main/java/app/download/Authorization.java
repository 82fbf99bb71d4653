/*
 * Holds one download authorization read from a JSON object: a URL, an authorization URL, an
 * encrypted-file URL and an optional expiry. Parser.parse consumes exactly one object from the
 * reader. It builds the value only when all three URLs were found.
 */
package app.download;

import adapters.JsonAdapters;
import java.io.Serializable;
import java.util.Date;
import json.JsonReader;

public final class Authorization implements Serializable {
    public final String authorizationUrl;
    public final String encryptedFileUrl;
    /**
     * Null when the JSON object has no "expiration" key.
     */
    public final Date expiration;
    public final String url;

    public Authorization(String str, String str2, String str3, Date date) {
        this.url = str;
        this.authorizationUrl = str2;
        this.encryptedFileUrl = str3;
        this.expiration = date;
    }

    public static final class Parser {
        /**
         * Reads the object the reader is positioned on. Unknown keys are skipped, so extra fields
         * in the reply do no harm.
         */
        public static Authorization parse(JsonReader jsonReader) {
            jsonReader.beginObject();
            String str = null;
            String str2 = null;
            String str3 = null;
            Date date = null;
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                if (nextName == null) {
                    jsonReader.skipValue();
                } else {
                    switch (nextName) {
                        // Both this key and "pdtb_authorization_url" fill the same value; if one
                        // object carries both, whichever comes later in the object wins.
                        case "authorization_object_url":
                            str2 = jsonReader.nextString();
                            break;
                        case "encrypted_file_url":
                            str3 = jsonReader.nextString();
                            break;
                        case "expiration":
                            String expirationText = app.AppHelpers.nextStringOrNull(jsonReader);
                            date = expirationText == null ? null : JsonAdapters.DateAdapter.get().parse(expirationText);
                            break;
                        case "pdtb_authorization_url":
                            str2 = jsonReader.nextString();
                            break;
                        case "url":
                            str = jsonReader.nextString();
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                }
            }
            jsonReader.endObject();
            // Expiration is the only optional field. A missing url, authorization URL or
            // encrypted-file URL ends in IllegalArgumentException, and that happens only after the
            // whole object has been consumed.
            if (str != null && str2 != null && str3 != null) {
                return new Authorization(str, str2, str3, date);
            }
            throw new IllegalArgumentException();
        }
    }
}
