/*
 * Runnable that hands a request's final error to its error listener, unless the shared cancel flag
 * shows the request was canceled.
 */
package net;

import runtime.Checks;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;
import app.http.Request;

public final class ErrorDelivery implements Runnable {
  public final HttpStack.CancelFlag cancelable;
  public final Request request;
  public final ErrorEvent finalError;

  public ErrorDelivery(HttpStack.CancelFlag cancelable, ErrorEvent finalError, Request request) {
    this.cancelable = cancelable;
    this.request = request;
    this.finalError = finalError;
  }

  @Override
  public final void run() {

    HttpStack.CancelFlag cancelable = this.cancelable;
    Request request = this.request;
    ErrorEvent finalError = this.finalError;

    Checks.checkParameter(cancelable, "$cancelable");
    Checks.checkParameter(request, "$request");
    Checks.checkParameter(finalError, "$finalError");

    // A canceled request gets no callback. Otherwise active is cleared first, so a later cancel()
    // does nothing. A null errorListener just drops the error.
    if (cancelable.canceled) return;

    cancelable.active = false;

    AsyncCallbacks.ResultErrorCallback errorCallback = request.errorListener;
    if (errorCallback != null) {
      errorCallback.onError(finalError);
    }
  }
}
