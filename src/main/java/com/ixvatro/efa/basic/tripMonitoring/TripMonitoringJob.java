package com.ixvatro.efa.basic.tripMonitoring;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PushProperty;
import com.ixvatro.efa.profile.Connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * 
 * The TripMonitoringJob represents a job that monitors one or more journeys for disruptions and delays,
 * together with its {@link PushProperty}.
 */
public class TripMonitoringJob extends Connection implements Serializable, Cloneable {

	private PushProperty pushProperty;
	/**
	 * The id of this job
	 */
	private String id = null;
	/**
	 * true if this TripMonitoringJob is handled as an active push
	 */
	private boolean isPushActive = true;
	/**
	 * A job can contain one or more journeys
	 */
	private ArrayList<TripMonitoringJourney> journeys = new ArrayList<TripMonitoringJourney>();

	/**
	 * Leaves the journey list empty and id null; the push property is null until it is set.
	 */
	public TripMonitoringJob(){
		
	}
	
	/**
	 * The given list is stored by reference, so later changes by the caller show up in this job.
	 */
	public TripMonitoringJob(String id,
			ArrayList<TripMonitoringJourney> journeys) {
		super();
		this.id = id;
		this.journeys = journeys;
	}
	
	public ArrayList<TripMonitoringJourney> getJourneys() {
		return journeys;
	}
	
	/**
	 * Stops are concatenated in journey order, and a stop shared by two journeys appears twice.
	 */
	public ArrayList<Odv> getStops() {
		ArrayList<Odv> stops = new ArrayList<Odv>();
		for (TripMonitoringJourney tripMonitoringJourney : journeys) {
			stops.addAll(tripMonitoringJourney.getStops());
		}
		return stops;
	}
	
	public PushProperty getPushProperty() {
		return pushProperty;
	}

	public void setPushProperty(PushProperty pushProperty) {
		this.pushProperty = pushProperty;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * The valid disruptions are the disruptions which matches the following preconditions:
	 * Disruption is valid in Time and weekday.
	 * Selected from- and toTime are equal or will overlap with the time the disruption is valid.
	 */
	public HashMap<String, Note> getValidDisruptionsAsHashMap(HashMap<String, Note> notes){
		//create validDisruptions hasMap
		HashMap<String, Note> validDisruptions = new HashMap<String, Note>();
		if (notes == null) {
			return validDisruptions;
		}
		
		Date fromTime = null;
		Date toTime = null;
		// Today's date is joined with each filter's HHmm so that the monitoring window becomes an
		// absolute time today, e.g. 730 gives "0730 2024-05-06" and 07:30 that day.
		String currentDate = DateTimeHelper.getDateString(Calendar.getInstance().getTime().getTime(), "yyyy-MM-dd");
		
		// Any exception, including a failed parse or a missing weekday, skips only the journey
		// it occurs in, and the scan goes on with the next journey.
		for(TripMonitoringJourney tripMonitoringJourney: this.getJourneys()){
			try {
				// -1 is the filter's default threshold, so journeys whose filter was never
				// configured are skipped.
				if (tripMonitoringJourney.getFilter().getThreshold() == -1) {//To ensure that there are no disruptions. If it's invalid there won't be a valid filter, too.
					continue;
				}
				
				//fromTime in format HHmm yyyy-MM-dd
				String dateFrom = String.valueOf(tripMonitoringJourney.getFilter().getFromTime());
				//fill up for dateParse
				while(dateFrom.length()<4){
					dateFrom = "0" + dateFrom;
				}
				SimpleDateFormat sdf = new SimpleDateFormat("HHmm yyyy-MM-dd");
				fromTime = sdf.parse(dateFrom + " " + currentDate);
			
				//toTime in format HHmm yyyy-MM-dd
				String dateTo = String.valueOf(tripMonitoringJourney.getFilter().getToTime());
				//fill up for dateParse
				while(dateTo.length()<4){
					dateTo = "0" + dateTo;
				}			
				sdf = new SimpleDateFormat("HHmm yyyy-MM-dd");
				toTime = sdf.parse(dateTo + " " + currentDate);
			
				//run through disruptions
				for(TripMonitoringDisruption tripMonitoringDisruption: tripMonitoringJourney.getDisruptions()){
					if (notes.containsKey(tripMonitoringDisruption.getAddInfoId())){
						Note note = notes.get(tripMonitoringDisruption.getAddInfoId());
						// Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), matching the
						// keys of selectedWeekdays.
						int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
						//each disruption is checked starting from today's time window
						Date dayFrom = fromTime;
						Date dayTo = toTime;
						// Tries today's window and then the same window on each of the next six
						// days. The first selected day whose window overlaps the note's validity
						// wins. For example, a 07:30-09:00 window and a note valid from tomorrow
						// 08:00 match at i = 1 if tomorrow is selected.
						for (int i = 0; i < 7; i++) {
							// get() must find every weekday: a missing key unboxes null and throws
							// into the catch.
							if (tripMonitoringJourney.getFilter().getSelectedWeekdays().get(currentDay)
									&& note.getValidFrom() <= dayTo.getTime()
									&& note.getValidUntil() >= dayFrom.getTime()
									&& note.getValidUntil() >= DateTimeHelper.now()) {
								// Keyed by addInfoId, so the same note reached from several
								// journeys is stored once.
								validDisruptions.put(tripMonitoringDisruption.getAddInfoId(), note);
								break;
							}
							// Calendar.add rolls over month and year ends when shifting the window
							// by a day.
							Calendar cal = Calendar.getInstance();
							cal.setTime(dayFrom);
							cal.add(Calendar.DATE, 1);
							dayFrom = cal.getTime();
							cal = Calendar.getInstance();
							cal.setTime(dayTo);
							cal.add(Calendar.DATE, 1);
							dayTo = cal.getTime();
							// Wraps SATURDAY (7) back to SUNDAY (1) to keep the day in step with
							// the shifted window.
							if (currentDay == Calendar.SATURDAY) {
								currentDay = Calendar.SUNDAY;
							} else {
								currentDay++;
							}
						}
					}
				}					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return validDisruptions;
	}
	
	/**
	 * The valid disruptions are the disruptions which matches the following preconditions:
	 * Disruption is valid in Time and weekday.
	 * Selected from- and toTime are equal or will overlap with the time the disruption is valid.
	 * Disruptions with the same addInfoId are only contained once.
	 */
	public ArrayList<TripMonitoringDisruption> getValidDisruptions(HashMap<String, Note> notes){
		//create validDisruptions list
		ArrayList<TripMonitoringDisruption> validDisruptions = new ArrayList<TripMonitoringDisruption>();
		// Same day and time rules as getValidDisruptionsAsHashMap, but returns the disruption
		// objects rather than the notes.
		if (notes == null) {
			return validDisruptions;
		}
		
		Date fromTime = null;
		Date toTime = null;
		String currentDate = DateTimeHelper.getDateString(Calendar.getInstance().getTime().getTime(), "yyyy-MM-dd");
		
		for(TripMonitoringJourney tripMonitoringJourney: this.getJourneys()){
			try {
				if (tripMonitoringJourney.getFilter().getThreshold() == -1) {//To ensure that there are no disruptions. If it's invalid there won't be a valid filter, too.
					continue;
				}
				
				//fromTime in format HHmm yyyy-MM-dd
				String dateFrom = String.valueOf(tripMonitoringJourney.getFilter().getFromTime());
				//fill up for dateParse
				while(dateFrom.length()<4){
					dateFrom = "0" + dateFrom;
				}
				SimpleDateFormat sdf = new SimpleDateFormat("HHmm yyyy-MM-dd");
				fromTime = sdf.parse(dateFrom + " " + currentDate);
			
				//toTime in format HHmm yyyy-MM-dd
				String dateTo = String.valueOf(tripMonitoringJourney.getFilter().getToTime());
				//fill up for dateParse
				while(dateTo.length()<4){
					dateTo = "0" + dateTo;
				}			
				sdf = new SimpleDateFormat("HHmm yyyy-MM-dd");
				toTime = sdf.parse(dateTo + " " + currentDate);
			
				//run through disruptions
				for(TripMonitoringDisruption tripMonitoringDisruption: tripMonitoringJourney.getDisruptions()){
					if (notes.containsKey(tripMonitoringDisruption.getAddInfoId())){
						Note note = notes.get(tripMonitoringDisruption.getAddInfoId());
						int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
						//each disruption is checked starting from today's time window
						Date dayFrom = fromTime;
						Date dayTo = toTime;
						for (int i = 0; i < 7; i++) {
							if (tripMonitoringJourney.getFilter().getSelectedWeekdays().get(currentDay)
									&& note.getValidFrom() <= dayTo.getTime()
									&& note.getValidUntil() >= dayFrom.getTime()
									&& note.getValidUntil() >= DateTimeHelper.now()) {
								// Only the first disruption per addInfoId is kept. Later journeys'
								// disruptions with the same id are dropped.
								boolean present = false;
								for (TripMonitoringDisruption disruption : validDisruptions) {
									if (disruption.getAddInfoId().equals(tripMonitoringDisruption.getAddInfoId())) {
										present = true;
										break;
									}
								}
								if (!present) {
									validDisruptions.add(tripMonitoringDisruption);
								}
								break;
							}
							Calendar cal = Calendar.getInstance();
							cal.setTime(dayFrom);
							cal.add(Calendar.DATE, 1);
							dayFrom = cal.getTime();
							cal = Calendar.getInstance();
							cal.setTime(dayTo);
							cal.add(Calendar.DATE, 1);
							dayTo = cal.getTime();
							if (currentDay == Calendar.SATURDAY) {
								currentDay = Calendar.SUNDAY;
							} else {
								currentDay++;
							}
						}
					}
				}					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return validDisruptions;
	}
	
	
	/**
	 * @param enabledNotes the notes the disruptions are looked up in
	 * @return true if there are valid Disruptions OR at least one valid Delay
	 */
	public boolean hasValidDisruptionsOrDelays(HashMap<String, Note> enabledNotes){
		// Short-circuits, so delays are not computed when a valid disruption exists.
		return !getValidDisruptions(enabledNotes).isEmpty() || !getValidDelays().isEmpty();
	}
	/**
	 * 
	 * @return validDelays
	 * A delay is valid if its journey is monitored today and the delay reaches the threshold, is -9999 or has real time status 1.
	 * The delays are sorted descending by delay.
	 */
	public ArrayList<TripMonitoringDelay> getValidDelays(){
		ArrayList<TripMonitoringDelay> delays = new ArrayList<TripMonitoringDelay>();
		
		for(TripMonitoringJourney tripMonitoringJourney: this.getJourneys()){
			// Unlike the disruption checks, a weekday missing from the map counts as selected
			// here. No time-of-day window is applied.
			if  ((!tripMonitoringJourney.getFilter().getSelectedWeekdays().containsKey(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) ||
					tripMonitoringJourney.getFilter().getSelectedWeekdays().get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)))
					&& tripMonitoringJourney.getFilter().getThreshold() != -1) {//To ensure there are no delays - If it's invalid there's no valid threshold
				
				for (TripMonitoringDelay delay : tripMonitoringJourney.getDelays()) {
					//consider the delay if the threshold is reached, the delay is -9999 or the real time status is 1
					if(delay.getDelay() >= tripMonitoringJourney.getFilter().getThreshold() || delay.getDelay() == -9999 || delay.getRealTimeStatus() == 1 ){
						delays.add(delay);
					}
				}
			}
		}
		//sort descending to delay
		Collections.sort(delays, new Comparator<TripMonitoringDelay>() {
			@Override
			public int compare(TripMonitoringDelay d1, TripMonitoringDelay d2) {
				// Sorts descending, e.g. 5, 12, -9999 become 12, 5, -9999. Collections.sort is
				// stable, so equal delays keep journey order.
				return (d1.getDelay()>d2.getDelay() ? -1 : (d1.getDelay()<d2.getDelay() ? 1 : 0));
			}
		});
		
		return delays;
	}
		
	/**
	 * Checks the first journey whose monitoring times can be parsed: the job is outside of monitoring hours
	 * unless that journey is monitored today and the current time lies between its from- and toTime.
	 * @return isOutsideMonitoringHours
	 */
	public boolean isOutsideMonitoringHours(){
		Calendar currentDateTime = Calendar.getInstance();
		String currentDate = DateTimeHelper.getDateString(currentDateTime.getTime().getTime(), "yyyy-MM-dd");
		Date fromTime;
		Date toTime;
		
		// Returns on the first journey that parses. Later journeys are reached only after an
		// exception, and an empty list yields true.
		for (TripMonitoringJourney tripMonitoringJourney : this.journeys) {
			try{
				//fromTime in format HHmm yyyy-MM-dd
				String dateFrom = String.valueOf(tripMonitoringJourney.getFilter().getFromTime());
				//fill up for dateParse
				while(dateFrom.length()<4){
					dateFrom = "0" + dateFrom;
				}
				SimpleDateFormat sdf = new SimpleDateFormat("HHmm yyyy-MM-dd");
				fromTime = sdf.parse(dateFrom + " " + currentDate);
			
				//toTime in format HHmm yyyy-MM-dd
				String dateTo = String.valueOf(tripMonitoringJourney.getFilter().getToTime());
				//fill up for dateParse
				while(dateTo.length()<4){
					dateTo = "0" + dateTo;
				}			
				sdf = new SimpleDateFormat("HHmm yyyy-MM-dd");
				toTime = sdf.parse(dateTo + " " + currentDate);
				
				// A weekday missing from the map counts as not selected.
				Boolean dayCheck = tripMonitoringJourney.getFilter().getSelectedWeekdays().containsKey(currentDateTime.get(Calendar.DAY_OF_WEEK)) ? tripMonitoringJourney.getFilter().getSelectedWeekdays().get(currentDateTime.get(Calendar.DAY_OF_WEEK)) : false;
				// Both bounds are exclusive, so exactly fromTime or toTime counts as outside. The
				// window lies within one calendar day: with 2200-0600, toTime precedes fromTime
				// and no time counts as inside.
				Boolean timeCheckFrom = fromTime.before(currentDateTime.getTime());
				Boolean timeCheckTo = toTime.after(currentDateTime.getTime());
				if(dayCheck && timeCheckFrom && timeCheckTo){
					return false;
				}
				return true;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Creates a clone of this TripMonitoringJob using serialization/deserialization
	 * @return TripMonitoringJob
	 */
	@Override
	public TripMonitoringJob clone(){ 
		// Deep copy through serialization: every object reachable from this job must be
		// Serializable. Otherwise an IOException is thrown, and null is returned, so callers must
		// handle null.
		try {
		    ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
		    ObjectOutputStream out = new ObjectOutputStream(bos) ; 
		    out.writeObject(this); 
		    out.flush(); 
		    out.close();
		    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())); 
		    return (TripMonitoringJob)in.readObject();
		}catch (IOException e) { 
		    e.printStackTrace();
		    return null;
		}catch(ClassNotFoundException cnfe){
		    cnfe.printStackTrace();
		    return null;
		}
	}


	/**
	 * Defaults to true for a new job.
	 */
	public boolean isPushActive() {
		return isPushActive;
	}


	public void setPushActive(boolean isPushActive) {
		this.isPushActive = isPushActive;
	}
		
}
