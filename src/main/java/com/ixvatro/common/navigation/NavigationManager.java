/*
 * Tracks progress along the active trip on each heartbeat, turning the shared position and bearing
 * into a left, right or straight instruction for registered listeners. onHeartbeat copies the
 * position from GlobalDataManager into a private Odv and then calls updateTripStatus. That method
 * uses the partial trip at partialTripIndex, moves to the next turn instruction once within 20
 * units of the current one, and computes the rotation toward nextTarget. Listeners get
 * onNewIntermediateTarget only when the action changes. Until startTrip is called, or after
 * stopTrip, heartbeats only refresh the position.
 */
package com.ixvatro.common.navigation;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.util.MathHelper;

import java.util.ArrayList;

public class NavigationManager implements MainLoop.HeartbeatListener {
	private static final String ACTION_LEFT = "TURN_LEFT";
	private static final String ACTION_RIGHT = "TURN_RIGHT";
	private static final String ACTION_STRAIGHT = "GO_STRAIGHT";
	/**
	 * Rotations within plus or minus 10 count as straight: 9.5 gives GO_STRAIGHT, 12 gives
	 * TURN_RIGHT and -12 gives TURN_LEFT.
	 */
	public static final float ROTATION_TOLERANCE_FOR_STRAIGHT = 10f;

	/**
	 * An empty string means no action has been computed since startTrip, so the next status update
	 * always notifies listeners.
	 */
	private String currentAction = "";
	private Odv currentOdv = null;
	private final ArrayList<NavigationUpdateListener> listeners = new ArrayList<NavigationUpdateListener>();
	private final int maxDeviationFromRoute = 100;
	/**
	 * A single instance updated in place, so the object returned by getNextTarget reflects later
	 * target changes.
	 */
	private final Odv nextTarget = new Odv();
	private int partialTripIndex = -1;
	private float rotation;
	private boolean recalculationRequired = false;
	private Trip trip;
	private TurnInstruction currentTurnInstruction;
	private int turnInstructionIndex = -1;

	/**
	 * Duplicate registrations are ignored, so a listener is notified at most once per event.
	 */
	public void addListener(NavigationUpdateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public String getCurrentAction() {
		return currentAction;
	}

	public Odv getNextTarget() {
		return nextTarget;
	}

	/**
	 * Straight-line distance from the last copied position to the current turn instruction; 0
	 * before the first heartbeat or before any trip starts.
	 */
	public int getRemainingDistance() {
		if ((currentOdv != null) && (currentTurnInstruction != null)) {
			return currentOdv.distanceTo(currentTurnInstruction.getX(), currentTurnInstruction.getY());
		} else {
			return 0;
		}
	}

	/**
	 * Integer division truncates: 100 gives 2, and anything below 48 gives 0.
	 */
	public int getRemainingDuration() {
		return getRemainingDistance() / 48;
	}

	public float getRotationToTarget() {
		return rotation;
	}

	/**
	 * Creates its own Odv on the first call and afterwards overwrites its coordinates and map
	 * name, instead of keeping the global object.
	 */
	@Override
	public void onHeartbeat(long executionNumber) {
		if (currentOdv == null) {
			currentOdv = new Odv();
		}
		currentOdv.setCoordX(GlobalDataManager.getInstance().getCurrentOdv().getCoordX());
		currentOdv.setCoordY(GlobalDataManager.getInstance().getCurrentOdv().getCoordY());
		currentOdv.setMapName(GlobalDataManager.getInstance().getCurrentOdv().getMapName());

		updateTripStatus();
	}

	public void removeListener(NavigationUpdateListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Requires at least two turn instructions in partial trip 0 and starts at instruction 1,
	 * skipping index 0. Resetting currentAction ensures listeners hear the first computed action.
	 */
	public void startTrip(Trip trip) {
		stopTrip();

		this.trip = trip;
		partialTripIndex = 0;
		recalculationRequired = false;

		currentAction = "";
		PartialTrip pt = trip.getPartialTrip(partialTripIndex);

		if (pt.getTurnInstructions().size() < 2) {
			throw new IllegalArgumentException("The trip does not have a partial trip with turn instructions!");
		}

		turnInstructionIndex = 1;
		currentTurnInstruction = pt.getTurnInstructions().get(turnInstructionIndex);
		nextTarget.setCoords(currentTurnInstruction.getX(), currentTurnInstruction.getY());

		nextTarget.setName(currentTurnInstruction.getLocationName());
	}

	/**
	 * Only clears the trip. Indices, target and action keep their values, and updateTripStatus
	 * returns early while trip is null.
	 */
	public void stopTrip() {
		this.trip = null;
	}

	private boolean isInsideRouteCorridor(Odv odv, Route route) {
		return true;
	}

	private void updateTripStatus() {
		if (trip == null) {
			return;
		}

		if (recalculationRequired) {
			return;
		}

		// check current position with respect to route
		PartialTrip pt = trip.getPartialTrip(partialTripIndex);

		if (!isInsideRouteCorridor(currentOdv, pt.getRoute())) {
			recalculationRequired = false;
			for (NavigationUpdateListener currentListener : listeners) {
				currentListener.onRecalculationRequired(this);
			}
			return;
		}
		recalculationRequired = false;

		// check current position with respect to turn instruction
		if (currentOdv.distanceTo(currentTurnInstruction.getX(), currentTurnInstruction.getY()) < 20
				&& turnInstructionIndex + 1 < pt.getTurnInstructions().size()) {
			turnInstructionIndex++;
			currentTurnInstruction = pt.getTurnInstructions().get(turnInstructionIndex);
			nextTarget.setCoords(currentTurnInstruction.getX(), currentTurnInstruction.getY());
			nextTarget.setName(currentTurnInstruction.getLocationName());
		}

		// check if orientation must be changed
		final float bearing = GlobalDataManager.getInstance().getBearing();
		final float actionSinceRotation = MathHelper.getRotation(bearing, currentOdv, nextTarget);

		// Shifts by 90 and wraps values below -180: a getRotation of 30 gives -60 (left), and -120
		// gives -210, then 150 (right).
		rotation = actionSinceRotation - 90;
		if (rotation < -180) {
			rotation += 360;
		}
		String action = ACTION_STRAIGHT;
		if (rotation > ROTATION_TOLERANCE_FOR_STRAIGHT) {
			action = ACTION_RIGHT;
		}
		if (rotation < -ROTATION_TOLERANCE_FOR_STRAIGHT) {
			action = ACTION_LEFT;
		}
		// Notifies only on a change of action, not on every heartbeat or target advance.
		if (currentAction.equals("") || !currentAction.equals(action)) {
			currentAction = action;
			for (NavigationUpdateListener currentListener : listeners) {
				currentListener.onNewIntermediateTarget(this);
			}
		}
	}
}
