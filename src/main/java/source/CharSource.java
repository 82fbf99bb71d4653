package source;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/** Characters read in chunks, as Reader.read does; -1 at the end. */
public interface CharSource extends Closeable {
    int read(char[] buffer, int offset, int len);

    /** This source as a Reader, for the platform parsers. */
    default Reader asReader() {
        return new Reader() {
            @Override
            public int read(char[] buffer, int offset, int len) {
                return CharSource.this.read(buffer, offset, len);
            }

            @Override
            public void close() throws IOException {
                CharSource.this.close();
            }
        };
    }
}
