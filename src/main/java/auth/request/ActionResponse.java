/*
 * An error event that carries a server error description plus an optional action name and URL,
 * which the nested parser reads from a JSON object. JsonRequest tries this parser after
 * DetourResponse's, so a JSON error body with an "error" key but no complete detour ends up here.
 */
package auth.request;

import app.http.ErrorEvent;
import app.http.NetworkResponse;
import json.JsonReader;

import java.io.IOException;

public class ActionResponse extends ErrorEvent {

    public final String actionName;
    public final String actionUrl;

    public ActionResponse(String errorDescription, String actionName, String actionUrl,
                          NetworkResponse networkResponse) {
        super(errorDescription, networkResponse);
        this.actionName = actionName;
        this.actionUrl = actionUrl;
    }

    public static final class Parser {

        public static ActionResponse parse(JsonReader reader,
                                           NetworkResponse networkResponse) throws IOException {
            String errorDescription = null;
            String actionName = null;
            String actionUrl = null;

            // Reads exactly one object. Keys other than error, action_name and action_url are
            // skipped, and a repeated key keeps its last value.
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "error":
                        errorDescription = reader.nextString();
                        break;
                    case "action_name":
                        actionName = reader.nextString();
                        break;
                    case "action_url":
                        actionUrl = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();

            // Only error is required. {"error":"x"} yields a response with null action fields,
            // while a body without it throws, so JsonRequest keeps its original error event.
            if (errorDescription == null) {
                throw new IllegalArgumentException();
            }
            return new ActionResponse(errorDescription, actionName, actionUrl,
                    networkResponse);
        }
    }
}
