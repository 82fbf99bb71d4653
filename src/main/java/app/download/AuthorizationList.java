/*
 * Reads a JSON object whose "items" array holds authorization objects and collects them in order
 * through Authorization.Parser; every other key is skipped.
 */
package app.download;

import java.util.ArrayList;
import json.JsonReader;
import runtime.Checks;

public final class AuthorizationList {
    public final ArrayList<Authorization> authorizations;

    public AuthorizationList(ArrayList<Authorization> arrayList) {
        // Copies the list so later changes to the caller's list don't reach this one.
        this.authorizations = new ArrayList<>(arrayList);
    }

    public static final class Parser {
        public static AuthorizationList parse(JsonReader jsonReader) {
            ArrayList arrayList = new ArrayList();
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                // Without an "items" key the result is an empty list. One malformed element ends
                // the whole parse with the exception from Authorization.Parser.
                if (Checks.areEqual(jsonReader.nextName(), "items")) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        arrayList.add(Authorization.Parser.parse(jsonReader));
                    }
                    jsonReader.endArray();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            return new AuthorizationList(arrayList);
        }
    }
}
