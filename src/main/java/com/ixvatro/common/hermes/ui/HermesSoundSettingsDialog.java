/*
 * Shows a dialog with mute, vibrate and speak buttons that set the soundSettings field of the
 * given HermesSettings and save it with writeToUserPrefs. The button for the current mode is
 * disabled. All three share SoundButtonListener, which picks the mode from the button's tag and
 * closes the dialog that show stored in the dialog field.
 */
package com.ixvatro.common.hermes.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesSettings;

public class HermesSoundSettingsDialog {
	/**
	 * Tags identify the buttons in SoundButtonListener; each must match one of the checks there.
	 */
	static final String TAG_NO_SOUND = "no_sound";
	static final String TAG_VIBRATE = "vibrate";
	static final String TAG_SPEAK = "speak";
	Context context;
	/**
	 * Changed in place, so the caller's instance sees the new mode.
	 */
	HermesSettings hermesSettings;
	
	public HermesSoundSettingsDialog(Context context, HermesSettings hermesSettings) {
		this.context = context;
		this.hermesSettings = hermesSettings;
	}
	/**
	 * Set by show(). SoundButtonListener dismisses it, so a listener only works after show has run.
	 */
	Dialog dialog;
	
	/**
	 * Builds a new layout and dialog on each call, replacing the dialog field.
	 */
	public void show(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.sound_settings);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		Button noSoundButton = new Button(context);
		noSoundButton.setTag(TAG_NO_SOUND);
		noSoundButton.setText(R.string.mute);
		noSoundButton.setOnClickListener(new SoundButtonListener());
		// Disabling the current choice means a click always picks a different mode.
		if(hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_NO_SOUND) noSoundButton.setEnabled(false);
		
		layout.addView(noSoundButton);
				
		Button vibrateButton = new Button(context);
		vibrateButton.setTag(TAG_VIBRATE);
		vibrateButton.setText(R.string.vibrate);
		vibrateButton.setOnClickListener(new SoundButtonListener());
		if(hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_VIBRATE) vibrateButton.setEnabled(false);
		
		layout.addView(vibrateButton);
		
		Button speechButton = new Button(context);
		speechButton.setTag(TAG_SPEAK);
		speechButton.setText(R.string.speak);
		speechButton.setOnClickListener(new SoundButtonListener());
		if(hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_SPEECH) speechButton.setEnabled(false);
		
		layout.addView(speechButton);
		
		builder.setView(layout);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		
		// Stored before show so a button click can dismiss it.
		dialog = builder.create();
		dialog.show();
		
	
	}
	
	class SoundButtonListener implements View.OnClickListener{

		public void onClick(View v) {
			// Tags are compared with equals, so a view without a matching tag changes nothing but
			// still saves the settings and dismisses the dialog.
			if(TAG_NO_SOUND.equals(v.getTag())) {
				hermesSettings.soundSettings = HermesSettings.SOUND_SETTINGS_NO_SOUND;
			} else if(TAG_VIBRATE.equals(v.getTag())) {
				hermesSettings.soundSettings = HermesSettings.SOUND_SETTINGS_VIBRATE;
			} else if(TAG_SPEAK.equals(v.getTag())) {
				hermesSettings.soundSettings = HermesSettings.SOUND_SETTINGS_SPEECH;
			}
			hermesSettings.writeToUserPrefs();
			dialog.dismiss();
			
		}
		
	}
    
    

}
