package auth.request;

import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.ErrorEvent;
import app.http.Request;
import app.http.NetworkResponse;
import json.JsonReader;
import kotlin.text.StringsKt;

public abstract class JsonRequest<T> extends Request<T> {

    public JsonRequest(int method, String url, ResultErrorCallback callback) {
        super(method, url, callback);
    }

    // A JSON error body may describe a detour or an action; otherwise the error is kept as is.
    @Override
    public final ErrorEvent parseNetworkError(ErrorEvent event) {
        final NetworkResponse networkResponse = event.response;
        if (networkResponse != null) {
            String contentType = networkResponse.headers.get("Content-Type");
            // Case-sensitive substring test, so application/json and application/problem+json both
            // qualify. A response without a Content-Type keeps its error as is.
            if (contentType != null && StringsKt.indexOf(contentType, "json", 0, false) >= 0) {
                try {
                    JsonReader reader = new JsonReader(networkResponse.getBody());
                    // Detour is tried first because it needs three fields while an action needs
                    // only error, so a detour body would also parse as an action. Each attempt
                    // reads the content afresh.
                    return DetourResponse.Parser.parse(reader, networkResponse);
                } catch (Exception e) {
                }

                try {
                    JsonReader reader = new JsonReader(networkResponse.getBody());
                    return ActionResponse.Parser.parse(reader, networkResponse);
                } catch (Exception e) {
                }
            }
        }

        // Reached for non-JSON bodies and whenever both parses fail; the original event is
        // returned unchanged.
        return event;
    }
}
