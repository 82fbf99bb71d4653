package source;

import java.io.Closeable;

/** Characters read in chunks, as Reader.read does; -1 at the end. */
public interface CharSource extends Closeable {
    int read(char[] buffer, int offset, int len);
}
