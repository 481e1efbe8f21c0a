/*
 * Turns Hermes navigation events into spoken messages and vibrations. onSomethingHappened switches
 * on the message header and reads the typed values that each header carries in params. It then
 * calls the text-to-speech engine and the throttled vibrate helper, skipping speech when the
 * engine is null and vibration when it is disabled. Between events it keeps the no-position
 * announcement flag, the welcome toggle and the time of the last vibration. Setters can swap the
 * engine or the toggles at any time.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;

public class NoiseMaker implements HermesListener {
	private AudioManager audioManager = null;
	/**
	 * In an Android vibrator pattern the first entry is the start delay in ms, followed by
	 * alternating on and off durations, so this gives three 300 ms pulses separated by 300 ms
	 * pauses.
	 */
	private final long[] patternApproaching = { 1, 300, 300, 300, 300, 300, 300};
	private TextToSpeechEngine ttsEngine = null;
	private Vibrator vibrator = null;
	private boolean speakWelcomeMessage = true;
	private boolean noCurrentLocationSpoken = false;
	private boolean vibrateEnabled = false;
	/**
	 * -1 lets the very first vibrate call pass the 5 second gate, because now minus -1 is far
	 * above 5000.
	 */
	private long lastVibrationTimestamp = -1;

	/**
	 * This static helper needs no instance, and it ignores both vibrateEnabled and the 5 second
	 * throttle; a repeat index of -1 plays the two 50 ms buzzes once.
	 */
	public static void warnVibrate(Context ctx) {
		Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		long[] patter = new long[]{1, 50, 50, 50};
		vibrator.vibrate(patter, -1);
	}

	public NoiseMaker(Context ctx, TextToSpeechEngine ttsEngine) {
		Log.d("NoiseMaker", "C'tor NoiseMaker");
		this.ttsEngine = ttsEngine;
		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
	}

	public boolean isVibrateEnabled() {
		return vibrateEnabled;
	}

	/**
	 * An exception from a params entry of the wrong type or length, or from the engine, is caught
	 * and logged rather than thrown to the caller. The branches for a non-audible event return
	 * early and skip the closing log line.
	 */
	@Override
	public void onSomethingHappened(MessageHeaders header, Object... params) {
		try {
			Log.d("NoiseMaker", "#onSomehtingHappened >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

			switch (header) {

				case NO_CURRENT_POSITION:
					// A lost position is announced only once, until a
					// CLOSEST_POINT_ON_ROUTE_CALCULATED event clears the flag again.
					if (ttsEngine != null && !noCurrentLocationSpoken) {
						ttsEngine.speakNoCurrentLocation();
						noCurrentLocationSpoken = true;
					}
					break;

				case TURNED_ON:
					if (ttsEngine != null && speakWelcomeMessage) {
						ttsEngine.speakTurnOn();
					}
					break;

				case TURNED_OFF:
					break;

				case APPROACHING_TRIP_EVENT_TIME:
					// params[0] must be a HermesTripEvent and params[1] a Long. The Long is
					// divided by 1000 with integer division, so 90500 is spoken as 90.
					HermesTripEvent hermesTripEvent = (HermesTripEvent) params[0];

					if (hermesTripEvent.isAudible()) {
						Long seconds = (Long) params[1];
						if (ttsEngine != null) {
							ttsEngine.speakTripEventTime(hermesTripEvent.getTripEvent(), seconds / 1000, false);
						}
						if (vibrateEnabled) {
							this.vibrate(patternApproaching, -1);
						}
					}
					else {
						Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
						return;
					}
					break;

				case APPROACHING_TRIP_EVENT_DISTANCE:
					hermesTripEvent = (HermesTripEvent) params[0];
					if (hermesTripEvent.isAudible()) {
						// params[1] is a Double distance, and intValue truncates it, so 149.8 is
						// spoken as 149.
						Double distance = (Double) params[1];
						if (ttsEngine != null) {
							ttsEngine.speakTripEventDistance(hermesTripEvent.getTripEvent(), distance.intValue());
						}
						if (vibrateEnabled) {
							this.vibrate(patternApproaching, -1);
						}
					}
					else {
						Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
						return;
					}
					break;

				case CURRENT_CALCULATED:
					if (ttsEngine != null) {
						hermesTripEvent = (HermesTripEvent) params[0];
						// A null trip event is skipped here, while in the two APPROACHING cases it
						// would throw and be caught.
						if (hermesTripEvent != null) {
							if (hermesTripEvent.isAudible()) {
								ttsEngine.speakTripEventDistance(hermesTripEvent.getTripEvent(),
										(int) hermesTripEvent.getDistanceFromCurrentPosition());
							}
							else {
								Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
								return;
							}
						}
					}
					break;

				case DESTINATION_WILL_BE_REACHED_SOON:
					if (ttsEngine != null) {
						ttsEngine.speakDestinationWillBeReachedSoon();
					}
					break;

				case DESTINATION_REACHED:
					if (ttsEngine != null) {
						ttsEngine.speakDestinationReached();
					}
					break;

				case SPEED_UP:
				case STATUS_OFF_TRACK:
				case STATUS_DELAYED:
				case STATUS_HAS_MISSED_VEHICLE:
				case STATUS_NOT_REACHABLE:
					if (vibrateEnabled) {
						// The pattern gives three 100 ms pulses, a 500 ms pause, then three more,
						// and it is still subject to the 5 second throttle in vibrate.
						this.vibrate(new long[]{0, 100, 100, 100, 100, 100, 500, 100, 100, 100, 100, 100}, -1);
					}
					if (ttsEngine != null) {
						// The localisation key is built from the header's string form, for example
						// RecalculationReason.STATUS_DELAYED.
						String message = I18n.get("RecalculationReason." + header);
						ttsEngine.speak(message);
					}
					break;

				case CLOSEST_POINT_ON_ROUTE_CALCULATED:
					noCurrentLocationSpoken = false;
					break;

				case ROUTE_CALCULATED:
					break;
			}
		} catch (Exception e) {
			Log.e("NoiseMaker", e.getLocalizedMessage());
			e.printStackTrace();
		}
		Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	public void setSpeakWelcomeMessage(boolean speakWelcomeMessage) {
		this.speakWelcomeMessage = speakWelcomeMessage;
	}
	
	public void setTtsEngine(TextToSpeechEngine ttsEngine){
		this.ttsEngine = ttsEngine;
	}

	public void setVibrateEnabled(boolean vibrateEnabled) {
		this.vibrateEnabled = vibrateEnabled;
	}

	/**
	 * Any request within 5000 ms of the last accepted one is dropped, so two events in quick
	 * succession produce a single vibration; the timestamp is stored before the vibrator is
	 * called.
	 */
	protected void vibrate(long[] pattern, int repeat){
		if(System.currentTimeMillis()-lastVibrationTimestamp < 5000){
			return;
		}
		lastVibrationTimestamp = System.currentTimeMillis();
		this.vibrator.vibrate(pattern, repeat);
	}
}
