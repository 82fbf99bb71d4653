/*
 * Immutable Amazon purchase order holding a required SKU and a link to open after purchase, which
 * may be null.
 */
package app.billing;

import app.download.MediaItem;

public final class AmazonOrder {
    public final String sku;
    public final MediaItem afterPurchaseLink;

    public AmazonOrder(String sku, MediaItem afterPurchaseLink) {
        if (sku == null) {
            throw new IllegalArgumentException("sku must not be null");
        }
        this.sku = sku;
        this.afterPurchaseLink = afterPurchaseLink;
    }
}
