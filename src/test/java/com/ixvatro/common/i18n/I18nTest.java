package com.ixvatro.common.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The texts that the screens take from I18n come from the shipped translations of the app's
 * language; a key without a text stays readable as the key itself.
 */
@RunWith(RobolectricTestRunner.class)
public class I18nTest {

    @Test
    public void textsOfTheAppsLanguageAreLoadedAndUnknownKeysStayKeys() {
        I18n.setLanguage("de");

        assertEquals("Keine passenden Orte gefunden.", I18n.get("Error_NoOdvsFound"));
        assertEquals("Abfahrt in 5 Minuten", I18n.get("TalkBack.DepartureInMin").replaceAll("<min>", "5"));
        assertTrue(I18n.has("Rotate off"));
        assertFalse(I18n.has("NoSuchText"));
        assertEquals("NoSuchText", I18n.get("NoSuchText"));
    }
}
