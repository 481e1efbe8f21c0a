/*
 * Answers the shop's clock queries from the injected TimeProvider. getNetworkTime and
 * getCurrentDate are both derived from getNetworkTimeInstant, so every reading comes from
 * timeProvider.getInstant().
 */
package de.rendavia.mticket.common;

import de.rendavia.networktime.TimeProvider;

import java.time.Instant;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkTimeUtilsImpl implements NetworkTimeUtils {

    private final TimeProvider timeProvider;

    @Inject
    public NetworkTimeUtilsImpl(final TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    @Override
    public long getNetworkTime() {
        return getNetworkTimeInstant().toEpochMilli();
    }

    @Override
    public Instant getNetworkTimeInstant() {
        return timeProvider.getInstant();
    }

    @Override
    public Date getCurrentDate() {
        // The conversion goes through milliseconds, so any fraction of a millisecond in the
        // Instant is dropped.
        return new Date(getNetworkTime());
    }
}
