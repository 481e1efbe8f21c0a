package de.rendavia.networktime;

public final class R {
    private R() {
    }

}
