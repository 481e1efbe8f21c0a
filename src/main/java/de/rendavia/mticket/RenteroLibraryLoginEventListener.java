/*
 * Tells the host when the shop's user logs in or logs out.
 */
package de.rendavia.mticket;

public interface RenteroLibraryLoginEventListener {
    void onUserLoggedIn();

    void onUserLoggedOut();
}
