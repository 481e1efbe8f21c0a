package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class TextToSpeechSpeakerUpToApiLevel8 implements ITextToSpeechSpeaker {

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		
	}

	/**
	 * The text is always appended on the notification stream. A one-space utterance follows on the
	 * music stream, using the caller's queueMode.
	 */
	@Override
	public void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> speechParams, String text, int queueMode) {
		
		speechParams.clear();
		speechParams.put("streamType", String.valueOf(AudioManager.STREAM_NOTIFICATION));
		
		engine.speak(text, TextToSpeech.QUEUE_ADD, speechParams);
				
		// silence always uses music stream!
		speechParams.put("streamType", String.valueOf(AudioManager.STREAM_MUSIC));
		engine.speak(" ", queueMode, speechParams);
		
	}

}
