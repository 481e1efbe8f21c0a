package com.ixvatro.efa.basic.tripMonitoring;

import java.io.Serializable;

/**
 * A disruption (add-info message) that a journey check reports for one monitored journey.
 */
public class TripMonitoringDisruption implements Serializable {

	private String addInfoId;
	private String sequenceId;
	private TripMonitoringJourney journey;

	public String getAddInfoId() {
		return addInfoId;
	}

	public void setAddInfoId(String addInfoId) {
		this.addInfoId = addInfoId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public TripMonitoringJourney getJourney() {
		return journey;
	}

	public void setJourney(TripMonitoringJourney journey) {
		this.journey = journey;
	}
}
