package text.parse;

/** Where a pull parser stands, for error messages. */
public interface PullParser {
    String getPositionDescription();

    int getLineNumber();

    int getColumnNumber();
}
