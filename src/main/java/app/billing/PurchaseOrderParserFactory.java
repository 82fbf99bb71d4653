/*
 * Content handler for the Play billing order type. It parses the whole response body as one
 * PurchaseOrder and wraps it in AsyncCallbacks.
 */
package app.billing;

import app.download.ContentHandler;
import json.JsonReader;
import app.http.AsyncCallbacks;
import app.http.NetworkResponse;

import java.io.IOException;

public final class PurchaseOrderParserFactory implements ContentHandler {

    @Override
    public final AsyncCallbacks<Object> handle(NetworkResponse response) {
        try {
            if (false) {
                throw (IOException) null;
            }
            PurchaseOrder order = PurchaseOrder.PurchaseOrderParser.parse(new JsonReader(response.getBody()));
            return new AsyncCallbacks<>(order);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void prepare() {
    }

    @Override
    public final String contentType() {
        return "application/vnd.miteto.google-in-app-billing-order+json";
    }
}
