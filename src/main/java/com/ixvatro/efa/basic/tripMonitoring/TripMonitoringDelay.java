package com.ixvatro.efa.basic.tripMonitoring;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;

/**
 * A real-time delay that a journey check reports for one monitored journey at one stop.
 * A delay of -9999 means the journey is cancelled or has no usable value.
 */
public class TripMonitoringDelay implements Serializable {

	private int delay;
	private int realTimeStatus;
	private long dateTime;
	private Line line;
	private Odv stop;
	private String tripKey;

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getRealTimeStatus() {
		return realTimeStatus;
	}

	public void setRealTimeStatus(int realTimeStatus) {
		this.realTimeStatus = realTimeStatus;
	}

	public long getDateTime() {
		return dateTime;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}

	public Line getLine() {
		return line;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public void setStop(Odv stop) {
		this.stop = stop;
	}

	public void setTripKey(String tripKey) {
		this.tripKey = tripKey;
	}
}
