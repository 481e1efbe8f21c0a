package de.rendavia.mticket.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web pages of outside services (e.g. a payment provider's page) in the device's browser.
 * The page returns to the app through its done URI.
 */
public class CustomtabsAccessor {

    private static CustomtabsAccessor sInstance;

    private CustomtabsAccessor() {
    }

    public static synchronized CustomtabsAccessor getInstance() {
        if (sInstance == null) {
            sInstance = new CustomtabsAccessor();
        }
        return sInstance;
    }

    public void startBrowser(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
