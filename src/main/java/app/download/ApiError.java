package app.download;

import app.http.ErrorEvent;
import app.http.NetworkResponse;

/** The ApiError is an error event built from a network response. */
public final class ApiError extends ErrorEvent
{
    /**
     * The network response is passed unchanged to the base error event.
     */
    public ApiError(NetworkResponse response) {
        super(response);
    }            
}
