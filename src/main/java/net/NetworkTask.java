/*
 * Runs one request on the network thread by calling performRequest. A 2xx status counts as
 * success, and the parsed result is posted as a ResponseDelivery. Any other status, or an
 * IOException, becomes an error that request.parseNetworkError refines before an ErrorDelivery
 * posts it. Both posts go to the stack's callback executor.
 */
package net;

import runtime.Checks;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;
import app.http.NetworkResponse;
import app.http.Request;
import app.http.ServerException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class NetworkTask implements Runnable {
  public final HttpStack.CancelFlag cancelable;
  public final HttpStack stack;
  public final Request request;
  public final Map headers;

  public NetworkTask(HttpStack.CancelFlag cancelable, HttpStack httpStack, Request request, HashMap headers) {
    this.cancelable = cancelable;
    stack = httpStack;
    this.request = request;
    this.headers = headers;
  }

  @Override
  public final void run() {

    HttpStack.CancelFlag cancelable = this.cancelable;
    HttpStack stack = this.stack;
    Request request = this.request;
    Map headers = this.headers;

    Checks.checkParameter(cancelable, "$cancelable");
    Checks.checkParameter(stack, "this$0");
    Checks.checkParameter(request, "$request");

    // A request canceled while still queued does no network work.
    if (cancelable.canceled) {
      return;
    }

    ErrorEvent error;
    try {
      NetworkResponse rawResponse = stack.performRequest(request, headers, cancelable);
      // A null response means performRequest saw the cancel, so nothing is delivered.
      if (cancelable.canceled || rawResponse == null) {
        return;
      }

      int statusCode = rawResponse.statusCode;
      // Any status outside 200..299, for example 304 or 404, becomes a ServerException instead of
      // being parsed.
      if (statusCode < 200 || statusCode > 299) {
        error = new ServerException(rawResponse);
      } else {
        // Parsing runs here on the network thread; only the delivery moves to the callback
        // executor.
        AsyncCallbacks response = request.parseNetworkResponse(rawResponse);

        stack.callbackExecutor.execute(
                new ResponseDelivery(
                        cancelable,
                        response,
                        request
                )
        );
        return;
      }
    } catch (IOException exception) {
      error = new ErrorEvent(exception);
    }

    // Errors are dropped once the request is canceled; otherwise the request may replace the error
    // before it is delivered.
    if (!cancelable.canceled) {
      ErrorEvent finalError = request.parseNetworkError(error);
      stack.callbackExecutor.execute(
              new ErrorDelivery(cancelable, finalError, request)
      );
    }
  }
}
