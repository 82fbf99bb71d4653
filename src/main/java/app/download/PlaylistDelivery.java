/*
 * Runnable that LinkResolver.resolve schedules for the downloads link when recurse is true. When
 * run, it wraps the sorted items from buildLinkList in a LinkPage named after the link and passes
 * that page to the listener.
 */
package app.download;

import app.http.AsyncCallbacks.ResultCallback;

/** The PlaylistDelivery task builds the downloads page when run by the scheduler.
 */
public final class PlaylistDelivery implements Runnable
{
    public final ResultCallback<Object> listener;
    public final MediaItem link;
    public final LinkResolver resolver;
    
    public PlaylistDelivery(LinkResolver resolver, MediaItem link, ResultCallback listener)
    {
        this.listener = listener;
        this.link = link;
        this.resolver = resolver;
    }

    @Override
    public void run() {            
        LinkPage page = new LinkPage(link.name, link.url, null, LinkResolver.buildLinkList(resolver));
        listener.onResult(page);            
    }
}
