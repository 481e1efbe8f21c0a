package com.ixvatro.offline.kernel;

import java.util.ArrayList;

/**
 * Receives the results of a kernel calculation, identified by its calculation ID.
 */
public interface KernelCalculationListener {

	void onCalculationFinished(int calcID, ArrayList results);

	void onResultUpdated(int calcID, ArrayList results);

	void onIterationResult(int calcID, ArrayList results);
}
