/*
 * Serves a fixed string in chunks, keeping the next offset in position; once position reaches the
 * end every read returns -1.
 */
package source;

/** The characters of a page already held as a string. */
public final class PageSource implements CharSource {
    public final String text;
    public int position;

    public PageSource(String text) {
        this.text = text;
    }

    @Override
    public int read(char[] buffer, int offset, int len) {
        if (position >= text.length()) {
            return -1;
        }
        // For "hello" and len 3 the first read copies "hel" and returns 3, the next copies "lo"
        // and returns 2, then -1 follows.
        int count = Math.min(len, text.length() - position);
        text.getChars(position, position + count, buffer, offset);
        position += count;
        return count;
    }

    @Override
    public void close() {
    }
}
