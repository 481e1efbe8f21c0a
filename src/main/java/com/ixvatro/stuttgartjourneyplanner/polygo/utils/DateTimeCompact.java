/*
 * Unpacks four bytes of ticket data into a Calendar. Bytes 0 and 1 hold the date and bytes 2 and 3
 * the time of day. Each field is cut out of its bit range and set on a Calendar that starts from
 * the current time.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.utils;

import java.util.Calendar;

/**
 * Compact date and time decoded from hex ticket data
 */
public class DateTimeCompact {

    private byte[] rawData;

    public DateTimeCompact(byte[] rawData) {
        this.rawData = rawData;
    }

    public Calendar getCalendar() {
        final byte year = (byte) (((byte) (rawData[0] >> 1) & 0x7F));
        // The low bit of byte 0 becomes bit 3 of the month, and the top three bits of byte 1 fill
        // bits 0 to 2.
        final byte month = (byte) (((rawData[0] & 0x01) == 1 ? (byte) (rawData[1] >> 5) | 0x08 : (byte) (rawData[1] >> 5) & ~0x08) & 0xF);
        final byte day = (byte) (rawData[1] & 0x1F);

        final byte hour = (byte) (((byte) (rawData[2] >> 3) & 0x1F));
        // The minute takes six bits: its upper three come from the low bits of byte 2 and its
        // lower three from the top of byte 3. For example, byte 2 = 0x5A gives hour 11 and an
        // upper part of 16, and byte 3 = 0x80 adds 4, so the minute is 20.
        final byte minute = (byte) (((byte) (rawData[3] >> 5) & 0x7) + (byte) ((byte) (rawData[2] << 3) & 0x38));
        final byte second = (byte) (rawData[3] & 0x1F);

        final Calendar calendar = Calendar.getInstance();
        // months in calendar start at 0
        // year is stored as offset from 1990
        calendar.set(Calendar.YEAR, 1990 + year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        return calendar;
    }
}
