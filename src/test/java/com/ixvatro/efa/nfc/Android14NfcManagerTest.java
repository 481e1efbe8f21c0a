/*
 * Runs an NFC hand-over between two MainActivity instances under Robolectric. planTrip first
 * drives TripHelper against an EfaStub so the sending side holds a trip response. The sender's
 * Android14NfcManager then builds the NDEF message, the global trip values are wiped, and a second
 * MainActivity starts from a synthetic ACTION_NDEF_DISCOVERED intent that carries the message. The
 * assertions read the trips, origin and destination back from GlobalDataManager, so they pass only
 * if the receiver filled these from the tag message.
 */
package com.ixvatro.efa.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.template.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A trip handed over by NFC: the tab shell's main screen, started by an NDEF tag intent, takes
 * the trip response out of the tag's message and shows its trips in the trips tab.
 */
@RunWith(RobolectricTestRunner.class)
public class Android14NfcManagerTest {
    private EfaStub efa;
    /**
     * Process started by ShellDriver.startTiles in setUp and destroyed in tearDown, so none
     * outlives a test.
     */
    private Process tiles;

    @Before
    public void setUp() throws Exception {
        efa = new EfaStub();
        tiles = ShellDriver.startTiles();
    }

    @After
    public void tearDown() {
        efa.stop();
        tiles.destroy();
    }

    /** Plans a trip against the stand-in as the sending phone does; it keeps the response for NFC. */
    private static void planTrip(String from, String fromId, String to, String toId) throws Exception {
        // Either an error or the end of the request opens it, so planTrip waits for whichever
        // comes first.
        CountDownLatch done = new CountDownLatch(1);
        // The departure is tomorrow at hour 8, which keeps the request in the future on any day
        // the test runs. Minutes and seconds keep their current values.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 8);
        new TripHelper(ApplicationProvider.getApplicationContext(), new TripHelper.TripListenerListener() {
            @Override public void onNewTrip(Trip trip) { }
            @Override public void onTripError(int returnCode) { done.countDown(); }
            @Override public void onTripRequestFinished(int state) { done.countDown(); }
        }).requestTrips(stop(from, fromId), stop(to, toId), null, at.getTimeInMillis(), false);
        // This checks only that the request ended within 30 seconds. An error code counts as well,
        // because onTripError opens the same latch.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    private static Odv stop(String name, String id) {
        Odv stop = new Odv();
        stop.setAsStop(name, id);
        return stop;
    }

    private static Intent tagIntent(NdefMessage... messages) {
        // Tag has no public constructor, so its hidden createMockTag factory is called by
        // reflection. It gets an id, one technology and one empty extras bundle per technology.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x04, 0x11, 0x22, 0x33}),
                ClassParameter.from(int[].class, new int[]{6 /* NDEF */}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
        // setClass targets MainActivity directly, so the intent does not go through the manifest's
        // filters. The tag and the messages travel as the standard NfcAdapter extras.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setClass(ApplicationProvider.getApplicationContext(), MainActivity.class)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages);
    }

    @Test
    public void tripOnATagOpensTheTripsTabWithItsTrips() throws Exception {
        planTrip("Mineralbäder", "5006040", "Vaihingen", "5006008");
        MainActivity sender = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The manager is asked with a null event. It builds the message from the trip response
        // that planTrip left behind.
        NdefMessage message = ((Android14NfcManager) sender.getNfcManager()).createNdefMessage(null);
        // All three values are removed so the assertions below can pass only if the receiving
        // activity restores them from the tag message.
        GlobalDataManager.getInstance().removeGlobalValue("Trips");
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");

        // setup runs the activity through its start lifecycle with the tag intent as its launching
        // intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tagIntent(message)).setup().get();

        assertEquals("trips", main.getTabHost().getCurrentTabTag());
        List<?> trips = (List<?>) GlobalDataManager.getInstance().getGlobalValue("Trips");
        assertTrue(trips.size() > 0);
        assertEquals("Mineralbäder", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getName());
        assertEquals("Vaihingen", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getName());
    }
}
