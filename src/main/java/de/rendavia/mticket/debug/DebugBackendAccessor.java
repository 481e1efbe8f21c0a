package de.rendavia.mticket.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.backend.structure.Port;
import de.rendavia.mticket.backend.structure.PortFormatException;

/**
 * Applies the persisted debug settings to the active backend: a host and port that replace the
 * configured ones (e.g. a local replacement of the shop's server).
 */
public final class DebugBackendAccessor {

    public static final String PREFERENCES_NAME = "de.rendavia.mticket.debug";
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";

    private static final DebugBackendAccessor INSTANCE = new DebugBackendAccessor();

    private DebugBackendAccessor() {
    }

    public static DebugBackendAccessor getInstance() {
        return INSTANCE;
    }

    public void loadPersistentData(final Context context, final Backend backend) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String host = preferences.getString(KEY_HOST, null);
        if (!TextUtils.isEmpty(host)) {
            backend.setHost(host);
        }
        final int port = preferences.getInt(KEY_PORT, -1);
        if (port != -1) {
            try {
                backend.setPort(Port.create(port));
            } catch (PortFormatException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
