/*
 * Lists the types of the providers that a fresh SharingManager offers and compares them in order.
 * The first check has no SIM and no messenger installed; the second has a ready SIM and the
 * WhatsApp package installed.
 */
package com.ixvatro.common.sharing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways to share a trip: SMS only with a SIM card, the messengers only when they are
 * installed, e-mail and calendar always, in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingManagerTest {

    /**
     * A new manager is built on each call, so each list follows the SIM state and packages set
     * just before it.
     */
    private static List<String> offered(Context context) {
        List<String> types = new ArrayList<>();
        for (ShareableTripProvider provider : new SharingManager(context).getSharableTripProviders()) {
            types.add(provider.getType().toString());
        }
        return types;
    }

    @Test
    public void smsNeedsASimAndMessengersMustBeInstalled() {
        Context context = ApplicationProvider.getApplicationContext();
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With the SIM absent and nothing installed, only e-mail and calendar remain.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("[ShareTripEmail, ShareTripCalendar]", offered(context).toString());

        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // The package is installed through the shadow package manager. SMS then comes first, and
        // WhatsApp follows calendar.
        shadowOf(context.getPackageManager()).installPackage(whatsApp);
        assertEquals("[ShareTripSMS, ShareTripEmail, ShareTripCalendar, ShareTripWhatsApp]", offered(context).toString());
    }
}
