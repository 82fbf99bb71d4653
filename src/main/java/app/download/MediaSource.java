/*
 * Immutable, serializable record. Its constructor rejects a null type, source name or URL with
 * IllegalArgumentException, checking them in that order, so every built instance has all three
 * fields set.
 */
package app.download;

import java.io.Serializable;

/** The MediaSource class holds the type, source name and URL of a media source. */
public final class MediaSource implements Serializable
{
    public final String type;
    public final String sourceName;
    public final String url;

    public MediaSource(String type, String sourceName, String url)
    {
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (sourceName == null) {
            throw new IllegalArgumentException("sourceName cannot be null");
        }
        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        }
        this.type = type;
        this.sourceName = sourceName;
        this.url = url;
    }
}
