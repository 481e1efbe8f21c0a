/*
 * Builds the sentences for trip instructions from a pattern bundle, filling placeholders such as
 * $LINENAME, $TOWARDS and $LOCATION with trip-event data. Line and place names are wrapped in the
 * delimiter so TextToSpeechEngine.speakLocalizedText can speak them in the map locale. When the
 * default language already matches the configured map locale, the delimiter is empty and the text
 * stays in one piece. speakTripEventDistance adds a distance or "now" to turn phrases, while
 * speakTripEventTime builds the same phrases without one, and both turn hyphens into spaces.
 */
package com.ixvatro.common.speech.textToSpeech;

import com.ixvatro.common.hermes.CurrentPositionObserver;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.TripEvent;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TextToSpeechHelper {

	/**
	 * Marker around names that need the map locale; it must match the '$' that the engine splits
	 * on.
	 */
	private String delimiter = "$";
	
	private final ResourceBundle speechPatterns;

	private final String defaultLanguage;
	
	public TextToSpeechHelper(ResourceBundle speechPatterns) {
		this.speechPatterns = speechPatterns;
		
		// The language of the JVM default locale, not of the bundle, decides the delimiter and the
		// article rules below.
		this.defaultLanguage = Locale.getDefault().getLanguage();
			
		// no locale switching needed if the map locale matches the default language
		if (this.defaultLanguage.equals(AppConfig.getInstance().Map_Locale)) {
			delimiter = "";
		}
	}
	
	/**
	 * Splits metres into km and a remainder: 1250 gives " <in> 1 <km> <and> 250 <meters>", 2000
	 * gives " <in> 2 <kms>", and 0 gives just " <in>". The leading space lets the result follow
	 * the "please" phrase directly.
	 */
	protected String distanceSpeech(int distance) {
		StringBuilder distanceSpeech = new StringBuilder();
		
		int km = distance / 1000;
		int m = (distance % 1000);
		
		distanceSpeech.append(" ");
		distanceSpeech.append(getPattern("speech.in"));
		
		if (km > 0) {
			if (km == 1) {
				distanceSpeech.append(" ");
				distanceSpeech.append(km);
				distanceSpeech.append(" ");
				distanceSpeech.append(getPattern("speech.km"));
			} else {
				distanceSpeech.append(" ");
				distanceSpeech.append(km);
				distanceSpeech.append(" ");
				distanceSpeech.append(getPattern("speech.kms"));
			}
		}
		
		if (m > 0) {
			
			if (km > 0) {
				distanceSpeech.append(" ");
				distanceSpeech.append(getPattern("speech.and"));
			}
			
			if (m == 1) {
				distanceSpeech.append(" ");
				distanceSpeech.append(m);
				distanceSpeech.append(" ");
				distanceSpeech.append(getPattern("speech.meter"));
			} else {
				distanceSpeech.append(" ");
				distanceSpeech.append(m);
				distanceSpeech.append(" ");
				distanceSpeech.append(getPattern("speech.meters"));
			}
		}

		return distanceSpeech.toString();
	}

	/**
	 * Codes 1, 2 and 4 take the "speech.articleDie" phrase and every other code
	 * "speech.articleDen"; unlike getPattern, getString throws MissingResourceException when a key
	 * is absent.
	 */
	private String getArticle(int ttpInt) {
		String art = null;

		switch (ttpInt) {
		case 1:
		case 2:
		case 4:
			art = speechPatterns.getString("speech.articleDie");
			break;
		default:
			art = speechPatterns.getString("speech.articleDen");
			break;
		}

		return art;
	}

	/**
	 * English always uses "speech.at"; German picks by the street name's ending, so "Hauptstraße"
	 * or "Bachgasse" get articleDie and other names articleDen; any other language gets a single
	 * space.
	 */
	private CharSequence getArticle(String a) {
		if (defaultLanguage.equalsIgnoreCase("EN")) {
			return speechPatterns.getString("speech.at");
		} else if (defaultLanguage.equalsIgnoreCase("DE")) {
			String fromString = a;
			if (fromString.toLowerCase().endsWith("gasse")
					|| fromString.toLowerCase().endsWith("stra\u00dfe")) {
				return speechPatterns.getString("speech.articleDie");

			} else {
				return speechPatterns.getString("speech.articleDen");
			}
		} else {
			return " ";
		}
	}

	private String getLineName(int tripEvent, String desc) {

		StringBuilder speech = new StringBuilder();
		speech.append(speechPatterns.getString("speech.mot" + tripEvent));
		speech.append(" ").append(desc);
		// Collapses the double space that appears when the mode phrase ends, or desc starts, with
		// a space.
		return speech.toString().replaceAll("  ", " ");
	}

	private String getMinutes(long arrival) {
		// Integer division rounds down: 119 seconds give 1 minute and the "speech.shortly" phrase,
		// while 300 seconds give "in 5 <minutes>".
		long minutes = arrival / 60;

		if (minutes < 2) {
			return speechPatterns.getString("speech.shortly");
		} else {
			return "in " + minutes + " "
					+ speechPatterns.getString("speech.minutes");
		}
	}

	protected String getPattern(String key) {
		try {
			return speechPatterns.getString(key);
		} catch (MissingResourceException mre) {
			return "";
		}
	}

	/**
	 * Entering, exiting and walking phrases come straight from their patterns, with names marked
	 * by the delimiter. Any other action is treated as a turn and built as "please", then "now" or
	 * a distance, then the action phrase and an optional "at <location>". replace is literal here,
	 * so "$LINENAME" needs no escaping.
	 */
	public String speakTripEventDistance(TripEvent tripInstruction, int distance) {
		
		String instruction = null;
		
		if (tripInstruction.getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			instruction = getPattern("speech." + tripInstruction.getActionName().toLowerCase())
					.replace("$LINENAME",  delimiter + tripInstruction.getDisplayLineName() + delimiter)
					.replace("$TOWARDS",  delimiter + tripInstruction.getTowardsText() + delimiter);
		} else if (tripInstruction.getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			instruction = getPattern("speech." + tripInstruction.getActionName().toLowerCase())
					.replace("$LOCATION", delimiter + tripInstruction.getLocationText() + delimiter);
		} else if (tripInstruction.getAction().equals(TripEvent.Action.WALK_ARRIVE) || tripInstruction.getAction().equals(TripEvent.Action.WALK_PT)) {
			instruction = getPattern("speech.walk_arrive")
					.replace("$LOCATION", delimiter + tripInstruction.getLocationText() + delimiter);
		} else {
		
			
		
			String action = null;
			String pattern = getPattern("speech.please");
			
			// Within the snapping radius of the event, the turn is announced as happening now
			// instead of with a distance.
			if (distance <= CurrentPositionObserver.getSnappingRadius(new HermesTripEvent(tripInstruction))) {
				action = pattern + " " + getPattern("speech.now");
			} else {
				action = pattern + distanceSpeech(distance);
			}
	
			
			StringBuilder speech = new StringBuilder(action);
			
			speech.append(" ");
			speech.append(getPattern("speech." + tripInstruction.getActionName().toLowerCase()));
	
	
			if (tripInstruction.getLocationText() != null && tripInstruction.getLocationText().length() > 0) {
				speech.append(" ");
				speech.append(getPattern("speech.at"));
				speech.append(" ");
				speech.append(delimiter);
				speech.append(tripInstruction.getLocationText());
				speech.append(delimiter);
			}
	
			instruction = speech.toString();
		}
			
		return instruction.replaceAll("-", " ");
		
	}

	/**
	 * Builds the same phrases without any distance. These patterns are read with getString, so a
	 * missing key throws, and an action that matches no branch yields "". Unlike the distance
	 * variant, WALK_PT is not treated as a walk here.
	 */
	public String speakTripEventTime(TripEvent tripEvent,long secondsToArrival) {
		
		String instruction = "";
		
		if (tripEvent.getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			
			
			instruction = speechPatterns.getString("speech.enter_vehicle").replace("$LINENAME", delimiter + tripEvent.getDisplayLineName() + delimiter)
					.replace("$TOWARDS", delimiter + tripEvent.getTowardsText() + delimiter);
			
		} else if (tripEvent.getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			instruction =  speechPatterns.getString("speech.exit_vehicle").replace("$LOCATION", delimiter + tripEvent.getLocationText() + delimiter);
		} else if (tripEvent.getAction().equals(TripEvent.Action.WALK_ARRIVE)) {
			instruction =  speechPatterns.getString("speech.walk_arrive").replace("$LOCATION", delimiter + tripEvent.getLocationText() + delimiter);
		} else if (tripEvent.isTurnInstruction()) {
			
			StringBuilder speech = new StringBuilder(getPattern("speech.please"));
			
			speech.append(" ");
			speech.append(getPattern("speech." + tripEvent.getActionName().toLowerCase()));
	
			if (tripEvent.getLocationText() != null && tripEvent.getLocationText().length() > 0) {
				speech.append(" ");
				speech.append(getPattern("speech.at"));
				speech.append(" ");
				speech.append(delimiter);
				speech.append(tripEvent.getLocationText());
				speech.append(delimiter);
			}
	
			instruction = speech.toString();
		}
		
		// Besides hyphens, double spaces are reduced to single ones, e.g. where a pattern ends in
		// a space before the appended location text.
		return instruction.replaceAll("-", " ").replaceAll("  ", " ");

	}

}
