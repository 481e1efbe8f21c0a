package de.rendavia.networktime

/**
 * Ends the collection in [waitUntil] once the awaited instant is reached.
 */
internal class TimeReached : RuntimeException()
