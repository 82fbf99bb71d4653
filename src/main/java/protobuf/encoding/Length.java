package protobuf.encoding;

import java.io.OutputStream;

/**
 * Counts the bytes written to it and keeps none, for the measuring pass of encodeWithLength.
 */
public final class Length extends OutputStream {
    public long length;

    @Override
    public void write(int b) {
        length++;
    }

    @Override
    public void write(byte[] b) {
        length += b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        length += len;
    }
}
