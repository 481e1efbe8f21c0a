/*
 * Reports which optional third-party libraries are present at runtime by trying to load one marker
 * class for each, and builds a text summary from that. LIBRARIES maps each display title to its
 * marker class name. getLibraryInfo walks that map, calls isEnabled to test whether the library is
 * present and, for each one found, calls getVersion to ask the matching accessor for a version
 * string.
 */
package de.rendavia.mticket.internal;

import android.content.Context;

import de.rendavia.mticket.magnes.MagnesAccessor;
import de.rendavia.mticket.matomo.MatomoAccessor;
import de.rendavia.mticket.motics.MoticsAccessor;

import java.util.LinkedHashMap;
import java.util.Map;

public class LibraryCheck {

    public static final String MATOMO = "Matomo";
    public static final String PAYPAL_MAGNES = "Paypal Magnes";
    public static final String BARCODE_SCANNER = "Barcode Scanner";
    public static final String GOOGLE_PAY = "Google Pay";
    public static final String MOTICS = "VDV Motics";

    public static final String MATOMO_CLASS = "org.matomo.sdk.Matomo";
    public static final String PAYPAL_MAGNES_CLASS = "lib.android.paypal.com.magnessdk.MagnesSDK";
    public static final String BARCODE_SCANNER_CLASS = "com.journeyapps.barcodescanner.CameraPreview";
    public static final String GOOGLE_PAY_CLASS = "com.google.android.gms.wallet.PaymentDataRequest";
    public static final String MOTICS_CLASS = "de.incloud.etmo.api.Motics";

    /**
     * LinkedHashMap keeps insertion order, so the summary lists the libraries in the order the
     * static block below adds them.
     */
    public static final Map<String, String> LIBRARIES = new LinkedHashMap<>();

    static {
        LIBRARIES.put(MATOMO, MATOMO_CLASS);
        LIBRARIES.put(PAYPAL_MAGNES, PAYPAL_MAGNES_CLASS);
        LIBRARIES.put(BARCODE_SCANNER, BARCODE_SCANNER_CLASS);
        LIBRARIES.put(GOOGLE_PAY, GOOGLE_PAY_CLASS);
        LIBRARIES.put(MOTICS, MOTICS_CLASS);
    }

    private LibraryCheck(){
    }

    public static String getLibraryInfo(Context context) {
        final StringBuilder result = new StringBuilder();
        for (final Map.Entry<String, String> library : LIBRARIES.entrySet()) {
            // Each entry starts with a newline, so a non-empty result begins with one. For
            // example, a present Matomo followed by a missing Magnes gives "\nMatomo ✔
            // <version>\nPaypal Magnes ❌".
            result.append("\n").append(library.getKey()).append(" ");
            if (isEnabled(library.getValue())) {
                result.append("\u2714 ");
                // Barcode Scanner and Google Pay have no branch in getVersion, so they get an
                // empty version after the check mark.
                result.append(getVersion(context, library.getKey()));
            } else {
                result.append("\u274c");
            }
        }
        return result.toString();
    }

    public static boolean isEnabled(final String value) {
        try {
            // Class.forName also initializes the class, so its static setup runs. A native library
            // that fails to load shows up as UnsatisfiedLinkError or NoClassDefFoundError, and
            // both count as absent, just like a missing class.
            Class.forName(value);
            return true;
        } catch (final ClassNotFoundException | UnsatisfiedLinkError | NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Matches on the display title, not the class name; any title without a branch returns an
     * empty string.
     */
    public static String getVersion(final Context context, final String title) {
        if (MATOMO.equals(title)) {
            return MatomoAccessor.getInstance().getLibVersion();
        } else if (PAYPAL_MAGNES.equals(title)) {
            return MagnesAccessor.getInstance().getLibVersion(context);
        } else if (MOTICS.equals(title)) {
            return MoticsAccessor.getInstance(context).getLibVersion();
        }
        return "";
    }

}
