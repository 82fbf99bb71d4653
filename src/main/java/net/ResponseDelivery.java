package net;

import app.http.AsyncCallbacks;
import app.http.Request;

/**
 * Delivers a request's parsed response on the callback executor: the result to the request, or
 * the parse error to its error listener.
 */
public final class ResponseDelivery implements Runnable {
  public final HttpStack.CancelFlag cancelable;
  public final AsyncCallbacks response;
  public final Request request;

  public ResponseDelivery(HttpStack.CancelFlag cancelable, AsyncCallbacks response, Request request) {
    this.cancelable = cancelable;
    this.response = response;
    this.request = request;
  }

  @Override
  public final void run() {
    // A cancel can arrive after NetworkTask queued this, so the flag is checked again here.
    if (cancelable.canceled) return;
    cancelable.active = false;

    if (response.error == null) {
      request.deliverResponse(response.result);
    } else if (request.errorListener != null) {
      request.errorListener.onError(response.error);
    }
  }
}
