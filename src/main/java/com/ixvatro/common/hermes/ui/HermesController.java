/*
 * Drives the trip-guidance screen by linking the guidance engine (HermesControl) to one card view
 * per visible trip event. initViewsWithTrip builds the cards, fills the header and destination
 * labels, registers this object as engine listener, turns the engine on and starts the
 * position-name resolver and, for public transport trips, the pseudo-realtime notifier. Engine
 * messages arrive in onSomethingHappened, which dispatches to private handlers that post view
 * changes onto the UI thread. The shared state is the views list, ordered from the destination at
 * index 0 back to the first event, and expandedViewIndex, which newCurrent moves toward 0 as the
 * trip advances. onDestroy stops the engine and helpers and can hand over to replanning.
 */
package com.ixvatro.common.hermes.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.hermes.HermesControllerObserver;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.TripEventStorage;
import com.ixvatro.common.hermes.ui.views.HermesBasicView;
import com.ixvatro.common.hermes.ui.views.HermesDestinationView;
import com.ixvatro.common.hermes.ui.views.HermesExitVehicleView;
import com.ixvatro.common.hermes.ui.views.HermesPublicTransportView;
import com.ixvatro.common.hermes.ui.views.HermesWalkITView;
import com.ixvatro.common.hermes.ui.views.HermesWelcomeView;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.ui.views.StickyTextView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is the controller responsible to interact between the
 * {@link HermesControl} and the activity views on the UI thread.<br>
 * It does not only do view update works but does also calculations on the UI
 * thread that are necessary for the correct behavior of the activity. Namely
 * this is:
 * <ul>
 * <li>Getting position names from the web service</li>
 * <li>Performing the pure HTTP realtime checking of Hermes</li>
 * </ul>
 * 
 * @see HermesActivity
 */
@Deprecated
public class HermesController implements HermesListener, HermesControllerObserver {
	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String CLAZZ = "HermesActivityController";
	/** Reference to the hermes activity to be controlled */
	HermesActivity hermesActivity;
	/** Root layout of hermes activity */
	LinearLayout root;
	/** View index currently expanded, adressing in view array */
	int expandedViewIndex;
	/** Whether views that are not needed anymore get removed after expanding the next one */
	boolean removeMarkedViews;
	/**
	 * Set by hermesNewCurrent when entering a vehicle or passing through a stop, cleared on any
	 * other current event; while set, position updates and no-GPS messages leave the header label
	 * alone.
	 */
	private boolean insideVehicle;
	/** List of all views contained in the scrollview */
	List<HermesBasicView> views = Collections.synchronizedList(new ArrayList<HermesBasicView>());
	/** Encapsulates the hermes core functionality and performs the timing */
	HermesControl hermesControl;
	/** The hermes destination tripevent storing information about the destination */
	HermesTripEvent destinationTripEvent;
	/** Set of options for hermes */
	private HermesSettings hermesSettings;
	/** TTS Engine */
	private TextToSpeechEngine ttsEngine;
	/**
	 * Last position stored by hermesCurrentPositionUpdate while outside a vehicle; used as the
	 * replanning origin by onDestroy(true) and stays null until such an update arrives.
	 */
	private Odv currentOdv;
	/**
	 * Created in initViewsWithTrip; stopped and set to null by onDestroy.
	 */
	CurrentPositionNameResolver positionNameResolver;
	/**
	 * Only created for trips that are not individual transport, so it can stay null; onDestroy
	 * stops and clears it.
	 */
	PseudoRealtimeNotifier realtimeNotifier;
	/**
	 * Member showing how much items do we have to process in total and how much
	 * have been processed (visible/approached etc)
	 */
	float tripEventsDone = 0f, tripEventsTotal = 0f;
	/** Moves on from the welcome view if it is still the expanded one */
	Runnable welcomeMessageScrollerRunnable = new Runnable() {
		@Override
		public void run() {
			// Acts only while the welcome card is still expanded, so it does nothing once guidance
			// has moved on; newCurrent(null) then steps one card toward the destination.
			if (!HermesWelcomeView.class.equals(views.get(expandedViewIndex).getClass()))
				return;
			hermesActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					newCurrent(null);
				}
			});
		}
	};

	/**
	 * Initializes the HermesActivityController with the necessary views
	 * 
	 * @param hermesActivity
	 *            The HermesActivity
	 * @param root
	 *            The root view containing all view to be controlled
	 */
	public HermesController(HermesActivity hermesActivity, LinearLayout root) {
		this.hermesActivity = hermesActivity;
		this.root = root;
		expandedViewIndex = 0;
		removeMarkedViews = true;
	}

	/**
	 * Returns the first card whose event identifier matches case-insensitively, or null after
	 * logging a warning; some callers dereference the result directly.
	 */
	private HermesBasicView findViewWithTripEvent(HermesTripEvent tripEvent) {
		for (HermesBasicView view : views) {
			if (view.getHermesTripEvent().getIdentifier().equalsIgnoreCase(tripEvent.getIdentifier())) {
				return view;
			}
		}
		Log.d(CLAZZ, "WARNING: No view found for " + tripEvent);
		return null;
	}

	/**
	 * Current progress of trip. Calculated from totalTripEventCount and
	 * managed TripEvents.
	 * 
	 * @return Progress in percent 0..100 with resolution of 5%
	 */
	public int getProgress() {
		// Avoids dividing by zero before initViewsWithTrip has set the total.
		if (this.tripEventsTotal == 0)
			return 0;
		int ret = (int) ((this.tripEventsDone / this.tripEventsTotal) * 100f);
		if (ret < 0)
			ret = 0;
		if (ret > 100)
			ret = 100;
		// Rounds up to the next multiple of 5, e.g. done 7 of total 12 gives 58.33, truncated to
		// 58, then ceil(11.6) = 12, times 5 = 60.
		ret = (int) (Math.ceil(ret / 5.0) * 5.0);
		return ret;
	}

	/**
	 * Invoked when the {@link HermesControl} is approaching a trip event in the
	 * trip Will forward the TripEvent to the affected view and cause it to open
	 * up
	 * 
	 * @param tripEvent
	 *            The TripEvent thats approached*
	 */
	private void hermesApproachingTripEvent(final HermesTripEvent tripEvent) {
		// Only child events (those with a parent) are forwarded, to the card of their parent
		// event.
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tripEvent.getParent() != null)
					findViewWithTripEvent(tripEvent.getParent()).approachingTripEvent(tripEvent);
			}
		});
		// The header update is posted to the label's own queue, independent of the runnable above.
		if (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)
				|| tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			final StickyTextView tv = (StickyTextView) root.findViewById(R.id.current_position_label);
			tv.post(new Runnable() {
				public void run() {
					tv.setText(tripEvent.getTripEvent().getLocationText(), true);
				}
			});
		}
	}

	/**
	 * Updates the current location (View: Header)
	 * 
	 * @param odv
	 *            The current position
	 */
	private void hermesCurrentPositionUpdate(final Odv odv) {
		// The check and the copy run on the UI thread, where insideVehicle is also read by the
		// other handlers.
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (insideVehicle)
					return;
				// Stores the result of odv.copy() rather than the engine's object; the resolver's
				// answer reaches the header through the listener built in initViewsWithTrip.
				currentOdv = odv.copy();
				positionNameResolver.resolveName(currentOdv);
			}
		});
	}

	private void hermesDestinationReached() {
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView tv = (TextView) root.findViewById(R.id.destination_label);
				tv.setText(hermesActivity.getString(R.string.destination_reached) + " "
						+ destinationTripEvent.getTripEvent().getLocationText());
			}
		});
		// Stops the helpers but keeps the references; onDestroy stops them again and clears them.
		if (positionNameResolver != null)
			positionNameResolver.stop();
		if (realtimeNotifier != null)
			realtimeNotifier.stopChecking();
	}

	private void hermesDistancesToCurrentLocationCalculated(final Odv currentOdv) {
		// Each card receives the position through its own message queue, so the updates run on the
		// UI thread.
		for (HermesBasicView view : views) {
			if (view instanceof HermesBasicView) {
				final HermesBasicView v = view;
				view.post(new Runnable() {
					@Override
					public void run() {
						v.newCurrentPosition(currentOdv);
					}
				});

			}
		}
	}

	/**
	 * Invoked when the {@link HermesControl} tells a new position in the trip.
	 * Will forward the TripEvent to the affected view
	 * 
	 * @param tripEvent
	 *            The TripEvent thats the new current position
	 */
	private void hermesNewCurrent(final HermesTripEvent tripEvent) {
		// Child events update their parent's card; top-level events expand their own card through
		// newCurrent.
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tripEvent.getParent() != null)
					findViewWithTripEvent(tripEvent.getParent()).currentTripEvent(tripEvent);
				else {
					newCurrent(tripEvent);
				}
			}
		});
		// Entering a vehicle or passing through a stop counts as being inside; any other action
		// clears the flag.
		if (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)
				|| tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)) {
			insideVehicle();
		} else {
			outsideVehicle();
		}
		if (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)
				|| tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			// Approached events already had the header set in hermesApproachingTripEvent, so the
			// "CUR:" text is not written over it. Such events are still counted in tripEventsDone
			// before returning.
			if (tripEvent.isApproached()) {
				tripEventsDone++;
				return;
			}
			final StickyTextView tv = (StickyTextView) root.findViewById(R.id.current_position_label);
			tv.post(new Runnable() {
				public void run() {
					tv.setText("CUR: " + tripEvent.getTripEvent().getLocationText(), true);
				}
			});
		}
		// Every call counts one event as done, whichever branch was taken.
		tripEventsDone++;
	}

	private void hermesNoGPS() {
		// Inside a vehicle the header keeps the stop text, so the no-GPS notice is skipped.
		if (insideVehicle)
			return;
		final TextView tv = (TextView) root.findViewById(R.id.current_position_label);
		tv.post(new Runnable() {
			public void run() {
				tv.setText(R.string.no_gps);
			}
		});
	}

	private void hermesOffTrack(HermesTripEvent event) {
		if (event == null)
			return;
		// Find view and display message
		HermesBasicView view = findViewWithTripEvent(event);
		// Falls back to the parent event's card when the event has none of its own; with neither,
		// no warning is shown.
		if (view == null && event.getParent() != null)
			view = findViewWithTripEvent(event.getParent());
		if (view == null)
			return;
		final HermesBasicView hermesView = view;
		view.post(new Runnable() {
			@Override
			public void run() {
				hermesView.showWarning(HermesListener.MessageHeaders.STATUS_OFF_TRACK);
			}
		});
	}

	private void hermesOnTrackAgain(HermesTripEvent event) {
		if (event == null)
			return;
		// Find view an display message
		HermesBasicView view = findViewWithTripEvent(event);
		// Same lookup as in hermesOffTrack, so the warning is hidden on the same card that showed
		// it.
		if (view == null && event.getParent() != null)
			view = findViewWithTripEvent(event.getParent());
		if (view == null)
			return;
		final HermesBasicView hermesView = view;
		view.post(new Runnable() {
			@Override
			public void run() {
				hermesView.hideWarning(HermesListener.MessageHeaders.STATUS_OFF_TRACK);
			}
		});
	}

	private void hermesOriginOfTripTooFar() {
		hermesActivity.runOnUiThread(new Runnable() {
			public void run() {
				showRescheduleTripDialog(hermesActivity.getString(R.string.warning),
						hermesActivity.getString(R.string.hermes_origin_too_far), true);
			}
		});
	}

	private void hermesPastTrip() {
		// Detaches this listener and turns the engine off before the dialog is shown, so no
		// further messages arrive for the ended trip.
		onDestroy(false);
		hermesActivity.runOnUiThread(new Runnable() {
			public void run() {
				hermesActivity.onTurnedOffAutomatically();
				hermesActivity.showDialog(HermesActivity.DIALOG_PAST_TRIP);
			}
		});
	}

	private void hermesPowerSaveMode(final boolean enabled) {
		final StickyTextView tv = (StickyTextView) root.findViewById(R.id.current_position_label);
		tv.post(new Runnable() {
			public void run() {
				if (enabled)
					tv.setText(R.string.hermes_powersave_mode_on, false);
				else
					tv.setText(R.string.hermes_powersave_mode_off, false);
			}
		});
	}

	private void hermesRealtimeUpdate() {
		hermesActivity.runOnUiThread(new Runnable() {
			public void run() {
				minuteChanged();
			}
		});
	}

	private void hermesSpeedUp(final HermesTripEvent event) {
		// Same card lookup as the off-track handlers, but the event is not checked for null first.
		HermesBasicView view = findViewWithTripEvent(event);
		if (view == null && event.getParent() != null)
			view = findViewWithTripEvent(event.getParent());
		if (view == null)
			return;
		final HermesBasicView hermesView = view;
		view.post(new Runnable() {
			@Override
			public void run() {
				hermesView.showWarning(HermesListener.MessageHeaders.STATUS_DELAYED, false);
			}
		});
	}

	private void hermesStatusHasMissedVehicle(HermesTripEvent event) {
		String text = hermesActivity.getString(R.string.hermes_has_missed_vehicle);
		// The resource text carries a $LINE placeholder that is replaced with the vehicle's long
		// line name.
		text = text.replace("$LINE", event.getTripEvent().getLongLineName());
		showRescheduleTripDialog(hermesActivity.getString(R.string.warning), text, true);
	}

	private void hermesStatusNotReachable(HermesTripEvent event) {
		String text = hermesActivity.getString(R.string.hermes_next_connection_unreachable);
		if (event == null) {
			// With no event the placeholder is removed, leaving the message without a line name.
			text = text.replace("$LINE", "");
		} else {
			text = text.replace("$LINE", event.getTripEvent().getLongLineName());
		}
		showRescheduleTripDialog(hermesActivity.getString(R.string.warning), text, true);
	}

	private void hermesTripNotFeasibleAnymore() {
		showRescheduleTripDialog(hermesActivity.getString(R.string.warning),
				hermesActivity.getString(R.string.hermes_unfeasible_trip), true);
	}

	/**
	 * in and out bracket each dispatched handler in the debug log.
	 */
	private void in(String function) {
		Log.d(CLAZZ, "DEBUGGING in: " + function + " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}

	/**
	 * Creates all views (in more detail: all view MODELS / INSTANCES) with the
	 * necessary parameters. Inside {@link #newCurrent(HermesTripEvent)} and
	 * {@link #minuteChanged()} these views will be populated (view actually
	 * responsible to show the part trips of the trip)
	 * 
	 * @param trip
	 *            The trip to be guided
	 */
	public void initViewsWithTrip(final Trip trip, Odv from, Odv to, boolean isRealtime, Long basisDate) {
		// The preferred height handed to the container is given in dp and converted to pixels for
		// this screen.
		TwoViewsWhereBottomViewHasMinDoubleHeightLayout container = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout) root
				.findViewById(R.id.scrollview_content);
		container.setPreferredViewHeight(UIHelper.convertDpToPixelAsInt(111, hermesActivity.getApplicationContext()));
		container.setBackgroundResource(R.drawable.hermes_activity_background);
		if (HermesBasicView.HERMES_DEBUGGING_ENABLED)
			container.setBackgroundColor(Color.GREEN);
		// Trip events are generated from the trip and then wrapped as Hermes events; this full
		// list, invisible events included, is what the engine receives.
		List<HermesTripEvent> tripEventList = HermesTripEvent
				.generateFromTripEvents(TripEvent.generateFromTrip(trip, true, false));
		TripEventStorage ts = new TripEventStorage(tripEventList);
		// Iterating backwards makes views index 0 the last visible event (the destination) and the
		// last index the first event; container order matches.
		for (int i = tripEventList.size() - 1; i >= 0; i--) {
			HermesTripEvent te = tripEventList.get(i);
			// Invisible events get no card but stay in tripEventList and so in tripEventsTotal.
			if (!te.isVisible())
				continue;
			HermesBasicView v = null;
			if (te.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION))
				v = new HermesDestinationView(hermesActivity.getApplicationContext(), te);
			else if (te.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT))
				v = new HermesWelcomeView(hermesActivity.getApplicationContext(), te);
			else if (te.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
				// The exit card is given the route of the partial trip that the event belongs to.
				Route dst = trip.getPartialTrip(te.getTripEvent().getPartialTripIndex()).getRoute();
				v = new HermesExitVehicleView(hermesActivity.getApplicationContext(), te, dst);
			} else if (TripEvent.Action.WALK_ARRIVE.equals(te.getTripEvent().getAction())) {
				// A walk card shows the next ENTER_VEHICLE event after this walk arrival.
				HermesTripEvent nextEnter = ts.findNextWithAction(TripEvent.Action.ENTER_VEHICLE, te);
				HermesWalkITView hv = new HermesWalkITView(hermesActivity.getApplicationContext(), te);
				v = hv;
				PartialTrip walk = trip.getPartialTrip(te.getTripEvent().getPartialTripIndex());
				hv.setDisplayedPartialTrip(nextEnter, walk.getRoute());
				// as HermesBasicView.create does: the walk's speed is its route's length over its planned time
				hv.setEstimatedWalkSpeed(walk.getRoute().getRouteLength() / (walk.getArrivalStamp() - walk.getDepartureStamp()));
			} else {
				v = new HermesPublicTransportView(hermesActivity.getApplicationContext(), te);
			}
			v.setHermesControllerObserver(this);
			// as HermesBasicView.create does: each card knows the event before it
			v.setPreviousTripEvent(i > 0 ? tripEventList.get(i - 1) : null);
			views.add(v);
			container.addView(v);
			// i == 0 is the trip's first event; every other card gets a 30 dp bottom margin
			// instead of starting expanded.
			if (i == 0) {
				// The first view starts expanded
				v.setExpanded(true);
			} else {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
				lp.setMargins(0, lp.topMargin, 0, UIHelper.convertDpToPixelAsInt(30, hermesActivity
						.getApplicationContext()));
				v.setLayoutParams(lp);
			}
		}
		// Points at the card of the earliest event, the last entry in views.
		expandedViewIndex = views.size() - 1;
		TextView tv = (TextView) root.findViewById(R.id.current_position_label);
		tv.setText(trip.getOrigin().getName());
		int index = tripEventList.indexOf(ts.findFirstWithAction(TripEvent.Action.REACHED_DESTINATION));
		// The destination info shows the event just before REACHED_DESTINATION, so that action
		// must exist at index 1 or later; otherwise get throws.
		destinationTripEvent = tripEventList.get(index - 1);
		updateDestinationInfo();

		final ScrollView scrollView = (ScrollView) root.findViewById(R.id.scrollView1);
		// Delayed so the new cards are laid out before scrolling to the bottom, where the first
		// event's card sits.
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		}, 1000);

		// Each resolved name replaces the header text.
		positionNameResolver = new CurrentPositionNameResolver(1800000, new ICurrentPositionNameResolverListener() {
			@Override
			public void onResult(final Odv result) {
				final StickyTextView tv = (StickyTextView) root.findViewById(R.id.current_position_label);
				tv.post(new Runnable() {
					public void run() {
						tv.setText(result.getName(), false);
					}
				});
			}

			@Override
			public void onAborted(HttpRequest aborted) {
			}
		});
		boolean writeOutput = AppConfig.getInstance().HERMES_LogFileIsEnabled;
		hermesControl = new HermesControl(hermesActivity.getApplicationContext(), GlobalDataManager.getInstance(),
				MainLoop.getInstance());
		// The listener is registered before turnOn so messages sent during startup reach this
		// controller.
		hermesControl.addListener(this);
		// hermesSettings and ttsEngine are read here, so their setters must be called before this
		// method to take effect.
		hermesControl.turnOn(hermesSettings, hermesActivity.getApplicationContext(), ttsEngine, trip, tripEventList,
				writeOutput);
		if (!trip.isIndividualTransportTrip()) {
			realtimeNotifier = new PseudoRealtimeNotifier(hermesActivity.getApplicationContext(), from, to, basisDate,
					isRealtime, trip, hermesControl);
			realtimeNotifier.startChecking(30, true);
		}
		// The total is two less than the number of generated events, invisible ones included;
		// getProgress divides tripEventsDone by it.
		tripEventsTotal = tripEventList.size() - 2;
	}

	private void insideVehicle() {
		insideVehicle = true;
		// Inside a vehicle the header follows stops rather than resolved position names.
		positionNameResolver.stop();
	}

	/**
	 * Used to update any time shown on any view Now only used to update the
	 * leftTime on the views
	 */
	public void minuteChanged() {
		// elapsedRealtime is monotonic and only used for the benchmark log; the cards receive
		// wall-clock time.
		long time = SystemClock.elapsedRealtime();
		for (HermesBasicView view : views) {
			view.timerUpdate(System.currentTimeMillis());
		}
		this.updateDestinationInfo();
		time = SystemClock.elapsedRealtime() - time;
		Log.d(CLAZZ, "BENCHMARK minuteChanged took: " + time);
	}

	/**
	 * <p/>
	 * Collapses currently expanded view and expands the next view to persist
	 * the invariant that exactly one view is expanded. If the same tripEvent be
	 * expanded then nothing to do.<br>
	 * After expanding the view, old views get removed
	 *
	 * @param tripEvent Expand the view showing the given trip event.
	 */
	public synchronized void newCurrent(final HermesTripEvent tripEvent) {
		if (tripEvent != null)
			Log.d(CLAZZ, "new current: " + tripEvent.toString());
		else
			Log.d(CLAZZ, "new current: null");
		final int animationLength = HermesBasicView.HERMES_DEBUGGING_ENABLED ? 1000 : 200;

		// Captured before the index changes so the old card can be removed when the animation
		// ends.
		final HermesBasicView expandedView = views.get(expandedViewIndex);
		// The destination card is final; once it is expanded no further step happens.
		if (expandedView instanceof HermesDestinationView)
			return;

		if (tripEvent != null) {
			// The card after the given event's card is expanded, e.g. an event whose card is at
			// index 4 expands index 3; a match at index 0 stays at 0.
			for (int i = 0; i < views.size(); i++) {
				if (views.get(i).getHermesTripEvent().getIdentifier().equalsIgnoreCase(tripEvent.getIdentifier())) {
					expandedViewIndex = Math.max(i - 1, 0);
					break;
				}
			}
		} else
			expandedViewIndex--;

		final HermesBasicView view = views.get(expandedViewIndex);
		// Nothing is animated when the target card is already the expanded one.
		if (view.equals(expandedView)) {
			Log.d(CLAZZ, "views are equal, nothing to do");
			return;
		}

		final TwoViewsWhereBottomViewHasMinDoubleHeightLayout parent = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout) view
				.getParent();
		// The card grows from its current size to the container's expanded height.
		final int expandedHeight = parent.getExpandedHeight();

		final ResizeAnimation resizeAnim = new ResizeAnimation(view, view.getWidth(), view.getHeight(), view.getWidth(),
				expandedHeight);
		resizeAnim.setDuration(animationLength);
		// Keeps scrolling up while the resize animation runs
		class ScrollUpThread extends Thread {
			volatile boolean isInterupted = false;
			ScrollView scroller = ((ScrollView) root.findViewById(R.id.scrollView1));

			public void run() {
				while (!isInterupted) {
					try {
						// An interruption is swallowed and the loop continues; only the flag ends
						// it.
						Thread.sleep(30);
						scroller.post(new Runnable() {
							@Override
							public void run() {
								scroller.scrollBy(0, -10);
							}
						});
					} catch (InterruptedException e) {
					}
				}
			}

			public void setInterupted(boolean val) {
				this.isInterupted = val;
			}
		}
		final ScrollUpThread thread = new ScrollUpThread();
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(animationLength);
		aa.setFillAfter(true);
		resizeAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Stops the scroll thread started in onAnimationStart.
				thread.setInterupted(true);
				final ScrollView scroller = ((ScrollView) root.findViewById(R.id.scrollView1));

				// Removal is posted, so the height sum below still sees the full views list.
				if (removeMarkedViews) {
					scroller.post(new Runnable() {
						@Override
						public void run() {
							LinearLayout parent = (LinearLayout) root.findViewById(R.id.scrollview_content);
							// Remove all upcoming views, add the removed ones
							// to "surplus"
							List<HermesBasicView> toRemove = new ArrayList<HermesBasicView>();
							// Indices above the new expanded one hold cards of earlier events,
							// which are dropped from both the layout and views.
							for (int j = expandedViewIndex + 1; j < views.size(); j++) {
								Log.d(CLAZZ, "removing view: " + views.get(j));
								parent.removeView(views.get(j));
								toRemove.add(views.get(j));
							}
							views.removeAll(toRemove);
							// Also remove the formerly expandedview
							parent.removeView(expandedView);
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
							// The expanded card takes the 30 dp margin off because it is now the
							// last one in the container.
							lp.bottomMargin = 0;
							view.setLayoutParams(lp);
							scroller.requestLayout();
						}
					});
				}
				// Height is set through the params object directly; the posted requestLayout
				// applies it.
				view.setExpanded(true);
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.height = parent.getExpandedHeight();

				int dy = 0;
				// Sums the heights and bottom margins of cards above the one just before the
				// expanded card, e.g. with expandedViewIndex 3 it sums cards 0 and 1, so card 2 is
				// scrolled to the top and card 3 follows below it.
				for (int i = 0; i < expandedViewIndex - 1; i++) {
					HermesBasicView v = views.get(i);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
					dy += v.getHeight() + lp.bottomMargin;
				}

				final int fdy = dy;
				scroller.post(new Runnable() {
					@Override
					public void run() {
						scroller.smoothScrollTo(0, fdy);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				thread.start();
			}
		});
		// Nothing happens until the animation starts; the listener above then drives scrolling and
		// cleanup.
		view.startAnimation(resizeAnim);
	}

	public void newCurrentByUser() {
		// Read before newCurrent changes the index, so the engine is told the event of the card
		// that was expanded when the user acted.
		final HermesBasicView expandedView = views.get(expandedViewIndex);
		hermesControl.setNewCurrent(expandedView.getHermesTripEvent());
		newCurrent(null);
	}

	/**
	 * Each helper is checked for null and cleared, so repeated calls do nothing further.
	 */
	public void onDestroy(boolean startReplanning) {
		if (hermesControl != null) {
			hermesControl.removeListener(this);
			hermesControl.turnOff(hermesActivity.getApplicationContext());
			hermesControl = null;
		}
		if (positionNameResolver != null) {
			positionNameResolver.stop();
			positionNameResolver = null;
		}
		if (realtimeNotifier != null) {
			realtimeNotifier.stopChecking();
			realtimeNotifier = null;
		}
		// Replanning starts from currentOdv, which is null if no position arrived while outside a
		// vehicle.
		if (startReplanning)
			hermesActivity.replanTrip(currentOdv, destinationTripEvent.getTripEvent().getLocation());
	}

	@Override
	public void onSomethingHappened(HermesListener.MessageHeaders content, Object... extra) {
		// Any exception from a handler is logged here instead of propagating back to the engine
		// that sent the message.
		try {
			Log.d(CLAZZ, "#onSomethingHappened: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> msg " + content);
			if (HermesListener.MessageHeaders.NO_CURRENT_POSITION.equals(content)) {
				in("hermesNoGPS");
				hermesNoGPS();
				out("hermesNoGPS");
			} else if (HermesListener.MessageHeaders.CURRENT_CALCULATED.equals(content)) {
				in("hermesNewCurrent");
				hermesNewCurrent((HermesTripEvent) extra[0]);
				out("hermesNewCurrent");
			} else if (HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE.equals(content)
					|| HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_TIME.equals(content)) {
				in("hermesApproachingTripEvent");
				hermesApproachingTripEvent((HermesTripEvent) extra[0]);
				out("hermesApproachingTripEvent");
			} else if (HermesListener.MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED
					.equals(content)) {
				in("hermesDistnacesToCurrentLocationCalculated");
				// This message carries the current position as its second extra.
				hermesDistancesToCurrentLocationCalculated((Odv) extra[1]);
				out("hermesDistnacesToCurrentLocationCalculated");
			} else if (HermesListener.MessageHeaders.SPEED_UP.equals(content)) {
				in("hermesSpeedUp");
				hermesSpeedUp((HermesTripEvent) extra[0]);
				out("hermesSpeedUp");
			} else if (HermesListener.MessageHeaders.STATUS_OFF_TRACK.equals(content)) {
				in("hermesOffTrack");
				HermesTripEvent tripEvent = null;
				// Off-track messages may come without an event or with a null one; the handler
				// then returns without showing a warning.
				if (extra.length > 0) {
					Object e = extra[0];
					if (e != null)
						tripEvent = (HermesTripEvent) e;
				}
				hermesOffTrack(tripEvent);
				out("hermesOffTrack");
			} else if (HermesListener.MessageHeaders.STATUS_ON_TRACK_AGAIN.equals(content)) {
				in("hermesOnTrackAgain");
				HermesTripEvent tripEvent = null;
				if (extra.length > 0) {
					Object e = extra[0];
					if (e != null)
						tripEvent = (HermesTripEvent) e;
				}
				hermesOnTrackAgain(tripEvent);
				out("hermesOnTrackAgain");
			} else if (HermesListener.MessageHeaders.DESTINATION_REACHED.equals(content)) {
				in("hermesDestinationReached");
				hermesDestinationReached();
				out("hermesDestinationReached");
			} else if (HermesListener.MessageHeaders.CURRENT_POSITION_UPDATE.equals(content)) {
				in("hermesCurrentPositionUpdate");
				hermesCurrentPositionUpdate((Odv) extra[0]);
				out("hermesCurrentPositionUpdate");
			} else if (HermesListener.MessageHeaders.STATUS_NOT_REACHABLE.equals(content)) {
				in("hermesStatusNotReachable");
				hermesStatusNotReachable((HermesTripEvent) extra[0]);
				out("hermesStatusNotReachable");
			} else if (HermesListener.MessageHeaders.STATUS_HAS_MISSED_VEHICLE.equals(content)) {
				in("hermesStatusHasMissedVehicle");
				hermesStatusHasMissedVehicle((HermesTripEvent) extra[0]);
				out("hermesStatusHasMissedVehicle");
			} else if (HermesListener.MessageHeaders.STATUS_DELAYED.equals(content)) {
				// A delay is shown with the not-reachable dialog, without a line name.
				in("hermesStatusNotReachable");
				hermesStatusNotReachable(null);
				out("hermesStatusNotReachable");
			} else if (HermesListener.MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE.equals(content)) {
				in("hermesTripNotFeasibleAnymore");
				hermesTripNotFeasibleAnymore();
				out("hermesTripNotFeasibleAnymore");
			} else if (HermesListener.MessageHeaders.REALTIME_UPDATE.equals(content)) {
				in("hermesRealtimeUpdate");
				hermesRealtimeUpdate();
				out("hermesRealtimeUpdate");
			} else if (HermesListener.MessageHeaders.POWER_SAVE_MODE_ON.equals(content)) {
				in("hermesPowerSaveMode");
				hermesPowerSaveMode(true);
				out("hermesPowerSaveMode");
			} else if (HermesListener.MessageHeaders.POWER_SAVE_MODE_OFF.equals(content)) {
				in("hermesPowerSaveMode");
				hermesPowerSaveMode(false);
				out("hermesPowerSaveMode");
			} else if (HermesListener.MessageHeaders.PAST_TRIP.equals(content)) {
				in("hermesPastTrip");
				hermesPastTrip();
				out("hermesPastTrip");
			} else if (HermesListener.MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY.equals(content)) {
				in("originTooFar");
				hermesOriginOfTripTooFar();
				out("originTooFar");
			}
		} catch (Exception e) {
			// Some exceptions have no message, so the class name is logged instead.
			if (e.getLocalizedMessage() != null)
				Log.e(CLAZZ, e.getLocalizedMessage());
			else
				Log.e(CLAZZ, e.getClass().toString());
		}
		Log.d(CLAZZ, "#onSomethingHappened: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	private void out(String function) {
		Log.d(CLAZZ, "DEBUGGING out: " + function + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	private void outsideVehicle() {
		insideVehicle = false;
	}

	public void setHermesSettings(HermesSettings settings) {
		this.hermesSettings = settings;
	}

	public void setTTSEngine(TextToSpeechEngine tts) {
		this.ttsEngine = tts;
		// Once the engine exists, a new engine is applied at once using the current settings;
		// before that, initViewsWithTrip passes it to turnOn.
		if (this.hermesControl != null)
			this.hermesControl.initSoundSystem(this.hermesSettings, this.hermesActivity.getApplicationContext(), tts);
	}

	private void showRescheduleTripDialog(final String title, final String text, final boolean showIgnoreButton) {
		// Posted to the UI thread because handlers such as hermesStatusHasMissedVehicle call this
		// from the engine's calling thread.
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(hermesActivity);
				builder.setTitle(title);
				builder.setMessage(text);
				// Planning another trip tears everything down and replans from the last stored
				// position.
				builder.setPositiveButton(R.string.hermes_plan_another_trip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onDestroy(true);
					}
				});
				// Every call in this class passes true, so the ignore button, which only dismisses
				// the dialog, is always shown.
				if (showIgnoreButton) {
					builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	/**
	 * Refreshes the information on the {@link #destinationTripEvent} View
	 * <ul>
	 * <li>Name of the destination</li>
	 * <li>Arrival time</li>
	 * </ul>
	 */
	protected void updateDestinationInfo() {
		// Needs destinationTripEvent, which is set in initViewsWithTrip, so this must not run
		// before it.
		final TextView arrivalTime = (TextView) root.findViewById(R.id.destination_arrival_time);
		final TextView destinationName = (TextView) root.findViewById(R.id.destination_label);
		destinationName.setText(I18n.get("HERMES.Destination") + " "
				+ destinationTripEvent.getTripEvent().getLocationText());
		arrivalTime.setText(I18n.get("HERMES.Arrival")
				+ DateTimeHelper.getTimeString(destinationTripEvent.getTripEvent().getTime(), null));
		DateTimeHelper.getDurationStringLong(System.currentTimeMillis(), destinationTripEvent.getTripEvent().getTime(),
				false);
	}

	public void updatedTime() {
		new AddInfoRequest(new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest object) {
				// The difference is read from the global data store when the request answers; the
				// result reported to the activity is whether it is below 180000.
				Long timeDiff = (Long) GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference");
				boolean result = timeDiff < 180000;
				hermesActivity.localTimeMatchesServerTime(result);
			}

			@Override
			public void onContentUpdate(HttpRequest object) {
			}

			@Override
			public void onAborted(HttpRequest aborted) {
			}
		}).start();
	}

	/**
	 * When the expanded event happens; the views that follow it count their times from then.
	 */
	@Override
	public long getEstimatedPreviousEventFinishTime() {
		// -1 is returned when there are no cards yet.
		if (views.isEmpty())
			return -1;
		return views.get(expandedViewIndex).getHermesTripEvent().getTripEvent().getTime();
	}

	@Override
	public void onJumpToNextTripEvent(boolean byUser) {
		newCurrentByUser();
	}

	/**
	 * The views run from the destination (index 0) back to the first event, so the previous
	 * event is the next index. newCurrent expands the view after the event it is given, so the
	 * event one index further on is passed.
	 */
	@Override
	public void onJumpToPreviousTripEvent(boolean byUser) {
		// E.g. with 6 cards and expandedViewIndex 2, the event of card 4 is passed and newCurrent
		// expands card 3; near the end of the list nothing happens.
		if (expandedViewIndex + 2 < views.size())
			newCurrent(views.get(expandedViewIndex + 2).getHermesTripEvent());
	}

	@Override
	public void onRecalculateFromCurrentPosition() {
		onDestroy(true);
	}

	@Override
	public void onRecalculateFromVehicle(int partialTripIndex) {
		onDestroy(true);
	}

	@Override
	public void onUserEnteredWrongLine(Odv location) {
		// Replans from the location the user gave instead of currentOdv, which onDestroy(true)
		// would use.
		onDestroy(false);
		hermesActivity.replanTrip(location, destinationTripEvent.getTripEvent().getLocation());
	}

	@Override
	public void onUserAbortsNavigation(boolean destinationReached) {
		hermesActivity.turnOffButtonPressed();
	}
}
