package de.rendavia.mticket.utils

import de.rendavia.mticket.common.NetworkTimeUtils
import javax.inject.Inject

/**
 * The "now" of the ticket queries: the network time, so that validity does not follow a
 * changed device clock.
 */
class TimeProviderImpl @Inject constructor(
    private val networkTimeUtils: NetworkTimeUtils,
) {
    fun currentTimeMillis(): Long = networkTimeUtils.networkTime
}
