/*
 * Tells the host that a purchase finished or was interrupted. On finishing, it also says whether
 * new tickets are available and whether credits need refreshing.
 */
package de.rendavia.mticket;

public interface RenteroLibraryPurchaseEventListener {
    void onPurchaseFinished(boolean newTicketsAvailable, boolean refreshCredits);

    void onPurchaseInterrupted();
}
