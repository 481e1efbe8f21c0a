package de.rendavia.mticket.helper;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;

/**
 * Switches the shop to another backend: stores the choice and makes it the active backend.
 */
public final class BackendChangeHelper {

    private BackendChangeHelper() {
    }

    public static void executeBackendChange(final Context context, final Backend backend) {
        BackendManager.saveActiveBackend(context, backend);
        BackendManager.loadActiveBackend(context);
    }
}
