package media.style;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;

public final class MediaStyleBuilder extends NotificationCompat.Style {

    /**
     * Indices of the actions shown in the compact view, or null.
     */
    public int[] compactViewIndices = null;

    /**
     * The media session token attached to the style.
     */
    public MediaSessionCompat.Token sessionToken;

    /**
     * Applies this style to the target {@link NotificationBuilderWithBuilderAccessor}.
     *
     * @param helper The target {@link NotificationBuilderWithBuilderAccessor} to apply this style
     */
    @Override
    public final void apply(final NotificationBuilderWithBuilderAccessor helper) {
        // A fresh platform style is built on every call, so any change to the indices or token
        // shows up on the next apply.
        Notification.MediaStyle style = MediaStyleApi.fillInMediaStyle(MediaStyleApi.createMediaStyle(), compactViewIndices, sessionToken);
        MediaStyleApi.setMediaStyle(helper.getBuilder(), style);
    }

    /**
     * Nothing to release or stop: this style only keeps the indices and token, and apply reads
     * them each time.
     */
    public final void onRelease() {
    }

    public final void onStop() {
    }
}
