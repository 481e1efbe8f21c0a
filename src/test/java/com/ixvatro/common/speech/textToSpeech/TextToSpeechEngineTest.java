package com.ixvatro.common.speech.textToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/**
 * Spoken cues of the trip companion: nothing is said before the speech engine is ready; then the
 * sentences come from the app's speech patterns, with place names spoken in the map's language.
 */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechEngineTest {

    @Test
    public void cuesAreSpokenFromThePatternsWithPlaceNamesInTheMapLanguage() {
        ContextProvider.getInstance().setContext(ApplicationProvider.getApplicationContext());
        AppConfig.init(new AppConfig() {});
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        TextToSpeechEngine speech = new TextToSpeechEngine(ApplicationProvider.getApplicationContext(), "de", "fr");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        speech.speak("Hallo");
        assertTrue(shadowOf(engine).getSpokenTextList().isEmpty());

        // The device's speech service reports that it is ready.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(speech.isReady());
        speech.speakDestinationReached();
        Odv stop = new Odv();
        stop.setName("Charles-de-Gaulle");
        TripEvent exit = new TripEvent();
        exit.setAction(TripEvent.Action.EXIT_VEHICLE);
        exit.setLocation(stop);
        speech.speakTripEventTime(exit, 60, false);

        assertEquals(Arrays.asList("Sie haben Ihr Ziel erreicht.", "Bitte an ", "Charles de Gaulle", " aussteigen."),
                shadowOf(engine).getSpokenTextList());
        assertEquals(Locale.GERMAN, shadowOf(engine).getCurrentLanguage());
    }
}
