/*
 * Sets the backend to vvs-live, initialises the library, and takes the shared prefs wrapper and
 * the session from the main component, so both work on the same stored AUTH_TYPE. A stored
 * TCONNECT type reads back as NONE, and a stored AUTHORIZATION type is kept. With no
 * authorizations stored, the session is still not authenticated.
 */
package de.rendavia.mticket.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.rendavia.mticket.RenteroLibrary
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The stored login type counts only where the active backend offers it (vvs-live: native login,
 * no Connect).
 */
@RunWith(RobolectricTestRunner::class)
class MobileShopSessionTest {

    @Test
    fun storedLoginTypeCountsOnlyWhereTheBackendOffersIt() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        RenteroLibrary.setBackend(context, "vvs-live")
        RenteroLibrary.init(context)
        val component = MainComponentLocator.getMainComponent(context)
        val prefs = component.sharedPrefsWrapper
        val session = component.session

        // The type is stored as its enum name, the form getAuthType reads back.
        prefs.putStringPreference(MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.TCONNECT.name)
        assertEquals(MobileShopAuthType.NONE, session.getAuthType())

        prefs.putStringPreference(MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.AUTHORIZATION.name)
        assertEquals(MobileShopAuthType.AUTHORIZATION, session.getAuthType())
        // A login type without its authorizations is no login.
        assertFalse(session.isAuthenticated)
    }
}
