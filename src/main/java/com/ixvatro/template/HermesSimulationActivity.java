/*
 * A deprecated simulation screen whose help button walks through a tutorial that points at the
 * play, speed and trouble controls and at the simulation time view. TripReplayer is an inner
 * thread class holding a HermesControl built from the global data manager and main loop, a speed
 * factor, and a running flag that stopPlaying clears.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.controllers.TutorController;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;

@Deprecated
public class HermesSimulationActivity extends Activity {
	
	boolean inflated = false;
	TripReplayer tripReplayer = null;
	
	boolean speedButtonEnabled = false;
	boolean troubleButtonEnabled = false;
	
	public void helpButtonHandler(final View view) {
		// Six pages are queued, starting and ending on the help button itself; showNextPage
		// displays the first one.
		final TutorController tutor = new TutorController(this);
		
		final View helpButton = this.findViewById(R.id.hermes_simulation_help_button);
		tutor.addPage(helpButton, I18n.get("HERMES.Simulation.Tutor.Welcome"));
		tutor.addPage(this.findViewById(R.id.hermes_simulation_play_button), I18n.get("HERMES.Simulation.Tutor.HelpPlayButton"));
		tutor.addPage(this.findViewById(R.id.hermes_simulation_speed_button), I18n.get("HERMES.Simulation.Tutor.SpeedButton"));
		tutor.addPage(this.findViewById(R.id.hermes_simulation_trouble_button), I18n.get("HERMES.Simulation.Tutor.TroubleButton"));
		tutor.addPage(this.findViewById(R.id.hermes_simulation_time_text_view), I18n.get("HERMES.Simulation.Tutor.SimuTime"));
		
		tutor.addPage(helpButton, I18n.get("HERMES.Simulation.Tutor.TheEnd"));
		tutor.showNextPage();
	}
	
	public void causeTroubleButtonHandler(final View v) {
		
	}

	private final class TripReplayer extends Thread {
		HermesControl hermesControl;
		/**
		 * As an inner class, the replayer needs an enclosing activity instance; the context is
		 * passed on to HermesControl with the two shared singletons.
		 */
		public TripReplayer(final Context context) {
			this.hermesControl = new HermesControl(
					context, GlobalDataManager.getInstance(), MainLoop.getInstance());
		}
		
		/**
		 * These are candidate speed factors; setSpeedFactor accepts any int and only logs and
		 * stores it.
		 */
		public static final int SPEED_FAST_FORWARD = 30;
		public static final int SPEED_COMMON = 1;
		public static final int SPEED_SLOW_DOWN = 10;
		boolean isRunning = true;
		/**
		 * Both clocks start, in milliseconds, at the moment the replayer is constructed.
		 */
		long lastRun = System.currentTimeMillis();
		long simTime = System.currentTimeMillis();
		int speedFactor = 1;
		
		public int getSpeedFactor() {
			return this.speedFactor;
		}
		
		public void setSpeedFactor(final int multipy) {
			Log.d("HermesSimulationActivity", "new speed factor: "+multipy);
			this.speedFactor = multipy;
		}
		
		@Override
		public synchronized void start() {
		}
		
		public void stopPlaying() {
			this.isRunning = false;
		}
		
		@Override
		public void run() {
		}
	}
	
}
