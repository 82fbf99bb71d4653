package app.http;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import collect.ListsKt;
import java.util.Collections;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * The body array and header map are stored as given, not copied.
 */
public final class NetworkResponse {
    /**Creates a new network response.
     * @param statusCode the HTTP status code
     */
    public NetworkResponse(int statusCode, byte[] data, TreeMap headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }

    /** Decodes the body with the charset named in the Content-Type header, ISO-8859-1 if none is named. */
    public final String getBody() {
        Map<String, String> headers = this.headers;
        Intrinsics.checkNotNullParameter(headers, "headers");
        // Used when Content-Type is absent or no param names a charset.
        String bodyEncoding = "ISO-8859-1";
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            String[] params = (String[]) dropTrailingEmpty(new Regex(";").split(contentType, 0)).toArray(new String[0]);
            int count = params.length;

            // Index 0 is skipped, so the leading segment (the media type in a normal header) is
            // never read as a param.
            for(int index = 1; index < count; ++index) {
                String param = params[index];

                // Trim whitespace and control characters from both ends.
                int startIndex;
                boolean isSpace;
                // For an all-blank param this runs to the end, leaving startIndex equal to the
                // length.
                for(startIndex = 0; startIndex <= param.length() - 1; ++startIndex) {
                    isSpace = Intrinsics.compare(param.charAt(startIndex), 32) <= 0;
                    if (!isSpace) {
                        break;
                    }
                }
                int endIndex;
                boolean isTrailingSpace;
                // The startIndex bound keeps the two scans from crossing on a blank param.
                for(endIndex = param.length() - 1; startIndex <= endIndex; --endIndex) {
                    isTrailingSpace = Intrinsics.compare(param.charAt(endIndex), 32) <= 0;
                    if (!isTrailingSpace) {
                        break;
                    }
                }
                // For a blank param endIndex is startIndex - 1, so this gives an empty string.
                String s = param.subSequence(startIndex, endIndex + 1).toString();

                String[] keyValue = (String[]) dropTrailingEmpty(new Regex("=").split(s, 0)).toArray(new String[0]);

                // A param must yield exactly two pieces; the first charset match wins and stops
                // the scan.
                if (keyValue.length == 2 && StringsKt.contains(keyValue[0], "charset", false)) {
                    bodyEncoding = keyValue[1];
                    break;
                }
            }
        }

        try {
            // Nothing below throws this checked exception; the guard keeps the catch legal.
            if (false) {
                throw (UnsupportedEncodingException) null;
            }
            byte[] bytes = this.data;
            Intrinsics.checkNotNull(bytes);
            // A quoted name is read without its quotes; an unknown or malformed name falls back to
            // ISO-8859-1, as a missing one does.
            Charset charset;
            try {
                charset = Charset.forName(StringsKt.removeSurrounding(bodyEncoding, "\""));
            } catch (IllegalArgumentException e) {
                charset = StandardCharsets.ISO_8859_1;
            }
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + bodyEncoding, e);
        }
    }

    /** Returns the list without its trailing empty strings, or an empty list if nothing else is left. */
    private static Collection dropTrailingEmpty(List list) {
        if (!list.isEmpty()) {
            // The iterator starts past the last element so the walk runs backwards.
            ListIterator iterator = list.listIterator(list.size());
            while (iterator.hasPrevious()) {
                if (((String) iterator.previous()).length() != 0) {
                    // After previous(), nextIndex() is the index just returned, so +1 is the count
                    // to keep; [a, "", ""] keeps 1.
                    return ListsKt.take(list, iterator.nextIndex() + 1);
                }
            }
        }
        // Reached for an empty list or one holding only empty strings.
        return Collections.emptyList();
    }

    /** The HTTP status code. */
    public final int statusCode;
    /** Raw response body. */
    public final byte[] data;

    /** Response headers. */
    public final Map<String, String> headers;
}
