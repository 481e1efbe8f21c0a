package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class TextToSpeechSpeakerUpToApiLevel8 implements ITextToSpeechSpeaker {

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		
	}

	/**
	 * The text is spoken on the notification stream, using the caller's queueMode. A one-space
	 * utterance is always appended after it on the music stream.
	 */
	@Override
	public void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> speechParams, String text, int queueMode) {
		
		speechParams.clear();
		speechParams.put("streamType", String.valueOf(AudioManager.STREAM_NOTIFICATION));
		
		engine.speak(text, queueMode, speechParams);
				
		// silence always uses music stream!
		speechParams.put("streamType", String.valueOf(AudioManager.STREAM_MUSIC));
		engine.speak(" ", TextToSpeech.QUEUE_ADD, speechParams);
		
	}

}
