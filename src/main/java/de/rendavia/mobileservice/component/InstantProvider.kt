package de.rendavia.mobileservice.component

import java.time.Instant

/**
 * Supplies the time sent in the X-Eos-Date header.
 */
fun interface InstantProvider {
    fun get(): Instant
}
