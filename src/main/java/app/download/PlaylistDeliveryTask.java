/*
 * Runnable that LinkResolver.resolve hands to DownloadManager.fetchIndex for the downloads link
 * when recurse is false. When run, it builds the same page as PlaylistDelivery from buildLinkList
 * and passes it to the listener.
 */
package app.download;

import app.http.AsyncCallbacks.ResultCallback;

/** The PlaylistDeliveryTask builds the downloads page when run by the download manager. */
public final class PlaylistDeliveryTask implements Runnable
{
    public final ResultCallback<Object> listener;
    public final MediaItem link;
    public final LinkResolver resolver;

    public PlaylistDeliveryTask(LinkResolver resolver, MediaItem link, ResultCallback listener)
    {
        this.listener = listener;
        this.link = link;            
        this.resolver = resolver;
    }

    @Override
    public void run()  {
        LinkPage page = new LinkPage(link.name, link.url, null, LinkResolver.buildLinkList(resolver)); 
        listener.onResult(page);
    }
}
