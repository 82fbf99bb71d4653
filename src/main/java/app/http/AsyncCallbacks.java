package app.http;

public final class AsyncCallbacks<T> {
    /** Creates a successful result. */
    public AsyncCallbacks(T result) {
        // A null result here still counts as success, since error stays null.
        this.result = result;
        this.error = null;
    }

    /**
     * Creates a failed result carrying the given error.
     */
    public AsyncCallbacks(ErrorEvent error) {
        // result is always null when an error is carried.
        this.result = null;
        this.error = error;
    }

    /** Parsed response, or null in the case of error. */
    public final T result;

    /** The error, or null on success. */
    public final ErrorEvent error;

    /** Receives a parsed result.
     * @param <T> the type of the result.
     */
    public interface ResultCallback<T> {
        /**
         * Called with the parsed result.
         */
        public void onResult(T mResponse);
    }

    /** Receives an error.
     */
    public interface ResultErrorCallback {
        /**
         * Called with the failure instead of a result.
         */
        public void onError(ErrorEvent error);
    }
}
