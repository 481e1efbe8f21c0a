package com.ixvatro.efa.basic.tripMonitoring;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Implementation of a trip monitoring entry
 *
 */
public class TripMonitoringJourney implements Serializable{

	private Line line = null;
	private ArrayList<Odv> stops = new ArrayList<Odv>();
	private ArrayList<TripMonitoringDelay> delays;
	private ArrayList<TripMonitoringDisruption> disruptions;
	/**
	 * getFilter replaces a null filter with a default one, so it never returns null. After
	 * setFilter(null) the journey gets threshold -1 and the job's checks skip it.
	 */
	private TripMonitoringJourneyFilter filter = new TripMonitoringJourneyFilter();

	
	public TripMonitoringJourneyFilter getFilter() {
		if (filter == null){
			filter = new TripMonitoringJourneyFilter();
		}
		return filter;
	}
	public void setFilter(TripMonitoringJourneyFilter filter) {
		this.filter = filter;
	}
	public Line getLine() {
		return line;
	}
	public void setLine(Line line) {
		this.line = line;
	}
	/**
	 * Returns the live list; there is no lazy creation here because the field starts non-null.
	 */
	public ArrayList<Odv> getStops() {
		return stops;
	}
	/**
	 * Created on first access, so callers never see null.
	 */
	public ArrayList<TripMonitoringDelay> getDelays() {
		if (delays == null){
			delays = new ArrayList<TripMonitoringDelay>();
		}
		return delays;
	}
	public void setDelays(ArrayList<TripMonitoringDelay> delays) {
		this.delays = delays;
	}
	public ArrayList<TripMonitoringDisruption> getDisruptions() {
		if (disruptions == null){
			disruptions = new ArrayList<TripMonitoringDisruption>();
		}
		return disruptions;
	}
	public void setDisruptions(
			ArrayList<TripMonitoringDisruption> disruptions) {
		this.disruptions = disruptions;
	}

	/**
	 * 
	 * TripMonitoringJourneyFilter is a Filter on a TripMonitoringJourney and specifies from which until when on which weekdays a TripMonitoringJourney is relevant.
	 * The relevance emerges from the daytime (fromtime-totime) and the weekdays described in the boolean values of selectedWeekdays.
	 * Furthermore this filter contains the delay threshold used for the trip monitoring
	 *
	 */
	public class TripMonitoringJourneyFilter implements Serializable{
	
		/**
		 * TripMonitoringJourneyFilter is an inner (non-static) class: each filter holds its
		 * enclosing journey, so serializing a filter also serializes that journey. -1 marks an
		 * unset threshold, and the job then ignores the journey's delays and disruptions.
		 */
		private int threshold = -1;
		//time of day as HHmm (e.g.: 1512)
		private long fromTime = -1;
		//time of day as HHmm (e.g.: 1512)
		private long toTime = -1;
		
		/**
		 * Not part of equals.
		 */
		private int weekdaysDecimal = -1;
		//weekdays (Calendar.DAY_OF_WEEK) at which the trip should be checked, true for yes,  false for no
		private LinkedHashMap<Integer, Boolean> selectedWeekdays = new LinkedHashMap<Integer, Boolean>();
		
		/**
		 * Compares threshold, times and weekdays. The map comparison ignores insertion order, so
		 * filters from different journeys can be equal.
		 */
		@Override
		public boolean equals(Object other){
	        if (!(other instanceof TripMonitoringJourneyFilter))return false;
	        TripMonitoringJourneyFilter o = (TripMonitoringJourneyFilter) other;
	        if (this.threshold != o.threshold) return false;
	        if (this.fromTime != o.fromTime) return false;
	        if (this.toTime != o.toTime) return false;
	        if (!this.selectedWeekdays.equals(o.selectedWeekdays)) return false;
	        return true;
	    }

		@Override
		public int hashCode(){
			int result = threshold;
			result = 31 * result + (int) (fromTime ^ (fromTime >>> 32));
			result = 31 * result + (int) (toTime ^ (toTime >>> 32));
			result = 31 * result + (selectedWeekdays == null ? 0 : selectedWeekdays.hashCode());
			return result;
		}
		
		/**
		 * Keys are Calendar.DAY_OF_WEEK values 1-7. Callers treat a missing key differently, so
		 * fill all seven.
		 */
		public LinkedHashMap<Integer, Boolean> getSelectedWeekdays() {
			return selectedWeekdays;
		}
		public void setSelectedWeekdays(
				LinkedHashMap<Integer, Boolean> selectedDays) {
			// Stores the given map by reference.
			this.selectedWeekdays = selectedDays;
		}
		public long getFromTime() {
			return fromTime;
		}
		public void setFromTime(long fromTime) {
			this.fromTime = fromTime;
		}
		public long getToTime() {
			return toTime;
		}
		public void setToTime(long toTime) {
			this.toTime = toTime;
		}
		public int getThreshold() {
			return threshold;
		}
		public void setThreshold(int threshold) {
			this.threshold = threshold;
		}
		public int getWeekdaysDecimal() {
			return weekdaysDecimal;
		}
		public void setWeekdaysDecimal(int weekdaysDecimal) {
			this.weekdaysDecimal = weekdaysDecimal;
		}
		
		
	}
}
