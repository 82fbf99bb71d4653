package app.download;

import app.http.AsyncCallbacks.ResultCallback;

/** The RecentLinksTask reads the page of a downloaded sequence from the local link store
 *  and passes it to the listener. */
public final class RecentLinksTask implements Runnable
{
    public final LinkResolver resolver;
    public final MediaItem link;
    public final ResultCallback<Object> listener;

    public RecentLinksTask(LinkResolver resolver, MediaItem link, SequenceResultCallback listener)
    {
        this.listener = listener;
        this.link = link;
        this.resolver = resolver;
    }

    @Override
    public void run()
    {            
        // resolve() checks has(url) before scheduling this task. The store is read again when the
        // task runs.
        LinkPage page = resolver.downloadCache.get(link.url);
        listener.onResult(page);        
    }        
}
