package de.rendavia.networktime.model

/**
 * How far the current time can be trusted, from least to most.
 */
public enum class TrustLevel {
    /** Only the device's system clock. */
    SYSTEM_TIME,

    /** A stored offset to the system clock from an earlier boot. */
    SYSTEM_TIME_OFFSET,

    /** A stored reference that is probably from this boot. */
    SAME_BOOT_SOFT,

    /** A stored reference that is surely from this boot. */
    SAME_BOOT,

    /** A reference fetched while the app runs. */
    RUNTIME;

    public fun satisfies(required: TrustLevel): Boolean = this >= required
}
