package de.rendavia.mticket;

/**
 * The part of the host app a screen belongs to; its ordinal is handed to the host's navigation
 * drawer.
 */
public enum RenteroLibraryDomain {
    TICKETING
}
