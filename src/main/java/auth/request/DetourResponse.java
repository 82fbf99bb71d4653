/*
 * An error event for a detour, which carries a title and URL in place of the action fields; the
 * constructor leaves the action fields null. JsonRequest tries this parser first, so a JSON error
 * body with all three keys (error, detour_title and detour_url) becomes a DetourResponse instead
 * of a plain ActionResponse.
 */
package auth.request;

import app.http.NetworkResponse;
import json.JsonReader;

import java.io.IOException;

public final class DetourResponse extends ActionResponse {

    public final String detourTitle;
    public final String detourUrl;

    public DetourResponse(String errorDescription, String detourTitle, String detourUrl,
                          NetworkResponse networkResponse) {
        super(errorDescription, null, null, networkResponse);
        this.detourTitle = detourTitle;
        this.detourUrl = detourUrl;
    }

    public static final class Parser {

        public static DetourResponse parse(JsonReader reader,
                                           NetworkResponse networkResponse) throws IOException {
            String errorDescription = null;
            String detourTitle = null;
            String detourUrl = null;

            // Uses the same reading rules as ActionResponse.Parser: unknown keys are skipped and
            // the last duplicate wins.
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "error":
                        errorDescription = reader.nextString();
                        break;
                    case "detour_title":
                        detourTitle = reader.nextString();
                        break;
                    case "detour_url":
                        detourUrl = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();

            // All three keys are required. A body with only error and detour_title throws here,
            // and JsonRequest then falls back to ActionResponse.Parser on a fresh reader.
            if (errorDescription == null || detourTitle == null || detourUrl == null) {
                throw new IllegalArgumentException();
            }
            return new DetourResponse(errorDescription, detourTitle, detourUrl,
                    networkResponse);
        }
    }
}
