/*
 * Opens an HttpURLConnection for a URL and may fail with IOException.
 */
package net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface ConnectionOpener {

  HttpURLConnection openConnection(URL url) throws IOException;
}
