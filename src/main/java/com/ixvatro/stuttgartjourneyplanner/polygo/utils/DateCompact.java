package com.ixvatro.stuttgartjourneyplanner.polygo.utils;

import java.util.Calendar;

/**
 * Compact date value decoded from hex ticket data
 */
public class DateCompact {
    private byte[] rawData;

    public DateCompact(final byte[] rawData) {
        this.rawData = rawData;
    }

    /**
     * construct a calendar object from compact date
     *
     * @return calendar object
     */
    public Calendar getCalendar() {
        // Bit layout: bits 7..1 of byte 0 hold the year; bit 0 of byte 0 plus bits 7..5 of byte 1
        // hold the month; bits 4..0 of byte 1 hold the day. Example: 0x3F, 0x6B gives year 31
        // (2021), month 8|3 = 11, day 11.
        final byte year = (byte) (((byte) (rawData[0] >> 1) & 0x7F));
        // The final & 0xF discards the sign extension from shifting a negative byte.
        final byte month = (byte) (((rawData[0] & 0x01) == 1 ? (byte) (rawData[1] >> 5) | 0x08 : (byte) (rawData[1] >> 5) & ~0x08) & 0xF);
        final byte day = (byte) (rawData[1] & 0x1F);

        // Calendar.getInstance() starts at the current time, so hour, minute, second and
        // millisecond keep the current values.
        final Calendar calendar = Calendar.getInstance();
        // months in calendar start at 0
        // year is stored as offset from 1990
        calendar.set(Calendar.YEAR, 1990 + year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        return calendar;
    }
}
