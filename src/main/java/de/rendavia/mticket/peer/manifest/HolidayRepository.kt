package de.rendavia.mticket.peer.manifest

import java.time.LocalDate

/**
 * The public holidays of the manifest.
 */
interface HolidayRepository {

    suspend fun insertAllDto(holidays: List<LocalDate>)

    suspend fun deleteAll()
}
