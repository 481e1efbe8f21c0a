package de.rendavia.networktime

/**
 * Thrown when it was not possible to synchronize the time with one of the time services.
 */
public class TimeSyncException(override val cause: Throwable? = null) : RuntimeException()
