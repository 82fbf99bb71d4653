/*
 * Wraps every call on the platform reader in read(), so callers step through tokens without try
 * blocks and only ever see JsonException. Both public constructors end in the one private
 * constructor that takes a Reader; a CharSource is adapted there through asReader().
 */
package json;

import android.util.JsonToken;

import errors.JsonException;
import source.CharSource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Pull reader over android.util.JsonReader. Malformed or unexpected JSON raises the unchecked
 * JsonException; peek() gives the token's ordinal + 1 (1 BEGIN_ARRAY ... 7 NUMBER, 9 NULL).
 */
public final class JsonReader {
    public final android.util.JsonReader reader;

    public JsonReader(String json) throws IOException {
        this(new StringReader(json));
    }

    public JsonReader(final CharSource source) {
        this(source.asReader());
    }

    private JsonReader(Reader reader) {
        this.reader = new android.util.JsonReader(reader);
    }

    private interface Step<T> {
        T run() throws IOException;
    }

    /**
     * One catch serves every method: the platform's checked IOException and its
     * IllegalStateException, thrown when a call meets the wrong token, both become JsonException;
     * void calls return null only to fit Step.
     */
    private static <T> T read(Step<T> step) {
        try {
            return step.run();
        } catch (IOException | IllegalStateException e) {
            throw new JsonException(e);
        }
    }

    public void beginObject() {
        read(() -> { reader.beginObject(); return null; });
    }

    public void endObject() {
        read(() -> { reader.endObject(); return null; });
    }

    public void beginArray() {
        read(() -> { reader.beginArray(); return null; });
    }

    public void endArray() {
        read(() -> { reader.endArray(); return null; });
    }

    public boolean hasNext() {
        return read(reader::hasNext);
    }

    /**
     * The platform tokens keep their declared order, so BEGIN_ARRAY at ordinal 0 gives 1 and
     * END_DOCUMENT, after NULL, gives 10.
     */
    public int peek() {
        JsonToken token = read(reader::peek);
        return token.ordinal() + 1;
    }

    public String nextName() {
        return read(reader::nextName);
    }

    public String nextString() {
        return read(reader::nextString);
    }

    public boolean nextBoolean() {
        return read(reader::nextBoolean);
    }

    public int nextInt() {
        return read(reader::nextInt);
    }

    public long nextLong() {
        return read(reader::nextLong);
    }

    public void nextNull() {
        read(() -> { reader.nextNull(); return null; });
    }

    public void skipValue() {
        read(() -> { reader.skipValue(); return null; });
    }

    /**
     * Closing the platform reader also closes the Reader beneath it, which for a CharSource
     * reaches the source's own close().
     */
    public void close() {
        read(() -> { reader.close(); return null; });
    }
}
