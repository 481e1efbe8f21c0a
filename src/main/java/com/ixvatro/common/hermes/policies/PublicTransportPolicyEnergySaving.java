package com.ixvatro.common.hermes.policies;

import com.ixvatro.common.hermes.Hermes;

/**
 * An policy optimizing for energy saving.
 * See {@link PublicTransportPolicy} for a description.
 */
public class PublicTransportPolicyEnergySaving extends PublicTransportPolicy {

    /**
     * @param hermes the Hermes instance to operate on
     */
    public PublicTransportPolicyEnergySaving(Hermes hermes) {
        super(hermes, null);
    }

    /**
     * Enables the sleeping mode.
     * @param duration the amount of time to sleep in ms
     */
    protected void enablingSleepingMode(long duration) {
        // Sleep ends three minutes before the event time: 600000 ms gives 420000 ms of sleep.
        long sleepDuration1 = (long) (duration - 2 * 60 * 1000.0 - 60 * 1000.0);
        // Requires at least four minutes, so any sleep lasts at least one minute.
        if (duration >= 4 * 60 * 1000 && sleepDuration1 >= 0) {
            // The vehicle verifier is stopped before the device goes to sleep.
            if (vehicleVerifier != null) {
                vehicleVerifier.stop();
            }
            // Going into sleep mode.
            hermes.getCallback().gotoSleep(sleepDuration1, false);
        }
    }

    @Override
    public void matchTripEventToTime() {
        super.matchTripEventToTime();

        // Sleep length is derived from the approaching time of the event after the base timer
        // handling.
        enablingSleepingMode(hermes.getTetApproachingTime());
    }
}
