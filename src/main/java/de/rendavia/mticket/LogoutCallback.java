package de.rendavia.mticket;

/**
 * Told when a logout has finished; an error is ignored unless overridden.
 */
public interface LogoutCallback {
    void onLogoutComplete();

    default void onLogoutError(Throwable throwable) {
    }
}
