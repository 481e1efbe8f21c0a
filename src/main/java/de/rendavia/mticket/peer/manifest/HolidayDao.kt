package de.rendavia.mticket.peer.manifest

interface HolidayDao {

    /** @param days the start of each holiday in milliseconds since the epoch */
    suspend fun insertAll(days: List<Long>)

    suspend fun deleteAll()

    companion object {
        const val TABLE_NAME = "holiday"
    }
}
