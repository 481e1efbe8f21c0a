/*
 * Speaks navigation and departure announcements through Android's TextToSpeech, picking phrases by
 * key from a locale-specific resource bundle. The constructor starts the engine and loads a
 * speaker by reflection. Initialization then finishes asynchronously in onInit, which sets the
 * language, loads the bundle and a TextToSpeechHelper, and only afterwards marks the object ready.
 * Every speak path ends in speak(text, queueMode), which hands the text, the shared parameter map
 * and the AudioManager to the speaker, and drops the text while not ready. Trip-event texts from
 * the helper may mark place names with '$' so that those names are spoken in the map locale.
 */
package com.ixvatro.common.speech.textToSpeech;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.TripEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

public class TextToSpeechEngine implements TextToSpeech.OnInitListener {

	private static final String CLASS_TAG = "TextToSpeechEngine";
	private TextToSpeech engine = null;
	private boolean isReady = false;
	
	private Locale mapLocale = null;

	/**
	 * Parameter map reused for every utterance; the speakers clear and refill it on each call, so
	 * it carries nothing from one call to the next.
	 */
	private final HashMap<String, String> speechParams = new HashMap<String, String>();

	// ResourceBundle which contains all texts
	private ResourceBundle speechPatterns;
	/**
	 * Created in onInit once the pattern bundle has loaded and null until then, so the trip-event
	 * methods say nothing before that.
	 */
	private TextToSpeechHelper ttsHelper = null;

	private Locale nativeLocale;
	private ITextToSpeechSpeaker speaker = null;
	AudioManager audioManager = null;
	

	/**
	 * Leaves the engine null and isReady false, so speak only logs a warning.
	 */
	public TextToSpeechEngine() {
		
	}

	/**
	 * locale is the language of the spoken phrases and mapLocale the language used for place
	 * names; only locale is required. TextToSpeech calls onInit later, so nothing can be spoken
	 * right after construction.
	 */
	public TextToSpeechEngine(Context context, String locale, String mapLocale) {

		if (locale == null) {
			throw new IllegalArgumentException(
					"Need a language to work with. You have given nulls");
		}

		this.engine = new TextToSpeech(context, this);
		nativeLocale = new Locale(locale);
		
		// fall back to the default map locale if none is given
		if (mapLocale == null) {
			Log.d(CLASS_TAG, "No map locale given, using 'de' as default one.");
			mapLocale = "de";
		}
		
		this.mapLocale = new Locale(mapLocale);
		Log.d(CLASS_TAG, "Generate locale: " + this.mapLocale.getLanguage() + " from config value: " + mapLocale);

		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		try {
			// The speaker is loaded by class name, and if loading fails the error is only logged.
			speaker = (ITextToSpeechSpeaker) Class.forName(
					"com.ixvatro.common.speech.textToSpeech.TextToSpeechSpeakerApiLevel8AndGreater").newInstance();
		} catch (Exception e) {
			Log.e(CLASS_TAG, e.getLocalizedMessage(), e);
		}
		
	}

	/**
	 * Returns "" when the bundle has not loaded yet or lacks the key, so a missing phrase gives
	 * silence or an empty slot instead of an exception.
	 */
	protected String getPattern(String key) {
		if (speechPatterns == null) {
			return "";
		}
		try {
			return speechPatterns.getString(key);
		} catch (MissingResourceException mre) {
			return "";
		}
	}
	
	public boolean isReady() {
		return isReady;
	}

	@Override
	public void onInit(int status) {

		Log.d("TextToSpeech",
				System.currentTimeMillis() + " on init called");

		if (status == TextToSpeech.SUCCESS) {
			Log.d("TextToSpeech", "SUCCESS");
			// Only LANG_AVAILABLE sets the language; on any other result the engine keeps its
			// current language.
			int result = this.engine.isLanguageAvailable(nativeLocale);
			if (result == TextToSpeech.LANG_AVAILABLE) {
				this.engine.setLanguage(nativeLocale);
				Log.i(CLASS_TAG,
						"Setting language '" + nativeLocale.getLanguage() + "'.");
			} else {
				Log.e(CLASS_TAG,
						"Language '" + nativeLocale.getLanguage()
								+ "' is not available!");

			}
			
			// If this fails, speechPatterns and ttsHelper stay null, so getPattern gives "" and
			// trip events stay silent, while plain speak(text) still works.
			try {

				// natural language resources

				speechPatterns = ResourceBundle.getBundle(
						"res.raw.speech_patterns", nativeLocale);
				ttsHelper = new TextToSpeechHelper(speechPatterns);
				
				Log.d(CLASS_TAG,
						"Susccessfully loaded speech patterns for '"
								+ nativeLocale.toString() + "'.");
			} catch (Exception e) {
				Log.e(CLASS_TAG,
						"Failed to load speech patterns for '"
								+ nativeLocale.toString() + "'.");
			}
		} else {
			Log.d(CLASS_TAG, "ERROR");
		}

		// isReady is set whenever the engine exists, even after a failed status, so text may be
		// spoken before patterns are available. The speaker is registered here so it hears about
		// finished utterances.
		if (engine != null) {
			engine.setOnUtteranceCompletedListener(speaker);
			isReady = true;
		}
	}

	/**
	 * Shutdown is also done before onInit has run.
	 */
	public void shutdown() {
		if (engine != null) {
			engine.shutdown();
		}
	}

	public void speak(String text) {
		speak(text, TextToSpeech.QUEUE_ADD);
	}

	protected void speak(String text, int queueMode) {
		if (isReady) {
		
			Log.d(CLASS_TAG, "speaker: " + speaker.getClass() + " text: " + text);
			speaker.speak(audioManager, engine, speechParams, text, queueMode);
		} else {
			Log.w(CLASS_TAG, "I'm not ready!");
		}
	}
	
	/**
	 * The pattern's placeholders %mot, %line, %time and %stop are replaced with replaceAll.
	 * Line and stop names are quoted, so '$' or '\' in them is taken literally.
	 * For example, 5 minutes gives "<speech.in> 5 <speech.minutes>".
	 */
	public void speakDeparture(Departure departure, int minutesUntilDeparture) {
		
		// The transport mode forms the key, e.g. mode 3 looks up "speech.mot3".
		String mot = getPattern("speech.mot" + departure.getMot());
	
		String time = "";
		
		// TODO Pluralisierung!
		if (minutesUntilDeparture == 0) {
			time = getPattern("speech.now");
		} else if (minutesUntilDeparture == 1) {
			time = getPattern("speech.in") + " " +  getPattern("speech.1minute") + " " + getPattern("speech.minute");
		} else {
			time = getPattern("speech.in") + " " + minutesUntilDeparture + " " + getPattern("speech.minutes");
		}

		
		this.speak(getPattern("speech.notifyAboutDeparture").replaceAll("%mot", mot).replaceAll("%line", Matcher.quoteReplacement(departure.getLineName())).replaceAll("%time", time).replaceAll("%stop", Matcher.quoteReplacement(departure.getDeparturePoint().getName())));
	}
	
	public void speakDestinationReached() {
		this.speak(getPattern("speech.destination_reached"));
	}
	
	public void speakDestinationWillBeReachedSoon() {
		this.speak(getPattern("speech.destination_will_be_reached_soon"));
	}

	
private void speakLocalizedLocation(String text) {
		
		if (text == null) {
			return;
		}
		
		// switch to map locale
		if (mapLocale != null && !mapLocale.equals(nativeLocale)) {
			engine.setLanguage(mapLocale);
		}
		
		speak(text);
		
		// switch back to application locale
		if (mapLocale != null && !mapLocale.equals(nativeLocale)) {
			engine.setLanguage(nativeLocale);
		}
		
	}
	
	/**
	 * Segments alternate between app text and place names: "Enter $U1$ to $Hbf$" splits into
	 * "Enter ", "U1", " to ", "Hbf", so indices 1 and 3 go through speakLocalizedLocation. A
	 * leading '$' yields an empty first element that keeps this parity, and empty segments are
	 * skipped.
	 */
	protected void speakLocalizedText(String text) {
		
		
		String[] split = text.split("\\$");
		
		for (int v = 0; v < split.length; v++) {
			
			if ((v % 2) == 0 && split[v].length() > 0) {
				speak(split[v]);
			} else if ((v % 2) != 0 && split[v].length() > 0){
				speakLocalizedLocation(split[v]);
			}
		}
		
	}
	
	public void speakNoCurrentLocation() {
		speak(getPattern("speech.no_current_position"));
	}

	public void speakNow(String text) {
		speak(text, TextToSpeech.QUEUE_FLUSH); // flush queue before resuming
	}

	public void speakPattern(String key) {
		speak(getPattern(key));
	}
	
	public void speakPatternNow(String key) {
		speakNow(getPattern(key));
	}
	
	/**
	 * Passes null params, so the file gets none of the stream or utterance settings the speakers
	 * add; nothing happens while not ready.
	 */
	public void speakToFile(String text, String filename) {
		if (isReady) {
			
			int result = engine.synthesizeToFile(text, null, filename);
			Log.v(CLASS_TAG, "SpeakToFile() returned " + result);
		}
	}

	/**
	 * Returns silently until onInit has built the helper; the helper's text is then split on '$'
	 * by speakLocalizedText.
	 */
	public void speakTripEventDistance(TripEvent tripEvent, int distance) {
		
		if (ttsHelper == null) {
			return;
		}
		
		speakLocalizedText(ttsHelper.speakTripEventDistance(tripEvent, distance));
		
	}
		
	public void speakTripEventTime(TripEvent tripEvent, long secondsToArrival, boolean fullInstructions) {
		
		if (ttsHelper == null) {
			return;
		}
		
		speakLocalizedText(ttsHelper.speakTripEventTime(tripEvent, secondsToArrival));
		
	}
	
	public void speakTurnOff() {
		this.speak(getPattern("speech.hermes_off"));
	}
	
	public void speakTurnOn() {
		this.speak(getPattern("speech.hermes_on"));
	}
	
	public void stopAll() {
		engine.stop();
	}

}
