/*
 * Tests the NFC scan activity by playing a chip card's responses through a shadow of IsoDep. Each
 * test queues one answer per command the activity is expected to send. It then starts the activity
 * and delivers a mock ISO-DEP tag, and checks what the activity does next. A complete monthly
 * ticket must open the details screen with a parsed card. A refused application must leave the
 * activity showing its error. The helpers build the byte answers, and putDate writes the card's
 * packed dates into them.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.Locale;

/**
 * A chip card held to the phone: the scan activity reads it over ISO-DEP (the card's answers are
 * played by a shadow) and hands the parsed card to the details screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcScanActivityTest.CardShadow.class)
public class NfcScanActivityTest {

    /** The card: answers each command with the next prepared response. */
    @Implements(IsoDep.class)
    public static class CardShadow extends ShadowIsoDep {
        /**
         * Answers are consumed in queue order, one per transceive call. The queue is static and
         * shared by all tests, which is why setUp clears it.
         */
        static final Deque<byte[]> ANSWERS = new ArrayDeque<>();

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            // Once the queue is empty, the next command throws an IOException, as if the card had
            // been taken away; a test that queues too few answers sees this failure.
            byte[] answer = ANSWERS.poll();
            if (answer == null) {
                throw new IOException("card removed");
            }
            return answer;
        }
    }

    /**
     * These two bytes are the ISO 7816 success status word 90 00.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};

    @Before
    public void setUp() {
        // The queue is cleared and the NFC feature enabled before each test, so
        // NfcAdapter.getDefaultAdapter returns an adapter in startAndScan.
        CardShadow.ANSWERS.clear();
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static byte[] withOk(byte[] data) {
        // The result is the data with the two status bytes appended; for example, the 24-byte
        // application info becomes a 26-byte answer ending in 90 00.
        byte[] r = new byte[data.length + 2];
        System.arraycopy(data, 0, r, 0, data.length);
        System.arraycopy(OK, 0, r, data.length, 2);
        return r;
    }

    /** Compact date and time as the card stores it: years since 1990, month, day, hour, minute. */
    private static void putDate(byte[] target, int at, Calendar c) {
        // The year counts from 1990 and the month is made 1-based, since Calendar months start at
        // zero.
        int y = c.get(Calendar.YEAR) - 1990, m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        // Byte 0 holds the year shifted left by one, with the month's top bit in its lowest bit.
        // Byte 1 holds the month's low three bits in its top bits and the day in the low five. For
        // month 9, 9 >> 3 = 1 goes into byte 0 and (9 & 7) << 5 = 32 into byte 1.
        target[at] = (byte) ((y << 1) | (m >> 3));
        target[at + 1] = (byte) (((m & 7) << 5) | d);
        // The time bytes are fixed at 12 << 3 = 96 followed by 0, so every date the tests write
        // carries the same time of day.
        target[at + 2] = (byte) (12 << 3);
        target[at + 3] = 0;
    }

    private static Tag isoDepTag() {
        // The hidden createMockTag factory is called through reflection, with ID bytes 04 11 22 33
        // and a single ISO-DEP technology that has empty extras.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x04, 0x11, 0x22, 0x33}),
                ClassParameter.from(int[].class, new int[]{3 /* ISO_DEP */}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    private NfcScanActivity startAndScan() {
        ActivityController<NfcScanActivity> controller = Robolectric.buildActivity(NfcScanActivity.class).setup();
        NfcScanActivity activity = controller.get();
        // setup runs the activity up to resumed before the tag is dispatched. Idling the main
        // looper afterwards runs the reading and parsing work that the tag triggers, so the test
        // can inspect the result at once.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(isoDepTag());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void scannedMonthlyTicketOpensTheCardDetailsToSave() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 20);

        // The validity starts three days ago and ends in twenty days, so the card counts as valid
        // now. The same dates go into the application info at offsets 16 and 20 and into the
        // ticket at offsets 14 and 18.
        byte[] applicationInfo = new byte[24];
        putDate(applicationInfo, 16, start);
        putDate(applicationInfo, 20, end);
        byte[] ticket = new byte[22];
        ticket[7] = 0x2A; // order 42
        ticket[9] = 0x02; // tariff 2, monthly ticket
        putDate(ticket, 14, start);
        putDate(ticket, 18, end);
        // zone tag DC; after 05 185A a 3-byte header, then the zone ids 01 02 and a 2-byte trailer
        byte[] zones = {(byte) 0xDC, 0x05, 0x18, 0x5A, 0x1A, 0x02, 0x03, 0x01, 0x02, 0x00, 0x00, 0x00};
        // Four answers are queued in order: a bare OK, then the application info, the ticket and
        // the zone data, each followed by OK.
        CardShadow.ANSWERS.add(OK);
        CardShadow.ANSWERS.add(withOk(applicationInfo));
        CardShadow.ANSWERS.add(withOk(ticket));
        CardShadow.ANSWERS.add(withOk(zones));

        NfcScanActivity activity = startAndScan();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PolygoCardDetailsActivity.class.getName(), next.getComponent().getClassName());
        PolygoCardWrapper wrapper = next.getParcelableExtra(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA);
        PolygoCard card = wrapper.getPolygoCard();
        assertEquals(2, card.getTariffId());
        assertEquals(R.string.tickettype_monthly_ticket_everyone, card.getCardTypeResourceId());
        // The expected zones 1 and 2 are the two zone bytes of the answer. The end date is
        // compared after both sides are formatted with the card's own date format and German
        // locale.
        assertArrayEquals(new int[]{1, 2}, card.getValidZones());
        SimpleDateFormat format = new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY);
        assertEquals(format.format(end.getTime()), card.getValidTo());
        assertEquals(PolygoCard.PolygocardValidity.VALID, card.getValidity(null));
        // Besides starting the details screen, the activity must have set RESULT_OK.
        assertEquals(NfcScanActivity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void zonesAreReadWhenTheirTrailerHoldsDAndCAcrossTwoBytes() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 20);

        byte[] applicationInfo = new byte[24];
        putDate(applicationInfo, 16, start);
        putDate(applicationInfo, 20, end);
        byte[] ticket = new byte[22];
        ticket[9] = 0x02;
        putDate(ticket, 14, start);
        putDate(ticket, 18, end);
        // as above, with the trailer 4D C1: its hex reads ...4DC1
        byte[] zones = {(byte) 0xDC, 0x05, 0x18, 0x5A, 0x1A, 0x02, 0x03, 0x01, 0x02, 0x00, 0x4D, (byte) 0xC1};
        // The answers are the same as in the first test apart from the zone trailer, and the order
        // byte at offset 7 is left zero here.
        CardShadow.ANSWERS.add(OK);
        CardShadow.ANSWERS.add(withOk(applicationInfo));
        CardShadow.ANSWERS.add(withOk(ticket));
        CardShadow.ANSWERS.add(withOk(zones));

        NfcScanActivity activity = startAndScan();

        PolygoCardWrapper wrapper = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA);
        // The hex text of the zone answer now contains DC a second time, inside the trailer bytes
        // 4D C1, yet the zones read must still be exactly 1 and 2.
        assertArrayEquals(new int[]{1, 2}, wrapper.getPolygoCard().getValidZones());
    }

    @Test
    public void cardThatRefusesTheApplicationShowsTheErrorAndStaysOpen() {
        // Only the refusal status 6A 82 is queued, so any further command the activity sent would
        // meet the IOException from the empty queue.
        CardShadow.ANSWERS.add(new byte[]{0x6A, (byte) 0x82}); // application not found

        NfcScanActivity activity = startAndScan();

        // No activity may be started, and the info text must show the scan error string.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.nfc_scan_error),
                ((TextView) activity.findViewById(R.id.nfc_scan_info)).getText().toString());
    }
}
