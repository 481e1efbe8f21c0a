package de.rendavia.mticket.utils

/**
 * Sorts the zones a customer typed in: numeric zones by their number first, then the others
 * alphabetically, e.g. ["10", "2", "A", "1"] to ["1", "2", "10", "A"].
 */
object ZoneSortUtils {

    @JvmStatic
    fun sortZones(zones: List<String>): List<String> =
        zones.sortedWith(compareBy<String>({ it.trim().toLongOrNull() == null }, { it.trim().toLongOrNull() }, { it }))
}
