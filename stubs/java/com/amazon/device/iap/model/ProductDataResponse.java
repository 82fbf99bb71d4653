/* Stand-in for the Amazon Appstore IAP API (a billing service: not rebuilt here; it answers unpaid). */
package com.amazon.device.iap.model;

import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus status;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestId requestId, RequestStatus status, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.status = status;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
