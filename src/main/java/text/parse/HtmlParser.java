package text.parse;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import source.CharSource;

/**
 * Pull parser for XML and well-formed HTML pages, over the platform's XmlPullParser. Event types:
 * 0 start of document, 1 end of document, 2 start tag, 3 end tag, 4 text. Parse errors are
 * PositionalExceptions; next() throws them undeclared, as ReaderSource does with I/O errors.
 */
public final class HtmlParser implements PullParser {
    public final XmlPullParser parser = Xml.newPullParser();
    public int eventType;
    /** The element name at a start or end tag, else null. */
    public String name;
    /** The element namespace when namespace-aware, else "". */
    public String namespace;

    /** Not strict means relaxed: unknown entities and loose markup are accepted. */
    public void setStrict(boolean strict) {
        setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", !strict);
    }

    public void setNamespaceAware(boolean aware) {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, aware);
    }

    private void setFeature(String feature, boolean value) {
        try {
            parser.setFeature(feature, value);
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setInput(final CharSource source) {
        try {
            parser.setInput(source.asReader());
            update();
        } catch (XmlPullParserException e) {
            throw sneakyThrow(new PositionalException(e.getMessage(), this));
        }
    }

    private void update() throws XmlPullParserException {
        eventType = parser.getEventType();
        name = parser.getName();
        namespace = parser.getNamespace();
    }

    public int next() {
        try {
            parser.next();
            update();
            return eventType;
        } catch (XmlPullParserException | IOException e) {
            throw sneakyThrow(new PositionalException(e.getMessage(), this));
        }
    }

    /** Moves to the next start or end tag, skipping white space. */
    public int nextTag() throws PositionalException {
        next();
        if (eventType == XmlPullParser.TEXT && parser.getText().trim().isEmpty()) {
            next();
        }
        if (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_TAG) {
            throw new PositionalException("expected start or end tag", this);
        }
        return eventType;
    }

    /** Checks that the parser stands on the given event, with the given name if not null. */
    public void require(int type, String name) throws PositionalException {
        if (eventType != type || (name != null && !name.equals(this.name))) {
            throw new PositionalException("expected event " + type + " " + name, this);
        }
    }

    /** An attribute of the current start tag, or null. */
    public String getAttribute(String attributeName) {
        return parser.getAttributeValue(null, attributeName);
    }

    public String getText() {
        return parser.getText();
    }

    @Override
    public String getPositionDescription() {
        return parser.getPositionDescription();
    }

    @Override
    public int getLineNumber() {
        return parser.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return parser.getColumnNumber();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
