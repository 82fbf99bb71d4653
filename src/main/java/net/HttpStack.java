/*
 * Runs HTTP requests on a network executor through HttpURLConnection and delivers the outcomes on
 * a callback executor. enqueue creates a CancelFlag and queues a NetworkTask that calls
 * performRequest. The same flag is shared by the caller, that task and the later delivery
 * runnable. performRequest opens the connection, applies the timeout, method, headers and body,
 * then reads the status, body and headers into a NetworkResponse. Between blocking steps it checks
 * the flag and returns null once the request is canceled.
 */
package net;

import app.AppHelpers;

import http.NetworkExecutor;
import app.scheduler.MainThreadExecutor;
import runtime.Checks;
import app.http.NetworkResponse;
import app.http.Request;
import app.http.RetryPolicy;
import task.Cancellable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

public final class HttpStack implements app.http.HttpStack {

  public final Executor networkExecutor;
  public final Executor callbackExecutor;
  public final ConnectionOpener connectionOpener;

  /**
   * The connection opener is always a new AppHelpers, so callers supply only the two executors.
   */
  public HttpStack(NetworkExecutor networkExecutor, MainThreadExecutor callbackExecutor) {

    ConnectionOpener connectionOpener = new AppHelpers();

    this.networkExecutor = networkExecutor;
    this.callbackExecutor = callbackExecutor;
    this.connectionOpener = connectionOpener;
  }

  @Override
  public final CancelFlag enqueue(final Request request, HashMap headers) {
    CancelFlag cancelable = new CancelFlag();

    networkExecutor.execute(
            new NetworkTask(cancelable, this, request, headers)
    );

    return cancelable;
  }

  public final <T> NetworkResponse performRequest(Request<T> request, Map<String, String> headers, CancelFlag cancelable) throws IOException {
    long requestStart = System.currentTimeMillis();
    URL url = new URL(request.url);

    String method;
    HttpURLConnection connection = connectionOpener.openConnection(url);

    // Returning null on cancel tells NetworkTask to deliver nothing.
    if (cancelable.canceled) {
      return null;
    }

    RetryPolicy retryPolicy = request.retryPolicy;
    Checks.checkNotNull(retryPolicy);
    // One timeout from the retry policy bounds both connecting and each read.
    int timeoutMs = retryPolicy.getCurrentTimeout();
    Checks.checkNotNull(connection);
    connection.setConnectTimeout(timeoutMs);
    connection.setReadTimeout(timeoutMs);
    connection.setUseCaches(request.shouldCache);
    connection.setDoInput(true);

    int methodInt = request.method;
    // Maps method codes 0 to 7 to GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE and PATCH; any
    // other code throws IllegalArgumentException.
    switch (methodInt) {
      case 0: {
        method = "GET";
        break;
      }
      case 1: {
        method = "POST";
        break;
      }
      case 2: {
        method = "PUT";
        break;
      }
      case 3: {
        method = "DELETE";
        break;
      }
      case 4: {
        method = "HEAD";
        break;
      }
      case 5: {
        method = "OPTIONS";
        break;
      }
      case 6: {
        method = "TRACE";
        break;
      }
      case 7: {
        method = "PATCH";
        break;
      }
      default: {
        throw new IllegalArgumentException();
      }
    }
    connection.setRequestMethod(method);

    // Request headers are added first, then the extra headers. addRequestProperty appends rather
    // than replaces, so a name found in both maps is sent twice.
    Map requestHeaders = request.getHeaders();
    if (requestHeaders != null) {
      for (Object o : requestHeaders.entrySet()) {
        Map.Entry el = (Map.Entry) o;
        connection.addRequestProperty((String) el.getKey(), (String) el.getValue());
      }
    }
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        connection.addRequestProperty(entry.getKey(), entry.getValue());
      }
    }

    // only POST and PUT carry a body
    if (methodInt == 1 || methodInt == 2) {
      byte[] postBody = request.getBody();
      if (postBody != null) {
        // setRequestProperty replaces any Content-Type added from the header maps. A null body
        // sends neither a body nor a Content-Type.
        connection.setRequestProperty("Content-Type", request.getBodyContentType());
        connection.setDoOutput(true);

        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
        outputStream.write(postBody);
      }
    }

    if (cancelable.canceled) {
      return null;
    }

    // getResponseCode sends the request and blocks until the status arrives; -1 means no valid
    // status line was read.
    int responseCode = connection.getResponseCode();

    if (cancelable.canceled) {
      return null;
    }

    if (responseCode == -1) throw new IOException("could not retrieve status code");

    System.out.println("reading body for request " + request.url);

    InputStream inputStream;
    try {
      inputStream = connection.getInputStream();
      Checks.checkExpressionValue(inputStream, "{\n" +
              "            connection!!.inputStream\n" +
              "        }");
    } catch (IOException e) {
      // getInputStream throws for error statuses, so the error stream is read instead.
      inputStream = connection.getErrorStream();
      if (inputStream == null) {
        // An error status may come with no body; failing to read any other answer is rethrown.
        if (responseCode < 400) throw e;
        inputStream = new ByteArrayInputStream(new byte[0]);
      }
    }

    byte[] responseBody = null;

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int read;
    byte[] bytes = new byte[1024];

    // Copies the body in 1024-byte chunks and checks the flag after each one, so a large body can
    // be abandoned early.
    while ((read = inputStream.read(bytes)) != -1) {
      buffer.write(bytes, 0, read);

      if (cancelable.canceled) {
        break;
      }
    }

    if (cancelable.canceled) {
      return null;
    }

    responseBody = buffer.toByteArray();

    // Case-insensitive ordering lets content-type match Content-Type. Only the first value of each
    // header is kept, and the null key, which holds the status line, is skipped.
    TreeMap responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    Map headerFields = connection.getHeaderFields();
    Checks.checkExpressionValue(headerFields, "connection.headerFields");
    for (Object o : headerFields.entrySet()) {
      Map.Entry it = (Map.Entry) o;
      String headerName = (String) it.getKey();
      List headerValue = (List) it.getValue();
      if (headerName == null) continue;

      responseHeaders.put(headerName, headerValue.get(0));
    }

    long requestDuration =
            System.currentTimeMillis() - requestStart;

    return new NetworkResponse(
            responseCode,
            responseBody,
            responseHeaders
    );
  }

  /**
   * Cancellation state shared across threads, hence volatile. cancel() only works while the flag
   * is active: once delivery clears active, canceled is no longer set.
   */
  public static final class CancelFlag implements Cancellable {

    public volatile boolean active = true;
    public volatile boolean canceled;

    public final boolean isActive() {
      return active;
    }

    @Override
    public final void cancel() {
      if (!active) return;
      active = false;
      canceled = true;
    }
  }
}
