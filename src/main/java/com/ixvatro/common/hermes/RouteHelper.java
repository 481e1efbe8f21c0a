/*
 * Decides on each position check whether the traveller has left the route and should be warned. A
 * warn level and the time since the last warning limit how often the warning repeats. Leaving the
 * route and regaining it are reported through the Hermes callback.
 */
package com.ixvatro.common.hermes;

public class RouteHelper{

	private static final String LOG_TAG = "RouteHelper";
	
	long lastOffTrackTimestamp = -1;
	int warnLevel = 0;
	Hermes hermes;

	public RouteHelper(Hermes hermes){
		this.hermes = hermes;
	}
	
	public boolean routeCheck(double distanceFromRoute, float startPointAccuracy, HermesTripEvent hermesTripEvent){
		
			long now = hermes.hermesTime();
			double maxDeviationFromRoute = hermes.getMaxDeviationFromRoute();
			long timeAfterLastOffTrack = now-lastOffTrackTimestamp;
			boolean alreadyInformed = false;
			// At level 0 a warning is allowed at once. At level 1 a repeat is allowed only 60 to
			// 300 s after the last one, and after that only once 300 s have passed. For example,
			// level 1 with 90 s elapsed allows a second warning, which raises the level to 2.
			if(warnLevel == 0 || //not off track no already informed
					(warnLevel == 1 && timeAfterLastOffTrack > 60000 && timeAfterLastOffTrack < 300000) ||// already off track for 1 minute or more but less then 5 minutes
					(warnLevel >= 1 && timeAfterLastOffTrack > 300000)){//already off track for more then 5 minutes
				alreadyInformed = false;
			}else{
				alreadyInformed = true;
			}
			Log.d(LOG_TAG, "distance from route: "+distanceFromRoute+" maxDeviation: "+maxDeviationFromRoute+" accuracy: "+startPointAccuracy+" already informed: "+alreadyInformed);
			// Being off track needs a distance strictly above the allowed deviation and a fix
			// accuracy under 600. A distance exactly equal to the maximum neither warns nor
			// resets.
			boolean recalculate = distanceFromRoute > maxDeviationFromRoute && startPointAccuracy < 600 && !alreadyInformed;
			if(recalculate){
				hermes.getCallback().onResult(HermesListener.MessageHeaders.STATUS_OFF_TRACK, hermesTripEvent);
				this.lastOffTrackTimestamp = now;
				warnLevel++;
			}
			// A call that just warned cannot also reset here, since its distance is above the
			// maximum.
			if(warnLevel > 0 && distanceFromRoute < maxDeviationFromRoute && startPointAccuracy < 600){
				warnLevel = 0;
				lastOffTrackTimestamp = -1;
				hermes.getCallback().onResult(HermesListener.MessageHeaders.STATUS_ON_TRACK_AGAIN, hermesTripEvent);
			}
			
return recalculate;
	}

}
