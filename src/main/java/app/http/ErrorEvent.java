/*
 * Exception handed to error callbacks, carrying either the server's NetworkResponse or a wrapped
 * cause; the cause-only constructor sets response to null, so callers must check it.
 */
package app.http;

/**
 * Error delivered to {@link AsyncCallbacks.ResultErrorCallback} listeners.
 */
@SuppressWarnings("serial")
public class ErrorEvent extends Exception {
    public final NetworkResponse response;

    public ErrorEvent(NetworkResponse response) {
        this.response = response;
    }

    public ErrorEvent(Throwable exception) {
        super(exception);
        this.response = null;
    }

    public ErrorEvent(String exceptionMessage, NetworkResponse response) {
        super(exceptionMessage);
        this.response = response;
    }
}
