/*
 * Checks that ProfileManager keeps its data by building a fresh ProfileManager over the same
 * context after each change, so every assertion reads stored data rather than one instance's
 * memory. setUp installs the application context in ContextProvider and a default AppConfig before
 * any manager is built. The last test writes through an old-schema ProfileDBHelper first. It then
 * checks that opening the manager takes over those favourites and that history and removes the old
 * database file.
 */
package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.Odv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourites and history of the profile: they are kept in the profile's files, so a later start of
 * the app finds them again; the history keeps only the newest entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        // An anonymous subclass with no overrides, so every setting keeps its AppConfig default.
        AppConfig.init(new AppConfig() {});
    }

    private static Odv stop(String name, String id) {
        Odv odv = new Odv();
        odv.setAsStop(name, id);
        // Every test stop has the same place name, so two stops differ only in name and id.
        odv.setPlaceName("Stuttgart");
        return odv;
    }

    @Test
    public void favouriteStopIsFoundAgainAfterRestart() {
        new ProfileManager(context, true).updateFavoriteOdv(stop("Hauptbahnhof", "5006118"), "Arbeit");

        // A new manager reads from storage, so the favourite found here was stored and not merely
        // held by the first instance.
        ProfileManager restarted = new ProfileManager(context, true);
        assertEquals(1, restarted.getFavoriteOdvs().size());
        FavoriteOdv favourite = restarted.getFavoriteOdvs().get(0);
        assertEquals("Arbeit", favourite.getLabel());
        assertEquals("5006118", favourite.getID());
        // A new Odv with equal name and id is passed, so the check matches by value, not by object
        // identity.
        assertTrue(restarted.isFavoriteOdv(stop("Hauptbahnhof", "5006118")));
    }

    @Test
    public void stopMarkedNotToSaveStaysOutOfTheFavourites() {
        Odv current = stop("Mein Standort", "1");
        // The DONT_SAVE_IN_PROFILE tag makes updateFavoriteOdv leave this stop out, as the empty
        // favourites list below confirms.
        current.getTags().add("DONT_SAVE_IN_PROFILE");
        new ProfileManager(context, true).updateFavoriteOdv(current, "Hier");

        assertTrue(new ProfileManager(context, true).getFavoriteOdvs().isEmpty());
    }

    @Test
    public void historyKeepsTheNewest25Stops() {
        ProfileManager profile = new ProfileManager(context, true);
        // Writes 27 stops, Halt 0 to Halt 26, which is two more than the 25 kept. The ids come
        // from string concatenation: "50000" + 0 gives 500000, and "50000" + 26 gives 5000026.
        for (int i = 0; i < 27; i++) {
            profile.updateLastOdv(stop("Halt " + i, "50000" + i));
        }

        ProfileManager restarted = new ProfileManager(context, true);
        assertEquals(25, restarted.getLastOdvs().size());
        // The list is ordered newest first: Halt 26, the last stop written, sits at index 0.
        assertEquals("Halt 26", restarted.getLastOdvs().get(0).getName());
    }

    @Test
    public void favouritesOfAnOlderVersionsDatabaseAreTakenOver() {
        // Database named profile at version 3. prepare is called before the inserts.
        ProfileDBHelper legacy = new ProfileDBHelper(context, "profile", 3);
        legacy.prepare();
        legacy.insertOrUpdateFavoriteOdv(stop("Schlossplatz", "5006113"), "Stadt");
        legacy.insertOrUpdateLastOdv(stop("Vaihingen", "5006008"));
        // The connection is closed before a ProfileManager opens the same data.
        legacy.getDatabase().close();

        ProfileManager started = new ProfileManager(context, true);
        assertEquals("Stadt", started.getFavoriteOdvs().get(0).getLabel());
        assertEquals("5006113", started.getFavoriteOdvs().get(0).getID());
        assertEquals("Vaihingen", started.getLastOdvs().get(0).getName());
        // After the takeover, the old profile.db file no longer exists.
        assertFalse(context.getDatabasePath("profile.db").exists());
    }
}
