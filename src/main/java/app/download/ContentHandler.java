/*
 * Lets ContentRequest advertise, recognise by prefix and parse one extra content type.
 */
package app.download;

import app.http.AsyncCallbacks;
import app.http.NetworkResponse;

public interface ContentHandler {
    AsyncCallbacks<Object> handle(NetworkResponse networkResponse);

    void prepare();

    String contentType();
}
