package de.rendavia.mticket.peer.manifest

import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Provider

/**
 * Stores each holiday as the start of its day in the shop's time zone.
 */
class HolidayRepositoryImpl @Inject constructor(
    private val holidayDao: HolidayDao,
    private val zoneId: Provider<ZoneId>,
) : HolidayRepository {

    override suspend fun insertAllDto(holidays: List<LocalDate>) {
        holidayDao.insertAll(holidays.map { it.atStartOfDay(zoneId.get()).toInstant().toEpochMilli() })
    }

    override suspend fun deleteAll() = holidayDao.deleteAll()
}
