/*
 * Converts instants to local dates and times in a zone that defaults to ZONE_ID, and formats dates
 * and date ranges with Android's DateUtils. LocalDate.formatDate takes midnight in the system
 * default zone and passes it to Instant.formatDate, which builds the flags that format hands to
 * DateUtils.formatDateTime.
 */
package de.rendavia.mobility.core.utils

import android.content.Context
import android.text.format.DateUtils
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

const val ZONE_ID = "Europe/Berlin"

fun Instant.toLocalDate(zoneId: ZoneId = ZoneId.of(ZONE_ID)): LocalDate {
    return atZone(zoneId).toLocalDate()
}

fun Instant.toLocalTime(zoneId: ZoneId = ZoneId.of(ZONE_ID)): LocalTime {
    return atZone(zoneId).toLocalTime()
}

/**
 * Compares calendar dates, not elapsed time. In winter Berlin is UTC+1, so 22:30Z and 23:30Z on
 * the same UTC day become 23:30 and 00:30 local time, and the result is false.
 */
fun isSameDay(instant1: Instant, instant2: Instant, zoneId: ZoneId = ZoneId.of(ZONE_ID)): Boolean {
    return instant1.toLocalDate(zoneId).isEqual(instant2.toLocalDate(zoneId))
}

/**
 * Format the date span
 */
fun formatDateSpan(startDate: LocalDate, endDate: LocalDate): String {
    val startDateTime = startDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val endDateTime = endDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val flags = DateUtils.FORMAT_SHOW_YEAR
    // the end of the range is exclusive, so move it just past the start of the end day
    return DateUtils.formatDateRange(null, startDateTime, endDateTime + 1, flags)
}

fun LocalDate.formatDate(context: Context, numeric: Boolean = false, abbrev: Boolean = false, flags: Int = 0): String {
    val instant = atTime(0, 0)
        .atZone(ZoneId.systemDefault())
        .toInstant()
    return instant.formatDate(context, numeric = numeric, abbrev = abbrev, flags = flags)
}

/**
 * FORMAT_SHOW_DATE is always set, and the numeric, abbrev and caller flags are OR-ed onto it, so
 * callers can add flags but cannot remove that one.
 */
fun Instant.formatDate(context: Context, numeric: Boolean = false, abbrev: Boolean = false, flags: Int = 0): String {
    return format(
        context,
        flags = DateUtils.FORMAT_SHOW_DATE
            or (if (numeric) DateUtils.FORMAT_NUMERIC_DATE else 0)
            or (if (abbrev) DateUtils.FORMAT_ABBREV_ALL else 0)
            or flags,
    )
}

fun Instant.format(context: Context, flags: Int): String {
    return formatDateTime(millis = toEpochMilli(), context = context, flags = flags)
}

private fun formatDateTime(millis: Long, context: Context, flags: Int): String {
    return DateUtils.formatDateTime(context, millis, flags)
}
