/*
 * Decides how a failed content request ends, and always clears the resolver's loading flag first.
 * A 403 status becomes a ForbiddenError result; otherwise a cached copy of the page goes to the
 * sequence callback. The error is forwarded to the error listener only when neither case applies.
 */
package app.download;

import auth.request.ActionResponse;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.ErrorEvent;

/** The ResolveErrorHandler is wired into the content request associated with a sequence link
 *  to process error responses from the server. */
public final class ResolveErrorHandler implements ResultErrorCallback
{
    public final ResultCallback<Object> listener, successListener;
    public final ResultErrorCallback errorListener;
    public final String url;        
    public final LinkResolver owner;

    public ResolveErrorHandler(LinkResolver owner, ResultCallback successListener,  
        MediaItem originalLink, String url, SequenceResultCallback listener, 
        ResultErrorCallback errorListener)
    {
        this.owner = owner;
        this.successListener = successListener;            
        this.listener = listener;
        this.url = url;
        this.errorListener = errorListener;
    }
    
    @Override
    public void onError(ErrorEvent error) {
        owner.loading = false;
        // Errors that are ActionResponse instances, or that carry no response, skip the status
        // check.
        if (error != null && !(error instanceof ActionResponse) && error.response != null) {                
            if (error.response.statusCode == 403) {
                successListener.onResult(new LinkResolver.ForbiddenError());
                return;
            }
        }
        // fall back to a locally stored copy of the page
        if (error == null || !(error instanceof ActionResponse)) {
            LinkStore cache = owner.downloadCache;
            if (cache != null && cache.has(url)) {
                listener.onResult(cache.get(url));
                return;
            }
        }
        // Reached for ActionResponse errors, and for other errors with no cached page for url; the
        // error may be null here.
        errorListener.onError(error);
    }
}
