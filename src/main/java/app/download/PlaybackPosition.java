/*
 * Holds a playback position and duration, with an optional timestamp and sequence member URL, and
 * converts it to and from JSON. The write method emits the optional fields only when they are set.
 * The nested reader accepts the same keys in any order and skips keys it does not know.
 */
package app.download;

import adapters.JsonAdapters;
import java.io.IOException;
import java.util.Date;
import json.JsonWriter;
import json.JsonReader;

public final class PlaybackPosition {
    public final Date timestamp;
    public final String sequenceMemberUrl;
    /**
     * Position and duration are -1 when the reader builds them from JSON that lacks those keys.
     */
    public final int position;
    public final int duration;

    public PlaybackPosition(Date timestamp, int position, int duration) {
        this.timestamp = timestamp;
        this.sequenceMemberUrl = null;
        this.position = position;
        this.duration = duration;
    }

    public PlaybackPosition(Date timestamp, String sequenceMemberUrl, int position, int duration) {
        this.timestamp = timestamp;
        this.sequenceMemberUrl = sequenceMemberUrl;
        this.position = position;
        this.duration = duration;
    }

    /**
     * Writes one JSON object; timestamp and sequence_member_url are omitted when null, while
     * position and duration are always written.
     */
    public final void write(JsonWriter writer) throws IOException {
        writer.beginObject();
        Date timestamp = this.timestamp;
        if (timestamp != null) {
            writer.name("timestamp");
            // The timestamp is always written as a formatted string, although the reader also
            // accepts a numeric timestamp.
            writer.value(JsonAdapters.formatDate(JsonAdapters.DateOptions.current(), timestamp));
        }
        String sequenceMemberUrl = this.sequenceMemberUrl;
        if (sequenceMemberUrl != null) {
            writer.name("sequence_member_url");
            writer.value(sequenceMemberUrl);
        }
        writer.name("position");
        writer.value(this.position);
        writer.name("duration");
        writer.value(this.duration);
        writer.endObject();
    }

    public static final class PlaybackPositionReader {
        /**
         * Reads one JSON object from the reader's current position and consumes it through
         * endObject.
         */
        public static PlaybackPosition read(JsonReader reader) {
            reader.beginObject();
            Date date = null;
            String str = null;
            // -1 marks a field that the object did not contain.
            int position = -1;
            int duration = -1;
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name != null) {
                    switch (name) {
                        case "duration":
                            // a null duration leaves it unset
                            if (reader.peek() == 9) {
                                reader.nextNull();
                                duration = -1;
                                continue;
                            }
                            duration = reader.nextInt();
                            continue;
                        case "timestamp":
                            // numeric timestamps are given in seconds
                            if (reader.peek() == 7) {
                                // Seconds are scaled to milliseconds, so 90 becomes a Date 90000
                                // ms after the epoch.
                                date = new Date(reader.nextLong() * 1000);
                                continue;
                            }
                            date = JsonAdapters.DateAdapter.get().parse(reader.nextString());
                            continue;
                        case "position":
                            position = reader.nextInt();
                            continue;
                        case "sequence_member_url":
                            str = app.AppHelpers.nextStringOrNull(reader);
                            continue;
                        default:
                            break;
                    }
                }
                // Reached for a null name or an unrecognized key; its value is discarded so the
                // loop stays aligned on the next name.
                reader.skipValue();
            }
            reader.endObject();
            // Uses the four-argument constructor so that a missing sequence member URL stays null.
            return new PlaybackPosition(date, str, position, duration);
        }
    }
}
