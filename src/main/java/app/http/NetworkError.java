package app.http;

/**
 * Indicates that there was a network error when performing a request.
 */
@SuppressWarnings("serial")
public final class NetworkError extends ErrorEvent {
    /**
     * The given exception becomes the cause; no response is attached.
     */
    public NetworkError(Throwable exception) {
        super(exception);
    }
}
