package media.style;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * The platform Notification.MediaStyle calls that MediaStyleBuilder makes.
 */
final class MediaStyleApi {
    private MediaStyleApi() {
    }

    static Notification.MediaStyle createMediaStyle() {
        return new Notification.MediaStyle();
    }

    /** Null indices or a null token leave that part of the style unset. */
    static Notification.MediaStyle fillInMediaStyle(
            Notification.MediaStyle style, int[] compactViewIndices, MediaSessionCompat.Token token) {
        if (compactViewIndices != null) {
            style.setShowActionsInCompactView(compactViewIndices);
        }
        if (token != null) {
            style.setMediaSession((MediaSession.Token) token.getToken());
        }
        return style;
    }

    static void setMediaStyle(Notification.Builder builder, Notification.MediaStyle style) {
        builder.setStyle(style);
    }
}
