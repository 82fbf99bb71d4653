/*
 * Adapts a Reader to CharSource: read forwards to the reader and rethrows any IOException
 * unchecked, and close closes the reader.
 */
package io;

import java.io.IOException;
import java.io.Reader;

import runtime.Checks;
import source.CharSource;

public final class ReaderSource implements CharSource {

  public final Reader reader;

  public ReaderSource(Reader reader) {
    this.reader = reader;
  }

  @Override
  public final int read(char[] buffer, int offset, int len) {
    Checks.checkParameter(buffer, "buffer");
    try {
      return reader.read(buffer, offset, len);
    } catch (IOException e) {
      // sneakyThrow throws by itself, so this throw is never reached; it only lets the compiler
      // accept that the method ends.
      throw sneakyThrow(e);
    }
  }

  @Override
  public final void close() throws IOException {
    reader.close();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
