package app.http;

import java.util.HashMap;

/**
 * additionalHeaders is a plain HashMap, so unlike Request.headers its keys are case-sensitive.
 */
public interface HttpStack {
    /**
     * Queues an HTTP request with the given additional headers.
     */
    public net.HttpStack.CancelFlag enqueue(Request<?> request, HashMap<String, String> additionalHeaders);
}
