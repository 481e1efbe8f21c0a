package de.rendavia.mticket;

/**
 * Told when a logout has finished; errors are logged unless overridden.
 */
public interface LogoutCallback {
    void onComplete();

    default void onError(Throwable throwable) {
    }
}
