package app.http;

/**
 * Error carrying the server's network response.
 */
@SuppressWarnings("serial")
public final class ServerException extends ErrorEvent {
    /**
     * Keeps the server's response; message and cause are left unset.
     */
    public ServerException(NetworkResponse response) {
        super(response);
    }
}
