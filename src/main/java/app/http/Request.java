package app.http;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;
import java.net.URLEncoder;
import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for all network requests.
 *
 * @param <T> The type of parsed response this request expects.
 */
public abstract class Request<T> {
    /** URL of this request. */
    public final String url;

    /** The retry policy for this request. */
    public RetryPolicy retryPolicy;

    /**
     * The error listener.
     */
    public final AsyncCallbacks.ResultErrorCallback errorListener;
    /** The request method type. */
    public final int method;
    /** HTTP headers of this request, keys compared case-insensitively. */
    public final TreeMap headers;

    /**
     * Creates a new request with the given method, URL and error listener.
     */
    public Request(int method, String url, AsyncCallbacks.ResultErrorCallback listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;

        Intrinsics.checkNotNullParameter(url, "url");
        // CASE_INSENSITIVE_ORDER makes "accept" and "Accept" one key, so a later put replaces an
        // earlier one whatever its case.
        this.headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        // Caching is on until a caller or subclass turns it off.
        this.shouldCache = true;

        // Each request gets its own 30000 ms fixed policy; the field is public and can be
        // replaced.
        this.retryPolicy = new FixedTimeoutRetryPolicy();
    }

    /** Whether or not responses to this request should be cached. */
    public boolean shouldCache;

    /**
     * Returns the content type of the request body.
     */
    public String getBodyContentType() {
        // Must stay in step with getBody, which always encodes with UTF-8.
        return ("application/x-www-form-urlencoded; charset=" + "UTF-8");
    }

    /**
     * Returns the encoded params as UTF-8 bytes, or null if there are none.
     */
    public byte[] getBody() {
        // A null params map and an empty one both end here as null, so no byte array is built.
        String s = encodeParams();
        String charsetName = "UTF-8";
        if (s == null) {
            return null;
        } else {
            try {
                // Nothing below throws this checked exception; the guard keeps the catch legal.
                if (false) {
                    throw (UnsupportedEncodingException) null;
                }
                // UTF-8 is a standard charset on every Java platform, so this lookup does not
                // fail.
                Charset charset = Charset.forName(charsetName);
                Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
                byte[] bytes = s.getBytes(charset);
                Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                return bytes;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Encoding not supported: " + charsetName, e);
            }
        }
    }

    /**
     * Returns the headers sent with this request; subclasses may send their own map instead.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Returns the params for the request body; none by default.
     */
    public Map<String, String> getParams() {
        // Subclasses override this to supply a body; the default null makes getBody return null.
        return null;
    }

    /**
     * Encodes the params as "key=value&" pairs, or returns null if there are none.
     */
    public String encodeParams() {
        Map<String, String> params = getParams();
        String bodyEncoding = null;
        String charsetName = "UTF-8";
        // An empty map is treated like null: the result is null, not an empty string.
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder();

            try {
                // URLEncoder declares this checked exception; UTF-8 is always supported.
                // Pairs follow the map's iteration order, and each one, including the last, ends
                // with '&', so two entries give "k=v&k=v&".
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String encodedKey = URLEncoder.encode(entry.getKey(), charsetName);
                    String encodedValue = URLEncoder.encode(entry.getValue(), charsetName);
                    sb.append(encodedKey).append('=').append(encodedValue).append('&');
                }

                bodyEncoding = sb.toString();
                Intrinsics.checkNotNullExpressionValue(bodyEncoding, "{\n            for ((key,…rams.toString()\n        }");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Encoding not supported: " + charsetName, e);
            }
        }

        return bodyEncoding;
    }

    /**
     * Parses the network response into a result or an error.
     */
    public abstract AsyncCallbacks<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Subclasses must implement this to deliver the parsed response to the listener.
     */
    public abstract void deliverResponse(T response);

    /**
     * Subclasses can override this method to parse 'networkError' and return a more specific error.
     * <p/>
     * <p>The default implementation just returns the passed 'networkError'.</p>
     */
    public ErrorEvent parseNetworkError(ErrorEvent error) {
        return error;
    }

    @Override
    public final String toString() {
        // Only the URL is shown; method and headers are left out.
        return url;
    }

    /**
     * Sets the accept header for this request.
     */
    public final void setAccept(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Replaces any earlier Accept header, whatever the case of its key.
        headers.put("Accept", value);
    }
}
