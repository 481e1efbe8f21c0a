package de.rendavia.mobileservice;

public final class R {
    private R() {
    } // Prevent instantiation
}
