/*
 * Turns a network response of the Amazon purchase-order content type into an AmazonOrder wrapped
 * in AsyncCallbacks. It reads one top-level JSON object, keeps the sku string and the
 * after_purchase_link media item, and skips every other key.
 */
package app.billing;

import app.download.ContentHandler;
import app.download.MediaItem;
import json.JsonReader;
import app.http.AsyncCallbacks;
import app.http.NetworkResponse;
import runtime.Checks;

import java.io.IOException;

public final class AmazonOrderParserFactory implements ContentHandler {

    @Override
    public final AsyncCallbacks<Object> handle(NetworkResponse response) {
        try {
            if (false) {
                throw (IOException) null;
            }
            String sku = null;
            MediaItem afterPurchaseLink = null;
            JsonReader reader = new JsonReader(response.getBody());
            reader.beginObject();

            while (reader.hasNext()) {
                String key = reader.nextName();
                if (Checks.areEqual(key, "sku")) {
                    sku = reader.nextString();
                } else if (Checks.areEqual(key, "after_purchase_link")) {
                    afterPurchaseLink = MediaItem.MediaItemParser.readJson(reader);
                } else {
                    // Skipping the whole value leaves the reader at the next key, so extra server
                    // fields do not break parsing.
                    reader.skipValue();
                }
            }

            reader.endObject();
            // A body with no sku key leaves sku null, so the AmazonOrder constructor throws
            // IllegalArgumentException here.
            AmazonOrder result = new AmazonOrder(sku, afterPurchaseLink);
            return new AsyncCallbacks<>(result);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void prepare() {
    }

    @Override
    public final String contentType() {
        return "application/vnd.miteto.amazon-in-app-purchase-order+json";
    }
}
