/*
 * Wraps planner trip events with per-event state used during guidance: visibility, audibility, a
 * sequential identifier, parent/child grouping, distance from the current position and flags for
 * notices already given. generateFromTripEvents builds the whole list in passes. It flattens each
 * event and its child events in order, then groups preceding pass-through stops under each vehicle
 * exit and preceding turn instructions under each walk or cycle arrival. It then strips a shared
 * leading word from names, sets audibility and finally drops informational actions. The name
 * stripping writes into the wrapped TripEvent objects, so the caller's input events are changed
 * too.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A wrapper class around {@link TripEvent} which contains state flags if an
 * event has been passed or if it is planned for this event to be visible for
 * the user
 */
public class HermesTripEvent {
	private TripEvent tripEvent;
	private boolean visible;
	private String identifier;
	private List<HermesTripEvent> childs;
	private double distanceFromCurrentPosition;
	private HermesTripEvent parent;
	/**
	 * All false on construction and never set by generateFromTripEvents.
	 */
	boolean current, approached, informedAboutDelay, informedAboutSpeedUp,
			informedAboutTooEarly, informedAboutNotReachable,
			informedAboutMissedVehicle, informedAboutNotFeasibleTrip;
	private boolean audible;

	private boolean routeChecked;

	/**
	 * Returns the first word of the first string in the list if every string
	 * in the list starts with that same word (case sensitive). If the list
	 * has fewer than two entries or there is no such common word, an empty
	 * string "" is returned.
	 */
	protected static String commonPrefix(final List<String> strs) {
		// Only the first string is trimmed before splitting. A later entry with a leading space
		// therefore has an empty first word and makes the result empty. For example, "Town A" and
		// "Town B" give "Town", while "Town A" and " Town B" give "".
		if (strs == null || strs.size() < 2) {
			return "";
		}

		String prefix = "";
		final String[] parts = strs.get(0).trim().split(" ");
		// Only a string made entirely of spaces splits into zero parts, because split drops
		// trailing empty strings.
		if (parts.length < 1) {
			return "";
		} else {
			prefix = parts[0];
		}
		for (final String str : strs) {
			final String[] parts2 = str.split(" ");
			if (parts2.length < 1) {
				return "";
			} else {
				if (!parts2[0].trim().equals(prefix.trim())) {
					return "";
				}
			}
		}
		return prefix;
	}

	/**
	 * Converts the list of {@link TripEvent}s into a list with
	 * {@link HermesTripEvent}s. It also pairs exit events with their previous
	 * passing events and arrival events with their previous turn
	 * instructions. A common prefix of all location names is then stripped
	 * from the location names and towards texts for convenience.
	 * */
	public static List<HermesTripEvent> generateFromTripEvents(
			final List<TripEvent> tripEvents) {
		final List<HermesTripEvent> list = new ArrayList<HermesTripEvent>();
		// Identifiers count top-level and child events together in list order. A top event with
		// two children followed by another top event gives 1, 2, 3, 4. They are assigned before
		// the removal pass, so removed events leave gaps in the numbering.
		int i = 0;
		for (final TripEvent te : tripEvents) {
			i++;
			final HermesTripEvent e = new HermesTripEvent(te);
			// Top-level events are shown unless they are walk or cycling legs. Child events are
			// shown only when they are walk arrivals.
			e.setVisible(true);
			if (e.getTripEvent().getAction()
					.equals(TripEvent.Action.WALK)
					|| e.getTripEvent().getAction()
							.equals(TripEvent.Action.CYCLING)) {
				e.setVisible(false);
			}
			e.setIdentifier(i + "");
			list.add(e);
			for (final TripEvent te2 : te.getChildEvents()) {
				i++;
				final HermesTripEvent e2 = new HermesTripEvent(te2);
				e2.setVisible(te2.getAction().equals(
						TripEvent.Action.WALK_ARRIVE));
				e2.setIdentifier(i + "");
				list.add(e2);
			}
		}
		// pair events, which belong together
		for (int j = 0; j < list.size(); j++) {
			final HermesTripEvent hte = list.get(j);
			final TripEvent.Action action = hte.getTripEvent().getAction();
			if (action.equals(TripEvent.Action.EXIT_VEHICLE)) {
				// Walks backwards from the exit and prepends each pass-through stop, so the
				// children end up in list order. For stops P1, P2 followed by exit X, X gets [P1,
				// P2] and both stops point to X as parent. This needs a non-matching event before
				// the run, since k reaching -1 makes list.get throw.
				int k = j - 1;
				HermesTripEvent parent = list.get(k);
				while (parent
						.getTripEvent()
						.getAction()
						.equals(TripEvent.Action.PASS_THROUGH_STOP)) {
					parent.setParent(hte);
					hte.addChild(parent, true);
					k--;
					parent = list.get(k);
				}
			} else if (action.equals(TripEvent.Action.WALK_ARRIVE)
					|| action.equals(TripEvent.Action.CYCLING_ARRIVE)) {
				int k = j - 1;
				HermesTripEvent parent = list.get(k);
				// Same backward grouping for walk and cycle arrivals, collecting the turn
				// instructions that lead up to each one.
				while (parent.getTripEvent().isTurnInstruction()) {
					parent.setParent(hte);
					hte.addChild(parent, true);
					k--;
					parent = list.get(k);
				}
			}
		}
		// get all location names from the HermesTripEvents of the list
		final List<String> ss = new ArrayList<String>();
		for (final HermesTripEvent event : list) {
			if (event.getTripEvent().getLocation() != null
					&& event.getTripEvent().getLocation().getName() != null) {
				ss.add(event.getTripEvent().getLocation().getName());
			}
		}

		// A failure in commonPrefix leaves the prefix empty and skips stripping. A failure on a
		// single event below leaves only that event unchanged. Both are logged through the
		// same-package Log class.
		String prefix = "";
		try {
			prefix = commonPrefix(ss);
		} catch (final Exception e) {
			e.printStackTrace();
			Log.e("HermesTripEvent", e.getLocalizedMessage());
		}

		if (prefix != null && prefix.length() > 0) {
			for (final HermesTripEvent event : list) {
				try {
					if (event.getTripEvent().getLocation() != null
							&& event.getTripEvent().getLocation().getName() != null) {
						if (event.getTripEvent().getLocation().getName()
								.startsWith(prefix)) {
							final String nn = event.getTripEvent()
									.getLocation().getName()
									.substring(prefix.length()).trim();
							// Writes into the shared TripEvent's location, so the new name is seen
							// wherever that object is used.
							event.getTripEvent().getLocation().setName(nn);
						}
					}
					if (event.getTripEvent().getTowardsText() != null) {
						if (event.getTripEvent().getTowardsText()
								.startsWith(prefix + " ")) {
							final String nn = event.getTripEvent()
									.getTowardsText()
									.substring(prefix.length()).trim();
							event.getTripEvent().setTowardsText(nn);
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
					Log.e("HermesTripEvent", e.getLocalizedMessage());
				}
			}
		}

		// events with these actions are not audible
		final List<TripEvent.Action> audibleActions = new ArrayList<TripEvent.Action>();
		audibleActions.add(TripEvent.Action.PASS_THROUGH_STOP);
		audibleActions.add(TripEvent.Action.STARTING_AT);
		audibleActions.add(TripEvent.Action.WALK);
		audibleActions.add(TripEvent.Action.CYCLING);
		audibleActions.add(TripEvent.Action.WALK_ARRIVE);
		audibleActions.add(TripEvent.Action.CYCLING_ARRIVE);
		audibleActions.add(TripEvent.Action.REACHED_DESTINATION);

		// Any action not in the list above becomes audible, including EXIT_VEHICLE.
		for (final HermesTripEvent hte : list) {
			if (audibleActions.contains(hte.getTripEvent().getAction())) {
				hte.setAudible(false);
			} else {
				hte.setAudible(true);
			}
		}
		final List<TripEvent.Action> removeActionsList = new ArrayList<TripEvent.Action>();
		removeActionsList.add(TripEvent.Action.CONNECTION_INFO_97);
		removeActionsList.add(TripEvent.Action.CONNECTION_INFO_98);
		removeActionsList.add(TripEvent.Action.NO_ACTION);
		removeActionsList.add(TripEvent.Action.PLAIN_TEXT);
		// Removal runs last, after grouping, identifiers and audibility are set. It goes through
		// the iterator so the list can shrink while it is being walked.
		for (final Iterator<HermesTripEvent> it = list.iterator(); it.hasNext();) {
			final HermesTripEvent te = it.next();
			if (removeActionsList.contains(te.getTripEvent().getAction())) {
				it.remove();
			}
		}

		return list;
	}

	/**
	 * Contstructor of a {@link HermesTripEvent}.
	 * 
	 * @param tripEvent
	 *            the (basic) {@link TripEvent} which should be extended with
	 *            new flags.
	 */
	public HermesTripEvent(final TripEvent tripEvent) {
		super();
		this.tripEvent = tripEvent;
		// Children start empty. visible and audible stay false until generateFromTripEvents or a
		// caller sets them.
		setChilds(new ArrayList<HermesTripEvent>(0));
	}

	/**
	 * Inserting at index 0 is what keeps the children from the backward walk in forward order.
	 */
	private void addChild(final HermesTripEvent child, final boolean add2front) {
		if (add2front) {
			getChilds().add(0, child);
		} else {
			getChilds().add(child);
		}
	}

	public String getActionText() {
		// Vehicle exits use a dedicated text looked up under the key TripAction.<action
		// name>_HERMES. All other actions keep the TripEvent's own text.
		if (tripEvent.getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			final String s = "TripAction."
					+ getTripEvent().getActionName() + "_HERMES";
			return I18n.get(s);
		} else {
			return tripEvent.getActionText();
		}
	}

	public List<HermesTripEvent> getChilds() {
		return childs;
	}

	public double getDistanceFromCurrentPosition() {
		return distanceFromCurrentPosition;
	}

	public String getIdentifier() {
		return identifier;
	}

	public HermesTripEvent getParent() {
		return parent;
	}

	public TripEvent getTripEvent() {
		return tripEvent;
	}

	public boolean isApproached() {
		return approached;
	}

	public boolean isAudible() {
		return audible;
	}

	public boolean isCurrent() {
		return current;
	}

	public boolean isInformedAboutDelay() {
		return informedAboutDelay;
	}

	public boolean isInformedAboutMissedVehicle() {
		return informedAboutMissedVehicle;
	}

	public boolean isInformedAboutNotFeasibleTrip() {
		return informedAboutNotFeasibleTrip;
	}

	public boolean isInformedAboutNotReachable() {
		return informedAboutNotReachable;
	}

	public boolean isInformedAboutSpeedUp() {
		return informedAboutSpeedUp;
	}

	public boolean isInformedAboutTooEarly() {
		return informedAboutTooEarly;
	}

	public boolean isRouteChecked() {
		return routeChecked;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setApproached(final boolean approached) {
		this.approached = approached;
	}

	public void setAudible(final boolean audible) {
		this.audible = audible;
	}

	public void setChilds(final List<HermesTripEvent> childs) {
		this.childs = childs;
	}

	public void setCurrent(final boolean tripStarted) {
		this.current = tripStarted;
	}

	public void setDistanceFromCurrentPosition(
			final double distanceFromCurrentPosition) {
		this.distanceFromCurrentPosition = distanceFromCurrentPosition;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public void setInformedAboutDelay(final boolean informedAboutDelay) {
		this.informedAboutDelay = informedAboutDelay;
	}

	public void setInformedAboutMissedVehicle(
			final boolean informedAboutMissedVehicle) {
		this.informedAboutMissedVehicle = informedAboutMissedVehicle;
	}

	public void setInformedAboutNotFeasibleTrip(
			final boolean informedAboutNotFeasibleTrip) {
		this.informedAboutNotFeasibleTrip = informedAboutNotFeasibleTrip;
	}

	public void setInformedAboutNotReachable(
			final boolean informedAboutNotReachable) {
		this.informedAboutNotReachable = informedAboutNotReachable;
	}

	public void setInformedAboutSpeedUp(final boolean informedAboutSpeedUp) {
		this.informedAboutSpeedUp = informedAboutSpeedUp;
	}

	public void setInformedAboutTooEarly(final boolean informedAboutTooEarly) {
		this.informedAboutTooEarly = informedAboutTooEarly;
	}

	public void setParent(final HermesTripEvent parent) {
		this.parent = parent;
	}

	public void setRouteChecked(final boolean routeChecked) {
		this.routeChecked = routeChecked;
	}

	public void setTripEvent(final TripEvent tripEvent) {
		this.tripEvent = tripEvent;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return identifier + " " + tripEvent.toShortString();
	}

}
