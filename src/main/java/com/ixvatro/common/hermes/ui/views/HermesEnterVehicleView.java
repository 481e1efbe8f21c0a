/*
 * Shows the step where the user boards a public transport vehicle. When expanded in TEXT mode, it
 * fills a scrolling list with live departures from the boarding stop. In other modes it shows a
 * map centred on that stop, with the trip and a vehicle location layer. Departures arrive through
 * onContentUpdate, duplicates are skipped, and new rows are posted to the UI thread. Each
 * timerUpdate clears the list and requests it again. The view listens to MainLoop heartbeats only
 * while expanded. Manual confirmation offers yes, which jumps to the next event, and no, which
 * opens a four-choice recovery dialog.
 */
package com.ixvatro.common.hermes.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.VehicleLocationLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.trip.TripEventView;

import java.util.ArrayList;
import java.util.List;

public class HermesEnterVehicleView extends HermesPublicTransportView implements MainLoop.HeartbeatListener, IHttpListener, LiveUpdateListener {
	
	private ScrollView stopScrollView;
	
	private LinearLayout stopSequenceList;
	
	/**
	 * Departures already added to the list, used to skip repeats; cleared together with the list
	 * rows on every new request.
	 */
	private final ArrayList<Departure> departures = new ArrayList<Departure>();
	
	protected Route route;
	
	private final List<HermesTripEvent> passingThroughStops;
	
	public HermesEnterVehicleView(Context context, HermesTripEvent hermesTripEvent, Route route) {
		super(context, hermesTripEvent);
		this.route = route;
		passingThroughStops = hermesTripEvent.getChilds();
	}
	
	protected void addManualConfirmation() {
		if (isExpanded()) {
			String label = I18n.get("HERMES.ManualConfirmation.Enter.Label").replaceAll("<line>", hermesTripEvent.getTripEvent().getLongLineName());
			getManualConfirmationView().setLabel(label);
			// Clears any earlier no button before a new one is installed a few lines below.
			getManualConfirmationView().setNoButton(null, null);
			
			OnClickListener noListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					showManualControlMoreDialog();
					
				}
			};
			getManualConfirmationView().setNoButton(I18n.get("HERMES.ManualConfirmation.No"), noListener);
			
			OnClickListener yesListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getHermesControllerObserver() != null) {
						// Passing true asks the observer to advance past this boarding step.
						getHermesControllerObserver().onJumpToNextTripEvent(true);
					}
				}
			};
			getManualConfirmationView().setYesButton(I18n.get("HERMES.ManualConfirmation.Yes"), yesListener);
		}
	}
	
	protected void showManualControlMoreDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(I18n.get("HERMES.ManualConfirmation.More.Title"));
		// The dialog reports the chosen index, so this order must stay in step with the which ==
		// 0..3 branches below.
		CharSequence[] items = {I18n.get("HERMES.ManualConfirmation.More.MissedVehicle"),
				I18n.get("HERMES.ManualConfirmation.More.DifferentLine"), 
				I18n.get("HERMES.ManualConfirmation.More.GoBack"),
				I18n.get("HERMES.ManualConfirmation.More.Quit")
		};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					if (getHermesControllerObserver() != null) {
						getHermesControllerObserver().onRecalculateFromCurrentPosition();
					}						
				}
				else if (which == 1) {
					if (getHermesControllerObserver() != null) {
						// Hands the observer the boarding stop's location so it can handle a
						// boarding on another line from there.
						getHermesControllerObserver().onUserEnteredWrongLine(getHermesTripEvent().getTripEvent().getLocation());
					}
				}
				else if (which == 2) {
					if (getHermesControllerObserver() != null) {
						getHermesControllerObserver().onJumpToPreviousTripEvent(true);
					}
				}
				else if (which == 3) {
					if (getHermesControllerObserver() != null) {
						getHermesControllerObserver().onUserAbortsNavigation(false);
					}
				}
				
			}
		});
		AlertDialog manualControlMoreDialog = builder.create();
		manualControlMoreDialog.show();
	}
	
	private int addMapView() {
		
		// Two map implementations are supported; each gets a callback that sets the viewport at
		// the interchange zoom level once the map is ready.
		if (!useNewMap) {
			createMap(new Runnable() {
				public void run() {
					getMapView().setMapConfiguration(getMapConfig());
					getMapView().setViewport(hermesTripEvent.getTripEvent().getLocation(), AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport);
				}
			}, 0);
		}
		else {
			createOsmdroidMap(new Runnable() {
				public void run() {
					// The casts truncate the coordinates, so 12.9 becomes 12.
					setMapViewport((int)hermesTripEvent.getTripEvent().getLocation().getCoordX(), (int)hermesTripEvent.getTripEvent().getLocation().getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport);
				}
			}, 0 , false);
		}
		
		addCurrentTripToMap();
		
		Line line = new Line();
		line.setFromEfaID(hermesTripEvent.getTripEvent().getLineID());
		line.setName(hermesTripEvent.getTripEvent().getLineName());
		VehicleLocationLayer vehicleLocationLayer = new VehicleLocationLayer(getContext(),getMapConfig(), R.style.TooltipView,false,line,null,null);
		vehicleLocationLayer.setMyMapView(getMapView());
		
		// The vehicle layer is attached only when the old map is in use.
		if (!useNewMap)
			getMapView().addLayer(vehicleLocationLayer);
		
		
		// Returns the id of whichever map view is active.
		if (!useNewMap) return getMapView().getId();
		return getOsmDroidMapView().getId();
	}
	
	
	private int addStopSequenceView() {
		RelativeLayout.LayoutParams scrollViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		stopScrollView = new ScrollView(getContext());
		stopScrollView.setLayoutParams(scrollViewLayoutParams);
		// The scroll view gets an id not yet used inside containerLayout, and that id is returned
		// to the caller.
		int scrollviewID = UIHelper.findUnusedId(containerLayout);
		stopScrollView.setId(scrollviewID);
		
		RelativeLayout.LayoutParams scrollContentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		stopSequenceList = new LinearLayout(getContext());
		stopSequenceList.setLayoutParams(scrollContentLayoutParams);
		stopSequenceList.setOrientation(LinearLayout.VERTICAL);
		
		stopScrollView.addView(stopSequenceList);
		// Inserted at index 0 so that it comes before any views added to the container later.
		containerLayout.addView(stopScrollView, 0);
		
		if (hermesTripEvent.getChilds().size() > 0) {
			// Uses the stored child index, so setCurrentChildEventIndex must hold an index valid
			// for getChilds().
			scrollListToTripEvent(hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent());
		}
		
		return scrollviewID;
	}
	
	@Override
	public void currentTripEvent(HermesTripEvent tripEvent) {
		super.currentTripEvent(tripEvent);
		for (int i=0; i<hermesTripEvent.getChilds().size(); i++) {
			// Matching is by identity, not equals. When the match is found while expanded in TEXT
			// mode, the list scrolls to it and the loop ends early.
			if (tripEvent == hermesTripEvent.getChilds().get(i)) {
				setCurrentChildEventIndex(i);
				
				if (isExpanded() && getViewMode() == HermesViewMode.TEXT) {
					scrollListToTripEvent(tripEvent.getTripEvent());
					return;
				}
				
			}
		}
	}
	
	
	@Override
	public void onAborted(HttpRequest httpRequest) {
		hidePleaseWait();
	}
	

	@Override
	public void onContentUpdate(Object requestSource, Object content) {
		if (content instanceof Departure) {
			// The wait indicator is hidden on every departure update, including duplicates that
			// return below.
			hidePleaseWait();
			
			final Departure departure = (Departure) content;
			// Linear scan with equals, so a departure delivered twice by live updates is added
			// only once.
			for (Departure existingDeparture : departures) {
				if (existingDeparture.equals(departure)) {
					return;
				}
			}

			departures.add(departure);
			final DepartureView dv = new DepartureView(getContext());
			dv.setDeparture(departure);
			
			TripEvent te = hermesTripEvent.getTripEvent();
			// The row is highlighted only when both the planned time and the line name match the
			// boarding event; the same line at another time stays plain.
			if (departure.getPlannedDepartureTime() == te.getPlannedTime() && departure.getLineName().equals(te.getLineName()) ) {
				dv.setBackgroundResource(R.drawable.current_turn_instruction_background);
			}

			// post queues the row insertion on the view's UI thread, so the update works even when
			// the callback arrives from another thread.
			post( new Runnable() {
				@Override
				public void run() {
					stopSequenceList.addView(dv);
					stopSequenceList.invalidate();
				}
			});
			
		}
		
	}
	
	@Override
	public void onResponseReceived(HttpRequest httpRequest) {
		hidePleaseWait();
		
	}
	@Override
	public void refreshView(long now) {
		long timeToArrival = now;
		
		// While collapsed with a previous event, the observer's estimated finish time of that
		// event is used as the reference time. A non-positive estimate falls back to the actual
		// time.
		if (!isExpanded() && getPreviousTripEvent() != null) {
			timeToArrival = getHermesControllerObserver().getEstimatedPreviousEventFinishTime();
		}
		if (timeToArrival > 0) now = timeToArrival;
		
		
		if (isExpanded()) {
			String timeToArrivalString = DateTimeHelper.getDurationString(now, hermesTripEvent.getTripEvent().getTime(), false);
			String eventDescription = "";
			// When the duration formats as the localized "Now", the header shows "<1" plus the
			// minutes unit instead of the prefixed duration.
			if (timeToArrivalString.equals(I18n.get("Now"))) {
				eventDescription = "<1 "+getContext().getResources().getString(R.string.duration_minutes);
			}
			else {
				eventDescription = I18n.get("HERMES.DurationNor")+" "+timeToArrivalString;
			}
			
			eventHeader.setDetailText(eventDescription);
			updateEventHeader();
		}
		
	}
	
	protected void requestUpcomingStopsList() {
		
		// Needs stopSequenceList to exist; timerUpdate checks for it before calling.
		showPleaseWait(null);
		
		// Both the dedupe list and the rows are cleared, so each refresh rebuilds the list from
		// scratch instead of appending to it.
		departures.clear();
		stopSequenceList.removeAllViews();
		
		Odv odv = hermesTripEvent.getTripEvent().getLocation();

		
		// This view is both the request listener, which hides the wait indicator on response or
		// abort, and the live listener, which receives each departure.
		DepartureRequest request = new DepartureRequest(odv, this);
		request.setLiveListener(this);
		// Asks the server for at most 10 departures.
		request.getAdditionalParameters().put("limit", "10");
		request.setUsePlatformAccuracy(true);
		request.start();
	}
	
	@Override
	public void newCurrentPosition(Odv currentPosition) {
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onContentUpdate(HttpRequest httpRequest) {
	}
	
	@Override
	public void onHeartbeat(long timestamp) {
		
	}
	
	private void scrollListToTripEvent(TripEvent tripEvent) {
		LinearLayout scrollViewContent = (LinearLayout)stopScrollView.getChildAt(0);
		
		for (int i=0; i<scrollViewContent.getChildCount(); i++) {
			final TripEventView tev = (TripEventView) scrollViewContent.getChildAt(i);
			// The parameter is copied into a final local so the anonymous Runnable can capture it.
			final TripEvent tripEvent2 = tripEvent;
			// Posted so the check runs after the child has been laid out and getTop holds its real
			// position. Matched rows are scrolled to and highlighted; all others lose their
			// background.
			stopScrollView.post(new Runnable() {
				
				
				public void run() {
					
					if (tev.getTripEvent() == tripEvent2) {
						int top = tev.getTop();
						stopScrollView.smoothScrollTo(0, top);
						
						tev.setBackgroundResource(R.drawable.current_turn_instruction_background);
					}
					else {
						tev.setBackgroundDrawable(null);
					}
				}
			});
			
			tev.requestLayout();
			
		}
	}
	
	@Override
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
		
		// Clears the container before rebuilding it for the new state and view mode.
		removeCurrentViews();
		
		if (expanded) {
			if (getViewMode() == HermesViewMode.TEXT) {
				addStopSequenceView();
				requestUpcomingStopsList();
			}
			else {
				addMapView();
			}
			additionalInformationHeader.setAdditionalMenuText(I18n.get("HERMES.ENTER_VEHICLE.AdditionalMenuName"));
			addManualConfirmation();
			// Heartbeat listening is active only while expanded and is removed again on collapse.
			MainLoop.getInstance().addListener(this);
			
		}
		else {
			MainLoop.getInstance().removeListener(this);
		}
		// Updates the header text for the new state; the view is then made visible whether it is
		// expanded or collapsed.
		refreshView(System.currentTimeMillis());
		
		setVisibility(VISIBLE);
	}
	
	@Override
	public void timerUpdate(long now) {
		super.timerUpdate(now);
		
		// Posted so the request, which touches views, runs on the UI thread. The null check skips
		// it when the list was never built, for example in map mode.
		post(new Runnable() {
			
			@Override
			public void run() {
				if (getViewMode() == HermesViewMode.TEXT && stopSequenceList != null) requestUpcomingStopsList();
			}
		});
	}
	
	@Override
	protected void updateEventHeader() {
		super.updateEventHeader();
	}
}
