/*
 * Forwards each call unchanged to the platform writer, which enforces names and nesting itself and
 * lets its IOException through. The StringBuilder constructor turns a builder into a Writer, so
 * JSON can be built in memory and read back from the builder.
 */
package json;

import java.io.IOException;
import java.io.Writer;

/** Streaming writer over android.util.JsonWriter, into a Writer or a StringBuilder. */
public final class JsonWriter {
    public final android.util.JsonWriter writer;

    public JsonWriter(final StringBuilder builder) {
        // The adapter appends every chunk straight to the builder; flush and close have nothing to
        // release, so closing the writer leaves the builder and its text usable.
        this(new Writer() {
            @Override
            public void write(char[] buffer, int offset, int len) {
                builder.append(buffer, offset, len);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public JsonWriter(Writer out) {
        this.writer = new android.util.JsonWriter(out);
    }

    public void beginObject() throws IOException {
        writer.beginObject();
    }

    public void endObject() throws IOException {
        writer.endObject();
    }

    public void beginArray() throws IOException {
        writer.beginArray();
    }

    public void endArray() throws IOException {
        writer.endArray();
    }

    /**
     * Inside an object each value needs a name before it; the platform writer throws
     * IllegalStateException when the order is broken.
     */
    public void name(String name) throws IOException {
        writer.name(name);
    }

    public void value(String value) throws IOException {
        writer.value(value);
    }

    public void value(long value) throws IOException {
        writer.value(value);
    }

    public void value(boolean value) throws IOException {
        writer.value(value);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    /**
     * Every begun object or array should be ended before this call, because the platform writer
     * refuses to close an unfinished document.
     */
    public void close() throws IOException {
        writer.close();
    }
}
