package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import de.rendavia.mticket.di.product.MainComponent;
import de.rendavia.mticket.di.product.MainComponentLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start of the shop: the backend is chosen, init builds the shop's component once, and
 * the shop starts with no user logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class RenteroLibraryTest {

    @Test
    public void initBuildsTheShopOnceForTheChosenBackend() {
        Context context = ApplicationProvider.getApplicationContext();
        RenteroLibrary.setBackend(context, "vvs-live");
        RenteroLibrary.init(context);

        MainComponent component = MainComponentLocator.getMainComponent(context);
        assertEquals("vvs-live", RenteroLibrary.getSelectedBackend(context));
        assertFalse(RenteroLibrary.isUserLoggedIn(context));

        RenteroLibrary.init(context);
        assertSame(component, MainComponentLocator.getMainComponent(context));
    }
}
