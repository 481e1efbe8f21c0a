package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

/**
 * Speaks each text on the music stream while holding transient audio focus for as long as
 * utterances are outstanding. speak counts up and requests focus when the count was zero, and
 * onUtteranceCompleted counts down and abandons focus when it reaches zero. Both methods are
 * synchronized so the count stays consistent between callers and completion callbacks.
 */
public class TextToSpeechSpeakerApiLevel8AndGreater implements ITextToSpeechSpeaker {

	/**
	 * Utterances handed to the engine and not yet reported complete; kept at zero or above.
	 */
	private int utterancesPlaying = 0;
	private AudioManager audioManager = null;
	
	private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    @Override
	    public void onAudioFocusChange(int focusChange) {
	    	
	    }
	};
	
	@Override
	public synchronized void onUtteranceCompleted(String utteranceId) {
		
		--utterancesPlaying;
		
		// Clamped at zero so an extra completion cannot leave the count negative and skip the next
		// focus request.
		if (utterancesPlaying < 1) {
			utterancesPlaying = 0;
			
			Log.d("ITextToSpeechSpeaker", "abandon focus: " + utterancesPlaying);
			audioManager.abandonAudioFocus(audioFocusChangeListener);
		}
	}

	@Override
	public synchronized void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> speechParams, String text, int queueMode) {
		
		// Kept from the first call; onUtteranceCompleted needs it to abandon focus.
		if (this.audioManager == null) {
			this.audioManager = audioManager;
		}
		
		speechParams.clear();
		speechParams.put("streamType", String.valueOf(AudioManager.STREAM_MUSIC));
		// Every utterance shares the id "ID"; the counter, not the id, tracks how many remain.
		speechParams.put("utteranceId", "ID");
		
		Log.d("ITextToSpeechSpeaker", "speaking text: " + text);

		// request the audiofocus if there is nothing playing
		if (utterancesPlaying < 1) {
			Log.d("ITextToSpeechSpeaker", "requesting focus: " + utterancesPlaying);
			audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		
		++utterancesPlaying;
		
		// Always queued with QUEUE_ADD, whatever queueMode was passed.
		engine.speak(text, TextToSpeech.QUEUE_ADD, speechParams);
		
		
	}

}
