package de.rendavia.mticket.common;

/**
 * Told when the offset between the server's clock and the device's clock changes.
 */
public interface ServerTimeOffsetChangedListener {

    void onServerTimeOffsetChanged(long newOffset);
}
