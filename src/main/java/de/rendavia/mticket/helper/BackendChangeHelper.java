package de.rendavia.mticket.helper;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.internal.RenteroLibraryInternal;

/**
 * Switches the shop to another backend. Before the library is started only the choice is
 * stored; afterwards the backend change runs with its data cleanup in the background.
 */
public final class BackendChangeHelper {

    private BackendChangeHelper() {
    }

    public static void executeBackendChange(final Context context, final Backend backend) {
        if (RenteroLibraryInternal.mobileShopLibrary == null) {
            BackendManager.saveActiveBackend(context, backend);
            BackendManager.loadActiveBackend(context);
            return;
        }
        MainComponentLocator.getMainComponent(context).getBackendChangeUseCase().execute(backend);
    }
}
