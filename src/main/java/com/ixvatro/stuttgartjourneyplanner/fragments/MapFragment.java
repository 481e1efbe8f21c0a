/*
 * Shows a tiled transit map with overlays chosen by the fragment's arguments: a trip, a line, a
 * single stop, elevator report stops or a parking object, and otherwise a live map with vehicles,
 * sharing offers and surrounding points. onCreate reads the arguments and the stored map type
 * index, onCreateView inflates the layout, and initLayout and initMap build the whole layer stack
 * and then start loading a MapConfiguration whose callback sets the configuration and default
 * viewport before drawing the requested content on the UI thread. When pointType is set, the map
 * serves as a point picker: long presses place a temporary point, and a tooltip click hands the
 * chosen Odv back through GlobalDataManager and navigates on. Choosing another map type rebuilds
 * the two tile layers on a background thread. onPause and onResume stop and restart drawing, the
 * main loop, the orientation sensor and location updates.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.layer.VehicleLocationLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.interactivenetplan.NetPlanPointCoordinateRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.poiHierarchy.PoiHierarchy;
import com.ixvatro.efa.http.poiHierarchy.PoiManager;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.veloc.VelocRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.stuttgartjourneyplanner.EOSPointPickerActivity;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.map.layers.SJPParkingObjectLayer2;
import com.ixvatro.stuttgartjourneyplanner.map.layers.SJPVehicleSharingLayer;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.ReportStopHolder;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.MainMot;
import com.ixvatro.stuttgartjourneyplanner.utils.MapSettingsManager;
import com.ixvatro.stuttgartjourneyplanner.utils.storage.LinkedExtendedLinesHybridTilesCache;
import com.ixvatro.stuttgartjourneyplanner.utils.storage.LinkedExtendedLinesMapTilesCache;
import com.ixvatro.stuttgartjourneyplanner.utils.storage.LinkedExtendedLinesSatTilesCache;
import com.ixvatro.stuttgartjourneyplanner.views.MapSettingsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * The fragment is the default listener for tooltips, zoom changes, raw touches, progress dialog
 * cancellation, line requests and current-position updates, so the layers and requests built here
 * call back into this instance unless setToolTipListener supplied a different tooltip listener
 * before the map existed.
 */
public class MapFragment extends SJPFragment  implements TooltipListener,
		MapSurfaceView.MapActionListener, View.OnTouchListener, DialogInterface.OnCancelListener, IHttpListener, GlobalDataManager.CurrentOdvListener
{
	/**
	 * Preferences key for the index last chosen in the map type dialog; onCreate reads it back
	 * with 0 as default, so the first entry of the selection array is used when nothing has been
	 * stored yet.
	 */
	public static final String MAP_TYPE_SELECTION = "MAP_TYPE_SELECTION";
	/**
	 * Point layer for stops that carry a report count badge and for elevator report stops; initMap
	 * adds it as the last layer of the map view.
	 */
	private PointLayer kikLayer;
	private Button showLineStopSequenceButton, showLineTimetableButton;
	private LineLayer routeLayer;

	private RelativeLayout rootView;
	private CurrentPositionLayer positionLayer;
	private TiledLayer tileLayer;
	private TiledLayer extendedLinesLayer;
	private PointLayer interchangeLayer;
	private PointLayer passedStopsLayer;
	/**
	 * Position in the map type selection array; it only gains a meaning by comparison with
	 * vvsMapIndex, hybridMapIndex, satelliteMapIndex and netplanIndex, which initMap computes from
	 * the array length.
	 */
	private int selectedMapTypeIndex = 0;
	private ImageView mapTypeSelectionButton;
	private TextView copyrightText;
	/**
	 * Empty on a normal map; when set, the map picks a point, the value is the GlobalDataManager
	 * key under which the picked Odv is saved, and values such as "Origin", "Destination",
	 * "Departure", "STOP_FOR_EOS", "STOP_FOR_PUSH" or "Via" decide what a tooltip click does.
	 */
	public String pointType = "";
	private SJPVehicleSharingLayer vehicleSharingLayer;
	/**
	 * The Odv most recently placed on interchangeLayer by a long press in picking mode, kept so
	 * the next long press or a touch-up can remove it again.
	 */
	private Odv currentlyShowingTooltipOdv;
	/**
	 * Type of that long-pressed Odv before onContextMenuShown overwrote it with "empty";
	 * onTooltipClicked writes it back before the Odv is handed on.
	 */
	public String currentOdvType;
	private SurroundingPointsLayer surroundingsLayer;
	private SJPParkingObjectLayer2 parkingObjectLayer;
	private TooltipListener tooltipListener;
	/**
	 * Snapshot of interchangeLayer's points taken after a long press; onTouch scans it on each
	 * finger-up to find the temporary point once its tooltip has closed.
	 */
	private ArrayList<PointLayer.InteractablePoint> pointsOnPointLayer;
	private GestureDetector gestureDetector;
	/**
	 * Viewport saved in onPause; the configuration callback in initMap restores it when the
	 * fragment shows no trip, line, stop, reports or parking object.
	 */
	private MapSurfaceView.MapViewPort currentViewPort;
	public String titleForActionBar;
	private Line line;
	/**
	 * Second direction of the line as returned by ROPRequest; when set, the stop sequence button
	 * offers a choice between both directions.
	 */
	private Line line_R;
	private Trip tripToShow;
	private Odv odv;
	private VehicleLocationLayer vehicleLocationLayer;
	private boolean showHomeIcon;
	private PartialTrip partialTrip;
	private GlobalDataManager.CurrentOdvListener currentOdvListener;
	private HashMap<String, String> reportCounterMap;
	/**
	 * True unless the "ShowLineSelection" argument says otherwise; with a line it controls whether
	 * the stop sequence and timetable buttons are shown.
	 */
	private boolean showLineSelection = true;
	private boolean isLiveMapDisabled = false;
	/**
	 * Point shown with the house icon instead of odv when showHomeIcon is set; it is added to the
	 * surroundings layer once the configuration has loaded.
	 */
	private Odv alternativePointForHomeIcon;
	private SJPPushNotificationResponseListener sjpPushNotificationResponseListener;
	public boolean isComingFromOdvSelection = false;
	/**
	 * Map type that was shown before the last switch of the map type.
	 */
	private MapType lastSelectedMapType = MapType.NONE;
	/**
	 * Set synchronously by initMap before the configuration starts loading and by switchMapType;
	 * setDefaultMapPosition reads it, so it must not be null when the loaded callback runs.
	 */
	private MapType currentSelectedMapTyp;
	/**
	 * These four indices map selection array positions to map types; -1 marks a type the current
	 * array does not offer, so it never equals a chosen index.
	 */
	private int vvsMapIndex;
	private int hybridMapIndex;
	private int satelliteMapIndex;
	private int netplanIndex;
	private TreeMap<ReportStopHolder, ArrayList<Report>> elevatorReportsMap;
	private boolean isComingFromParkingList;
	private Odv selectedParkingObject;
	/**
	 * Zero-based trip number from the arguments; the action bar title shows it plus one, so index
	 * 0 reads as trip 1.
	 */
	private int shownTripIndex;
	/**
	 * Null until the configuration callback or switchMapType assigns it; onResponseReceived uses
	 * that null to tell whether the layers can already draw a line.
	 */
	private MapConfiguration mapConfig;
	private MapSurfaceView mapView;
	private MapSettingsManager mapSettingManager;
	/**
	 * Set from the arguments when the map is opened for a multi departures list; it keeps the
	 * sharing layer visible with a pre-opened tooltip for odv and stops onResume from centering on
	 * the user.
	 */
	private boolean VehicleSharingForMultiDeparturesList;
	private MapSettingsDialog mapSettingsDialog;
	/**
	 * One-shot request to center on the user: set by the location button and onResume, cleared
	 * after a successful centering so later position updates do not move the map again.
	 */
	private boolean zoomToCurrentLocation = false;

	/**
	 * Kinds of base tile set; NONE is only the starting value of lastSelectedMapType before the
	 * first switch.
	 */
	private enum MapType
	{
		VVS,
		HYBRID,
		SATTELITE,
		NETPLAN,
		NONE
	}



	/**
	 * Draws each route of each stop sequence of line onto routeLayer in one color and places every
	 * stop as a point; the color resource is looked up as "mot_" plus the line name with spaces
	 * turned into underscores, e.g. "U 1" gives "mot_U_1", then as "mot<mot>_<subMot>" when subMot
	 * is above 0, then as "mot<mot>". It returns true in every path.
	 */
	protected boolean addLine(Line line)
	{
		int mot = line.getMotType();
		String lineName = "";
		try
		{
			// Prefers the name of the main stop sequence; any exception here leaves lineName empty
			// and the lookup below goes on with it.
			lineName = line.getMainLineStopSequence() == null ? line.getName().replaceAll(" ", "_") : line.getMainLineStopSequence().getLineName().replaceAll(" ", "_");
		}
		catch (Exception e)
		{
		}
		// getIdentifier returns 0 when no resource has that name, which is what moves the lookup
		// to the next, more general name.
		int resId = getActivity().getResources().getIdentifier("mot_" + lineName, "color", getActivity().getPackageName());
		if(resId == 0 && line.getSubMot() > 0)
        {
            resId = getActivity().getResources().getIdentifier("mot" +line.getMotType() + "_" + line.getSubMot(), "color", getActivity().getPackageName());
        }
		if (resId == 0)
		{
			resId = getActivity().getResources().getIdentifier("mot" + line.getMotType(), "color", getActivity().getPackageName());
		}

		// Fallback ARGB color used when none of the three resource names exists.
		int color = 0xaaFF0000;
		if (resId != 0) color = getActivity().getResources().getColor(resId);

		// A line without stop sequences draws nothing but still returns true.
		if(line.getLineStopSequences() != null)
		{
			for (LineStopSequence lss : line.getLineStopSequences())
			{
				for (Route route : lss.getRoutes())
				{

					routeLayer.addPath(route, color, false);
				}

				// Stops whose ID is a key of reportCounterMap go to kikLayer with a badge showing
				// the stored count and a disruption tag; all others go to interchangeLayer with
				// the line icon.
				for(int i = 0 ; i < lss.getStops().size() ; i++ )
				{
					Odv stopPoint = lss.getStops().get(i);
					if (reportCounterMap != null && reportCounterMap.containsKey(stopPoint.getID()) )
					{

						stopPoint.setIcon(drawTextToBitmap(context, R.drawable.map_user_message_count,reportCounterMap.get(stopPoint.getID())));
						stopPoint.addTag("TAG_DISRUPTION");
						kikLayer.addPoint(stopPoint, false).setCustomTooltipHeaderIcon(reportCounterMap.containsKey(stopPoint.getID()) ? ImageHelper.getBitmap(context, "stop_small") : null);
					}
					else
					{
						stopPoint.setIcon(ImageHelper.getLineIcon(getActivity().getApplicationContext(), line.getMainLineStopSequence().getLineName(), line.getNet(), mot, line.getSubMot()));
						interchangeLayer.addPoint(stopPoint, false).setCustomTooltipHeaderIcon(reportCounterMap != null && reportCounterMap.containsKey(stopPoint.getID()) ? ImageHelper.getBitmap(context, "stop_small") : null);
					}
				}
			}
		}


		return true;
	}
	/**
	 * Returns a mutable copy of the drawable resource with gText drawn in white at 12
	 * density-independent pixels; the horizontal start is the free width divided by 1.5, e.g. a 60
	 * px wide bitmap and 12 px of text give x = 32, and the baseline is half of height plus text
	 * height, e.g. 40 and 12 give y = 26.
	 */
	public Bitmap  drawTextToBitmap(Context context,int resourceId,String gText)
	{
		Resources resources = context.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap =
				BitmapFactory.decodeResource(resources, resourceId);

		android.graphics.Bitmap.Config bitmapConfig =
				bitmap.getConfig();
		// set default bitmap config if none
		if(bitmapConfig == null) {
			bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable,
		// so we need to convert it to mutable one
		bitmap = bitmap.copy(bitmapConfig, true);

		Canvas canvas = new Canvas(bitmap);
		// new antialised Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// text color - white
		paint.setColor(Color.WHITE);
		// text size in pixels
		paint.setTextSize((int) (12 * scale));
		Rect bounds = new Rect();
		// The text bounds are measured with the same paint size that draws it, so the placement
		// below matches the drawn glyphs.
		paint.getTextBounds(gText, 0, gText.length(), bounds);
		int x = (int) ((bitmap.getWidth() - bounds.width()) / 1.5);
		int y = (bitmap.getHeight() + bounds.height())/2;
		canvas.drawText(gText, x, y, paint);

		return bitmap;
	}
	/**
	 * Draws every partial trip of trip: its route in a color resolved like in addLine, an icon and
	 * description on its origin, its passed stops, optional turn instructions and the destination
	 * of the last leg. It returns false as soon as any added origin or destination lacks valid
	 * coordinates, which makes setTrip show a toast while still drawing the rest.
	 */
	protected boolean addTrip(Trip trip)
	{
		boolean wasValid = true;
		for (int i = 0; i < trip.getPartialTripCount(); i++)
		{
			PartialTrip pt = trip.getPartialTrip(i);
			String lineName = pt.getLineName().replaceAll(" ", "_");
			int resId = getResources().getIdentifier("mot_" + lineName, "color", getActivity().getPackageName());
			if(resId == 0 && pt.getSubMot() > 0)
            {
				resId = getActivity().getResources().getIdentifier("mot" +pt.getMot() + "_" + pt.getSubMot(), "color", getActivity().getPackageName());
            }
			if (resId == 0)
			{
				resId = getActivity().getResources().getIdentifier("mot" + pt.getMot(), "color", getActivity().getPackageName());
			}
			int color = 0xaaFF0000;
			if (resId != 0) color = getActivity().getResources().getColor(resId);

			routeLayer.addPath(pt.getRoute(), color, false);
			// The first leg gets the "origin" icon unless the configuration suppresses it; in that
			// case i is 0, the next branch cannot match, and the first leg falls through to the
			// line icon branch like any other leg.
			if (i == 0 && !AppConfig.getInstance().Map_SupressOriginDestinationIcons)
			{
				pt.getOrigin().setIcon(ImageHelper.getBitmap(getActivity().getApplicationContext(),
						"origin"));
			}
			else if(i != 0 && (pt.getMot() == 99 || pt.getMot() == 100))
            {
                // i - 1 is at least 0 here because this branch requires i != 0; a leg with mot 99
                // or 100 takes the icon of the leg before it.
                PartialTrip ptPrevious = trip.getPartialTrip(i - 1);
                if (ptPrevious.getSubMot() > 0)
                {
                    pt.getOrigin().setIcon(ImageHelper.getBitmap(getActivity(), "mot" + ptPrevious.getMot() + "_" + ptPrevious.getSubMot()));
                }
                else
                {
                    pt.getOrigin().setIcon(ImageHelper.getBitmap(getActivity(), "mot" + ptPrevious.getMot()));
                }
            }
			else
			{
				Bitmap b = ImageHelper.getLineIcon(getActivity().getApplicationContext(), pt.getLineName(), pt.getLine().getNet(), pt.getMot(), pt.getSubMot());
				pt.getOrigin().setIcon(b);
				// Passed stops are only added in this branch, so the first leg when it shows the
				// origin icon and legs with mot 99 or 100 add none.
				for (Odv stop : pt.getPassedStops())
				{
					stop.setIcon(b);
					passedStopsLayer.addPoint(stop);
				}
			}
			if (!pt.getOrigin().hasValidCoordinates()) wasValid = false;

			// Only legs with a mot below 96 get a text, built as time, enter action, line name and
			// towards text joined by spaces, e.g. "08:15 <enter> U1 <towards>"; all other legs get
			// an empty description.
			StringBuilder description = new StringBuilder();
			if(pt.getMot() < 96)
            {
                description.append(DateTimeHelper.getTimeString(pt.getDepartureStamp() , getActivity().getString(R.string.timeformat)));
                description.append(" ");
                description.append(I18n.getTripAction(TripEvent.Action.ENTER_VEHICLE));
                description.append(" ");
                description.append(pt.getLineName());
                description.append(" ");
                description.append(pt.getTowardsText());
            }

			pt.getOrigin().setDescription(description.toString());
			pt.getOrigin().addTag("TAG_INTERCHANGE_POINT");
			interchangeLayer.addPoint(pt.getOrigin(), false);

			// Turn instructions become extra points at their own coordinates, using
			// "turninstruction_<action>" as icon name and falling back to "mot100" when no bitmap
			// exists for that action.
			if (pt.getTurnInstructions() != null && AppConfig.getInstance().Map_UseInteractiveTurnInstructions)
			{
				for (int ii = 0; ii < pt.getTurnInstructions().size(); ii++)
				{
					TurnInstruction t = pt.getTurnInstructions().get(ii);
					Bitmap b = ImageHelper.getBitmap(getActivity(), "turninstruction_" + t.getAction());
					if (b == null) b = ImageHelper.getBitmap(getActivity(), "mot100");
					Odv odv = new Odv();
					odv.setCoords(t.getX(), t.getY());
					odv.setIcon(b);
					odv.setName(context.getResources().getString(R.string.mot_100));
					odv.setDescription(t.toString());
					interchangeLayer.addPoint(odv, false);
				}
			}
			// Only the last leg's destination is tagged as an interchange point and drawn with
			// "destination" or, when that icon is suppressed, with the mot icon of that leg.
			if (i == trip.getPartialTripCount() - 1)
			{
				if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
					pt.getDestination().setIcon(ImageHelper.getBitmap(getActivity(),
							"destination"));
				}
                else
                {
                    if (pt.getSubMot() > 0)
                    {
                        pt.getDestination().setIcon(ImageHelper.getBitmap(getActivity(), "mot" + pt.getMot() + "_" + pt.getSubMot()));
                    }
                    else
                    {
                        pt.getDestination().setIcon(ImageHelper.getBitmap(getActivity(), "mot" + pt.getMot()));
                    }
                }
				pt.getDestination().addTag("TAG_INTERCHANGE_POINT");
				interchangeLayer.addPoint(pt.getDestination(), false);
				if (!pt.getDestination().hasValidCoordinates()) wasValid = false;

			}
			else if(pt.getMot() != 99 && pt.getMot() != 100)
			{
				if (pt.getSubMot() > 0)
				{
					pt.getDestination().setIcon(ImageHelper.getBitmap(getActivity(), "mot" + pt.getMot() + "_" + pt.getSubMot()));
				}
				else
				{
					pt.getDestination().setIcon(ImageHelper.getBitmap(getActivity(), "mot" + pt.getMot()));
				}
				interchangeLayer.addPoint(pt.getDestination(), false);
				if (!pt.getDestination().hasValidCoordinates()) wasValid = false;

			}

		}

		return wasValid;
	}


	/**
	 * @param zoom              zoom in to the current position zoom level if the map is zoomed out further.
	 * @param updateIfUnchanged show an information dialog if the current position could not be shown on the map.
	 */
	public void centerOnCurrentPosition(boolean zoom, boolean updateIfUnchanged)
	{
		boolean worked = true;
		Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
		if (currentOdv.hasValidCoordinates())
		{
			// Zooms in only when the map is further out than the configured current-position zoom
			// level; a closer zoom is kept and the map just pans.
			if (zoom && mapView.getZoomlevel() < AppConfig.getInstance().Map_CurrentPos_ZoomLevel)
			{
				worked = updateViewportAtCurrentPosZoomLevel(currentOdv.copy());
			}
			else
			{
				worked = setViewport(currentOdv.getCoordX(), currentOdv.getCoordY());
			}
			// Closes a no-GPS dialog that an earlier call may have opened while waiting for a fix.
			mainActivity.hideProgressDialog();

			if(worked == false && updateIfUnchanged)
			{
				// The dialog is posted to the UI thread because this method also runs from the
				// Timer thread, and isAdded guards against the fragment having been removed in the
				// meantime.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(isAdded())
						{
							showInformationDialog(getResources().getString(R.string.gps_error_outside_vvs_area));
						}
					}
				});
			}
			// Cleared so onNewCurrentOdv and any pending timer do not center the map again after
			// this success.
			zoomToCurrentLocation = false;
		}
		else
		{
			mainActivity.hideProgressDialog();
			Odv tmpLastKnownPosition = GlobalDataManager.getInstance().getLastKnownPosition();
			if(tmpLastKnownPosition != null && tmpLastKnownPosition.hasValidCoordinates() )
			{
				 // Zooms in only when a zoom was requested and the map is below the surroundings
				 // POI minimum zoom level; otherwise it just pans.
				 if(zoom && mapView.getZoomlevel() < AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel)
				 {
					 updateViewportAtSurroundingsZoomLevel(tmpLastKnownPosition.copy());
				 }
				 else
				 {
					 setViewport(tmpLastKnownPosition.getCoordX(),tmpLastKnownPosition.getCoordY());
				 }
			}
			else
			{
				// This fragment is passed as cancel listener; onCancel does nothing, so cancelling
				// only closes the dialog.
				mainActivity.showProgressDialog(getResources().getString(R.string.no_gps), MapFragment.this);
			}
			// The Timer runs its task on its own thread; cancelling it inside the task ends that
			// thread after the single run.
			Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					timer.cancel();
					if(GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates() && zoomToCurrentLocation)
					{
						centerOnCurrentPosition(zoom, updateIfUnchanged);
					}
					else
					{
						mainActivity.hideProgressDialog();
					}
				}
			}, 3000);

		}
	}

	/**
	 * Wires the buttons of the inflated layout and calls initMap; rootView must already be
	 * inflated, which onCreateView ensures by inflating before calling this.
	 */
	private void initLayout()
	{
		currentLocationButton = (ImageView) rootView.findViewById(R.id.map_current_location_button);
		currentLocationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sets the one-shot flag first so that, if no fix exists yet, the retry timer or a
				// later position update can still center the map.
				if (GlobalDataManager.getInstance().locationServicesEnabled())
				{

					zoomToCurrentLocation = true;

					centerOnCurrentPosition(true, true);
				}
				else
				{
					if(isAdded())
					showLocationServiceDisabledDialog();
				}

			}
		});

		// The stop sequence and timetable buttons only appear for a line, and only when
		// showLineSelection is true.
		if (line != null && showLineSelection)
		{
			View layoutForTypeSelection = rootView.findViewById(R.id.line_selection_layout);
			layoutForTypeSelection.setVisibility(View.VISIBLE);
		}

		showLineStopSequenceButton = (Button) rootView.findViewById(R.id.line_selection_linestopsequ_button);
		showLineStopSequenceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onLineStopSequenceButtonClick();
			}
		});

		showLineTimetableButton = (Button) rootView.findViewById(R.id.line_selection_timetable_button);
		showLineTimetableButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Requests the line timetable as Base64 content, writes the decoded bytes into the
				// app's external "tmp" files folder under the request's file name, and opens that
				// file in a PdfViewerFragment; onDestroy empties the folder again.
				triggerProgressDialog(true);

				TimetableRequest rt = new TimetableRequest(new IHttpListener()
				{

					@Override
					public void onResponseReceived(HttpRequest request)
					{
						if (request instanceof TimetableRequest)
						{
							TimetableRequest tr = (TimetableRequest) request;
							triggerProgressDialog(false);

							File folder = new ContextWrapper(getContext().getApplicationContext()).getExternalFilesDir("tmp");
							File file = new File(folder, tr.getFileName());
							// An older file with the same name is deleted before the new content
							// is written.
							if (file.exists()) file.delete();
							try
							{
								try (FileOutputStream os = new FileOutputStream(file))
								{
									os.write(Base64.decode(tr.getBase64String(), Base64.DEFAULT));
									os.flush();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							File folderOld = new File(Environment.getExternalStorageDirectory(), "tmp");
							File fOld = new File(folderOld, tr.getFileName());
							Intent intentPDF = new Intent(Intent.ACTION_VIEW);

							PdfViewerFragment pdfViewerFragment = new PdfViewerFragment();
							Bundle args = new Bundle();
							args.putSerializable("File", file);
							pdfViewerFragment.setArguments(args);
							mainActivity.addFragment(pdfViewerFragment);
						}
					}


					// On abort the progress dialog is closed and an error dialog is posted to the
					// UI thread; any exception from creating or showing it is ignored.
					@Override
					public void onAborted(HttpRequest request)
					{
						triggerProgressDialog(false);
						getActivity().runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
								builder.setTitle(com.ixvatro.common.R.string.error);
								builder.setMessage(I18n.get("Error_TimetableRequest"));
								try
								{
									AlertDialog alert11 = builder.create();
									alert11.show();
								}
								catch (Exception e)
								{
								}
							}
						});
					}

					@Override
					public void onContentUpdate(HttpRequest httpRequest)
					{

					}

				});
				rt.setLine(line);

				// Base64 mode is what makes getBase64String in the response hold the content
				// decoded above.
				rt.setUseBase64(true);
				rt.start();
			}
		});

		initMap();

		mapTypeSelectionButton = (ImageView) rootView.findViewById(R.id.map_type_selection_button);
		mapTypeSelectionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openMapSelectionDialog();
			}
		});

		mapTypeSelectionButton.setVisibility(View.VISIBLE);

		copyrightText = (TextView) rootView.findViewById(R.id.copyright_text);
		String text = AppConfig.getInstance().Map_Copyright;
		copyrightText.setText(Html.fromHtml(text));
		copyrightText.setMovementMethod(LinkMovementMethod.getInstance());

	}

	private ImageView currentLocationButton;


	/**
	 * Asks ROPRequest for the line's other direction; when its first returned line has a
	 * description, the user picks one of the two directions by their descriptions, otherwise the
	 * stop sequence of line opens directly. Each branch starts a VelocRequest with the new
	 * LineStopSequenceFragment as listener before adding the fragment, and an aborted request
	 * falls back to line.
	 */
	private void onLineStopSequenceButtonClick()
	{

		ROPRequest ropr = new ROPRequest(line,true, new IHttpListener()
		{
			@Override
			public void onResponseReceived(HttpRequest request)
			{
				ROPRequest ropr = (ROPRequest) request;
				if (ropr.getLines() != null && ropr.getLines().size() > 0)
				{
					// line_R is not cleared here, so a direction found by an earlier response
					// stays in use when a later response has none.
					if ((ropr.getLines().get(0).getDescription() != null))
						line_R = ropr.getLines().get(0);
				}



				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isAdded()){


						LineStopSequenceFragment lineStopSequenceFragment = new LineStopSequenceFragment();

							if (line_R != null)
							{
								AlertDialog.Builder builder;

								builder = new AlertDialog.Builder(context);

								builder.setTitle("Richtung ausw\u00e4hlen");
								// Item 0 is line and item 1 is line_R, matching the cases of the
								// switch below.
								String[] types = {line.getDescription(), line_R.getDescription()};
								builder.setItems(types, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										Bundle b = new Bundle();
										b.putBoolean("isComingFromTripResult", false);
										switch (which)
										{
											case 0:
												b.putSerializable("LineInfo", line);
												lineStopSequenceFragment.setArguments(b);
												new VelocRequest(line, lineStopSequenceFragment).start();
												mainActivity.addFragment(lineStopSequenceFragment);
												break;
											case 1:
												b.putSerializable("LineInfo", line_R);
												lineStopSequenceFragment.setArguments(b);
												new VelocRequest(line_R, lineStopSequenceFragment).start();
												mainActivity.addFragment(lineStopSequenceFragment);
												break;
										}
									}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
									}
								});

								AlertDialog alert = builder.create();
								alert.show();
							}
							else
							{
								Bundle b = new Bundle();
								b.putBoolean("isComingFromTripResult", false);
								b.putSerializable("LineInfo", line);
								lineStopSequenceFragment.setArguments(b);
								new VelocRequest(line, lineStopSequenceFragment).start();
								mainActivity.addFragment(lineStopSequenceFragment);
							}
						}
					}
				});
			}

			@Override
			public void onAborted(HttpRequest request)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isAdded())
						{
							LineStopSequenceFragment lineStopSequenceFragment = new LineStopSequenceFragment();

							Bundle b = new Bundle();
							b.putBoolean("isComingFromTripResult", false);
							b.putSerializable("LineInfo", line);
							lineStopSequenceFragment.setArguments(b);
							new VelocRequest(line, lineStopSequenceFragment).start();
							mainActivity.addFragment(lineStopSequenceFragment);
						}
					}
				});
			}

			@Override
			public void onContentUpdate(HttpRequest request)
			{
			}
		});
		ropr.start();
	}




	/**
	 * Computes the map type indices, picks the configuration file and tile source for the selected
	 * type, builds every layer in a fixed order and only then starts loading the configuration.
	 * The loaded callback sets the configuration and default position and draws the first
	 * available content in the order trip, line, odv, elevator reports, parking object, saved
	 * viewport.
	 */
	private void initMap()
	{
		// Both branches read the length of the point-adding array; with 4 entries the
		// point-picking layout is netplan 0, vvs 1, hybrid 2, satellite 3 and the normal layout is
		// vvs 0, hybrid 1, satellite 2 with no netplan, while with 2 entries both layouts become
		// vvs 0 and satellite 1.
		String[] selectionArray = getResources().getStringArray(R.array.mapTypeSelectionArray_pointadding);
		if(isComingFromOdvSelection){
			netplanIndex = selectionArray.length > 2 ? 0 : -1;
			vvsMapIndex = selectionArray.length > 2 ? 1 : 0;
			hybridMapIndex = selectionArray.length > 2 ? 2 : -1;
			satelliteMapIndex = selectionArray.length > 2 ? 3 : 1;
		}
		else
		{
			netplanIndex = -1;
			vvsMapIndex = 0;
			hybridMapIndex = selectionArray.length > 2 ? 1 : -1;
			satelliteMapIndex = selectionArray.length > 2 ? 2 : 1;
		}

		// The house icon goes on alternativePointForHomeIcon when given, otherwise on odv.
		if (showHomeIcon)
		{
			if (alternativePointForHomeIcon != null)
				alternativePointForHomeIcon.setIcon(ImageHelper.getBitmap(getContext(), "singlehouse"));
			else
				odv.setIcon(ImageHelper.getBitmap(getContext(), "singlehouse"));
		}
		mapView = rootView.findViewById(R.id.map_view);
		mapView.setMapActionListener(MapFragment.this);
		mapView.setOnTouchListener(this);


		String configFile = "";

		// If the stored index matches none of the four, configFile stays empty here while the tile
		// branch below falls back to vvsMapIndex.
		if (selectedMapTypeIndex == vvsMapIndex)
		{
			configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
			if (configFile == null)
			{
				configFile = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;
			}
		}
		else if (selectedMapTypeIndex == hybridMapIndex)
		{
			configFile = AppConfig.getInstance().Map_Hybrid_Layer1_ConfigFile;
		}
		else if (selectedMapTypeIndex == satelliteMapIndex)
		{
			configFile = AppConfig.getInstance().Map_Satellite_Layer1_ConfigFile;
		}
		else if (selectedMapTypeIndex == netplanIndex)
		{
			configFile = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_ConfigFile;
		}

		// The configuration loads asynchronously; setMapConfig must run first in the callback
		// because setDefaultMapPosition and setStop read the map view's configuration and
		// mapConfig.
		final MapConfiguration netplanMapConfig = new MapConfiguration(configFile, null);
		// Tiles are scaled by 2 on screens above 300 dpi, e.g. 420 dpi gives 2 and 240 dpi gives
		// 1.
		netplanMapConfig.setTileScaleFactor(getResources().getDisplayMetrics().densityDpi > 300 ? 2f : 1f);
		netplanMapConfig.setOnConfigLoaded(new Runnable()
		{
			@Override
			public void run()
			{
								// make sure setMapConfig() is called before making any ui changes
				setMapConfig(netplanMapConfig);

				setDefaultMapPosition();

				// make sure we display ui elements on the UI thread
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isAdded())
						{
							if (tripToShow != null)
								setTrip(tripToShow);
							else if (line != null)
							{
								setLine(line);
							}
							else if (odv != null)
							{
								setStop(odv);
							}
							else if(elevatorReportsMap != null)
							{
								setElevatorReports();
							}
							else if (selectedParkingObject != null)
							{
								updateViewportAtSurroundingsZoomLevel(selectedParkingObject);
							}
							else if (currentViewPort != null)
							{
								mapView.setViewport(currentViewPort.center, currentViewPort.zoomLevel);

								if(vehicleLocationLayer != null)
								{
									vehicleLocationLayer.setViewPort(currentViewPort);
								}
							}
							if(alternativePointForHomeIcon != null && showHomeIcon)
							{
								setAlternativePointForHomeIcon(alternativePointForHomeIcon);
							}
						}
					}
				});
			}
		});
		// On a first build mapConfig is still null; when the view is rebuilt it holds the
		// previously loaded configuration, which the layers below receive until the new one is
		// set.
		mapView.setMapConfiguration(mapConfig);

		// Placeholder cache that every branch except the netplan one replaces; for netplan the
		// extended-lines layer keeps it together with an empty base URL.
		LinkedCache cache = new LinkedCache("");
		String baseUrl = "";
		String fileTyp = "";
		String extendedLinesBaseUrl = "";
		// Cache extension for the vvsMapIndex case when only the OSM base URL exists; its own base
		// URL switches it to "map".
		String cacheExtension = "osm";
		if (selectedMapTypeIndex == vvsMapIndex)
		{
			currentSelectedMapTyp = MapType.VVS;
			baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
			fileTyp = AppConfig.getInstance().Map_Layer1_Extension;
			if (baseUrl == null)
			{
				baseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
				fileTyp = AppConfig.getInstance().Map_OSM_Layer1_Extension;
			}
			else
			{
				cacheExtension = "map";
			}
			extendedLinesBaseUrl = AppConfig.getInstance().Map_Extended_Lines_Layer_BaseUrl;
			cache = new LinkedExtendedLinesMapTilesCache();
		}
		else if (selectedMapTypeIndex == hybridMapIndex)
		{
			currentSelectedMapTyp = MapType.HYBRID;
			baseUrl = AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl;
			fileTyp = AppConfig.getInstance().Map_Hybrid_Layer1_Extension;
			extendedLinesBaseUrl = AppConfig.getInstance().Map_Hybrid_Extended_Lines_Layer_BaseUrl;
			cache = new LinkedExtendedLinesHybridTilesCache();
			cacheExtension = "hyb";
		}
		else if (selectedMapTypeIndex == satelliteMapIndex)
		{
			currentSelectedMapTyp = MapType.SATTELITE;
			baseUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
			fileTyp = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
			extendedLinesBaseUrl = AppConfig.getInstance().Map_Satellite_Extended_Lines_Layer_BaseUrl;
			cache = new LinkedExtendedLinesSatTilesCache();
			cacheExtension = "sat";
		}
		else if (selectedMapTypeIndex == netplanIndex)
		{
			currentSelectedMapTyp = MapType.NETPLAN;
			baseUrl = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_BaseUrl;
			fileTyp = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_Extension;
			currentLocationButton.setVisibility(View.GONE);
			cacheExtension = "netplan";
		}
		else
		{
			selectedMapTypeIndex = vvsMapIndex;
			currentSelectedMapTyp = MapType.VVS;
			baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
			fileTyp = AppConfig.getInstance().Map_Layer1_Extension;
			if (baseUrl == null)
			{
				baseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
				fileTyp = AppConfig.getInstance().Map_OSM_Layer1_Extension;
			}
			else
			{
				cacheExtension = "map";
			}
			extendedLinesBaseUrl = AppConfig.getInstance().Map_Extended_Lines_Layer_BaseUrl;
			cache = new LinkedExtendedLinesMapTilesCache();
		}

		String extendedLinesFileTyp = "png";


		// Layers are added in this order: tiles, routes, extended lines, position, parking,
		// sharing, surroundings, interchange, passed stops, optional vehicle locations, kik.
		// switchMapType relies on tiles at 0 and extended lines at 2 when it reinserts them.
		tileLayer = new TiledLayer(getActivity(), mapView, mapConfig, baseUrl, fileTyp, true, cacheExtension, false);
		mapView.getLayers().add(tileLayer);

		routeLayer = new LineLayer(getActivity(), mapConfig);
		mapView.getLayers().add(routeLayer);

		extendedLinesLayer = new TiledLayer(context.getApplicationContext(), mapView, mapConfig, extendedLinesBaseUrl, extendedLinesFileTyp, true, cache, true);
		mapView.getLayers().add(extendedLinesLayer);

		// Extended lines follow the saved setting only on the live map, recognised by its action
		// bar title, and only when the live map is not disabled.
		if (getActivity().getResources().getString(R.string.map_fragment_actionbar_title_live_map).equalsIgnoreCase(titleForActionBar) && !isLiveMapDisabled)
		{
			extendedLinesLayer.setVisible(mapSettingManager.loadLinesEnabled());
		}
		else
		{
			extendedLinesLayer.setVisible(false);
		}

		positionLayer = new CurrentPositionLayer(getActivity(), mapConfig, 0x11ff0000, 0xffff0000, false);
		mapView.getLayers().add(positionLayer);


		parkingObjectLayer = new SJPParkingObjectLayer2(getActivity(), mapConfig, R.style.TooltipView);
		// Each interactive layer gets the listener set through setToolTipListener before the map
		// existed, and this fragment otherwise.
		if (tooltipListener == null) parkingObjectLayer.setTooltipListener(this);
		else parkingObjectLayer.setTooltipListener(tooltipListener);
		parkingObjectLayer.setMyMapView(mapView);
		parkingObjectLayer.setVisible(mapSettingManager.loadParkAndRideEnabled());

		// Parking visibility starts from the saved setting, is forced on with the selected object
		// when coming from the parking list, and is forced off for a trip, a line or point
		// selection.
		if(isComingFromParkingList)
		{
			parkingObjectLayer.setSelectedParkingObject(selectedParkingObject);
			parkingObjectLayer.setVisible(true);
		}
		else if(tripToShow != null || line != null || isComingFromOdvSelection)
		{
			parkingObjectLayer.setVisible(false);
		}
		mapView.getLayers().add(parkingObjectLayer);

		vehicleSharingLayer = new SJPVehicleSharingLayer(getActivity(), mapConfig, R.style.TooltipView, false);
		if (tooltipListener == null) vehicleSharingLayer.setTooltipListener(this);
		else vehicleSharingLayer.setTooltipListener(tooltipListener);
		vehicleSharingLayer.setMyMapView(mapView);
		vehicleSharingLayer.setProviderFilterFromSettings(mapSettingManager.loadVehicleSharingDisabledProviders());
		mapView.getLayers().add(vehicleSharingLayer);

		// For a multi departures list the sharing layer opens odv's tooltip itself, and the check
		// below keeps the layer visible even outside the live map.
		if(VehicleSharingForMultiDeparturesList)
		{
			vehicleSharingLayer.setPreOpenedTooltipForOdv(odv);
		}

		if (!getActivity().getResources().getString(R.string.map_fragment_actionbar_title_live_map).equalsIgnoreCase(titleForActionBar) || isLiveMapDisabled)
		{
			if(!VehicleSharingForMultiDeparturesList)
			{
				vehicleSharingLayer.setVisible(false);
			}
		}

		String poiClassesToDraw = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;

		surroundingsLayer = new SurroundingPointsLayer(getActivity(), mapConfig, null, poiClassesToDraw, R.style.TooltipView, false);
		surroundingsLayer.setMyMapView(mapView);
		if (tooltipListener == null) surroundingsLayer.setTooltipListener(this);
		else surroundingsLayer.setTooltipListener(tooltipListener);
		mapView.getLayers().add(surroundingsLayer);

		// Surrounding points are hidden while showing a line, a trip or a parking list selection.
		if(line != null || tripToShow != null || isComingFromParkingList)
		{
			surroundingsLayer.setVisible(false);
		}

		// In picking mode every POI category and the stops of all configured mots are shown
		// regardless of their enabled flags; otherwise only the enabled ones.
		if (!pointType.equals(""))
		{
			showAllStopsAndPois();
		}
		else
		{
			updateShownCategories();

		}

		interchangeLayer = new PointLayer(getActivity(), mapConfig, R.style.TooltipView, false);
		if (tooltipListener == null) interchangeLayer.setTooltipListener(this);
		else interchangeLayer.setTooltipListener(tooltipListener);
		interchangeLayer.setMyMapView(mapView);

		// Outside picking mode the loading dialog of this layer is suppressed; passedStopsLayer
		// and kikLayer get the same setting below.
		if (pointType == null || pointType.isEmpty())
			interchangeLayer.hideLoadingDialog = true;

		// On the interactive net plan the interchange layer works in net plan mode for long
		// presses on stations.
		if(selectedMapTypeIndex == netplanIndex)
		{
			interchangeLayer.isInteractiveNetPlan = true;
			// The plan's stations load as it opens, so the first long press on a station finds them.
			new NetPlanPointCoordinateRequest().startNetPlanPointCoordinateRequest();
		}

		mapView.getLayers().add(interchangeLayer);

		// Long presses on the map view are delivered to interchangeLayer's gesture listener.
		gestureDetector = new GestureDetector(getActivity(), interchangeLayer.getGestureListener());
		gestureDetector.setIsLongpressEnabled(true);

		mapView.setGestureDetector(gestureDetector);

		passedStopsLayer = new PointLayer(getActivity(), mapConfig, R.style.TooltipView, false);
		if (tooltipListener == null) passedStopsLayer.setTooltipListener(this);
		else passedStopsLayer.setTooltipListener(tooltipListener);

		// Passed stops are only shown from zoom level 5 on.
		passedStopsLayer.setMinVisibleZoomlevel(5);
		passedStopsLayer.setMyMapView(mapView);

		if (pointType == null || pointType.isEmpty())
			passedStopsLayer.hideLoadingDialog = true;
		mapView.getLayers().add(passedStopsLayer);


		// Collects the mot numbers of every main mot enabled in the vehicle selection settings;
		// both vehicle layer variants below filter by this list.
		ArrayList<MainMot> motLis = mapSettingManager.loadVelocMotSelectionsForMap();
		ArrayList<Integer> mots = new ArrayList<>();
		for(MainMot mot : motLis)
		{
			if(mot.enabled)
			{
				mots.addAll(mot.getMots());
			}
		}
		// With a line the vehicle layer follows that line and partial trip; without one it is only
		// created on the enabled live map, with the delay and realtime filters from the settings.
		if(line != null)
		{

			vehicleLocationLayer = new VehicleLocationLayer(getActivity(), mapConfig, R.style.TooltipView, false, line,partialTrip, mots );

			vehicleLocationLayer.setMyMapView(mapView);
			if (tooltipListener == null) vehicleLocationLayer.setTooltipListener(this);
			else vehicleLocationLayer.setTooltipListener(tooltipListener);
			mapView.getLayers().add(vehicleLocationLayer);
		}
		else
		{
			if (getActivity().getResources().getString(R.string.map_fragment_actionbar_title_live_map).equalsIgnoreCase(titleForActionBar) && !isLiveMapDisabled)
			{
				vehicleLocationLayer = new VehicleLocationLayer(getActivity(), mapConfig, R.style.TooltipView, false, null, null, mots);
				if (tooltipListener == null) vehicleLocationLayer.setTooltipListener(this);
				else vehicleLocationLayer.setTooltipListener(tooltipListener);

				vehicleLocationLayer.setMyMapView(mapView);
				// The stored filter string is parsed and multiplied by 60, e.g. "5" gives 300; a
				// non-numeric value throws NumberFormatException.
				vehicleLocationLayer.minDelayTimeForVehicleToShow = Integer.parseInt(mapSettingManager.loadVelocDelayFilter()) * 60;
				vehicleLocationLayer.showVehiclesWithoutRealtime = mapSettingManager.loadVelocShowVehicleWithoutRealtime();
				mapView.getLayers().add(vehicleLocationLayer);
			}
		}

		kikLayer = new PointLayer(getActivity(), mapConfig, R.style.TooltipView, false);
		if (tooltipListener == null) kikLayer.setTooltipListener(this);
		else kikLayer.setTooltipListener(tooltipListener);

		kikLayer.setMyMapView(mapView);

		if (pointType == null || pointType.isEmpty())
			kikLayer.hideLoadingDialog = true;


		mapView.getLayers().add(kikLayer);


		// Loading starts last so that every layer field used by the loaded callback already
		// exists.
		netplanMapConfig.startLoading(getActivity());
	}





	/**
	 * True only for the plain live map: no trip, partial trip, line or elevator reports, not
	 * picking a point and the live map not disabled. It decides whether the settings menu is
	 * inflated and whether onResume may open the settings dialog.
	 */
	private boolean mapSettingsEnabled()
	{
		return tripToShow == null && partialTrip == null &&  line == null && elevatorReportsMap == null && pointType.equals("") && isLiveMapDisabled == false;
	}

	private void setAlternativePointForHomeIcon(Odv alternativePointForHomeIcon)
	{
		surroundingsLayer.addPoint(alternativePointForHomeIcon, false);
	}

	/**
	 * Only the stops of the map's keys are drawn, each with the user stop message icon, type
	 * "stop" and the disruption tag, on kikLayer.
	 */
	protected void setElevatorReports()
	{
		for(ReportStopHolder rsh : elevatorReportsMap.keySet())
		{
			rsh.stop.setIcon(ImageHelper.getBitmap(context,"map_type_user_stop_message"));
			rsh.stop.setType("stop");
			rsh.stop.addTag("TAG_DISRUPTION");
			kikLayer.addPoint(rsh.stop).setCustomTooltipHeaderIcon(ImageHelper.getBitmap(context,"stop_small"));
		}
	}

	/**
	 * Centers on odv one zoom level below the configuration maximum for a multi departures list,
	 * leaving the point to the sharing layer's tooltip; otherwise at the maximum and adds odv to
	 * the surroundings layer. mapConfig must be set.
	 */
	protected void setStop(Odv odv)
	{
		if (VehicleSharingForMultiDeparturesList)
		{
			mapView.setViewport(odv.getCoordX(), odv.getCoordY(), mapConfig.getMaxZoomlevel() - 1);
		}
		else
		{
			mapView.setViewport(odv.getCoordX(), odv.getCoordY(), mapConfig.getMaxZoomlevel());
			surroundingsLayer.addPoint(odv, false);
		}

	}

	/**
	 * Joins every POI category with a trailing colon, e.g. two categories give "a:b:", and shows
	 * stops of all configured main mots; removeAll then clears the points already drawn under the
	 * old filters.
	 */
	public void showAllStopsAndPois()
	{

		StringBuilder categoriesToShow = new StringBuilder();
		for (PoiHierarchy category : new PoiManager(getActivity()).loadPoiHierarchies().getSubHierarchies())
		{
			categoriesToShow.append(category.getHierarchy() + ":");
		}

		surroundingsLayer.setPOIHierarchies(categoriesToShow.toString(), true);

		ArrayList<MainMot> motList = mapSettingManager.loadStopSelectionsForMap();
		ArrayList<Integer> mots = new ArrayList<>();
		for(MainMot mainMot : motList)
		{
			mots.addAll(mainMot.getMots());
		}

		surroundingsLayer.setShownStopMajorMots(mots);

		surroundingsLayer.removeAll();


	}

	/**
	 * Same as showAllStopsAndPois, but only enabled categories and enabled main mots are passed
	 * on.
	 */
	public void updateShownCategories()
	{
		StringBuilder categoriesToShow = new StringBuilder();
		for (PoiHierarchy category : new PoiManager(getActivity()).loadPoiHierarchies().getSubHierarchies())
		{
			if (category.isEnabled()) categoriesToShow.append(category.getHierarchy() + ":");
		}

		surroundingsLayer.setPOIHierarchies(categoriesToShow.toString(), true);

		ArrayList<MainMot> motList = mapSettingManager.loadStopSelectionsForMap();
		ArrayList<Integer> mots = new ArrayList<>();
		for(MainMot mainMot : motList)
		{
			if(mainMot.enabled)mots.addAll(mainMot.getMots());
		}

		surroundingsLayer.setShownStopMajorMots(mots);

		surroundingsLayer.removeAll();
	}

	/**
	 * In picking mode a long press replaces the previous temporary point with odv, saves its type
	 * and marks it "empty" and "Last_Point" so onTouch can find and remove it; outside picking
	 * mode nothing happens. Returning false is passed back to the map view.
	 */
	@Override
	public boolean onContextMenuShown(MapSurfaceView mapSurfaceView, Odv odv, double x, double y)
	{
		if (!pointType.isEmpty())
		{
			if(currentlyShowingTooltipOdv != null)
			{
				interchangeLayer.removePoint(currentlyShowingTooltipOdv);
			}
			currentlyShowingTooltipOdv = odv;
			currentOdvType = odv.getType();
			odv.setType("empty");
			odv.addTag("Last_Point");
			interchangeLayer.addPoint(odv,true);
			mapView.updateAllLayers();
			pointsOnPointLayer = interchangeLayer.getPoints();
		}

		return false;
	}


	/**
	 * Builds the push subscription listener, reads every argument and, for a line without stop
	 * sequences, requests them; the map itself is only built later in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mapSettingManager = new MapSettingsManager(getActivity());
		// The push response handler takes the stop that onTooltipClicked saved under pointType,
		// removes that value, and on HTTP 200 adds the stop to the notification stops unless one
		// with the same ID exists; other codes or a missing response show a server error dialog.
		sjpPushNotificationResponseListener = new SJPPushNotificationResponseListener()
		{
			@Override
			public void onResponse(String ID, HttpResponse response, String httpContent)
			{
				Odv stopToAdd =  (Odv)GlobalDataManager.getInstance().getGlobalValue(pointType);
				GlobalDataManager.getInstance().removeGlobalValue(pointType);
				if(stopToAdd!=null)
				{
					if ( response == null)
					{
						if(isAdded())
						showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -99));
					}
					else
					{
						int responseCode = response.getStatusLine().getStatusCode();
						if (responseCode == HttpStatus.SC_OK)
						{
							ArrayList<Odv> stopList = ProfileManager.getInstance().getNotificationStops() == null ? new ArrayList<Odv>() : ProfileManager.getInstance().getNotificationStops();
							boolean exists = false;
							for (Odv o : stopList)
							{
								if (o.getID().equals(stopToAdd.getID()))
								{
									exists = true;
									break;
								}
							}
							if (!exists)
							{
								stopList.add(stopToAdd);
								ProfileManager.getInstance().updateNotificationStops(stopList);
							}
						}
						else
						{
							if (isAdded())
							showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), responseCode));
						}
					}
					// After any response for a stored stop the fragment stack goes back twice.
					if(isAdded()){
					mainActivity.goBackOnFragmentStack();
					mainActivity.goBackOnFragmentStack();}
				}
				// The last Odv is updated even when no stop was stored, passing null in that case.
				ProfileManager.getInstance(getActivity()).updateLastOdv(stopToAdd);
			}
		};
		if (getArguments() != null)
		{

			tripToShow = (Trip) getArguments().getSerializable("Trip");
			odv = (Odv) getArguments().getSerializable("Odv");
			alternativePointForHomeIcon = (Odv) getArguments().getSerializable("alternativePointForHomeIcon");
			selectedParkingObject = (Odv) getArguments().getSerializable("SelectedParkingObject");
			// Bundle.getInt returns 0 when "TripIndex" is absent, so such a trip is titled as trip
			// 1.
			shownTripIndex = getArguments().getInt("TripIndex");
			line = (Line) getArguments().getSerializable("Line");
			if(getArguments().containsKey("ShowLineSelection"))
			{
				showLineSelection = getArguments().getBoolean("ShowLineSelection");
			}
			titleForActionBar = getArguments().getString("ActionBarTitle");
			partialTrip = (PartialTrip) getArguments().getSerializable("PartialTrip");
			isLiveMapDisabled = getArguments().getBoolean("DisableLiveMap");
			isComingFromParkingList = getArguments().getBoolean("isComingFromParkingList",false);
			VehicleSharingForMultiDeparturesList = getArguments().getBoolean("VehicleSharingForMultiDeparturesList",false);
			reportCounterMap = (HashMap<String, String>) getArguments().getSerializable("ReportCounterHashMap");
			elevatorReportsMap = (TreeMap<ReportStopHolder, ArrayList<Report>>) getArguments().getSerializable("ElevatorUserMessageStops");
			showHomeIcon = getArguments().getBoolean("ShowHomeIcon", false);

		}

		// A line without a main stop sequence is completed by LineStopsRequest; onResponseReceived
		// only handles that request type, so ROPRequest responses match no branch there.
		if(line != null && line.getMainLineStopSequence() == null)
		{
			requestLineInformations(line);
		}

		// Removing the flag here means onResume only opens the settings dialog for a flag set
		// after this fragment was created.
		GlobalDataManager.getInstance().removeGlobalValue("OPEN_MAP_SETTINGS_DIALOG");
		selectedMapTypeIndex = ProfileManager.getInstance().getAppPreferences().getInt(MAP_TYPE_SELECTION,0);
	}

	private void requestLineInformations(Line line)
	{
		new LineStopsRequest(line, false, this).start();
		new ROPRequest(line, true, this).start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
			super.onCreateOptionsMenu(menu, inflater);
			if (mapSettingsEnabled())
			{
				inflater.inflate(R.menu.live_map, menu);
				this.menu_2 = menu;
			}
	}

	/**
	 * Sets the action bar title in the order argument title, trip number, live map title; since
	 * other methods detect the live map by comparing titleForActionBar with that title, this
	 * default is what turns on live map behaviour.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (titleForActionBar != null)
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(titleForActionBar);
		}
		else if (tripToShow != null)
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.trip) + " " + (shownTripIndex+1));
		}
		else if(isComingFromOdvSelection == false)
		{
			titleForActionBar = getResources().getString(R.string.map_fragment_actionbar_title_live_map);
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(titleForActionBar);
		}
		// The layout must be inflated before initLayout, which finds every view through rootView.
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_map, container, false);

		initLayout();
		return rootView;
	}

	/**
	 * Discards unsaved changes unless "SAVE_TMP_MAP_SETTINGS" is present, then reapplies the saved
	 * lines and park-and-ride visibility to the map.
	 */
	private void onMapSettingsDialogDismissed()
	{
		if(!GlobalDataManager.getInstance().hasGlobalValue("SAVE_TMP_MAP_SETTINGS"))
		{
			mapSettingsDialog.removeTempValues();
		}
		extendedLinesLayer.setVisible(mapSettingManager.loadLinesEnabled());
		parkingObjectLayer.setVisible(mapSettingManager.loadParkAndRideEnabled());
		mapView.updateAllLayers();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.map_settings)
		{
			mapSettingsDialog = new MapSettingsDialog(context, mainActivity, new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					onMapSettingsDialogDismissed();
				}
			});
			mapSettingsDialog.show();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops vehicle polling, clears surrounding points, keeps the viewport for the next view
	 * build, and removes the map view and sharing layer from the main loop, the orientation sensor
	 * and location updates; onResume undoes each step.
	 */
	@Override
	public void onPause()
	{
		if (mapView != null)
		{
			if(vehicleLocationLayer != null)
			{
				vehicleLocationLayer.stopRequestTimer();
			}
			if (surroundingsLayer != null)
				surroundingsLayer.removeAll();
			currentViewPort = mapView.getCurrentViewPort();
			MainLoop.getInstance().removeListener(mapView);
			mapView.pauseDrawing();
			unRegisterOrientationSensor(positionLayer);
			if (vehicleSharingLayer != null)
			{
				MainLoop.getInstance().removeListener(vehicleSharingLayer);
			}
		}
		GlobalDataManager.getInstance().removeLocationListener(this);
		super.onPause();
	}

	/**
	 * Empties the external "tmp" files folder where timetable PDFs are written; listFiles can
	 * return null, hence the check.
	 */
	@Override
	public void onDestroy()
	{
		File f = new ContextWrapper(getContext().getApplicationContext()).getExternalFilesDir("tmp");
		if (f != null && f.exists())
		{
			File[] tmpFiles = f.listFiles();
			if (tmpFiles != null) for (File tmpFile : tmpFiles) tmpFile.delete();
		}
		super.onDestroy();
	}

	/**
	 * Restarts drawing, the main loop, sensor and location updates, re-centers on a selected
	 * parking object and hides the soft keyboard. It opens the settings dialog once when the flag
	 * is set and settings are allowed, and on the enabled live map with location services on it
	 * centers on the user.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (mapView != null)
		{
			if (surroundingsLayer != null)
				surroundingsLayer.resetPointIcons();
			mapView.resumeDrawing();
			MainLoop.getInstance().addListener(mapView);
			registerOrientationSensor(positionLayer);
			if (selectedParkingObject != null && parkingObjectLayer != null)
			{
				parkingObjectLayer.setSelectedParkingObject(selectedParkingObject);
				mapView.setViewport(selectedParkingObject.getCoordX(), selectedParkingObject.getCoordY(), mapView.getZoomlevel());
				parkingObjectLayer.refreshParkingObjects();
			}
			if (vehicleSharingLayer != null)
			{
				MainLoop.getInstance().addListener(vehicleSharingLayer);
			}
			View view = getActivity().getCurrentFocus();
			if (view != null)
			{
				InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			if (GlobalDataManager.getInstance().hasGlobalValue("OPEN_MAP_SETTINGS_DIALOG") && mapSettingsEnabled())
			{
				GlobalDataManager.getInstance().removeGlobalValue("OPEN_MAP_SETTINGS_DIALOG");
				mapSettingsDialog = new MapSettingsDialog(mainActivity, mainActivity, new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						onMapSettingsDialogDismissed();
					}
				});
				mapSettingsDialog.show();
			}
			GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
			if (GlobalDataManager.getInstance().locationServicesEnabled() && getActivity().getResources().getString(R.string.map_fragment_actionbar_title_live_map).equalsIgnoreCase(titleForActionBar) && !isLiveMapDisabled && !VehicleSharingForMultiDeparturesList)
			{
				zoomToCurrentLocation = true;
				centerOnCurrentPosition(true, false);
			}
		}

	}

	@Override
	public void onTooltipClicked(Tooltip tooltip)
	{
		if (pointType.isEmpty() || pointType.equalsIgnoreCase("Via"))
		{

				if (("poi_point".equals(tooltip.getOdv().getType()) || "poi_area".equals(tooltip.getOdv().getType())) && tooltip.getOdv().getAttributes().containsKey("LINK"))
				{
					String url = tooltip.getOdv().getAttributes().get("LINK");
					Intent i = new Intent(Intent.ACTION_VIEW);
					if (!url.contains("http")) url = "https://" + url;
					i.setData(Uri.parse(url));
					startActivity(i);
				}

		}
		else
		{
			interchangeLayer.removePoint(tooltip.getOdv());
            kikLayer.removePoint(tooltip.getOdv());
			// A clicked point other than the long-pressed one keeps its own type; for the
			// long-pressed one the type saved before it became "empty" is restored, and a null
			// type becomes "stop".
			if(tooltip.getOdv() != currentlyShowingTooltipOdv)
				currentOdvType = tooltip.getOdv().getType();
			if(currentOdvType == null)
				currentOdvType = "stop";
			tooltip.getOdv().setType(currentOdvType);
			GlobalDataManager.getInstance().saveGlobalValue(pointType, tooltip.getOdv());
			ProfileManager.getInstance(getActivity()).updateLastOdv(tooltip.getOdv());
			GlobalDataManager.getInstance().tryRemoveGlobalValue("CurrentLocationUsed");

			// Origin and destination return to the main fragment; a departure address first opens
			// the stop selection for that address.
			if("Destination".equalsIgnoreCase(pointType) || "Origin".equalsIgnoreCase(pointType))
				mainActivity.openMainFragmentInStack();
			else if("Departure".equalsIgnoreCase(pointType))
			{
				if("address".equalsIgnoreCase(currentOdvType))
				{
					DepartureStopSelectingFragment fragment = new DepartureStopSelectingFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("DepartureStop",tooltip.getOdv());
					bundle.putBoolean("FromMap",true);
					fragment.setArguments(bundle);
					mainActivity.addFragment(fragment);
				}
				else
				{
					mainActivity.openMainFragmentInStack();
				}
			}
			else if("STOP_FOR_EOS".equalsIgnoreCase(pointType))
			{
							((EOSPointPickerActivity) getActivity()).returnResult(tooltip.getOdv());

			}
			else if("STOP_FOR_PUSH".equalsIgnoreCase(pointType) && "stop".equals(tooltip.getOdv().getType()))
			{
				// Subscription only happens for points of type "stop"; the response listener built
				// in onCreate finishes the flow.
				SJPPushNotificationManager.getInstance().subscribeToAStop(tooltip.getOdv(), sjpPushNotificationResponseListener);
			}

		}

		// A clicked parking object is remembered so onResume can select and center on it again.
		if(tooltip.getOdv().getTags().contains("TAG_PARKING"))
		{
			selectedParkingObject = tooltip.getOdv();
		}
	}



	/**
	 * Closes every other open tooltip by clearing it on all points of the interchange, kik,
	 * surroundings, vehicle, parking and sharing layers.
	 */
	@Override
	public void onTooltipOpened(Tooltip tooltip)
	{

        ArrayList<PointLayer.InteractablePoint> allInactivePoints = new ArrayList<>();
        allInactivePoints.addAll(interchangeLayer.getPoints());
        allInactivePoints.addAll(kikLayer.getPoints());
        if(surroundingsLayer != null) allInactivePoints.addAll(surroundingsLayer.getPoints());
        if(vehicleLocationLayer != null) allInactivePoints.addAll(vehicleLocationLayer.getPoints());
        if(parkingObjectLayer != null) allInactivePoints.addAll(parkingObjectLayer.getPoints());
        if(vehicleSharingLayer != null) allInactivePoints.addAll(vehicleSharingLayer.getPoints());


        for (PointLayer.InteractablePoint p : allInactivePoints) {
            if (tooltip != p.getTooltip())
                p.setTooltip(null);
        }
	}



	/**
	 * On each finger-up, a temporary long-press point whose tooltip is closed loses its
	 * "Last_Point" tag and is removed. Returning false lets the map view handle the touch as
	 * usual.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if(pointsOnPointLayer != null)
			{
				for (PointLayer.InteractablePoint p : pointsOnPointLayer)
				{
					if (p.getPointTags().contains("Last_Point") && p.getTooltip() == null)
					{
						currentlyShowingTooltipOdv.getTags().remove("Last_Point");
						interchangeLayer.removePoint(currentlyShowingTooltipOdv);
					}
				}
			}
		}

		return false;
	}

	/**
	 * Vehicle markers update their visibility for the new zoom level.
	 */
	@Override
	public void onZoomlevelChanged(MapSurfaceView mapSurfaceView, int newZoomlevel)
	{
		Log.i("KA" , "Zoom level changed");
		if(vehicleLocationLayer != null)
		{
			vehicleLocationLayer.updateVisibility(newZoomlevel);
		}

	}





	/**
	 * Shows the array matching the picking mode with the current index preselected; a choice
	 * closes the dialog, stores the index synchronously with commit, then switches tiles on a pool
	 * thread between a progress dialog on the UI thread and a final re-centering on odv.
	 */
	protected void openMapSelectionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int selectionId = isComingFromOdvSelection ? R.array.mapTypeSelectionArray_pointadding : R.array.mapTypeSelectionArray;
		builder.setTitle(R.string.map_selection_dialog_title)
				.setSingleChoiceItems(selectionId, selectedMapTypeIndex, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (dialog != null) dialog.dismiss();
						selectedMapTypeIndex = which;
						ProfileManager.getInstance().getAppPreferences().edit().putInt(MAP_TYPE_SELECTION, which).commit();

						new AsyncTask<Void,Void,Void>()
						{
							@Override
							protected Void doInBackground(Void... voids)
							{
								if (getActivity() !=null)
								{
									mapView.pauseDrawing();
									switchMapType();
									// The new tile layers are only sized when the map view has
									// already been measured with a non-zero size.
									if (mapView.getWidth() > 0 && mapView.getHeight() > 0)
									{
										tileLayer.setSize(mapView.getWidth(), mapView.getHeight());
										extendedLinesLayer.setSize(mapView.getWidth(), mapView.getHeight());
									}
									mapView.setMapRotationEnabled(false);
									mapView.updateAllLayers();
									// After switching, the zoom level is clamped into the range of
									// the new configuration before drawing resumes.
									restrictCurrentZoomlevelToMapconfig();
									mapView.updateAllLayers();
									mapView.resumeDrawing();
								}
								return null;
							}

							@Override
							protected void onPreExecute()
							{
								super.onPreExecute();
								mainActivity.showProgressDialog();
							}

							@Override
							protected void onPostExecute(Void aVoid)
							{
								if (isAdded() && odv != null)
								{
									setStop(odv);
								}
								mainActivity.hideProgressDialog();
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}




	/**
	 * Registers each listener for the orientation sensor at game rate; a failed registration is
	 * only logged. The null check covers an explicit null passed as the varargs array.
	 */
	protected void registerOrientationSensor(SensorEventListener... listener)
	{
		if (listener == null) return;
		SensorManager sm = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		for (SensorEventListener l : listener)
		{
			if (!sm.registerListener(l, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME))
			{
				MDVLogger.d("Map", "Could not register a sensor listener! " + l.toString());
			}
		}
	}

	/**
	 * Clamps the current zoom level into the smallest and largest key of the configuration's zoom
	 * levels, e.g. keys 10 to 18 turn 20 into 18 and 5 into 10. With no zoom levels min and max
	 * throw NoSuchElementException, which is logged, and the current level is set unchanged.
	 */
	protected void restrictCurrentZoomlevelToMapconfig()
	{
		int currentZl = mapView.getZoomlevel();
		int maxZl = 0;
		int minZl = 0;
		try
		{
			minZl = Collections.min(mapView.getMapConfiguration().getZoomlevels().keySet());
			maxZl = Collections.max(mapView.getMapConfiguration().getZoomlevels().keySet());

			if (currentZl < minZl) currentZl = minZl;
			if (currentZl > maxZl) currentZl = maxZl;
		}
		catch (NoSuchElementException e)
		{
			try
			{
				Exception ex = new Exception("trouble restricting the zoom level min:" + minZl + " max:" + maxZl + " for mapConfig: " + mapView.getMapConfiguration(), e);
				MDVLogger.e("CycleMap", ex.getMessage(), ex);
			}
			catch (Exception e1)
			{
			}
		}
		mapView.setZoomlevel(currentZl);
		mapView.updateAllLayers();
	}

	/**
	 * The net plan starts at its own configured point at zoom 0 with its own borders; every other
	 * map type uses the general start point, zoom level and borders from AppConfig.
	 */
	protected void setDefaultMapPosition()
	{


		if(!currentSelectedMapTyp.equals(MapType.NETPLAN))
		{
			int initX  = AppConfig.getInstance().Map_InitX;
			int initY  = AppConfig.getInstance().Map_InitY;
			int initZoomLevel  =AppConfig.getInstance().Map_InitZoomlevel;

			mapView.setViewport(initX, initY, initZoomLevel);
			mapView.mapBorders = AppConfig.getInstance().Map_Layer1_MapBorders;

		}
		else
		{
			int initX  = AppConfig.getInstance().Map_Interactive_Netplan_InitX;
			int initY  = AppConfig.getInstance().Map_Interactive_Netplan_InitY;
			int initZoomLevel  = 0;

			mapView.setViewport(initX, initY, initZoomLevel);

			mapView.mapBorders = AppConfig.getInstance().Map_Interactive_Netplan_MapBorders;

		}

	}

	protected  void setMapConfig(MapConfiguration netplanMapConfig)
	{
		mapConfig = netplanMapConfig;
		mapView.setMapConfiguration(netplanMapConfig);
	}

	/**
	 * Clears the kik, route and interchange layers before redrawing; with odv it centers there at
	 * the interchange zoom level, otherwise it zooms to the whole line only when a main stop
	 * sequence exists.
	 */
	public void setLine(Line line)
	{

		kikLayer.removeAll();
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		if (!addLine(line)) Toast.makeText(getActivity(), I18n.get("MapRouteCouldNotBeDisplayed"), Toast.LENGTH_LONG).show();
        if(odv != null) {
			int defaultZoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			mapView.setViewport(odv.getCoordX(), odv.getCoordY(), defaultZoomLevel);


        }
        else
        {
             if (line.getMainLineStopSequence() != null)
                mapView.zoomToLine(line);
        }
	}

	/**
	 * Before the map exists the listener is only stored and initMap applies it to each layer it
	 * creates; afterwards it is set directly on every layer of the map view.
	 */
	public void setToolTipListener(TooltipListener listener)
	{
		if (mapView == null) this.tooltipListener = listener;
		else
		{
			for (RotatableLayer layer : mapView.getLayers())
			{
				layer.setTooltipListener(listener);
			}
		}
	}

	/**
	 * Clears all four content layers before drawing; a false result from addTrip shows a toast,
	 * and the map then centers on odv when given or zooms to the whole route.
	 */
	public void setTrip(Trip trip)
	{
		kikLayer.removeAll();
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		passedStopsLayer.removeAll();
		if (!addTrip(trip)) Toast.makeText(getActivity(), I18n.get("MapRouteCouldNotBeDisplayed"), Toast.LENGTH_LONG).show();
        if(odv != null)
        {
            setStop(odv);
        }
        else
            mapView.zoomToRoute(trip);
	}

	public void setViewport(Odv odv)
	{
		mapView.setViewport(odv);
	}

	/**
	 * Returns the map view's result; centerOnCurrentPosition treats false as a position outside
	 * the map area.
	 */
	public boolean setViewport(double lon, double lat)
	{
		return mapView.setViewport(lon,lat);
	}

	/**
	 * Runs on the background thread of the map type dialog: it loads the configuration for the
	 * chosen index, removes both old tile layers with their caches, creates new ones for the
	 * chosen type and gives every other layer the new configuration. An invalid configuration only
	 * posts a toast; the switch still goes on.
	 */
	protected void switchMapType()
	{
		MapConfiguration mapConfig = mainActivity.getMapConfig(selectedMapTypeIndex, isComingFromOdvSelection);
		this.mapConfig = mapConfig;
		if (mapConfig == null || mapConfig.getZoomlevels().size() == 0)
		{
			mapView.post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(getActivity(), "No valid map config!", Toast.LENGTH_SHORT).show();
				}
			});
		}




		if (tileLayer != null)
		{
			tileLayer.setVisible(false);
			mapView.removeLayer(tileLayer);
			tileLayer.reset();
			tileLayer.removeCaches();
			tileLayer = null;
		}

		if (extendedLinesLayer != null)
		{
			extendedLinesLayer.setVisible(false);
			mapView.removeLayer(extendedLinesLayer);
			extendedLinesLayer.reset();
			extendedLinesLayer.removeCaches();
			extendedLinesLayer = null;
		}

		mapView.setMapConfiguration(this.mapConfig);

        String baseUrl = "";
        String extensionTyp = "";
		LinkedCache cache = new LinkedCache("");
        String tileTyp="";
        String extendedLinesBaseUrl = "";
        String extendedLinestileTyp = "png";

        if (selectedMapTypeIndex == vvsMapIndex)
        {
	        // The previous type is recorded first so that leaving the net plan, whose coordinates
	        // differ, resets the map to the default position.
	        lastSelectedMapType = currentSelectedMapTyp;

	        currentSelectedMapTyp = MapType.VVS;
			baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
            extensionTyp = AppConfig.getInstance().Map_Layer1_Extension;
            if (baseUrl == null)
            {
                baseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
                extensionTyp = AppConfig.getInstance().Map_OSM_Layer1_Extension;
                tileTyp ="osm";
            }
            else
            {
                tileTyp ="map";
            }
            extendedLinesBaseUrl = AppConfig.getInstance().Map_Extended_Lines_Layer_BaseUrl;


	        cache = new LinkedExtendedLinesMapTilesCache();
	        // Leaving the net plan also ends net plan mode on the interchange layer; the location
	        // button visibility changes on the UI thread.
	        interchangeLayer.isInteractiveNetPlan = false;
			
	        if(lastSelectedMapType.equals(MapType.NETPLAN))
	        {
		        setDefaultMapPosition();
			}

	        getActivity().runOnUiThread(new Runnable()
	        {
		        @Override
		        public void run()
		        {
			        if(isAdded())
			        currentLocationButton.setVisibility(View.VISIBLE);
		        }
	        });
        }
        else if (selectedMapTypeIndex == hybridMapIndex)
        {
			lastSelectedMapType = currentSelectedMapTyp;
            currentSelectedMapTyp = MapType.HYBRID;
            baseUrl = AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl;
            extensionTyp = AppConfig.getInstance().Map_Hybrid_Layer1_Extension;
            extendedLinesBaseUrl = AppConfig.getInstance().Map_Hybrid_Extended_Lines_Layer_BaseUrl;
            cache = new LinkedExtendedLinesHybridTilesCache();
			interchangeLayer.isInteractiveNetPlan = false;
	        if(lastSelectedMapType.equals(MapType.NETPLAN))
	        {
				setDefaultMapPosition();
			}
			
	        getActivity().runOnUiThread(new Runnable()
	        {
				@Override
				public void run()
				{
					if(isAdded())
					currentLocationButton.setVisibility(View.VISIBLE);
				}
	        });
            tileTyp ="hyb";
        }
        else if (selectedMapTypeIndex == satelliteMapIndex)
        {
			lastSelectedMapType = currentSelectedMapTyp;
            currentSelectedMapTyp = MapType.SATTELITE;
            baseUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
            extensionTyp = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
            extendedLinesBaseUrl = AppConfig.getInstance().Map_Satellite_Extended_Lines_Layer_BaseUrl;
            cache = new LinkedExtendedLinesSatTilesCache();
			interchangeLayer.isInteractiveNetPlan = false;
	        if(lastSelectedMapType.equals(MapType.NETPLAN))
	        {
				setDefaultMapPosition();
			}
	        getActivity().runOnUiThread(new Runnable()
	        {
				@Override
				public void run()
				{
					if(isAdded())
					currentLocationButton.setVisibility(View.VISIBLE);
				}
	        });
            tileTyp ="sat";
        }
        else if (selectedMapTypeIndex == netplanIndex)
		{
			lastSelectedMapType = currentSelectedMapTyp;
			currentSelectedMapTyp = MapType.NETPLAN;
			baseUrl = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_BaseUrl;
			extensionTyp = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_Extension;
			interchangeLayer.isInteractiveNetPlan = true;
			// Entering the net plan reloads the station coordinates, jumps to its start point at
			// zoom 0 and hides the location button.
			new NetPlanPointCoordinateRequest().startNetPlanPointCoordinateRequest();

			int initX  = AppConfig.getInstance().Map_Interactive_Netplan_InitX;
			int initY  = AppConfig.getInstance().Map_Interactive_Netplan_InitY;
			int initZoomLevel  = 0;

			mapView.setViewport(initX, initY, initZoomLevel);
			mapView.mapBorders = AppConfig.getInstance().Map_Interactive_Netplan_MapBorders;


			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(isAdded())
					currentLocationButton.setVisibility(View.GONE);
				}
			});

			tileTyp ="netplan";
		}


        tileLayer = new TiledLayer(getActivity(), mapView, mapConfig, baseUrl, extensionTyp, true, tileTyp, true);
        extendedLinesLayer = new  TiledLayer(getActivity(), mapView, mapConfig, extendedLinesBaseUrl, extendedLinestileTyp, true, cache, true);
		extendedLinesLayer.setVisible(mapSettingManager.loadLinesEnabled());

        if (mapView.hasLayers())
		{
			// After both old layers were removed, inserting at 0 and then at 2 restores the
			// initMap order of tiles, routes and extended lines.
			mapView.addLayer(0, tileLayer);
			mapView.addLayer(2, extendedLinesLayer);
		}
		else
		{
			mapView.addLayer(tileLayer);
			mapView.addLayer(extendedLinesLayer);
		}

		int height = mapView.getHeight();
		int width = mapView.getWidth();

		// The extended-lines layer is skipped because it was just built with the new
		// configuration; every layer rotates around the view center, e.g. 1080 by 1920 gives 540
		// and 960.
		for (RotatableLayer layer : mapView.getLayers())
		{
			if(layer != extendedLinesLayer)
			{
				layer.setMapConfig(mapConfig);
			}
			layer.setRotationCenter(width / 2, height / 2);
		}


	}


	protected void unRegisterOrientationSensor(SensorEventListener... listener)
	{
		if (listener == null) return;
		SensorManager sm = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		for (SensorEventListener l : listener)
		{
			sm.unregisterListener(l);
		}
	}


	/**
	 * These three helpers center on the Odv at a configured zoom level and return whether the map
	 * view accepted the viewport.
	 */
	public boolean updateViewportAtCurrentPosZoomLevel(Odv odv)
	{
		int zoomLevel = AppConfig.getInstance().Map_CurrentPos_ZoomLevel;
		return mapView.setViewport(odv.getCoordX(), odv.getCoordY(), zoomLevel);
	}
	public boolean updateViewportAtSurroundingsZoomLevel(Odv odv)
	{
		int zoomLevel = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
		return mapView.setViewport(odv.getCoordX(), odv.getCoordY(), zoomLevel);
	}

	public  boolean updateViewportAndZoomToOdv(Odv odv){
		int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelCenteredOdv;
		return mapView.setViewport(odv.getCoordX(), odv.getCoordY(), zoomLevel);

	}


	
	/**
	 * Aborted line requests only close the progress dialog.
	 */
	@Override
	public void onAborted(HttpRequest request)
	{
		mainActivity.hideProgressDialog();

	}

	/**
	 * Builds the line's stop sequences from every returned main sequence, names the line after its
	 * main sequence when unnamed, and counts disruption reports per stop. Each report stores its
	 * rating plus one under the ID of its first referenced stop, e.g. rating 2 gives "3", and a
	 * later report for the same stop replaces the earlier value.
	 */
	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if(request instanceof LineStopsRequest)
		{
			LineStopsRequest lsr = (LineStopsRequest) request;
			if(isAdded() && lsr.getLines().size() > 0)
			{
					ArrayList<LineStopSequence> lss = new ArrayList<>();
					for (Line l : lsr.getLines())
					{
						if (l.getMainLineStopSequence() != null)
							lss.add(l.getMainLineStopSequence());
					}
					line.setLineStopSequence(lss);
					if (line.getName() == null)
						line.setName(line.getMainLineStopSequence().getLineName());

					ArrayList<Report> reports = GlobalDataManager.getInstance().getDisruptionReportsForLine(line);

					for (Report r : reports)
					{
						Odv stop = r.getReferencedStops().get(0);

						if (reportCounterMap == null)
							reportCounterMap = new HashMap<>();
						reportCounterMap.put(stop.getID(), r.getRating()+1+ "");
					}
					// Before its configuration has loaded the map has no layers yet; the loaded configuration draws the line.
					if (mapConfig != null) setLine(line);
			}
			mainActivity.hideProgressDialog();
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{

	}



	@Override
	public void onCancel(DialogInterface dialog)
	{

	}

	/**
	 * Reacts only while the one-shot flag is set, clearing it before centering so repeated updates
	 * do not re-center.
	 */
	@Override
	public void onNewCurrentOdv(Odv currentOdv) {
		if (zoomToCurrentLocation){
			zoomToCurrentLocation = false;
			centerOnCurrentPosition(true,false);
		}
	}

	/**
	 * Location updates stopping, for any error, only closes the progress dialog.
	 */
	@Override
	public void onUpdatesStopped(final GlobalDataManager.CurrentOdvListener.LocationErrors errors) {
	        mainActivity.hideProgressDialog();
	}

	@Override
	public void onAvailableLevelsUpdated(View view, ArrayList<Integer> availableLevels)
	{

	}
}
