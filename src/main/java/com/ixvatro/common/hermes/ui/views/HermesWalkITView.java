/*
 * Shows one walking leg of a navigated trip as an expandable card whose child events are turn
 * instructions along a Route. When expanded, it shows either a map centred on the current child
 * event or a scrolling list of those instructions, with a warning strip laid over the bottom edge.
 * Times and durations come from the remaining route length divided by estimatedWalkSpeed, so
 * setDisplayedPartialTrip and setEstimatedWalkSpeed must be called before refreshView or
 * setExpanded read route and speed. The current child index is shared with the base view and
 * drives the map viewport, list highlighting, rotation and header text.
 */
package com.ixvatro.common.hermes.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.LocationHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.util.MathHelper;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.util.ArrayList;
import java.util.List;

public class HermesWalkITView extends HermesBasicView {

	/**
	 * Converts from the configured map projection to WGS84 decimal degrees for bearing(). It is
	 * created once, when the class loads, from AppConfig.
	 */
	static CoordinateTransformer coordinateTransformerToWGS84 = new CoordinateTransformer(AppConfig.getInstance().Map_Name, "WGS84[DD.ddddd]");
	private ScrollView turnInstructionsList;
	private LinearLayout separator;
	private TextView warningView;
	private List<HermesTripEvent> turnInstructions = new ArrayList<HermesTripEvent>();
	private HermesTripEvent nextEvent;
	private Route route;
	private float estimatedWalkSpeed;
	private final double initialDistanceOfProgressView = -1;
	/**
	 * The last warning shown, kept with warningData so setExpanded can show it again on the newly
	 * built warningView.
	 */
	private HermesListener.MessageHeaders warningType = HermesListener.MessageHeaders.BLANK;
	private Object[] warningData = new Object[]{};
	/**
	 * Image name passed to eventHeader.configureHeader in refreshHeader.
	 */
	protected final String eventHeaderImageName = "hermes_mot100";

	public HermesWalkITView(Context context, HermesTripEvent hTripEvent) {
		super(context, hTripEvent);
	}

	/**
	 * Skips the whole setup while collapsed or before the base view has a confirmation view.
	 * nextEvent must be set, because its location text fills the <location> placeholder.
	 */
	protected void addManualConfirmation() {
		if (!isExpanded() || manualConfirmationView == null)
			return;

		//Build Strings
		String content = I18n.get("HERMES.ManualConfirmation.Walk.Label").replace("<location>", nextEvent.getTripEvent().getLocationText());
		getManualConfirmationView().setLabel(content);

		//Setup No button
		getManualConfirmationView().setNoButton(I18n.get("HERMES.ManualConfirmation.No"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				showManualControlMoreDialog();
			}
		});

		//Setup Yes button
		getManualConfirmationView().setYesButton(I18n.get("HERMES.ManualConfirmation.Yes"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true asks the controller to move to the following trip event on the
				// user's confirmation.
				if (getHermesControllerObserver() != null)
					getHermesControllerObserver().onJumpToNextTripEvent(true);
			}
		});
	}

	/**
	 * The dialog item order is fixed and matches the branches below: index 0 recalculates from the
	 * current position, 1 steps back one event and 2 aborts navigation.
	 */
	protected void showManualControlMoreDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(I18n.get("HERMES.ManualConfirmation.More.Title"));
		builder.setItems(new CharSequence[]{I18n.get("HERMES.ManualConfirmation.More.GotLost"), I18n.get("HERMES.ManualConfirmation.More.GoBack"), I18n.get("HERMES.ManualConfirmation.More.Quit")}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) { //Got lost. recalculate trip from Current position
					if (getHermesControllerObserver() != null) {
						getHermesControllerObserver().onRecalculateFromCurrentPosition();
					}
				}
				else if (which == 1){
					if (getHermesControllerObserver() != null) {
						getHermesControllerObserver().onJumpToPreviousTripEvent(true);
					}
				}
				else if (which == 2){
					if (getHermesControllerObserver() != null) {
						getHermesControllerObserver().onUserAbortsNavigation(false);
					}
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Builds the legacy map or the osmdroid map, depending on useNewMap, and returns its view id
	 * so setExpanded can anchor the warning strip to it.
	 */
	protected int addMapView() {
		if (!useNewMap) {
			createMap(new Runnable() {
				@Override
				public void run() {
					getMapView().setMapConfiguration(getMapConfig());

					HermesTripEvent event = hermesTripEvent;

					// Centres on the current child instruction when one is selected; otherwise it
					// falls back to this card's own event location.
					if (hermesTripEvent.getChilds().size() > 0 && getCurrentChildEventIndex() >= 0) {
						event = hermesTripEvent.getChilds().get(getCurrentChildEventIndex());
					}

					int structureLevel = event.getTripEvent().getLocation().getLevel();
					int x = (int) event.getTripEvent().getLocation().getCoordX();
					int y = (int) event.getTripEvent().getLocation().getCoordY();
					// Level 0 is treated as street level and gets the interchange zoom; any other
					// structural level gets the indoor zoom.
					int zoomlevel = structureLevel == 0 ? AppConfig.getInstance().Map_DefaultZoomlevelInterchange : AppConfig.getInstance().Map_DefaultZoomlevelInterchangeIndoor;

					getMapView().setViewport(x, y, zoomlevel);
					getMapView().setStructuralLevel(structureLevel);
					getMapLevelControls().setLevel(structureLevel);
				}
			}, 0);
		} else {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					HermesTripEvent event = hermesTripEvent;

					if (hermesTripEvent.getChilds().size() > 0 && getCurrentChildEventIndex() >= 0) {
						event = hermesTripEvent.getChilds().get(getCurrentChildEventIndex());
					}

					int structureLevel = event.getTripEvent().getLocation().getLevel();
					int x = (int) event.getTripEvent().getLocation().getCoordX();
					int y = (int) event.getTripEvent().getLocation().getCoordY();
					int zoomlevel = structureLevel == 0 ? AppConfig.getInstance().Map_DefaultZoomlevelInterchange : AppConfig.getInstance().Map_DefaultZoomlevelInterchangeIndoor;

					setMapViewport(x, y, zoomlevel);
					getOsmDroidMapView().setStructuralLevel(structureLevel);
				}
			};
			// When createOsmdroidMap returns false, the runnable is not run as a callback, so it
			// is run directly here to set the viewport and level.
			if (!createOsmdroidMap(run, 0, true)) {
				run.run();
			}
		}

		addCurrentTripToMap();
		invalidate();

		if (!useNewMap) {
			return getMapView().getId();
		} else {
			return getOsmDroidMapView().getId();
		}
	}

	/**
	 * Builds a ScrollView holding exactly one vertical LinearLayout, with one progress row per
	 * child event. scrollListToTripEvent depends on that single-child layout when it casts
	 * getChildAt(0).
	 */
	protected int addTurnInstructionView() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		turnInstructionsList = new ScrollView(getContext());
		turnInstructionsList.setLayoutParams(layoutParams);
		turnInstructionsList.setId(UIHelper.findUnusedId(containerLayout));

		LinearLayout baseLayout = new LinearLayout(getContext());
		baseLayout.setLayoutParams(layoutParams);
		baseLayout.setOrientation(LinearLayout.VERTICAL);

		for (int index = 0; index < hermesTripEvent.getChilds().size(); index++) {
			HermesTripEvent trip = hermesTripEvent.getChilds().get(index);
			HermesTripEventProgressView progressView = new HermesTripEventProgressView(getContext());
			progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			progressView.setMinimumHeight((int) UIHelper.convertDpToPixel(50, getContext()));
			// The navigation_step attribute is cleared and set again so that only the rows just
			// above and just below the current index carry the up or down marker.
			trip.getTripEvent().getAttributes().remove("navigation_step");
			if (index == getCurrentChildEventIndex() - 1)
				trip.getTripEvent().getAttributes().put("navigation_step", "up");
			else if (index == getCurrentChildEventIndex() + 1)
				trip.getTripEvent().getAttributes().put("navigation_step", "down");
			progressView.setTripEvent(trip.getTripEvent());
			final int finIndex = index;
			progressView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the direct neighbours of the current row respond to a tap. Tapping any
					// other row, including the current one, does nothing.
					if (finIndex == getCurrentChildEventIndex() - 1)
						getHermesControllerObserver().onJumpToPreviousTripEvent(false);
					else if (finIndex == getCurrentChildEventIndex() + 1)
						getHermesControllerObserver().onJumpToNextTripEvent(false);
				}
			});
			baseLayout.addView(progressView);
		}
		turnInstructionsList.addView(baseLayout);
		containerLayout.addView(turnInstructionsList);
		// The initial scroll targets the first child. setExpanded and updateViewToChildEvent later
		// move it to the real current event.
		if (hermesTripEvent.getChilds().size() > 0) {
			scrollListToTripEvent(hermesTripEvent.getChilds().get(0).getTripEvent());
		}
		return turnInstructionsList.getId();
	}

	/**
	 * Puts the start icon on route point 0. The end icon goes on the last route point unless the
	 * last child instruction is an ENTER action. With no children, only the start icon is added.
	 */
	protected void addWalkIconsToMap() {
		if (!useNewMap) {
			Odv start = new Odv(route.getPoint(0).x, route.getPoint(0).y);
			start.setIcon(ImageHelper.getBitmap(getContext(), "walk_start"));
			getPointLayer().addPoint(start);

			int indexOfLastEvent = hermesTripEvent.getChilds().size();
			if (indexOfLastEvent > 0) {
				if (hermesTripEvent.getChilds().get(indexOfLastEvent - 1).getTripEvent().getAction() != TripEvent.Action.ENTER) {
					Odv destination = new Odv(route.getPoint(route.getNumRoutePoints() - 1).x, route.getPoint(route.getNumRoutePoints() - 1).y);
					destination.setIcon(ImageHelper.getBitmap(getContext(), "walk_end"));
					getPointLayer().addPoint(destination);
				}
			}
		} else {
			Odv start = new Odv(route.getPoint(0).x, route.getPoint(0).y);
			start.setIcon(ImageHelper.getBitmap(getContext(), "walk_start"));
			// The anchor (0.5, 1.0) pins the icon's bottom centre to the coordinate; 2 is the
			// layer passed to addPoint.
			getOsmDroidMapView().addPoint(start, 2).setAnchor(0.5f, 1.0f);

			int indexOfLastEvent = hermesTripEvent.getChilds().size();
			if (indexOfLastEvent > 0) {
				if (hermesTripEvent.getChilds().get(indexOfLastEvent - 1).getTripEvent().getAction() != TripEvent.Action.ENTER) {
					Odv destination = new Odv(route.getPoint(route.getNumRoutePoints() - 1).x, route.getPoint(route.getNumRoutePoints() - 1).y);
					destination.setIcon(ImageHelper.getBitmap(getContext(), "walk_end"));
					getOsmDroidMapView().addPoint(destination, 2).setAnchor(0.5f, 1.0f);
				}
			}
		}
	}

	@Override
	public void approachingTripEvent(final HermesTripEvent tripEvent) {
		super.approachingTripEvent(tripEvent);
		if (turnInstructions == null)
			return;

		for (HermesTripEvent event : turnInstructions) {
			if (tripEvent.getIdentifier().equals(event.getIdentifier())) {
				Odv location = event.getTripEvent().getLocation();
				Bitmap iconSelected = ImageHelper.getBitmap(getContext(), "turn_instruction_selected");
				if (iconSelected != null) {
					location.setIcon(iconSelected);
					postInvalidate();
				}
				break;
			}
		}
	}

	@Override
	public void currentTripEvent(HermesTripEvent tripEvent) {
		super.currentTripEvent(tripEvent);
		int count = hermesTripEvent.getChilds().size();
		for (int index = 0; index < count; index++) {
			// Matching is by reference, not by identifier, so only an event object taken from this
			// card's own child list updates the current index.
			if (tripEvent == hermesTripEvent.getChilds().get(index)) {
				setCurrentChildEventIndex(index);
				if (isExpanded())
					updateViewToChildEvent(index);
			}
		}
		if (hermesTripEvent.getChilds().size() > 0)
			LocationHelper.distance2String(getEstimatedRemainingDistance(hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent().getLocation()));
		// Reads the current route and speed to recompute the header duration for the new current
		// child.
		refreshView(DateTimeHelper.now());
	}

	@Override
	protected void finalize() throws Throwable {
		if (getMapView() != null)
			getMapView().pauseDrawing();
		super.finalize();
	}

	/**
	 * The parameters are map-projection coordinates, not degrees. Callers pass y as lat and x as
	 * lon, and each pair is transformed to WGS84 before Location.bearingTo. That call returns
	 * degrees east of true north, in the range -180 to 180.
	 */
	protected double bearing(double startLat, double startLon, double endLat, double endLon) {
		Coordinate startCoordinates = coordinateTransformerToWGS84.transformCoordinate(new Coordinate(startLon, startLat));
		Coordinate endCoordinates = coordinateTransformerToWGS84.transformCoordinate(new Coordinate(endLon, endLat));
		Location start = new Location("");
		start.setLatitude(startCoordinates.getY());
		start.setLongitude(startCoordinates.getX());

		Location end = new Location("");
		end.setLatitude(endCoordinates.getY());
		end.setLongitude(endCoordinates.getX());

		return start.bearingTo(end);
	}

	@Override
	protected double calculateAndRotateMapBasedOnRoute() {
		super.calculateAndRotateMapBasedOnRoute();
		return calculateAndRotateMapBasedOnRoute(hermesTripEvent.getChilds().get(getCurrentChildEventIndex()));
	}

	@Override
	protected double calculateAndRotateMapBasedOnRoute(HermesTripEvent hermesTripEvent) {
		super.calculateAndRotateMapBasedOnRoute(hermesTripEvent);
		Odv event = hermesTripEvent.getTripEvent().getLocation();
		for (int idx = 0; idx < route.getNumRoutePoints(); idx++) {
			RoutePoint rp = route.getPoint(idx);
			double distance = event.distanceTo((float) rp.x, (float) rp.y);
			if (distance < 0.1f && idx < route.getNumRoutePoints() - 1) {
				//we have the route point with the current event. Get the previous or next point to calculate.
				double bearing;
				if (idx < route.getNumRoutePoints() - 1) {
					RoutePoint next = route.getPoint(idx + 1);
					bearing = bearing(rp.y, rp.x, next.y, next.x);
				} else {
					RoutePoint last = route.getPoint(idx - 1);
					bearing = bearing(last.y, last.x, rp.y, rp.x);
				}
				return bearing * -1;
			}
		}
		return 0;
	}

	/**
	 * Draws a white arrow with a black shadow on a transparent 120x120 bitmap centred at (60,60).
	 * The tail comes in from the previous route point's direction and the head points toward the
	 * next one, each 30 px long. Every matching route point, other than the last, draws onto the
	 * same bitmap.
	 */
	protected Bitmap generateIconForTurnInstruction(HermesTripEvent hermesTripEvent) {
		Bitmap icon = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		// Clear the bitmap with transparency
		canvas.drawColor(Color.TRANSPARENT);
		float length = 30;
		Paint sketchPaint = new Paint();
		sketchPaint.setColor(Color.WHITE);
		sketchPaint.setStyle(Paint.Style.STROKE);
		sketchPaint.setStrokeWidth(12);
		sketchPaint.setShadowLayer(20, 0, 0, Color.BLACK);
		Odv event = hermesTripEvent.getTripEvent().getLocation();
		for (int idx = 0; idx < route.getNumRoutePoints(); idx++) {
			RoutePoint rp = route.getPoint(idx);
			double distance = event.distanceTo((float) rp.x, (float) rp.y);
			float x;
			float y;
			//paint an arrow
			if (distance < 0.1f && idx < route.getNumRoutePoints() - 1) {
				Path p = new Path();
				if (idx > 0) {
					RoutePoint former = route.getPoint(idx - 1);
					double deltaX = rp.x - former.x;
					double deltaY = rp.y - former.y;
					double hypotenuse = Math.hypot(deltaX, deltaY);
					// The tail starts 30 px back along the unit vector of the incoming segment.
					// For a segment heading +x, it starts at (30,60) and runs to the centre.
					p.moveTo((float) (60.0 - deltaX / hypotenuse * length), (float) (60.0 - deltaY / hypotenuse * length));
					p.lineTo(60f, 60f);
				} else
					p.moveTo(60f, 60f);
				if (idx < route.getNumRoutePoints() - 1) {
					RoutePoint next = route.getPoint(idx + 1);
					x = (float) (next.x - rp.x);
					y = (float) (next.y - rp.y);
					float hypo = (float) Math.hypot(x, y);
					x = x / hypo;
					y = y / hypo;
					// Head for direction (1,0): the shaft ends at the tip (90,60), then the path
					// goes to (90,53), (90,67), (97,60), back to (90,53) and on to (90,60), which
					// outlines a triangular head 7 px beyond the tip.
					p.lineTo(60 + length * x, 60 + length * y);
					p.lineTo(60 + length * x + 7 * y, 60 + length * y - 7 * x);
					p.lineTo(60 + length * x - 7 * y, 60 + length * y + 7 * x);
					p.lineTo(60 + length * x + 7 * x, 60 + length * y + 7 * y);
					p.lineTo(60 + length * x + 7 * y, 60 + length * y - 7 * x);
					p.lineTo(60 + length * x, 60 + length * y);
				}// Processed the last point which means there is direction only from the current to the last point of the route
				else {
					RoutePoint last = route.getPoint(idx - 1);
					x = (float) (rp.x - last.x);
					y = (float) (rp.y - last.y);
					float hypo = (float) Math.hypot(x, y);
					x = x / hypo;
					y = y / hypo;
					p.lineTo(60 + length * x, 60 + length * y);
					p.lineTo(60 + length * x + 7 * y, 60 + length * y - 7 * x);
					p.lineTo(60 + length * x - 7 * y, 60 + length * y + 7 * x);
					p.lineTo(60 + length * x + 7 * x, 60 + length * y + 7 * y);
					p.lineTo(60 + length * x + 7 * y, 60 + length * y - 7 * x);
					p.lineTo(60 + length * x, 60 + length * y);
				}

				// Sets a hardware layer on this view using the shadowed paint before the path is
				// drawn onto the bitmap canvas.
				this.setLayerType(View.LAYER_TYPE_HARDWARE, sketchPaint);
				canvas.drawPath(p, sketchPaint);
			}
		}
		return icon;
	}

	/**
	 * Takes the segment ending at the matched route point, or the first segment when the match is
	 * point 0. It converts that segment's angle to the vector (0,-1) into degrees using the 180/π
	 * factor. Returns 0 when no route point, other than the last, lies within 0.1 of the event.
	 */
	protected double getDegreesAfterTurnInstruction(Route route, Odv event) {

		// Find direction (degrees) after the trip event.
		RoutePoint predecessor;
		RoutePoint follower;
		for (int idx = 0; idx < route.getNumRoutePoints(); idx++) {
			RoutePoint rp = route.getPoint(idx);
			double distance = event.distanceTo((float) rp.x, (float) rp.y);
			if (distance < 0.1f && idx < route.getNumRoutePoints() - 1) {
				if (idx == 0) {
					predecessor = rp;
					follower = route.getPoint(idx + 1);
				} else {
					predecessor = route.getPoint(idx - 1);
					follower = route.getPoint(idx);
				}
				double deltaX = follower.x - predecessor.x;
				double deltaY = follower.y - predecessor.y;
				double degreesAfterTurnInstruction = MathHelper.getAngleBetweenVectors(deltaX, deltaY, 0, -1) * 180 / Math.PI;

				return degreesAfterTurnInstruction;
			}
		}
		return 0;
	}

	@Override
	public long getEstimatedFinishedTime() {
		//Get estimated target time for child event
		if (isExpanded() && hermesTripEvent.getChilds().size() > 0) {
			Odv location = hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent().getLocation();
			if (location != null)
				return getEstimatedTargetTime(location);
		} else if (nextEvent != null) {
			HermesTripEvent previous = getPreviousTripEvent();
			if (previous != null) {
				//Time diff between DepartureTimes. We assume that the diff of ArrivalTime of this event and Departure of NextEvent is
				//equal the diff of the PlannedTimes
				long diffPlannedTimes = hermesTripEvent.getTripEvent().getPlannedTime() - previous.getTripEvent().getPlannedTime();
				long preEventFinished = getHermesControllerObserver().getEstimatedPreviousEventFinishTime();
				if (preEventFinished > 0) {
					return preEventFinished + diffPlannedTimes;
				}
			}
		}
		return super.getEstimatedFinishedTime();
	}

	/**
	 * Sums route length from the route point closest to location to the last point. Any segment
	 * touching that closest point resets the sum, and the one ending at it isn't added. Example:
	 * points A,B,C,D spaced 10 apart, closest B. AB resets to 0, BC resets then adds 10, CD adds
	 * 10, giving 20.
	 */
	protected float getEstimatedRemainingDistance(Odv location) {
		RoutePoint rp = route.getClosestPointTo((float) location.getCoordX(), (float) location.getCoordY());
		float sum = 0;
		for (int idx = 0; idx < route.getNumRoutePoints() - 1; idx++) {
			RoutePoint point1 = route.getPoint(idx);
			RoutePoint point2 = route.getPoint(idx + 1);
			if (point1 == rp || point2 == rp)
				sum = 0;
			if (point2 != rp) {
				double distance = point1.distanceTo(point2.x, point2.y);
				sum += distance;
			}
		}
		return sum;
	}

	protected long getEstimatedTargetTime(Odv location) {
		long now = DateTimeHelper.now();
		float estimatedDistance = getEstimatedRemainingDistance(location);
		// The quotient is distance over speed; refreshHeader treats the same quotient as
		// milliseconds. A speed of 0 makes the float quotient infinite, and the cast then yields
		// Long.MAX_VALUE.
		long estimatedTimeAtLocation = (long) (estimatedDistance / estimatedWalkSpeed);
		return now + estimatedTimeAtLocation;
	}

	/**
	 * Rotates about the bitmap centre into a new bitmap of the same size and config. Corners that
	 * rotate past the original bounds are clipped.
	 */
	protected Bitmap getRotated(Bitmap source, float angle) {
		Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
		Canvas canvas = new Canvas(bitmap);
		Matrix matrix = new Matrix();
		matrix.setRotate(angle, source.getWidth() / 2, source.getHeight() / 2);
		canvas.drawBitmap(source, matrix, new Paint());
		return bitmap;
	}

	@Override
	public void hideWarning(HermesListener.MessageHeaders type, Object... data) {
		super.hideWarning(type, data);
		// Hides the warning only when it is of the type currently shown, so hiding a different
		// type leaves the visible warning in place.
		if (warningType == type) {
			if (warningView != null)
				warningView.setVisibility(View.GONE);
			warningType = HermesListener.MessageHeaders.BLANK;
		}
	}

	@Override
	protected void init() {
		super.init();
	}

	@Override
	public void newCurrentPosition(Odv position) {

		// Follows the user's position only while expanded in map mode. Positions without valid
		// coordinates are ignored.
		if (!isExpanded() || getViewMode() != HermesBasicView.HermesViewMode.MAP)
			return;

		if (position.hasValidCoordinates()) {
			if (useNewMap) {
				setMapViewport(position.getCoordX(), position.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
			} else {
				getMapView().setViewport(position.getCoordX(), position.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
			}
		}
	}

	@Override
	public void refreshView(long simulatedTime) {
		// Default end time: the start plus the full route length converted to time by the walk
		// speed.
		long distanceInTime = (long) (route.getRouteLength() / estimatedWalkSpeed);
		long endTime = simulatedTime + distanceInTime;

		// While collapsed, or with no children, the start is the previous event's planned time
		// when that is known (not -1). While expanded with children, the end is computed from the
		// current child's remaining distance.
		if (!isExpanded() || hermesTripEvent.getChilds().size() <= 0) {
			if (getPreviousTripEvent() != null) {
				HermesTripEvent previousTripEvent = getPreviousTripEvent();
				if (previousTripEvent.getTripEvent().getPlannedTime() != -1) {
					simulatedTime = previousTripEvent.getTripEvent().getPlannedTime();
					endTime = simulatedTime + distanceInTime;
				}
			}
		} else
			endTime = getEstimatedTargetTime(hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent().getLocation());

		String duration = DateTimeHelper.getDurationString(simulatedTime, endTime, false);
		// A duration that formats as the localized Now text is shown as "<1" plus the minutes unit
		// instead.
		if (duration.equals(I18n.get("Now")))
			duration = "<1 " + getContext().getResources().getString(R.string.duration_minutes);

		setHeader(getContext().getResources().getString(R.string.walk) + ": " + duration);
		refreshHeader(nextEvent);
		addManualConfirmation();
	}

	/**
	 * Each row's update is posted to the ScrollView's queue, so getTop reads the position after
	 * the pending layout pass. The matching row, compared by reference, is scrolled to and
	 * highlighted, and every other row loses its background. navigation_step is recomputed, and
	 * setTripEvent rebinds the row so the change shows.
	 */
	private void scrollListToTripEvent(final TripEvent tripEvent) {
		if (turnInstructionsList == null)
			return;

		LinearLayout baseLayout = (LinearLayout) turnInstructionsList.getChildAt(0);

		for (int i = 0; i < baseLayout.getChildCount(); i++) {
			final HermesTripEventProgressView tev = (HermesTripEventProgressView) baseLayout.getChildAt(i);
			final int index = i;
			turnInstructionsList.post(new Runnable() {
				@Override
				public void run() {
					if (tev.getTripEvent() == tripEvent) {
						int y = tev.getTop();
						turnInstructionsList.smoothScrollTo(0, y);
						tev.setBackgroundResource(R.drawable.current_turn_instruction_background);
					} else
						tev.setBackgroundDrawable(null);
					tev.getTripEvent().getAttributes().remove("navigation_step");
					if (index == getCurrentChildEventIndex() - 1)
						tev.getTripEvent().getAttributes().put("navigation_step", "up");
					else if (index == getCurrentChildEventIndex() + 1)
						tev.getTripEvent().getAttributes().put("navigation_step", "down");
					tev.setTripEvent(tev.getTripEvent());
				}
			});
			tev.requestLayout();
		}
	}

	/**
	 * turnInstructions becomes the child list itself rather than a copy. When there are no
	 * children, the previous list is emptied instead.
	 */
	public void setDisplayedPartialTrip(HermesTripEvent nextEvent, Route route) {
		if (hermesTripEvent.getChilds() == null)
			turnInstructions.clear();
		else
			turnInstructions = hermesTripEvent.getChilds();
		this.nextEvent = nextEvent;
		this.route = route;
	}

	public void setEstimatedWalkSpeed(float speed) {
		estimatedWalkSpeed = speed;
	}

	/**
	 * Rebuilds all content on every call. setDisplayedPartialTrip is called again with this card's
	 * own event as the next event, keeping the current route. In text mode, the list is also
	 * scrolled to the card's own event right after it is built.
	 */
	@Override
	public void setExpanded(boolean value) {
		super.setExpanded(value);

		removeCurrentViews();
		setDisplayedPartialTrip(hermesTripEvent, route);
		int anchorView = -1;
		if (value) {
			if (getViewMode() == HermesBasicView.HermesViewMode.MAP)
				anchorView = addMapView();
			else if (getViewMode() == HermesBasicView.HermesViewMode.TEXT) {
				anchorView = addTurnInstructionView();
				scrollListToTripEvent(hermesTripEvent.getTripEvent());
			}
			// The warning strip shares the anchor view's bottom, left and right edges, so it
			// overlays the bottom of the map or list.
			RelativeLayout.LayoutParams warningWarapper = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			warningWarapper.addRule(RelativeLayout.ALIGN_BOTTOM, anchorView);
			warningWarapper.addRule(RelativeLayout.ALIGN_LEFT, anchorView);
			warningWarapper.addRule(RelativeLayout.ALIGN_RIGHT, anchorView);
			warningView = new TextView(getContext());
			warningView.setLayoutParams(warningWarapper);
			int p = viewPadding / 2;
			warningView.setPadding(p, p, p, p);
			warningView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			warningView.setTextColor(0xFFFFFFFF);
			warningView.setBackgroundColor(0xCC1A1A1A);
			warningView.setGravity(Gravity.CENTER);
			warningView.setVisibility(View.GONE);
			// Shows a warning again if one arrived while the view was collapsed or not yet built.
			if (HermesListener.MessageHeaders.BLANK != warningType) {
				showWarning(warningType, warningData);
			}
			additionalInformationHeader.setAdditionalMenuText(I18n.get("HERMES.WALK_ARRIVE.AdditionalMenuName"));

			// Syncs the map or list to the current child and refreshes the header. refreshView
			// then runs a second time below, with wall-clock time.
			if (hermesTripEvent.getChilds().size() > 0)
				currentTripEvent(hermesTripEvent.getChilds().get(getCurrentChildEventIndex()));
		}

		refreshView(System.currentTimeMillis());

		requestLayout();
	}

	@Override
	public void showWarning(HermesListener.MessageHeaders type, Object... data) {
		super.showWarning(type, data);
		// The type and data are stored before the null check, so a warning received before
		// warningView exists is shown again by setExpanded.
		warningType = type;
		warningData = data;
		if (warningView == null) {
			return;
		}
		if (HermesListener.MessageHeaders.STATUS_OFF_TRACK == warningType) {
			warningView.setVisibility(View.VISIBLE);
			warningView.setText(R.string.hermes_off_track);
		} else if (HermesListener.MessageHeaders.STATUS_DELAYED == warningType) {
			// For STATUS_DELAYED, data[0] must be a Boolean; the speed-up text shows only when it
			// is false. Other warning types leave the strip unchanged.
			if (!(Boolean) data[0]) {
				warningView.setVisibility(View.VISIBLE);
				warningView.setText(R.string.hermes_speed_up);
			}
		}
	}

	protected void refreshHeader(final HermesTripEvent nextTripEvent) {
		// Posted so it runs on the UI thread after the current work. When the controller returns
		// -1 for the previous leg's finish time, departure falls back to now.
		post(new Runnable() {
			@Override
			public void run() {
				long departure = getHermesControllerObserver().getEstimatedPreviousEventFinishTime();
				long duration = (long) (route.getRouteLength() / estimatedWalkSpeed);
				if (departure == -1)
					departure = DateTimeHelper.now();
				long arrival = departure + duration;

				if (isExpanded() && hermesTripEvent.getChilds().size() > 0) {
					Odv location = hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent().getLocation();
					arrival = getEstimatedTargetTime(location);
				}
				DateTimeHelper.getDurationString(0, arrival, false);
				String label = I18n.get("TripAction.GOTO") + " " + nextTripEvent.getTripEvent().getLocation().getFullName();

				// Minutes are taken from the duration in ms modulo 60. For example, 420000 ms
				// gives 7 and a label like "7<min> (ca. 500m)". Under one minute, only the rounded
				// metre length is shown.
				int min = (int) (duration / 60000 % 60);
				int dist = Math.round(route.getRouteLength());
				String distance = I18n.get("HERMES.DurationNor") + " ";
				if (min > 0)
					distance = distance + min + getContext().getResources().getString(R.string.duration_minutes) + " (ca. " + dist + "m)";
				else
					distance = distance + dist + "m";

				if (isExpanded() && eventHeader != null) {
					eventHeader.configureHeader(label, distance, eventHeaderImageName);
				}
			}
		});
	}

	/**
	 * Walks the children in order, stamping the current level on each route point up to the one
	 * within 0.1 of the child's location. That point gets the child's level, and the next child
	 * resumes scanning from the same index. Example: a child at point 3 on level 1 makes points 0
	 * to 2 keep point 0's level and point 3 level 1.
	 */
	private void updateRouteLevelsUsingTurnInstructions(Route route) {
		int start = 0;
		int level = route.getPoint(0).level;

		for (HermesTripEvent event : hermesTripEvent.getChilds()) {
			for (int index = start; index < route.getNumRoutePoints(); index++) {
				RoutePoint rp = route.getPoint(index);
				double distance = event.getTripEvent().getLocation().distanceTo((float) rp.x, (float) rp.y);
				if (distance < 0.1f) {
					level = event.getTripEvent().getLocation().getLevel();
					rp.level = (short) level;
					start = index;
					break;
				} else {
					rp.level = (short) level;
				}
			}
		}
	}

	protected void updateViewToChildEvent(int index) {

		// Out-of-range indices, including -1, are ignored.
		if (index < 0 || index >= hermesTripEvent.getChilds().size())
			return;

		HermesTripEvent trip = hermesTripEvent.getChilds().get(index);
		if (getViewMode() == HermesBasicView.HermesViewMode.TEXT) {
			scrollListToTripEvent(trip.getTripEvent());
			return;
		} else if (getViewMode() == HermesBasicView.HermesViewMode.MAP) {

			int structureLevel = trip.getTripEvent().getLocation().getLevel();
			if (!useNewMap) {
				// The legacy branch sets the level twice: once with the osmdroid view and once
				// without it, after scrolling.
				getMapLevelControls().setLevel(structureLevel, getOsmDroidMapView());
				getMapView().setZoomlevel(getMapConfig().getMaxZoomlevel());
				getMapView().scrollSmoothlyTo(trip.getTripEvent().getLocation().getCoordX(), trip.getTripEvent().getLocation().getCoordY());
				getMapView().setStructuralLevel(structureLevel);
				getMapLevelControls().setLevel(structureLevel);
			} else {
				getOsmDroidMapView().setStructuralLevel(structureLevel);
				getMapLevelControls().setLevel(structureLevel, getOsmDroidMapView());

				int zoomlevel = structureLevel == 0 ? AppConfig.getInstance().Map_DefaultZoomlevelInterchange : AppConfig.getInstance().Map_DefaultZoomlevelInterchangeIndoor;
				setMapViewport(trip.getTripEvent().getLocation().getCoordX(), trip.getTripEvent().getLocation().getCoordY(), zoomlevel);
			}


			// The previous arrow is enabled unless this is the first child, and the next arrow
			// unless it is the last.
			updateNextPrevArrows(nextPrevEventView, index > 0, index < hermesTripEvent.getChilds().size() - 1);

			// All points are cleared and the trip is drawn again, so only the selected
			// instruction's marker sits on top of the route.
			if (!useNewMap) {
				getPointLayer().removeAll();
			} else {
				getOsmDroidMapView().removeAllPoints();
			}

			addCurrentTripToMap();

			// Works on a copy so the icon and type changes don't touch the trip event's own
			// location.
			Odv targetPoint = trip.getTripEvent().getLocation().copy();
			if ("coord".equals(targetPoint.getType()))
				targetPoint.setType("");

			Bitmap eventImage;
			boolean turnArrow = true;
			// Turn and straight actions get a generated arrow along the route; any other action
			// uses its standard action image, drawn without the turn-arrow flag.
			if (trip.getTripEvent().getAction().equals(TripEvent.Action.LEFT)
					|| trip.getTripEvent().getAction().equals(TripEvent.Action.SLIGHT_LEFT)
					|| trip.getTripEvent().getAction().equals(TripEvent.Action.SHARP_LEFT)
					|| trip.getTripEvent().getAction().equals(TripEvent.Action.RIGHT)
					|| trip.getTripEvent().getAction().equals(TripEvent.Action.SLIGHT_RIGHT)
					|| trip.getTripEvent().getAction().equals(TripEvent.Action.SHARP_RIGHT)
					|| trip.getTripEvent().getAction().equals(TripEvent.Action.STRAIGHT)
					)
				eventImage = generateIconForTurnInstruction(trip);
			else {
				eventImage = TripEventView.getTripActionImage(getContext(), trip.getTripEvent());
				turnArrow = false;
			}
			targetPoint.setIcon(eventImage);

			// Rotates only when the global auto-rotate setting equals ROTATION_STATUS_WALK,
			// ignoring case. It calls osmDroidMapView directly in both map modes.
			if (ROTATION_STATUS_WALK.equalsIgnoreCase(((String) GlobalDataManager.getInstance().getGlobalValue(HermesBasicView.HERMES_CONTROL_AUTO_ROTATE)))) {
				osmDroidMapView.setMapOrientation((float) calculateAndRotateMapBasedOnRoute(trip));
			}

			if (!useNewMap) {
				getPointLayer().addPoint(targetPoint, false);
			} else {
				getOsmDroidMapView().addPoint(targetPoint, 3, turnArrow);
			}
		}
	}
}
