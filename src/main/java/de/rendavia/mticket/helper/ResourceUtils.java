package de.rendavia.mticket.helper;

import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The resource id of the named resource in the app's package, or 0 when there is none.
     */
    public static int getIdentifier(final Resources resources, final String name, final String type) {
        if (name == null) {
            return 0;
        }
        return resources.getIdentifier(name, type, getPackageName(resources));
    }

    /**
     * Resolves a name of a string resource to its text; any other text is returned unchanged.
     */
    public static String resolveStringOrCopy(final Resources resources, final String nameOrText) {
        final int id = getIdentifier(resources, nameOrText, "string");
        return id == 0 ? nameOrText : resources.getString(id);
    }

    /**
     * The language of the app's current configuration, e.g. "de".
     */
    public static String getAppLanguageISO(final Resources resources) {
        final Locale locale = ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);
        return (locale == null ? Locale.getDefault() : locale).getLanguage();
    }

    private static String getPackageName(final Resources resources) {
        final int anyAppResource = de.rentero.mobile.android.R.string.eos_ms_dialog_backend_choice;
        return resources.getResourcePackageName(anyAppResource);
    }
}
