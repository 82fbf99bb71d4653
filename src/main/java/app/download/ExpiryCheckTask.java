package app.download;

import java.util.Date;

/** The ExpiryCheckTask reloads a queued item from the download store and checks that its
 *  download authorization is present and has not expired before the item is played.
 */
public final class ExpiryCheckTask implements Runnable
{
    public final PlaylistPlayer owner;
    public final int index;
    public final QueueEntry link;
    public final Date checkedAt;

    public ExpiryCheckTask(PlaylistPlayer owner, QueueEntry link, Date checkedAt, int index)
    {
        this.owner = owner;
        this.link = link;
        this.checkedAt = checkedAt;
        this.index = index;
    }
    
    @Override
    public void run() {            
        // pendingFetch is cleared first, on every path.
        owner.pendingFetch = null;
        MediaItem mediaItem = owner.resolver.mStore.getOrCreate(link.item);
        // A missing entry (the item was removed meanwhile) or authorization stops the player and sets the error text before the state change
        // is announced.
        if (mediaItem == null || mediaItem.downloadAuthorization == null) {
            owner.stopPlayer();
            owner.error = "You are no longer authorized to play this content.";
            owner.notifyStateChanged();
            return;
        }
        Date expiration = mediaItem.downloadAuthorization.expiration;
        // Expiry is measured against checkedAt, the time given when the task was created, not the
        // time it runs. At or past the expiration the item stops. A null expiration never expires.
        if (expiration != null && checkedAt.getTime() >= expiration.getTime()) {
            owner.stopPlayer();
            owner.error = "This content is currently unavailable because it has been too long since you've run Audiora with an Internet connection. Please connect to the Internet and try again.";
            owner.notifyStateChanged();
            return;                    
        }
        owner.prepareUrl(owner.resolver.buildLinkUrl(link.item), index);
    }
}
