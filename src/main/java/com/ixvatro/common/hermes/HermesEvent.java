/*
 * Carries one message with a numeric type code, a payload object and a millisecond timestamp.
 * create() is the checked way to build one. It rejects unknown type codes, takes the payload from
 * its varargs in a way that depends on the type, refuses a null payload and logs the event.
 * Internally it uses the no-argument constructor and the setters. eventTypeName and toString turn
 * the type code into a readable label for log output.
 */
package com.ixvatro.common.hermes;

import android.location.Location;

import java.util.Date;

public class HermesEvent {

	/**
	 * These type codes are the switch labels in create and the indexes into debuggingNames. The
	 * value 1 is not assigned to any constant.
	 */
	public static final int HERMES_EVENT_POSITION_UPDATE = 0;
	public static final int HERMES_EVENT_TIMER_UPDATE = 2;
	public static final int HERMES_EVENT_NEW_TRIP_SELECTED = 3;
	public static final int HERMES_EVENT_SYSTEM_CLOCK_CHANGED = 4;
	public static final int HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER = 5;
	
	public static final int HERMES_EVENT_TRIP_EVENT_CHANGED = 6;
	public static final int HERMES_EVENT_UPDATE_INTERVAL_SET = 7;
	public static final int HERMES_EVENT_ROUTE_DEVIATION = 8;
	public static final int HERMES_EVENT_SCHEDULED_RUNNABLE = 9;
	
	/**
	 * Set from the wall clock when the object is constructed. create overwrites it only for
	 * position updates, where it takes the Location's own time instead.
	 */
	long time = System.currentTimeMillis();
	
	int eventType;
	Object data;
	/**
	 * Indexed by the raw type value. It has nine entries, so type 9 (scheduled runnable) falls
	 * outside the range and is reported as EVENT_TYPE_UNKNOWN.
	 */
	private String[] debuggingNames = { "POSITION_UPDATE_ACCURATE",
			"POSITION_UPDATE_INACCURATE", "TIMER_UPDATE", "NEW_TRIP_SELECTED",
			"SYSTEM_CLOCK_CHANGED", "CURRENT_TRIP_EVENT_SELECTED_BY_USER", "HERMES_EVENT_TRIP_EVENT_CHANGED",
			"HERMES_EVENT_UPDATE_INTERVAL_SET","HERMES_EVENT_ROUTE_DEVIATION"};

	public HermesEvent() {
		
	}
	
	public HermesEvent(int eventType, Object data) {
		this.eventType = eventType;
		this.data = data;
		this.time = System.currentTimeMillis();
	}
	
	public String eventTypeName() {
		// Looks up debuggingNames by the raw type value through eventTypeName(int). Entries 2 to 8
		// match the constants of the same value. eventTypeName(int) returns EVENT_TYPE_UNKNOWN instead
		// of throwing.
		return eventTypeName(eventType);
	}
	
	public String eventTypeName(int e) {
		if (e < 0 || e >= debuggingNames.length)
			return "EVENT_TYPE_UNKNOWN";
		return debuggingNames[e];
	}
	public Object getData() {
		return data;
	}
	
	public int getEvent() {
		return eventType;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setData(Object data) {
		this.data = data;
	}
	
	public void setEvent(int eventType) {
		this.eventType = eventType;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	@Override
	public String toString() {
		return "HermesEvent [event=" + eventTypeName(eventType) + "|"+new Date(time)+"| data: " + data.getClass()+ " " + data;
	}

	/**
	 * Needs at least one payload argument, and two for position and new-trip events. Passing fewer
	 * makes the array access throw ArrayIndexOutOfBoundsException.
	 */
	public static HermesEvent create(int eventtype, Object... data) {
		HermesEvent e = new HermesEvent();
		switch (eventtype) {
		
		case HERMES_EVENT_POSITION_UPDATE:
			e.setEvent(HermesEvent.HERMES_EVENT_POSITION_UPDATE);
			// The whole varargs array becomes the payload. data[1] must be a Location, otherwise
			// the cast below throws ClassCastException.
			e.setData(data);
			e.setTime(((Location)data[1]).getTime());
			break;
		case HERMES_EVENT_TIMER_UPDATE:
			e.setEvent(HermesEvent.HERMES_EVENT_TIMER_UPDATE);
			e.setData(data[0]);
			break;
		case HERMES_EVENT_NEW_TRIP_SELECTED:
			e.setEvent(HermesEvent.HERMES_EVENT_NEW_TRIP_SELECTED);
			// Copies only the first two arguments into a fresh array and drops any extras.
			e.setData(new Object[] { data[0], data[1] });
			break;
		case HERMES_EVENT_SYSTEM_CLOCK_CHANGED:
			e.setEvent(HermesEvent.HERMES_EVENT_SYSTEM_CLOCK_CHANGED);
			e.setData(data[0]);
			break;
		case HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER:
			e.setEvent(HermesEvent.HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER);
			e.setData(data[0]);
			break;
		case HERMES_EVENT_TRIP_EVENT_CHANGED:
			e.setEvent(HermesEvent.HERMES_EVENT_TRIP_EVENT_CHANGED);
			e.setData(data[0]);
			break;
		case HERMES_EVENT_UPDATE_INTERVAL_SET:
			e.setEvent(HermesEvent.HERMES_EVENT_UPDATE_INTERVAL_SET);
			e.setData(data[0]);
			break;
		case HERMES_EVENT_ROUTE_DEVIATION:
			e.setEvent(HermesEvent.HERMES_EVENT_ROUTE_DEVIATION);
			e.setData(data[0]);
			break;
		case HERMES_EVENT_SCHEDULED_RUNNABLE:
			e.setEvent(HermesEvent.HERMES_EVENT_SCHEDULED_RUNNABLE);
			e.setData(data[0]);
			break;
		default:
			throw new IllegalArgumentException("Given event type is unknown: "
					+ eventtype);
		}
		// Only the single-argument cases can reach this with null, when data[0] is null. The array
		// payloads built above are never null.
		if (e.getData() == null)
			throw new IllegalStateException(
					"Either no data or no event type.");
		// Uses the platform logger directly rather than the same-package Log class, so this line
		// is never written to the debug file.
		android.util.Log.d("HermesEvent", "Created event: "+e);
		return e;
	}
}
