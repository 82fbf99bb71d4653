/* Stand-in for the Amazon Appstore IAP API (a billing service: not rebuilt here; it answers unpaid). */
package com.amazon.device.iap.model;

/** Proof of one purchase; receipts are equal when their ids are. */
public final class Receipt {
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Receipt && ((Receipt) other).receiptId.equals(receiptId);
    }

    @Override
    public int hashCode() {
        return receiptId.hashCode();
    }
}
