package com.ixvatro.common.ui.hud;

import com.ixvatro.common.util.RunningAverage;

public class RotationRunningAverage extends RunningAverage {

    /**
     * @param windowSize the number of measure value to keep in the running
     *                   average calculation
     */
    public RotationRunningAverage(int windowSize) {
        super(windowSize);
    }

    @Override
    public synchronized void addValue(double newValue) {
        // A jump over 180 degrees restarts the window, so 170 then -175 gives -175 rather than an
        // average of -2.5.
        if (Math.abs(newValue - get()) > 180) {
            reset();
        }
        super.addValue(newValue);
    }
}
