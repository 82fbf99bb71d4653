/* Stand-in for the Amazon Appstore IAP API (a billing service: not rebuilt here; it answers unpaid). */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
