/*
 * Decides, for each position update, which trip event of the current trip the user is heading for,
 * and reacts to how far away and how early or late the user is. Updates enter through
 * accuratePosUpdate or inaccuratePosUpdate and go to matchTripEventToPosition. For each nearby
 * event it picks a target, then hands it to a walking handler or a vehicle handler. Each handler
 * sorts the distance into a snapping ring, an approaching ring or the area outside both, and
 * compares the time gap with fixed windows. The outcome can be a new current event, approaching or
 * speed-up callbacks, a recalculation through Hermes, or sleep advice. The fields ted, tedIndex,
 * tedDistance, currentPos, latestPositionUpdate, distanceFromRoute and accuracy are written by the
 * update path and read by the helpers and by a scheduled enter-vehicle check.
 */
package com.ixvatro.common.hermes.policies;

import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.CurrentPositionObserver;
import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.RouteHelper;
import com.ixvatro.common.hermes.TripEventStorage;
import com.ixvatro.common.hermes.VehicleVerifier;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicTransportPolicy implements HermesPolicy{

	/**
	 * Three minutes in ms. A walker in the snapping ring more than this early triggers
	 * hermes.recalculate with 2. For an exit-vehicle target, a user still at the preceding stop at
	 * least this long after its scheduled time triggers recalculate with 3.
	 */
	private static final int TOO_EARLY_TRESHOLD = 3*60*1000;

	private static final String LOG_TAG = "PublicTransportPolicy";

	/**
	 * Minimum time left until an enter or exit vehicle event
	 * to give a Go to sleep advice to the user.
	 */
	private static final int DURATION_BEFORE_GOING_TO_SLEEP = 10*60*1000;

	/**
	 * Minimum time needed between two tripevents, so that the preceding
	 * one recommends a goto sleep callback for the following.
	 */
	private static final int TIMESPAN_BETWEEN_ENTER_VEHICLE_GOTO_SLEEP_MESSAGE=4*60*1000;

	/**
	 * How long before the next tripevent to wake up again.
	 */
	private static final int TIMESPAN_WAKEUP_BEFORE_NEXT_TRIP_EVENT=4*60*1000;

	/**
	 * Target trip event that all helpers read. It is overwritten for every event
	 * matchTripEventToPosition processes, so after a call it holds the last one handled.
	 */
	private HermesTripEvent ted = null;

	private final TripEventStorage tripEventStorage;

	protected Hermes hermes;

	private Double tedDistance;
	/**
	 * Position of ted in hermes.getTripEventsOfCurrentTrip(), or -1 before the first match or when
	 * indexOf does not find ted.
	 */
	private int tedIndex =-1;

	/**
	 * Stays null until initVehicleVerifier runs. enablingSleepingMode and cleanup stop it when
	 * present.
	 */
	VehicleVerifier vehicleVerifier = null;

	/**
	 * Last position seen. The scheduled runnable from newCurrent reads it later in
	 * checkUserEnteredVehicle, together with latestPositionUpdate.
	 */
	private Odv currentPos = null;

	/**
	 * Time of the last update on the hermesTime clock, -1 before the first one.
	 * checkUserEnteredVehicle treats it as stale when it is 60 s or more old.
	 */
	private long latestPositionUpdate = -1;

	RouteHelper routeHelper = null;

	/**
	 * Only accuratePosUpdate sets this. While it is still -1, the walking handler skips the route
	 * check.
	 */
	private double distanceFromRoute = -1;

	/**
	 * Accuracy of the last accurate fix. It is passed to routeHelper.routeCheck next to
	 * distanceFromRoute.
	 */
	private float accuracy;

	public PublicTransportPolicy(Hermes hermes, TripEventStorage tripEventStorage){
		this.hermes = hermes;
		this.tripEventStorage = tripEventStorage;
		// The route helper gets the Hermes instance passed here.
		this.routeHelper = new RouteHelper(hermes);
	}

	@Override
	public boolean supportsInaccuratePositionUpdates() {
		// Returning true lets inaccurate fixes reach inaccuratePosUpdate as well, so matching
		// still runs on poor fixes.
		return true;
	}

	@Override
	public void accuratePosUpdate(TwoReturnValues<RoutePoint, Double> getNearestAndDistanceFromRoute, Odv pos, Location loc) {
		// Route distance and accuracy are taken only from accurate fixes. The walking route check
		// therefore always uses the last accurate values.
		this.distanceFromRoute = getNearestAndDistanceFromRoute.secondValue;
		this.accuracy = loc.getAccuracy();
		matchTripEventToPosition(pos, hermes.hermesTime());
	}

	@Override
	public void inaccuratePosUpdate(TwoReturnValues<RoutePoint, Double> getNearestAndDistanceFromRoute, Odv pos, Location loc) {
		// Reruns matching without touching distanceFromRoute or accuracy.
		matchTripEventToPosition(pos, hermes.hermesTime());
	}


	/**
	 * Left empty, so matching by time alone has no effect in this policy.
	 */
	@Override
	public void matchTripEventToTime() {

	}




	@Override
	public void matchTripEventToPosition(final Odv pos, long positionReceivedTime) {
		// Both values are stored before any matching so that a later scheduled check compares
		// against this update.
		currentPos = pos.copy();
		latestPositionUpdate  = positionReceivedTime;


		// elapsedRealtime is monotonic. It only measures the duration logged at the end.
		long startTime = SystemClock.elapsedRealtime();
		List<HermesTripEvent> processed = hermes.nearbyTripEvents(pos);

		// Hermes' own ted and tedDistance are set first, then the local copies. The index lookup
		// relies on the event being in the current trip list.
		for (HermesTripEvent tEvent : processed) {
			hermes.setTed(tEvent);
			hermes.setTedDistance(tEvent.getDistanceFromCurrentPosition());
			ted = tEvent;
			tedDistance = tEvent.getDistanceFromCurrentPosition();
			tedIndex = hermes.getTripEventsOfCurrentTrip().indexOf(ted);
			Log.d(LOG_TAG, ">>>>>>>>>>>>>> PROCESSING TED: " + ted + " current: " + hermes.getCurrentEvent());
			// secondValue is the offset added to scheduled trip-event times. It puts
			// approachingTime on the same clock as positionReceivedTime, so timeToTed is negative
			// when the user is late.
			final TwoReturnValues<Long, Long> localeTimeAndOffset = hermes.toLocaleTime();
			final long approachingTime = ted.getTripEvent().getTime() + localeTimeAndOffset.secondValue;

			/**
			 * Difference between the time when the current postition update was processed
			 * and the scheduled time of {@link TripEvent}. 
			 */
			final long timeToTed = approachingTime - positionReceivedTime;

			/*
			 * Check that now we are not heading for the next
			 * event.
			 */

			if(hermes.getCurrentEvent()!=null &&
					(hermes.getCurrentEvent().getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)
							||hermes.getCurrentEvent().getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)
							||hermes.getCurrentEvent().getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)
							)
							&& !ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)){
				// Runs when the current event is enter, exit or pass-through and the target is not
				// an exit. The target moves to the event right after the current one. Example:
				// current at index 3 of 6 makes index 4 the target, and its distance is measured
				// again from pos. If the current event is not in the list, indexOf gives -1 and
				// the target becomes index 0.
				int currentIndex = hermes.getTripEventsOfCurrentTrip().indexOf(hermes.getCurrentEvent());
				// When the current event is the last one, there is no successor and ted stays as
				// chosen.
				if(currentIndex < hermes.getTripEventsOfCurrentTrip().size()-1){
					HermesTripEvent newTed= hermes.getTripEventsOfCurrentTrip().get(currentIndex+1);
					// This is an identity check. The fields are rewritten only when the successor
					// is a different object.
					if(ted != newTed){
						double nextDistance= newTed.getTripEvent().getLocation().distanceTo(pos);
						hermes.setTedDistance(nextDistance);
						this.ted = newTed;
						tedIndex = currentIndex+1;
						tedDistance = nextDistance;
						Log.d(LOG_TAG, "nextDistance="+nextDistance+" TED changed! to "+ted);
					}
				}
			}

			// Returning here skips the remaining processed events and the reset loop below.
			if(ted==null){
				Log.e(LOG_TAG, "WARNING: TED IS NULL, BUT IT SHOULDN't BE!");
				return;
			}
			Log.i(LOG_TAG, "tedTime: " + DateTimeHelper.getTimeStringLong(approachingTime)
					+ " timeOfPos: "+DateTimeHelper.getTimeStringLong(positionReceivedTime)
					+ " timelag: " + timeToTed);

			Log.i(LOG_TAG, "MOT of ted: " + ted.getTripEvent().getMot());

			// Targets with MOT 99 or 100 go to the walking handler. Only the vehicle branch also
			// considers sleep advice.
			if(ted.getTripEvent().getMot()==99 || ted.getTripEvent().getMot()==100) {
				matchTripEventToPositionWalk(pos, timeToTed);
			}else{
				matchTripEventPositionVehicle(pos, positionReceivedTime, localeTimeAndOffset, timeToTed);
				enablingSleepingMode(timeToTed);
			}
			Log.d(LOG_TAG, "<<<<<<<<<<<<<< PROCESSING TED DONE");
		}

		// now we cleanup processed
		for (HermesTripEvent hermesTripEvent : processed) {
			// The flags are cleared on each processed event and its parent. This lets the walking
			// route check run again on the next update, at most once per event per update.
			hermesTripEvent.setRouteChecked(false);
			HermesTripEvent parent = hermesTripEvent.getParent();
			if(parent!=null){
				parent.setRouteChecked(false);
			}
		}

		long duration = SystemClock.elapsedRealtime()-startTime;
		Log.d(LOG_TAG, "BENCHMARK PublicTransportPolicy#matchTripEventToPostion took "+duration);
	}

	private void matchTripEventToPositionWalk(final Odv pos, long timeToTed) {
		Log.d(LOG_TAG, "Walking mode.");
		long startTime = SystemClock.elapsedRealtime();
		double snappingRadius;
		double approachingRadius;

		// Averages the accuracies Hermes has buffered. The average picks between fixed wide radii
		// and tighter per-event radii.
		RingBuffer<Float> accuracyBuffer = hermes.getAccuracyBuffer();
		float sum = 0;
		int count = 0;
		for (Float float1 : accuracyBuffer) {
			sum+=float1;
			count++;
		}
		// This divides by the number of stored values, not by the buffer capacity. Three readings
		// of 20 m average 20.0, so a partly filled buffer of poor readings takes the inaccurate
		// branch.
		float averageAccuracy = sum/Math.max(1, count);
		Log.i(LOG_TAG, "collected accuracy: " + hermes.getAccuracyBuffer().toString() + "average: " + averageAccuracy);

		// When accuracy is worse than 10 m, a 60 m snapping radius is used. Otherwise per-index
		// walk radii apply only to WALK_ARRIVE or WALK_PT targets before the last two events;
		// everything else gets 10 m. Example: with 5 events, tedIndex 2 counts as a middle station
		// (2 < 3) and tedIndex 3 does not.
		if(averageAccuracy > 10){
			snappingRadius = 60;
			approachingRadius = CurrentPositionObserver.APPROACHING_RADIUS_OF_TRIP_EVENT;
		}else{
			int defaultRadiusInMeter = 10;
			boolean initialWalking = ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE) || ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_PT);
			boolean middleStations = tedIndex < hermes.getTripEventsOfCurrentTrip().size() - 2;
			if(initialWalking && middleStations){
				snappingRadius = hermes.getCurrentPositionObserver().snappingRadiusWalk(tedIndex);
				approachingRadius = hermes.getCurrentPositionObserver().approachingRadiusWalk(tedIndex);
			}else{
				snappingRadius = defaultRadiusInMeter;
				approachingRadius = defaultRadiusInMeter;
			}
		}

		Log.i(LOG_TAG, "snapping radius: 10.0-->" + snappingRadius + " approaching radius: 10.0-->" + approachingRadius);

		// Inside the snapping ring the case depends on timeToTed. Example: at -6 min with a
		// criticality of 0.5, the first test fails, so the "little delayed" branch makes ted
		// current and sends a speed-up message. At +4 min the event becomes current and a
		// recalculation also runs, because 4 min exceeds TOO_EARLY_TRESHOLD.
		if(tedDistance < snappingRadius){
			if(timeToTed < -5*60*1000 && delayIsCritical(pos, timeToTed)==1){
				Log.i(LOG_TAG, "Heavily delayed. Will recalculate.");
				hermes.recalculate(1, ted, timeToTed);
			}else if(timeToTed < -60*1000){
				Log.i(LOG_TAG, "A little delayed.");
				newCurrent(ted);
				if(delayIsCritical(pos, timeToTed) > 0f){
					sendOutSpeedUpMessage(ted, timeToTed);
				}
			}else if(timeToTed >= -60*1000 && timeToTed <= 60*1000){
				Log.i(LOG_TAG, "In time and in place. Well done.");
				newCurrent(ted);
			}else if(timeToTed > 60*1000){
				Log.i(LOG_TAG, "Too early. But in place.");
				hermes.approachingTripEventDistance(ted, tedDistance);
				newCurrent(ted);
				if(timeToTed > TOO_EARLY_TRESHOLD){
					Log.i(LOG_TAG, "So recalculating for an earlier connection" );
					hermes.recalculate(2, ted, timeToTed);
				}
			}
		}else if(tedDistance < approachingRadius){
			// In the approaching ring, a fully critical delay recalculates. Any other result
			// reports the distance as approaching.
			if(delayIsCritical(pos, timeToTed) == 1){
				Log.i(LOG_TAG, "Delay is critical, recalculating");
				hermes.recalculate(1, ted, timeToTed);
			}else{
				Log.i(LOG_TAG, "Approaching tripevent: " + tedDistance + "m " + ted);
				hermes.approachingTripEventDistance(ted, tedDistance);
				// Here ted only becomes current when it is the second-to-last event, is an exit,
				// and is between 30 s late and on time. Example: -20000 ms qualifies; 0 does not.
				if(tedIndex == hermes.getTripEventsOfCurrentTrip().size()-2
						&& ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)
						&& timeToTed >= -30*1000
						&& timeToTed < 0){
					newCurrent(ted);
				}
			}
		}else if(tedDistance > approachingRadius){
			// A criticality of 1 recalculates, 0.5 sends a speed-up message, and 0 does nothing.
			float delayIsCritical = delayIsCritical(pos, timeToTed);
			if(delayIsCritical == 1f){
				Log.i(LOG_TAG, "Not in inner circle. But delay is critical.");
				hermes.recalculate(1, ted, timeToTed);
			}else if(delayIsCritical == 0.5f){
				Log.i(LOG_TAG, "Not in inner circle. But delay might be critical. Send out speed-up message");
				sendOutSpeedUpMessage(ted, timeToTed);
			}
		}

		// A WALK_ARRIVE parent takes precedence over ted when both are WALK_ARRIVE. The route
		// check only runs after at least one accurate fix.
		if(distanceFromRoute != -1){
			HermesTripEvent tripEvent = null;
			if(TripEvent.Action.WALK_ARRIVE.equals(ted.getTripEvent().getAction())){
				tripEvent = ted;
			}
			if(ted.getParent()!=null){
				if(TripEvent.Action.WALK_ARRIVE.equals(ted.getParent().getTripEvent().getAction())){
					tripEvent = ted.getParent();
				}
			}
			// The flag limits the check to once per event until the reset loop in
			// matchTripEventToPosition clears it.
			if(tripEvent!=null && !tripEvent.isRouteChecked()){	
				Log.d(LOG_TAG, "route helper: " + this.routeHelper+" distanceFromRoute: " + distanceFromRoute+" accuracy: " + accuracy+" walkArrive: " + tripEvent);
				routeHelper.routeCheck(distanceFromRoute, accuracy, tripEvent);
				tripEvent.setRouteChecked(true);
			}
		}

		long duration = SystemClock.elapsedRealtime()-startTime;
		Log.d(LOG_TAG, "BENCHMARK PublicTransportPolicy#matchTripEventToPositionWalk took "+duration);

	}

	/**
	 * @param pos				The recent position.
	 * @param positionReceivedTime				What is the current time: time when the current position was received?
	 * @param localeTimeAndOffset	The offset between the mobile phone's local time and Hermes
	 * hermesTime().
	 * @param timeToTed	Given in [ms]. If negative, that means the user is late. If positive that means the user is arriving
	 * too early to the {@link TripEvent}.
	 */
	private void matchTripEventPositionVehicle(
			final Odv pos,
			long positionReceivedTime,
			final TwoReturnValues<Long, Long> localeTimeAndOffset, 
			final long timeToTed) {
		// The snapping test is strict and the approaching test is inclusive, so a distance equal
		// to the approaching radius is handled as approaching. The exit-vehicle station check runs
		// after every ring case.
		long startTime = SystemClock.elapsedRealtime();
		Log.d(LOG_TAG, "Vehicle mode.");
		double snappingRadius = CurrentPositionObserver.getSnappingRadius(ted);
		double approachingRadius = hermes.getCurrentPositionObserver().getApproachingRadius(ted);
		if(tedDistance < snappingRadius ){
			constraintsInSnappingArea(pos, timeToTed);
		}else if(tedDistance <= approachingRadius){
			constraintsInApproachingArea(timeToTed);
		}else if(tedDistance > approachingRadius){
			constraintsOutsideApproachingArea(pos, timeToTed);
		}
		checkUserInsidePerfectVehicle(pos, positionReceivedTime, localeTimeAndOffset);
		long duration = SystemClock.elapsedRealtime()-startTime;
		Log.d(LOG_TAG, "BENCHMARK PublicTransportPolicy#matchTripEventToPositionVehicle took "+duration);
	}


	/**
	 * Forwards the snap to Hermes. For an enter-vehicle event it also schedules
	 * checkUserEnteredVehicle.
	 */
	private void newCurrent(HermesTripEvent nodeToSnap){
		hermes.newCurrent(nodeToSnap);
		// Is the parent enter vehicle?
		final HermesTripEvent tedParent = nodeToSnap;

		if(TripEvent.Action.ENTER_VEHICLE.equals(tedParent.getTripEvent().getAction())){
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					checkUserEnteredVehicle(tedParent);
				}
			};			
			// The delay is the scheduled gap to the next event, clamped to between 60 s and 120 s.
			// Example: a 90 s gap gives 90 s, a 5 min gap gives 120 s, and a 30 s gap gives 60 s.
			HermesTripEvent nextEvent = tripEventStorage.next(tedParent);
			long timeOfNext = nextEvent.getTripEvent().getTime();
			long leftTime = timeOfNext-tedParent.getTripEvent().getTime();
			// but that value cannot be larger than 2 minutes
			long runnableTimeOffset = Math.min(leftTime , 2*60*1000L);
			// let's sanity check it shouldn't be too small either...
			if(runnableTimeOffset <60*1000){
				// just 60s...
				runnableTimeOffset = 60*1000;
			}

			/*
			 * Schedule a check whether the user entered the vehicle.
			 */
			long scheduledRunnableTime = hermes.hermesTime() +runnableTimeOffset; 
			Log.d(LOG_TAG, "Having an enter vehicle event, schedule entered vehicle runnable at: "
					+ DateTimeHelper.getTimeString(scheduledRunnableTime, null) + " now: " + DateTimeHelper.getTimeString(hermes.hermesTime(), null)
					+ " nextEvent: " + nextEvent.toString() + " given: " + tedParent.toString() + " offset: " + runnableTimeOffset);
			// The runnable runs later on Hermes' schedule. It reads currentPos and
			// latestPositionUpdate as they are at that time.
			hermes.scheduleRunnable(scheduledRunnableTime, runnable);
		}				
	}


	/**
	 * For an exit vehicle event, checks whether the user is still at the
	 * preceding station long after its scheduled time and recalculates then.
	 */
	private void checkUserInsidePerfectVehicle(Odv pos, long positionReceivedTime,
			final TwoReturnValues<Long, Long> localeTimeAndOffset) {
		// Exceptions are caught and logged, so a failure here does not interrupt the update loop.
		try{
			if(ted.getTripEvent().getAction() != null && 
					ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)){
				Log.d(LOG_TAG, "Are we leaving the station?");
				if(tedIndex <1){
					Log.w(LOG_TAG, "WARNING tedindex is: " + tedIndex + " set it to 1.");
				}		

				// The predecessor comes from tripEventStorage, not from tedIndex. A missing
				// predecessor ends the check.
				HermesTripEvent tedPredecessor= tripEventStorage.previous(ted);
				if(tedPredecessor==null)
					return;
				if(tedPredecessor.getTripEvent().getLocation()!= null && pos != null){
					int distanceFromCurPosToPrev = tedPredecessor.getTripEvent().getLocation().distanceTo(pos);
					long tedPredecessorTime = tedPredecessor.getTripEvent().getTime()+localeTimeAndOffset.secondValue;
					long timeDiff = positionReceivedTime - tedPredecessorTime;
					// either in the boundaries of the vehicle
					// vehicle entrance = 2.0 * APPROACHING_RADIUS_OF_TRIP_EVENT
					boolean stillInStationLocation = distanceFromCurPosToPrev <=  CurrentPositionObserver.APPROACHING_RADIUS_OF_TRIP_EVENT *2;
					// Example: predecessor due at 10:00 with the offset applied, position received
					// at 10:04. The 4 min difference meets the 3 min threshold, so the time
					// condition holds.
					boolean stillInStationTime = timeDiff >= TOO_EARLY_TRESHOLD;
					boolean stillInStation = (stillInStationLocation && stillInStationTime);
					Log.d(LOG_TAG, "stillInStation: " + stillInStation + 
							" previousTime: " + DateTimeHelper.getTimeStringLong(tedPredecessorTime) + 
							" distanceFromCurPosToPrev: " + distanceFromCurPosToPrev +
							" stillInStationLocation: " + stillInStationLocation + " stillInStationTime: " + stillInStationTime
							);
					if (stillInStation){
						hermes.recalculate(3, ted);
					}
				}
			}		

		}catch (Exception e) {
			MDVLogger.e(LOG_TAG, "EXCEPTION THROWN: " + e.getLocalizedMessage());
		}
	}


	/**
	 * Checks whether the latest position is recent and still close to the
	 * enter vehicle event; recalculates then.
	 */
	private void checkUserEnteredVehicle(HermesTripEvent tedParent) {
		// Needs a position no more than 60 s old on the hermesTime clock. With no fresh update,
		// nothing is recalculated.
		boolean stillInStation;
		if((hermes.hermesTime() - latestPositionUpdate) < 60*1000){
			stillInStation = true;
		}else{
			stillInStation = false;
		}
		Log.d(LOG_TAG, "#checkUserEnteredVehicle: " + stillInStation);
		if(stillInStation){
			double distanceFromCurPosToTedParent= currentPos.distanceTo(tedParent.getTripEvent().getLocation());
			Log.d(LOG_TAG, "#checkUserEnteredVehicle distance: " + distanceFromCurPosToTedParent);
			// A recent position within 100 m of the enter-vehicle location triggers
			// hermes.recalculate with 3.
			if(distanceFromCurPosToTedParent < 100){
				hermes.recalculate(3, tedParent);
			}
		}
	}

	/**
	 * Both checks are independent. One call can recalculate once for the delay and again when the
	 * observer reports ted unreachable.
	 */
	private void constraintsOutsideApproachingArea(final Odv pos, final long timeToTed) {
		if(timeToTed < -5*60*1000){
			if(delayIsCritical(pos, timeToTed) == 1){
				Log.d(LOG_TAG, "Not in the inner circle and delay is critical. Recalculate.");
				hermes.recalculate(1, ted, timeToTed);
			}
		}
		if(!hermes.getCurrentPositionObserver().isTripEventReachable(tedDistance, timeToTed)){
			hermes.recalculate(4, ted);
		}
	}


	/**
	 * Handles a trip event whose approaching radius contains the user.
	 * @param timeToTed
	 */
	protected void constraintsInApproachingArea(final long timeToTed) {
		Log.i(LOG_TAG, "tedDistance < APPROACHING_RADIUS_OF_TRIP_EVENT" );
		// For an enter-vehicle target, the event before it (at least index 1) is examined.
		// Example: tedIndex 4 uses index 3, and tedIndex 1 uses index 1 itself.
		if(ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)){
			final int stationaryIndex = Math.max(1, tedIndex -1);
			HermesTripEvent stationaryEvent = hermes.getTripEventsOfCurrentTrip().get(stationaryIndex);			
			if(stationaryEvent != null 
					&& (stationaryEvent.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE) 
							|| stationaryEvent.getTripEvent().getAction().equals(TripEvent.Action.WALK_PT))){
				// The approaching walk radius is tested before the snapping walk radius. Only the
				// snapping case makes the event current and returns early.
				if(tedDistance < hermes.getCurrentPositionObserver().approachingRadiusWalk(stationaryIndex)){
					hermes.approachingTripEventDistance(stationaryEvent, tedDistance);
				}else if(tedDistance < hermes.getCurrentPositionObserver().snappingRadiusWalk(stationaryIndex)){
					newCurrent(stationaryEvent);
					return;
				}
			}
		}
		// The window is open on both ends: from 4 min late up to 2 min early.
		if(timeToTed > -4*60*1000 && timeToTed < 2*60*1000){
			Log.i(LOG_TAG, "Your vehicle will arrive shortly." );
			hermes.approachingTripEventTime(ted, timeToTed);
			boolean holdsApproaching = hermes.getCurrentPositionObserver().isApproaching(tedIndex);
			if(!holdsApproaching){
				Log.d(LOG_TAG, "In approaching area, but not approaching anymore. Maybe we should fire a snapping event." );
			}
		}
	}



	/**
	 * Here we have the chance to already notify the user about issues,
	 * i.e. severe delays, etc.
	 * @param pos
	 * @param timeToTed We know that the we are very close to the TripEvent. How much time 
	 * left in [ms]? Negative values stand for late arrival, positive values for early arrivals. 
	 */
	protected void constraintsInSnappingArea(final Odv pos, final long timeToTed) {
		// Windows of timeToTed: below -5 min only enter-vehicle targets react. (-5, -1] min checks
		// criticality. (-1, 1] min snaps. (1, 2) min alerts enter-vehicle targets. Above 1 min
		// otherwise, pass-through stops snap. A value of exactly -5 min matches no branch.
		if(timeToTed < -5*60*1000 && ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)){
			if(delayIsCritical(pos, timeToTed) == 1f ){
				Log.d(LOG_TAG, "Delayed and outside vehicle. Will recalculate.");
				hermes.recalculate(1, ted, timeToTed);
			}
		} else if(timeToTed > -5*60*1000 && timeToTed <= -60*1000 ){
			float delayIsCritical = delayIsCritical(pos, timeToTed);
			Log.d(LOG_TAG, "We are delayed. but in snapping radius. critical? " + delayIsCritical);
			if(delayIsCritical == 1f ){
				hermes.recalculate(1, ted, timeToTed);
			}else{
				// Approaching is reported before snapping when it was skipped, so listeners see
				// approach before current.
				if(!ted.isApproached()){
					Log.d(LOG_TAG, "weird having a current without approaching: " + ted);
					hermes.approachingTripEventTime(ted, timeToTed);
				}
				newCurrent(ted);
			}
		} else if(timeToTed > -60*1000 && timeToTed <=  60*1000 ){
			Log.d(LOG_TAG, "In time and in place. Well done.");
			if(!ted.isApproached()){
				Log.d(LOG_TAG, "weird having a current without approaching: " + ted);
				hermes.approachingTripEventTime(ted, timeToTed);
			}
			newCurrent(ted);
		}else if(timeToTed >0 && timeToTed < 2*60*1000
				&& ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)){
			Log.i(LOG_TAG, "Alarm: Your vehicle will arrive shortly" );
			hermes.approachingTripEventTime(ted, timeToTed);
		}else if(timeToTed > 60*1000){
				Log.i(LOG_TAG, "We are too early [" + ((timeToTed - 60*1000) / 1000.0)+ "]s");
				if(!ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE) && 
						ted.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)){
					if(!ted.isApproached()){
						hermes.approachingTripEventTime(ted, timeToTed);
					}
					Log.d(LOG_TAG, "passing through stop too early: " + ted);
					newCurrent(ted);
				}
		}
	}




	private void sendOutSpeedUpMessage(HermesTripEvent teventToprocess, long timeToTed){
		// The informed flag is kept on the parent, so each parent triggers at most one SPEED_UP
		// callback.
		if(teventToprocess.getParent()!=null){
			HermesTripEvent parent = teventToprocess.getParent();
			if(!parent.isInformedAboutSpeedUp()){
				parent.setInformedAboutSpeedUp(true);
				hermes.getCallback().onResult(HermesListener.MessageHeaders.SPEED_UP, ted, timeToTed);
			}
		}
	}

	/**
	 * Returns 0, 0.5 or 1. For walking, the required speed is the distance to the first
	 * ENTER_VEHICLE at or after index max(1, ted index), divided by the seconds left. Example: 300
	 * m with 200 s left needs 1.5 m/s, which lies between 1.11 and 2.22, so the result is 0.5.
	 * Zero time left, or a past event, gives 1.
	 */
	public float delayIsCritical(Odv pos, long timeToTed){
		int indexOfTedInCurrentTrip = hermes.getTripEventsOfCurrentTrip().indexOf(ted);
		int indexOfPossibleVehicle = Math.max(1, indexOfTedInCurrentTrip);
		if(ted == null){
			MDVLogger.e(LOG_TAG, "TED is null, that should not happen!");
			return 0;
		}
		float result = 0;
		boolean criticalTimeDiff = false;
		if(ted.getTripEvent().getMot()==99 || ted.getTripEvent().getMot()==100){
			// Only the first ENTER_VEHICLE at or after the start index is evaluated, because of
			// the break. With none found, the result stays 0.
			for(int i =indexOfPossibleVehicle;i< hermes.getTripEventsOfCurrentTrip().size();i++){
				HermesTripEvent tEvent = hermes.getTripEventsOfCurrentTrip().get(i);
				if(tEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)){
					double distance = pos.distanceTo(tEvent.getTripEvent().getLocation());
					// ms
					long leftTime = tEvent.getTripEvent().getTime() + hermes.toLocaleTime().secondValue - hermes.hermesTime();
					double requiredSpeed = distance/(leftTime * 0.001);
					// 4 km/h
					double maxSpeed = 1.11; 
					// leftTime is tested here, so a zero or negative time left gives 1 whatever
					// the division produced.
					if (leftTime <= 0 || requiredSpeed > 2.22) {
						result = 1f;
					} else if(requiredSpeed > maxSpeed){
						result = 0.5f;
					}
					Log.d(LOG_TAG, "No time left: false maxSpeed: " + maxSpeed +  " required speed: " + requiredSpeed + " distance: " + distance + " timeLeft: " + leftTime + "[ms] requiredTime: " + (1000 * (distance/maxSpeed )) + "[ms] enter_vehicle: " + tEvent.getTripEvent().getTime() + " hermesTime: " + hermes.hermesTime());
					break;
				} 
			}
		}else if(ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE) ||
				ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)){

			// do we go in a vehicle
			if(indexOfPossibleVehicle < hermes.getTripEventsOfCurrentTrip().size()-1){
				HermesTripEvent tEvent = hermes.getTripEventsOfCurrentTrip().get(indexOfPossibleVehicle+1);
				if(tEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)){

					long diffToNext = tEvent.getTripEvent().getTime()-ted.getTripEvent().getTime();
					criticalTimeDiff = diffToNext>Math.abs(timeToTed) ?false:true;
					Log.d(LOG_TAG, "diffToNext: " + diffToNext + " delay: " + timeToTed + " critical: " + criticalTimeDiff);
					if(criticalTimeDiff){
						result = 1f;
					}
				}
			}
		}
		
		Log.d(LOG_TAG, "delayIsCritical?: " + criticalTimeDiff + " result: " + result);
		return result;
	}

	protected void enablingSleepingMode(long timeToTed) {
		// Needs an exit or enter target more than 10 min away and a previous event. The previous
		// event must also be more than 4 min in the past. Example: with timeToTed of 15 min,
		// gotoSleep gets 11 min, so the wake-up falls 4 min before the event.
		boolean advanceToEnablesleeping = 
				(ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE) && timeToTed > DURATION_BEFORE_GOING_TO_SLEEP);
		boolean waitingLongEnough = ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE) 
				&& timeToTed >  DURATION_BEFORE_GOING_TO_SLEEP;
		/*
		 * Do we get to sleep soon?
		 */
		if((advanceToEnablesleeping || waitingLongEnough) && tedIndex >= 1){
			// Sleep advice needs a previous event, so tedIndex is at least 1 here.
			HermesTripEvent previousTripEvent = hermes.getTripEventsOfCurrentTrip().get(tedIndex-1); 
			long previousTime = previousTripEvent.getTripEvent().getTime() + hermes.toLocaleTime().secondValue;
			/*
			 * If we are not really in a vehicle,  why tell us to go to sleep!
			 */
			if(hermes.hermesTime() - previousTime > TIMESPAN_BETWEEN_ENTER_VEHICLE_GOTO_SLEEP_MESSAGE){
				long nowTime = timeToTed - TIMESPAN_WAKEUP_BEFORE_NEXT_TRIP_EVENT;
				Log.d(LOG_TAG, "TED: " + ted.getTripEvent().toShortString() + " timeToTed: " + timeToTed + " going to sleep: " + nowTime + " longEnoughInsideVehicle: " + advanceToEnablesleeping + " waitingLongEnough: " + waitingLongEnough);
				if(vehicleVerifier!=null){
					vehicleVerifier.stop();
				}
				hermes.getCallback().gotoSleep(nowTime, true);
			}
		}
	}




	protected HermesTripEvent getTed() {
		return ted;
	}




	protected void setHermes(Hermes hermes) {
		this.hermes = hermes;
	}




	/**
	 * Replaces ted only. tedIndex and tedDistance keep their old values until the next update.
	 */
	public void setTed(HermesTripEvent ted) { this.ted = ted;
	}

	@Override
	public void cleanup() {
		MDVLogger.d(LOG_TAG, "cleaning up...");
		// Stops the verifier and clears the reference. A second call finds null and does nothing.
		if(vehicleVerifier != null){
			vehicleVerifier.stop();
			vehicleVerifier = null;
		}
	}

	@Override
	public boolean ignoresPastTrips() {
		// Returning false tells Hermes this policy does not skip past trips.
		return false;
	}

	@Override
	public void tripEventChanged(HermesTripEvent prev) {

	}

	private void initVehicleVerifier(){
		// The verifier is created and started together. Its listener forwards the vehicles it
		// receives to Hermes.
		vehicleVerifier = new VehicleVerifier(new VehicleVerifier.VehicleVerifierListener() {

			@Override
			public void onVehicleFound(Map<String, VehicleInfo> vehicles_) {
				// cloning to avoid synchronized access
				Map<String, VehicleInfo> vehicles = new HashMap<String, VehicleInfo>();
				// The lock on the incoming map is held while copying each entry through the
				// VehicleInfo constructor. Other code locking the same map cannot change it
				// mid-copy.
				synchronized(vehicles_){
					for (Map.Entry<String, VehicleInfo> tripInfo : vehicles_.entrySet()) {
						vehicles.put(tripInfo.getKey(), new VehicleInfo(tripInfo.getValue()));
					}
				}

				StringBuffer sB = new StringBuffer();
				for (Map.Entry<String, VehicleInfo> vehicle : vehicles.entrySet()) {
					sB.append(vehicle.getValue().toShortString());
				}
				Log.d(LOG_TAG, "Received vehicles: " + sB.toString());
				// The buffer is cleared after logging. It is not used again afterwards.
				sB.delete(0, sB.length());

				// Hermes receives the copied map, not the verifier's own one.
				hermes.vehicleInformationReceived(vehicles);
			}

		});
		vehicleVerifier.start();
	}

}
