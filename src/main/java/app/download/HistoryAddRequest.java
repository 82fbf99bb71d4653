/*
 * Sends a title and URL as request parameters to a fixed history endpoint, asking for JSON back.
 * The reply body is ignored, and failures go to the error callback handed to the superclass.
 */
package app.download;

import auth.request.JsonRequest;
import java.util.HashMap;
import java.util.Map;
import app.http.AsyncCallbacks;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.NetworkResponse;

/** The HistoryAddRequest class asks the server to save the title and URL pair in the
 *  user's history.
 */
public final class HistoryAddRequest extends JsonRequest
{
    public final HashMap<String, String> params;      
    public final ResultCallback<Void> listener;

    public HistoryAddRequest(String linkName, String linkUrl, LinkResolver.VoidListener listener, 
        LinkResolver.NoOpErrorListener errorCallback)
    {
        super(1, "https://secure.portal.example/history/add", errorCallback);
        setAccept("application/json");
        shouldCache = false;
        params = new HashMap<String, String>();
        params.put("title", linkName);
        params.put("url", linkUrl);         
        this.listener = listener;
    }

    @Override
    public Map<String,String> getParams() {
        // Returns the field itself rather than a copy, so later changes to params are visible to
        // callers.
        return params;
    }

    @Override
    public AsyncCallbacks<Void> parseNetworkResponse(NetworkResponse response) {
        // the reply carries no data
        return new AsyncCallbacks<Void>((Void) null);
    }

    @Override
    public void deliverResponse(Object response) {
        // The listener receives null on every success, because parseNetworkResponse wraps no data.
        listener.onResult((Void) response);        
    }            
}
