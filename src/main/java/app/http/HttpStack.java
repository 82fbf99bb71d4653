package app.http;

import java.util.HashMap;
import network.HttpClient;

/**
 * additionalHeaders is a plain HashMap, so unlike Request.headers its keys are case-sensitive.
 */
public interface HttpStack {
    /**
     * Performs an HTTP request with the given additional headers.
     */
    public HttpClient.CancelFlag performRequest(Request<?> request, HashMap<String, String> additionalHeaders);
}
