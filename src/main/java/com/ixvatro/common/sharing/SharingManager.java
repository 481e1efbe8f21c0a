/*
 * Collects the trip-sharing providers usable on the current device. Each provider class is loaded
 * by name through reflection, created with its no-argument constructor, given the stored Context
 * and added to a list. SMS is offered only when a SIM is not reported absent. WhatsApp and Threema
 * are offered only when their package is installed, which appInstalledOrNot checks. A provider
 * that fails to load is skipped after its stack trace is printed, so the list can be shorter or
 * empty.
 */
package com.ixvatro.common.sharing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.ArrayList;

public class SharingManager {

    public static final String CONTENT_TYPE_TRIPS = "trips";
    /**
     * Passed to every created provider and used for the system-service and package lookups, so it
     * must be non-null before getSharableTripProviders runs.
     */
    protected Context context;

    public SharingManager(Context context) {
        this.context = context;
    }

    /**
     * Reflectively finds all ShareableTripProviders possible
     * @return A list of ShareableTripProviders
     */
    public ArrayList<ShareableTripProvider> getSharableTripProviders() {
        ArrayList<ShareableTripProvider> providers = new ArrayList<>();
        // SMS
        // Check if device can send sms
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_ABSENT excludes SMS; any other reported state, such as unknown or locked,
        // still adds the provider.
        if(!(tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT)) {
            try {
                Class cls = Class.forName("com.ixvatro.efa.sharing.trips.TripSMSProvider");
                // newInstance needs an accessible no-argument constructor, and the cast fails if
                // the class is not a ShareableTripProvider. Either failure lands in the catch
                // below and drops only this provider.
                ShareableTripProvider stp = (ShareableTripProvider) cls.newInstance();
                stp.setContext(context);
                providers.add(stp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Email
        try {
            Class cls = Class.forName("com.ixvatro.efa.sharing.trips.TripEmailProvider");
            ShareableTripProvider stp = (ShareableTripProvider) cls.newInstance();
            stp.setContext(context);
            providers.add(stp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Calendar
        try {
            Class cls = Class.forName("com.ixvatro.efa.sharing.trips.TripCalendarProvider");
            ShareableTripProvider stp = (ShareableTripProvider) cls.newInstance();
            stp.setContext(context);
            providers.add(stp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // WhatsApp
        try {
            if (appInstalledOrNot("com.whatsapp", context)) {
                Class cls = Class.forName("com.ixvatro.efa.sharing.trips.TripWhatsAppProvider");
                ShareableTripProvider stp = (ShareableTripProvider) cls.newInstance();
                stp.setContext(context);
                providers.add(stp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Threema
        try {
            if (appInstalledOrNot("ch.threema.app", context)) {
                Class cls = Class.forName("com.ixvatro.efa.sharing.trips.TripThreemaProvider");
                ShareableTripProvider stp = (ShareableTripProvider) cls.newInstance();
                stp.setContext(context);
                providers.add(stp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Providers appear in the order checked above (SMS, email, calendar, WhatsApp, Threema),
        // each present only if its step succeeded.
        return providers;
    }

    /**
     * Find out if App from given package is installed
     * @param uri package name of the app
     * @param context context used to get the package manager
     * @return True if app is installed
     */
    public static boolean appInstalledOrNot(String uri, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            // Only whether the lookup succeeds matters, and the returned info is discarded; a
            // package that is not installed throws NameNotFoundException.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
