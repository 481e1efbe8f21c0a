package de.rendavia.mticket;

/**
 * Registered by the host for customer storage syncs.
 */
public interface RenteroLibraryCustomerStorageSyncEventListener {
}
