/*
 * Keeps the most recent numberOfValues doubles and returns their mean; every method locks the
 * instance, so one object can be fed and read from different threads.
 */
package com.ixvatro.common.util;

import java.util.ArrayList;

public class RunningAverage {

	private final ArrayList<Double> values = new ArrayList<Double>();
	private final int numberOfValues;
	
	public RunningAverage(int numberOfValues) {
		this.numberOfValues = numberOfValues;
	}
	
	public synchronized void addValue(double newValue) {
		// Drops the oldest values first: with a capacity of 3 holding 1, 2, 3, adding 4 leaves 2,
		// 3, 4 and get returns 3.
		while(values.size() >= numberOfValues) {
			values.remove(0);
		}
		values.add(newValue);
	}
	
	public synchronized double get() {
		double retVal = 0;
		for(int i = 0; i < values.size(); i++) {
			retVal += values.get(i);
		}
		// With no values stored this divides 0 by 0 and returns NaN.
		return retVal / values.size();
	}
	
	public synchronized void reset() {
		values.clear();
	}
}
