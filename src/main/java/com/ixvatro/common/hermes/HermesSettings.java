/*
 * Holds the user's guidance preferences: sound mode, whether to speak a welcome message and the
 * allowed route deviation. They are loaded from the profile's app preferences on construction and
 * saved back with writeToUserPrefs. mapLocale is neither loaded nor saved.
 */
package com.ixvatro.common.hermes;

import android.content.SharedPreferences;

import com.ixvatro.efa.profile.ProfileManager;

public class HermesSettings {

	/**
	 * These are the values stored under KEY_SOUND_SETTINGS. Speech (2) is used when nothing has
	 * been stored yet.
	 */
	public static int SOUND_SETTINGS_NO_SOUND = 0;
	public static int SOUND_SETTINGS_VIBRATE = 1;
	public static int SOUND_SETTINGS_SPEECH = 2;


	public int soundSettings;
	public boolean speakWelcomeMessage;
	public float maxDeviationFromRoute = 100;

	private final String KEY_SOUND_SETTINGS = "HermesSettings.KeySoundSettings";
	private final String KEY_SPEAK_WELCOME_MESSAGE = "HermesSettings.KeySpeakWelcomeMessage";
	private final String KEY_MAX_DEVIATION_FROM_ROUTE = "HermesSettings.MaxDeviationFromRoute";

	public String mapLocale = "de";

	public HermesSettings() {
		initFromUserPrefs();
	}

	public boolean initFromUserPrefs() {
		soundSettings = ProfileManager.getInstance().getAppPreferences()
				.getInt(KEY_SOUND_SETTINGS, SOUND_SETTINGS_SPEECH);
		speakWelcomeMessage = ProfileManager
				.getInstance()
				.getAppPreferences()
				.getBoolean(
						KEY_SPEAK_WELCOME_MESSAGE, true);
		// The fallback is the field's current value. On a fresh object that is 100, because field
		// initialisers run before the constructor body.
		maxDeviationFromRoute = ProfileManager.getInstance().getAppPreferences()
		.getFloat(KEY_MAX_DEVIATION_FROM_ROUTE, maxDeviationFromRoute);
		return true;

	}

	@Override
	public String toString() {
		return "HermesSettings [soundSettings=" + soundSettings
				+ ", speakWelcomeMessage=" + speakWelcomeMessage + ", mapLocale="
				+ mapLocale + "]";
	}

	public boolean writeToUserPrefs() {
		// Each key is committed in its own edit. A failed commit skips the remaining keys, but
		// keys committed earlier stay written.
		boolean success = ProfileManager.getInstance().getAppPreferences().edit()
				.putInt(KEY_SOUND_SETTINGS, soundSettings).commit();
		if (success)
			success = ProfileManager
					.getInstance()
					.getAppPreferences()
					.edit()
					.putBoolean(KEY_SPEAK_WELCOME_MESSAGE,
							speakWelcomeMessage).commit();
		if (success)
			success = ProfileManager.getInstance().getAppPreferences().edit()
					.putFloat(KEY_MAX_DEVIATION_FROM_ROUTE, maxDeviationFromRoute)
					.commit();
		return success;
	}
}
