package de.rendavia.mticket;

/**
 * Something that runs and can be cancelled.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
