package de.rendavia.mticket.buyticket.product;

import android.app.Activity;

/**
 * Registered by the integrating app (RenteroLibrary.addExternalProductReceiver) to sell products
 * that come from an external source: a product of the list whose next action names a filter string
 * is handed to the receivers.
 */
public interface ExternalProductReceiver {
    /**
     * @param activity the shop's activity the product was chosen in
     * @param path     the filter string of the product
     * @param service  the service the filter string belongs to, may be null
     * @return true if this receiver handled the product; further receivers are not asked then
     */
    boolean onProductSelected(Activity activity, String path, String service);
}
