package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.Odv;

/**
 * What the views of the trip companion ask of the controller that drives them.
 */
public interface HermesControllerObserver {

	long getEstimatedPreviousEventFinishTime();

	void onJumpToNextTripEvent(boolean byUser);

	void onJumpToPreviousTripEvent(boolean byUser);

	void onRecalculateFromCurrentPosition();

	void onRecalculateFromVehicle(int partialTripIndex);

	void onUserEnteredWrongLine(Odv location);

	void onUserAbortsNavigation(boolean destinationReached);
}
