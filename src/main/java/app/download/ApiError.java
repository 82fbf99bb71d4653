package app.download;

import network.ErrorEvent;
import network.NetworkResponse;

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
