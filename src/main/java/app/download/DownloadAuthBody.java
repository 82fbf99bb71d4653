/*
 * Holds a user key and a list of URLs and writes them as one JSON object,
 * {"user_key":...,"urls":[...]}.
 */
package app.download;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import json.JsonWriter;

public final class DownloadAuthBody {
    public final String userKey;
    public final ArrayList<String> urls;

    public DownloadAuthBody(ArrayList<String> arrayList, String str) {
        this.userKey = str;
        // A copy, so the URLs written are those present at construction.
        this.urls = new ArrayList<>(arrayList);
    }

    public final void writeJson(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        // A null key leaves the field out entirely rather than writing null. An empty URL list
        // still writes "urls":[].
        if (this.userKey != null) {
            jsonWriter.name("user_key");
            jsonWriter.value(this.userKey);
        }
        jsonWriter.name("urls");
        jsonWriter.beginArray();
        Iterator<String> it = this.urls.iterator();
        while (it.hasNext()) {
            jsonWriter.value(it.next());
        }
        jsonWriter.endArray();
        jsonWriter.endObject();
    }
}
