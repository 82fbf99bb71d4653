package adapters;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/** Dates in JSON: ISO-8601 text with a UTC offset, for example 2026-12-16T14:00:00+01:00. */
public final class JsonAdapters {
    private JsonAdapters() {
    }

    /** How dates are written: the time zone in use. */
    public static final class DateOptions {
        public final ZoneId zone;

        public DateOptions(ZoneId zone) {
            this.zone = zone;
        }

        /** The options in force now: the default time zone. */
        public static DateOptions current() {
            return new DateOptions(ZoneId.systemDefault());
        }
    }

    public static String formatDate(DateOptions options, Date date) {
        return OffsetDateTime.ofInstant(date.toInstant(), options.zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** Reads dates in any offset; malformed text throws DateTimeParseException. */
    public static final class DateAdapter {
        private static final DateAdapter INSTANCE = new DateAdapter();

        public static DateAdapter get() {
            return INSTANCE;
        }

        public Date parse(String text) {
            return Date.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        }
    }
}
