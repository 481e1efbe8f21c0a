package de.rendavia.mticket.request.customer;

import java.util.Map;

/**
 * Receives the data the shop's server holds for the logged-in customer, field by field.
 */
public interface CustomerDataRequestCallback {
    void onCustomerDataReceived(Map<String, String> customerData);

    void onError(Throwable throwable);
}
