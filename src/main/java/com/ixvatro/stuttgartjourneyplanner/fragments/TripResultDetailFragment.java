/*
 * Shows one journey from a list of search results as a stack of per-leg rows, and lets the user
 * step through the other results, expand a leg's passed stops, shift a transfer earlier or later,
 * and open maps, stop details, tickets and settings. onCreate reads the result list, the chosen
 * trip and the date from the arguments and the global store; onCreateView binds the header and
 * calls initTripDetails, which clears and redraws the whole leg container. Navigation, shifting,
 * resetting and each new interchange answer all end in another initTripDetails call. Request
 * callbacks may arrive off the UI thread, so view changes are posted with runOnUiThread and
 * guarded by getActivity or isAdded checks. When disability options are on, access data for
 * station entrances, exits and transfers is fetched for train-related legs and kept in
 * interChangeInfos, from which the redraw adds access rows.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.InterchangeInfo;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.interchange.InterchangeRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.http.veloc.VelocRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.UserMessagesCreateFragment;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;
import com.ixvatro.stuttgartjourneyplanner.utils.NoteHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPInfoHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPSharingManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPViewFactory;
import com.ixvatro.stuttgartjourneyplanner.views.LayoutedTextView;
import com.ixvatro.stuttgartjourneyplanner.views.SJPTicketingCustomizer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for its own line-stop, ROP and stop-finder requests through IHttpListener,
 * and for the shared TripHelper from the global store, whose delivered trips it appends to the
 * result list.
 */
public class TripResultDetailFragment extends SJPFragment implements IHttpListener, TripHelper.TripListenerListener {

	static final String TAG_DATE_PICKER = "DATE_PICKER";

	/**
	 * Stop-list container of the leg last toggled in showPartialLineStops; the line-stops response
	 * uses the container stored in lineStopsLayouts for its own request instead of this field.
	 */
	protected LinearLayout partialTripStopsMainLayout;
	/**
	 * Progress view of the leg last toggled, set together with partialTripStopsMainLayout.
	 */
	protected View pleaseWaitProgress;
	private ArrayList<Note> generalNotes;
	
	private boolean useVisuallyImpairedStops;
	
	private List<Note> notes;
	
	/**
	 * From the arguments; when true, refreshes search again at the stored tripDate, otherwise at
	 * the current time.
	 */
	private boolean didUpdateDate;
	
	/**
	 * TripHelper shared through the global store; onCreate makes this fragment its listener and
	 * refreshTripResults hands it over to the new results fragment.
	 */
	private TripHelper tripHelper;

	private LinearLayout settingsPreviewLayout;
	private LinearLayout takeBikePreviewLayout;
	private LinearLayout avoidClimbingPreviewLayout;
	private TextView disabilityAccessRoutingPreview;

	/**
	 * Position of selectedTrip in tripResults; set in initLayout, moved by the previous and next
	 * buttons, and used by resetShiftedTrips to pick the matching backup copy.
	 */
	int selectedTripIndex;

	private Date tripDate;

	/**
	 * Result list read from the global store under "TripList"; shifting replaces entries in place
	 * and resetting refills it from backup copies.
	 */
	private List<Trip> tripResults;
	/**
	 * Unshifted results, reloaded from the global store on every onResume; resetShiftedTrips
	 * copies each entry back into tripResults.
	 */
	private ArrayList<Trip> backupTripResults = new ArrayList<Trip>();
	/**
	 * Vehicle positions handed to every passed-stop row; cleared each time a leg's stops are
	 * expanded.
	 */
	private final ArrayList<VehiclePositionOnLayout> vehiclesPositions = new ArrayList<>();
		
	private TextView originHeaderText;
	private TextView dateHeaderText;
	private TextView viaHeaderText;
	private TextView tripMotPreview;
	private TextView walkSpeedPreview;
	private TextView walkTimePreview;
	private TextView tripTypePreview;
	
	private Odv origin;
	private Odv destination;
	private ViaPoint viaPoint;
	
	private ImageView nextTripButton;
	private ImageView prevTripButton;
	
	private ImageView refreshButton;
	
	/**
	 * The trip that initTripDetails draws; click handlers read it at click time, so it must be
	 * replaced before a redraw.
	 */
	private Trip selectedTrip;
	private LinearLayout intermissionHeaderLayout;
	private LinearLayout viaHeaderLayout;
	LayoutInflater inflater;
	private TextView intermissionHeaderText;
	private TextView settingsTitle;
	private LinearLayout headerButtonsLayout;
	private RelativeLayout mapButton;
	
	private Button ticketButton;

	/**
	 * Copies of the selectedTrip legs that take part in interchange lookups, in trip order; a
	 * leg's position here decides whether it needs an ENTRANCE, EXIT or NORMAL lookup.
	 */
	private ArrayList<PartialTrip> currentPartialTrips;

	/**
	 * Interchange requests started for the current trip; aborted when the user moves to another
	 * result.
	 */
	private ArrayList<InterchangeRequest> ongoingInterchangeRequests;
	/**
	 * Raised for each started interchange request and lowered on each answer or abort;
	 * requestInterchangeInfos sets it back to zero.
	 */
	private int openInterchangeRequests;
	/**
	 * Interchange answers for the current trip in arrival order; getInterchangeInfo scans it and
	 * takes the first match.
	 */
	public ArrayList<InterchangeInfo> interChangeInfos;
	/**
	 * From the arguments; when true, the title reads first trip for index 0 and last trip
	 * otherwise, instead of a numbered title.
	 */
	private Boolean isFirstLastTrip;
	private TextView destinationHeaderText;
		
	private View rootView;
	/**
	 * Read in onCreateView from the "showDisabilityAccessOptions" preference, with the app config
	 * as default; gates every interchange request.
	 */
	private boolean showDisabilityOptions;
		
	/**
	 * Aborts every running interchange request and drops all stored answers, so the next trip
	 * starts without access data; openInterchangeRequests is left to the request callbacks.
	 */
	private void abortOngoingInterchangeRequests() {
		for (InterchangeRequest request : ongoingInterchangeRequests){
			request.abort();
		}
		ongoingInterchangeRequests.clear();
		interChangeInfos.clear();
	}
	
	/**
	 * Appends a loading placeholder row, inflated from its layout, to the given container.
	 */
	protected void addLoadingView(LinearLayout detailsMainLayout, final PartialTrip pt) {
		View routingLoadingRow = inflater.inflate(R.layout.routing_details_loading_row, null);
		detailsMainLayout.addView(routingLoadingRow);
	}
	
	private void addOccupancyNoteView(LinearLayout detailsMainLayout,
            ArrayList<Report> disruptionInfoReports2, final PartialTrip pt) {
		// Same preference key that addNoteView reads for its user-report mode; both default to
		// off.
		final String SHOW_USER_REPORTS_IN_TRIP_RESULTS_PREFERENCE = "SHOW_USER_REPORTS_IN_TRIP_RESULTS";
		
	    // Nothing is added unless the user turned on user reports in trip results.
	    if (ProfileManager.getInstance().getAppPreferences().getBoolean(SHOW_USER_REPORTS_IN_TRIP_RESULTS_PREFERENCE,false)){
            
	        NoteHelper noteHelper = new NoteHelper(inflater, context);
	        View occupancyView = noteHelper.getOccupancyView(disruptionInfoReports2);
            
            // A tap opens the info list for this leg, passed as a serializable argument.
            occupancyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    MasterInfoListFragment fragment = new MasterInfoListFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("PartialTrip", pt);        
                    fragment.setArguments(args);
                    mainActivity.addFragment(fragment);
                
                }
            });
            
            detailsMainLayout.addView(occupancyView);
	    }
	    
    }

    /**
     * Adds one info row for a leg in one of three modes: booking (note ignored), user report (note
     * ignored) or a normal note. The row is added to the container before its content is chosen,
     * which is why the user-report mode removes it again when its preference is off. Text is only
     * set when a mode produced one; otherwise the layout's own text stays.
     */
    protected void addNoteView(LinearLayout detailsMainLayout, Note note, final PartialTrip pt,
	        boolean booking, boolean userReport) {
	    
	    View detailsRow = inflater.inflate(R.layout.routing_details_info_row, null);
        detailsMainLayout.addView(detailsRow);
        
		TextView detailsRowContent = (TextView) detailsRow.findViewById(R.id.details_row_content);
		String text = null;
		
		ImageView icon = (ImageView) detailsRow.findViewById(R.id.details_row_content_icon);
		
		Bitmap bitmap = null;
		if (booking){
			text = getResources().getString(R.string.rufttaxi_online_booking);
			// Needs getBookingInfo to be non-null; initTripDetails only calls this mode after
			// checking that.
			final String link = new String(pt.getBookingInfo().getBookingLink());
			detailsRow.setOnClickListener(new OnClickListener() {
				 
		            @Override
		            public void onClick(View v) {
		            	Intent startIntent = new Intent ("android.intent.action.VIEW").setData(Uri.parse(link));
		                // startActivity throws when no app can handle the link; the catch then
		                // picks one of three not-installed messages by looking for substrings in
		                // the link.
		                try {
		                startActivity(startIntent);

		                }
		                catch (Exception e) {
	                	if (link.contains("schorndorf"))
	                		showInformationDialog(getResources().getString(R.string.required_app_schorndorf_not_installed));
	                	else if (link.contains("ataustrosoftmobilebookingschlienz"))
	                		showInformationDialog(getResources().getString(R.string.required_app_sshuttle_not_installed));
	                	else
	                		showInformationDialog(getResources().getString(R.string.required_app_not_installed));
	                
			              
		                }
		            }
			});
			
			
		}else{
		    if (userReport){
		        
		        // When the preference is off the row already added above is removed, so the
		        // caller's separator is the only trace left.
		        if (ProfileManager.getInstance().getAppPreferences().getBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS",false)){
    	            text = getResources().getString(R.string.user_messages_trip_detail_disruption);
    	            bitmap = ImageHelper.getBitmap(context, "icon_tripview_user_message");
    	            
    	            icon.setImageBitmap(bitmap);
                    icon.setVisibility(View.VISIBLE);
    	            
    	            detailsRow.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            
                            MasterInfoListFragment fragment = new MasterInfoListFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("PartialTrip", pt);        
                            fragment.setArguments(args);
                            mainActivity.addFragment(fragment);
                        }
                    });
		        } else {
		            detailsMainLayout.removeView(detailsRow);
		        }
		        
		    }else{
		        // The icon name chosen for this note on the details screen also picks the title:
		        // the disruption icon gives the disruption title, any other icon the general info
		        // title; with no icon name neither title nor icon is set.
		        String iconString = SJPInfoHelper.iconForNoteInLocation(note, SJPInfoHelper.SJP_TRIP_RESULT_DETAILS_SCREEN);
                if (iconString != null){
                    bitmap = ImageHelper.getBitmap(context, iconString);
                    if ("icon_tripview_disruption".equalsIgnoreCase(iconString)){
                        text = getResources().getString(R.string.trip_disruption_title);
                    }else{
                        text = getResources().getString(R.string.trip_info_title);
                    }
                }
                if (bitmap != null){
                    icon.setImageBitmap(bitmap);
                    icon.setVisibility(View.VISIBLE);
                }
    
                detailsRow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every normal note row opens the same info list for the leg, whichever
                        // note it shows.
                        onTripInfoClicked(pt);
                    }
                });
         
		    }
			
		}
		if (text != null){
		    detailsRowContent.setText(text);
		}
	}

	/**
	 * Builds a stop row. With a prefix (the departure or arrival label) it shows planned time,
	 * name, platform and a delay or cancelled marker; with a null prefix it shows only the
	 * indented name and platform. Every tap target on the row leads to onStopRowClicked for the
	 * same stop and leg.
	 */
	protected void addOdvView(LinearLayout detailsMainLayout, final Odv odv, String prefix, PartialTrip pt) {
		Calendar cal = Calendar.getInstance();
		boolean actualTimeNotEqualsPlannedTime = false;
		// Compares the raw millisecond values, so any difference, even a few seconds, counts as a
		// changed time.
		if (odv.getPlannedTime() != odv.getRealTime()){
			actualTimeNotEqualsPlannedTime = true;
		}
		boolean cancelledTrain = false;
		// The first passed stop decides whether the whole leg is shown as cancelled: its real time
		// must lie exactly -9999 minutes from the planned time after truncating division, e.g. a
		// difference of -599,940,000 ms gives -9999.
		if (pt.getPassedStops().size() != 0){
            final Odv firstCancelledStop = pt.getPassedStops().get(0);
            long delay = firstCancelledStop.getRealTime() - firstCancelledStop.getPlannedTime();
            long realDelayMinutes = delay / 60000;
            if ((realDelayMinutes) == -9999){
                cancelledTrain = true;
            }
		}
		cal.setTimeInMillis(odv.getPlannedTime());
		View detailsRow = inflater.inflate(R.layout.routing_details_row, null);
		detailsMainLayout.addView(detailsRow);
		TextView detailsRowContent = (TextView) detailsRow.findViewById(R.id.details_row_content);
		TextView detailsRowPlatform = (TextView) detailsRow.findViewById(R.id.details_row_platform);
		TextView detailsRowDelay = (TextView) detailsRow.findViewById(R.id.details_row_delay_content);
		TextView detailsRowDestinationTowards = (TextView) detailsRow.findViewById(R.id.details_row_from_to);
		HorizontalScrollView detailsRowContentScroll = (HorizontalScrollView) detailsRow.findViewById(R.id.details_row_content_scroll);
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String text = "" + sdf.format(cal.getTime());
		
		// Legs with mot 107 and rows without a prefix show no time text.
		if (pt.getMot() == 107 || prefix == null)
			text = "";
		
		String platform = null;
		
		platform = odv.getPlatformString();
		
		if (prefix != null){
			detailsRowContent.setText(text + " " + odv.getNameWithoutPlatform());
			if (platform != null) {
				detailsRowPlatform.setText(platform);
				// The mere presence of the "platformChange" attribute key, whatever its value,
				// colours the platform text.
				if (odv.getAttributes().containsKey("platformChange"))
					detailsRowPlatform.setTextColor(getResources().getColor(R.color.platform_change_color));
			}
			
			if (cancelledTrain){
			    detailsRowDelay.setText(R.string.canceled);
			    detailsRowDelay.setVisibility(View.VISIBLE);
			} else if (actualTimeNotEqualsPlannedTime && pt.isRealtimeMonitored()){
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(odv.getRealTime());
				final int stopTime = calendar.get(Calendar.DAY_OF_MONTH);
				final int currentTime = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				final String realTime = ""+sdf.format(calendar.getTime());
				// Only the day of month is compared with today's: on a match the delay label
				// follows the time, otherwise the full date, e.g. a real time on the 3rd seen on
				// the 2nd shows "HH:mm dd.MM.yyyy".
				if (currentTime == stopTime)
					detailsRowDelay.setText(realTime + " " +getString(R.string.delayText));
				else
					detailsRowDelay.setText(realTime + " " + new SimpleDateFormat("dd.MM.yyyy").format(calendar.getTime()));
				
				detailsRowDelay.setVisibility(View.VISIBLE);
			}
			detailsRowDestinationTowards.setText(prefix);
			detailsRowDestinationTowards.setVisibility(View.VISIBLE);
		}else{
			// Rows without a prefix get a 15 dp left indent instead of a time.
			detailsRowContent.setPadding(dpToPx(15), 0, 0, 0);
			detailsRowContent.setText(odv.getNameWithoutPlatform());
			if (platform != null){
				detailsRowPlatform.setText(platform);
				if (odv.getAttributes().containsKey("platformChange"))
					detailsRowPlatform.setTextColor(getResources().getColor(R.color.platform_change_color));
			}
		}
		
		String type = odv.getType();
		Bitmap typeBitmap;
		typeBitmap = ImageHelper.getBitmap(getActivity(), type);
		
		
		// Clears the layout's compound drawables when there is no image for the stop type or the
		// leg has mot 107.
		if (typeBitmap == null || pt.getMot() == 107){
			detailsRowContent.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		}
		
		detailsRowContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onStopRowClicked(odv, pt);
			}
		});
		
		detailsRowContentScroll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onStopRowClicked(odv, pt);
			}
		});
		
		// Taps inside the horizontal scroll view are also caught by a gesture detector fed from
		// its touch listener; a single tap-up opens the stop.
		final GestureDetector gd = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener(){
		    public boolean onDown(MotionEvent e){
		        return false;
		    }

		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		        return false;
		    }
		    public void onLongPress(MotionEvent e){

		    }
		    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
		        return false;
		    }
		    public void onShowPress(MotionEvent e){

		    }
		    public boolean onSingleTapUp(MotionEvent e){
		    	onStopRowClicked(odv, pt);
		        return false;
		    }   
		});
		
		View.OnTouchListener touchListener = new View.OnTouchListener() {
		    public boolean onTouch(View v, final MotionEvent event){
		        gd.onTouchEvent(event);
		        // Returning false leaves the event to the scroll view itself, so scrolling keeps
		        // working.
		        return false;
		    }
		};
		
		detailsRowContentScroll.setOnTouchListener(touchListener);
		detailsRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onStopRowClicked(odv, pt);
			}
		});
	}

	/**
	 * Adds the accessibility row for a leg's entrance, exit or transfer from the matching stored
	 * interchange answer. The title depends on icType, on whether every path is stairs and on
	 * whether a level path exists; icons show the kinds of access found.
	 */
	protected void addDisabilityAccessView(final LinearLayout detailsMainLayout, final PartialTrip pt, final InterchangeRequest.InterchangeType icType) {
		final InterchangeInfo ii = getInterchangeInfo(pt,icType);
		ArrayList<InterchangeRequest.InterchangeAccessType> interchangeAccessTypes = getInterchangeAccessTypes(ii);
		
		//If interchangeinfo is not found dont display
		if (!interchangeAccessTypes.isEmpty()) {
			// INTERCHANGENOTFOUND is only ever the sole entry, returned for an answer that is not
			// initialized, so no row is drawn for it.
			if(interchangeAccessTypes.get(0).equals(InterchangeRequest.InterchangeAccessType.INTERCHANGENOTFOUND))
				return;
		}
		View disabilityAccessRow = inflater.inflate(R.layout.routing_disability_access_row, null);
		disabilityAccessRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The live map opens only for an initialized answer whose origin, or else
				// destination, exists and has coordinates other than -1.
				if(ii.isInitialized()){
					Odv location = null;
					if (ii.getOrigin() != null)
						location = ii.getOrigin();
					else 
						location = ii.getDestination();
					
					if (location == null || location.getCoordX() == -1 || location.getCoordY() == -1)
						return;
					
					// Converts the stored coordinate to WGS84 decimal degrees; the live map
					// receives Y before X, together with the stop's global id.
					CoordinateTransformer coordinateTransformer = new CoordinateTransformer("NBWT", "WGS84[DD.ddddd]");
					Coordinate nbwtCoordinate = new Coordinate(location.getCoordX(),location.getCoordY());
					Coordinate wgsCoordinate = coordinateTransformer.transformCoordinate(nbwtCoordinate);
					
					mainActivity.openLiveMapWebView(location.getAdditionalStopInformation().globalId,wgsCoordinate.getY(),wgsCoordinate.getX());
				}
			}
		});
		TextView disabilityAccessTitle = (TextView) disabilityAccessRow.findViewById(R.id.disability_access_titel);
		ImageView elevatorIcon = (ImageView) disabilityAccessRow.findViewById(R.id.disability_access_elevator_icon);
		ImageView escalatorIcon = (ImageView) disabilityAccessRow.findViewById(R.id.disability_access_escalator_icon);
		ImageView rampIcon = (ImageView) disabilityAccessRow.findViewById(R.id.disability_access_ramp_icon);
		ImageView levelIcon = (ImageView) disabilityAccessRow.findViewById(R.id.disability_access_level_icon);
		// True when every entry is STAIRS, and also for an empty list; the empty case is handled
		// first below.
		boolean allStairs = true;
		for(InterchangeRequest.InterchangeAccessType interchangeaccesstype : interchangeAccessTypes){
			if(interchangeaccesstype != InterchangeRequest.InterchangeAccessType.STAIRS) {
				allStairs = false;
			}
		}
		// An empty list means the answer had no usable foot paths, shown as a not-modelled text
		// for exits or for everything else.
		if (interchangeAccessTypes.isEmpty()){
			if(icType == InterchangeRequest.InterchangeType.EXIT)
				disabilityAccessTitle.setText(R.string.disabilityAccess_exit_not_modeled);
			else
				disabilityAccessTitle.setText(R.string.disabilityAccess_not_modeled);
		}else {
			if (icType == InterchangeRequest.InterchangeType.ENTRANCE) {
				if (!allStairs) {
					if(interchangeAccessTypes.contains(InterchangeRequest.InterchangeAccessType.LEVEL))
						disabilityAccessTitle.setText(R.string.disabilityAccess_entrance_level);
					else
						disabilityAccessTitle.setText(R.string.disabilityAccess_entrance);
				} else {
					disabilityAccessTitle.setText(R.string.disabilityAccess_entrance_none);
				}
			} else if (icType == InterchangeRequest.InterchangeType.EXIT) {
				if (!allStairs) {
					if(interchangeAccessTypes.contains(InterchangeRequest.InterchangeAccessType.LEVEL))
						disabilityAccessTitle.setText(R.string.disabilityAccess_exit_level);
					else
						disabilityAccessTitle.setText(R.string.disabilityAccess_exit);
				} else {
					disabilityAccessTitle.setText(R.string.disabilityAccess_exit_none);
				}
			} else {
				if (!allStairs) {
					if(interchangeAccessTypes.contains(InterchangeRequest.InterchangeAccessType.LEVEL))
						disabilityAccessTitle.setText(R.string.disabilityAccess_entrance_level);
					else
						disabilityAccessTitle.setText(R.string.disabilityAccess_interchange);
				} else {
					disabilityAccessTitle.setText(R.string.disabilityAccess_entrance_none);
				}
			}
			// A level path shows only the level icon; the other icons are set only when there is
			// no level path and not all paths are stairs. Example: [STAIRS, ELEVATOR] shows the
			// elevator icon, [STAIRS, LEVEL] only the level icon, [STAIRS] none.
			if (interchangeAccessTypes.contains(InterchangeRequest.InterchangeAccessType.LEVEL))
				levelIcon.setVisibility(View.VISIBLE);
			else if (!allStairs) {
				if (!interchangeAccessTypes.isEmpty()) {
					for (InterchangeRequest.InterchangeAccessType interchangeaccesstype : interchangeAccessTypes) {
						if (interchangeaccesstype == InterchangeRequest.InterchangeAccessType.ELEVATOR)
							elevatorIcon.setVisibility(View.VISIBLE);
						else if (interchangeaccesstype == InterchangeRequest.InterchangeAccessType.ESCELATOR)
							escalatorIcon.setVisibility(View.VISIBLE);
						else if (interchangeaccesstype == InterchangeRequest.InterchangeAccessType.RAMP)
							rampIcon.setVisibility(View.VISIBLE);
						else if (interchangeaccesstype == InterchangeRequest.InterchangeAccessType.LEVEL) {
							levelIcon.setVisibility(View.VISIBLE);
						} else if (interchangeaccesstype == InterchangeRequest.InterchangeAccessType.MISSINGDATA) {
							elevatorIcon.setVisibility(View.GONE);
							escalatorIcon.setVisibility(View.GONE);
							rampIcon.setVisibility(View.GONE);
							disabilityAccessTitle.setText(R.string.disabilityAccess_Missing);
							break;
						}
					}
				}
			}
		}
		detailsMainLayout.addView(disabilityAccessRow);
	}

	/**
	 * Adds a transfer-time row after a leg unless it is the last leg or every later leg is
	 * individual transport.
	 */
	protected void addInterchangeTimeView(final LinearLayout detailsMainLayout, final PartialTrip pt) {
		List<PartialTrip> partialTrips = selectedTrip.getPartialTrips();
		int i = partialTrips.indexOf(pt);
		int maxSize = selectedTrip.getPartialTripCount()-1;
		
		//don't display interchangeTime after the last PartialTrip
		if (i == maxSize)
			return;

		boolean singleIndividualTransportTrip = true;
		
		for (int y = i+1; y < selectedTrip.getPartialTripCount(); y++){
			if (!partialTrips.get(y).isIndividualTransport()){
				singleIndividualTransportTrip = false;
			}
		}
		
		if (singleIndividualTransportTrip)
			return;

		//calculate interchange time
		long interchangeTime = 0L;
		// Minutes from this leg's arrival to the departure of the next leg that is not individual
		// transport, skipping walks in between; division truncates, e.g. arrival 10:02:00 and
		// departure 10:09:30 give 450,000 ms and so 7 Min.
		for (int p = i+1; p < selectedTrip.getPartialTripCount(); p++){	
			if (!partialTrips.get(p).isIndividualTransport()){
				interchangeTime = (partialTrips.get(p).getDepartureStamp() - pt.getArrivalStamp()) / 60000;
				break;
			}
		}
		final View interchangeRow = inflater.inflate(R.layout.routing_interchange_row, null);
		TextView interchangeTimeText = (TextView) interchangeRow.findViewById(R.id.interchange_time_access_titel);
		
		// A shifted transfer adds the increased-time marker to the label.
		if (pt.isInterchangeShifted()){
			interchangeTimeText.setText(getResources().getString(R.string.interchange_time)+" "+getResources().getString(R.string.interchange_time_increased)+": "+interchangeTime+" Min.");
		}
		else{
			interchangeTimeText.setText(getResources().getString(R.string.interchange_time)+": "+interchangeTime+" Min.");
		}
		
		// The leg is kept as the row's tag and read back on click, so the dialog gets the leg this
		// row was built for.
		interchangeRow.setTag(pt);
		interchangeRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShiftInterchangeDialog((PartialTrip) v.getTag());
			}
		});
		
		detailsMainLayout.addView(interchangeRow);
	}
	
	/**
	 * The currently shown shift dialog; each of its action handlers dismisses it after starting
	 * work.
	 */
	private AlertDialog shiftPartialTripDialog;

	/**
	 * Offers earlier, later and reset for the transfer after pt. Earlier passes pt itself and
	 * later passes the next public transport leg, so each button hands the leg to be moved to the
	 * shift request. Each action shows the progress dialog, which the request callbacks hide
	 * again.
	 */
	private void showShiftInterchangeDialog(PartialTrip pt) {
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(R.string.routing_shift_interchange_dialog_title);
		
		View view = inflater.inflate(R.layout.routing_shift_interchange_dialog, null);
		
		TextView description = (TextView) view.findViewById(R.id.shift_interchange_description);
		
		TextView earlier = (TextView) view.findViewById(R.id.shift_interchange_button1);
		TextView later = (TextView) view.findViewById(R.id.shift_interchange_button2);
		TextView reset = (TextView) view.findViewById(R.id.shift_interchange_button3);

		// Reset only appears once the trip already holds shifted legs.
		if (!selectedTrip.hasShiftedPts()){
			reset.setVisibility(View.GONE);
		}
		
		earlier.setTag(pt);
		later.setTag(selectedTrip.getNextPublicTransportPartialTrip(pt));
		
		earlier.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				triggerProgressDialog(true);
				shiftPartialTripEarlier((PartialTrip) v.getTag());
				shiftPartialTripDialog.dismiss();
			}
		});
		
		later.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				triggerProgressDialog(true);
				shiftPartialTripLater((PartialTrip) v.getTag());
				shiftPartialTripDialog.dismiss();
			}
		});
		
		reset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				triggerProgressDialog(true);
				resetShiftedTrips();
				shiftPartialTripDialog.dismiss();
			}
		});

		PartialTrip nextPublicPartialTrip = selectedTrip.getNextPublicTransportPartialTrip(pt);
		// The description names two stops when the next public leg starts somewhere other than
		// where pt ends, compared with equalsForEFA, and one stop otherwise; the names replace the
		// "$stop1" and "$stop2" placeholders.
		if (nextPublicPartialTrip != null && !pt.getDestination().equalsForEFA(nextPublicPartialTrip.getOrigin())){
			description.setText(getContext().getResources().getString(R.string.routing_shift_interchange_dialog_description_multiple).replace("$stop1", pt.getDestination().getNameWithoutPlatform()).replace("$stop2", nextPublicPartialTrip.getOrigin().getNameWithoutPlatform()));
		}else{
			description.setText(getContext().getResources().getString(R.string.routing_shift_interchange_dialog_description_single).replace("$stop1", pt.getDestination().getNameWithoutPlatform()));
		}
		
		b.setView(view);

		// Not cancelable, so only the dialog's buttons close it.
		b.setCancelable(false);
		b.setPositiveButton("Abbrechen", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
									
				dialog.dismiss();
			}
		});
		
		shiftPartialTripDialog = b.create();
		shiftPartialTripDialog.show();
		
	}

	/**
	 * Asks a new TripHelper for a later connection at pt. On success the copy of selectedTrip is
	 * passed as the first trip and the new trip as the third argument of mergeTripAtPt; errors
	 * only hide the progress dialog and leave the trip unchanged.
	 */
	private void shiftPartialTripLater(final PartialTrip pt) {
		
		TripHelper.TripListenerListener listener = new TripHelper.TripListenerListener() {
			
			@Override
			public void onTripRequestFinished(int result) {
				
			}
			
			@Override
			public void onTripError(int error) {
				hideProgressDialogOnUiThread();
			}
			
			@Override
			public void onNewTrip(Trip trip) {
				Trip mergedTrip = TripHelper.mergeTripAtPt(selectedTrip.copy(), pt, trip);
				updateShiftedTrip(mergedTrip);
			}
		};
		
		new TripHelper(getContext(), listener).requestShiftedTripLater(selectedTrip, pt);
		
	}

	
	/**
	 * Mirror of shiftPartialTripLater with the merge arguments swapped: the new trip first and the
	 * copy of selectedTrip last.
	 */
	private void shiftPartialTripEarlier(final PartialTrip pt) {
		TripHelper.TripListenerListener listener = new TripHelper.TripListenerListener() {
			
			@Override
			public void onTripRequestFinished(int result) {
				
			}
			
			@Override
			public void onTripError(int error) {
				hideProgressDialogOnUiThread();
			}
			
			@Override
			public void onNewTrip(Trip trip) {
				Trip mergedTrip = TripHelper.mergeTripAtPt(trip, pt, selectedTrip.copy());
				updateShiftedTrip(mergedTrip);
			}
		};
		
		new TripHelper(getContext(), listener).requestShiftedTripEarlier(selectedTrip, pt);
		
	}

	
	// Shift errors may arrive off the UI thread, after the fragment has lost its activity.
	private void hideProgressDialogOnUiThread() {
		Activity activity = getActivity();
		// Without an activity there is nothing to post to, so the dialog state is left as it is.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					triggerProgressDialog(false);
				}
			});
		}
	}

	/**
	 * Replaces selectedTrip in tripResults with the merged trip, then redraws on the UI thread.
	 * The list entry is replaced before selectedTrip is reassigned because indexOf has to find the
	 * old trip.
	 */
	private void updateShiftedTrip(Trip mergedTrip) {
		tripResults.set(tripResults.indexOf(selectedTrip), mergedTrip);
		selectedTrip = mergedTrip;
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (getActivity()!=null){
					initTripDetails();
					triggerProgressDialog(false);
				}
			}
		});
		
	}

	/**
	 * Refills tripResults with fresh copies of backupTripResults, selects the entry at
	 * selectedTripIndex and redraws, then stores the "TRIPRESULTS_USE_BACKUP" flag in the global
	 * store.
	 */
	private void resetShiftedTrips() {
		tripResults.clear();
		
		for (Trip trip : backupTripResults){
			tripResults.add(trip.copy());
		}
		// Relies on the backup having at least selectedTripIndex + 1 entries.
		selectedTrip = tripResults.get(selectedTripIndex);
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (getActivity()!=null){			
					initTripDetails();
					triggerProgressDialog(false);
				}
			}
		});
		
		GlobalDataManager.getInstance().saveGlobalValue("TRIPRESULTS_USE_BACKUP", true);
		
	}

	@Override
	public int dpToPx(int dp) {
	    // Scales by the screen's horizontal dpi over the default density of 160; e.g. 15 dp on a
	    // 320 xdpi screen gives round(15 * 2.0) = 30 px.
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	/**
	 * Starts one interchange request and tracks it. Callers pass the leg destination as current
	 * and the origin as previous, and the request constructor takes previous first, so the request
	 * receives origin then destination.
	 */
	private void fireInterchangeRequest(Odv current, Odv previous,
			final InterchangeRequest.InterchangeType icType, long timestamp) {

		IHttpListener listener = new IHttpListener() {
			
			@Override
			public void onResponseReceived(HttpRequest request) {
				// The counter is updated on the request's thread, before the UI work is posted.
				openInterchangeRequests--;
				final InterchangeInfo interchangeInfo = ((InterchangeRequest) request).getInterchangeInfo();
				// The answer is stored and the view redrawn on the UI thread; if the fragment has
				// lost its activity the answer is dropped.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							interChangeInfos.add(interchangeInfo);
							if (getActivity() != null) {
								initTripDetails();
							}
						}
					});
				}
			}
			
			@Override
			public void onContentUpdate(HttpRequest request) {
				
			}
			
			@Override
			public void onAborted(HttpRequest request) {
				openInterchangeRequests--;
			}
		};
		
		InterchangeRequest interchangeRequest = new InterchangeRequest(previous,current,icType,timestamp,listener);
		ongoingInterchangeRequests.add(interchangeRequest);
		openInterchangeRequests++;
		interchangeRequest.start();
	}

	/**
	 * Finds the stored answer for a leg and type by interchange identifier: ENTRANCE matches the
	 * answer's origin with the leg origin, EXIT the answer's destination with the leg destination,
	 * NORMAL the answer's destination with the leg origin. The first match in list order wins;
	 * with none, a newly constructed InterchangeInfo is returned.
	 */
	private InterchangeInfo getInterchangeInfo(PartialTrip pt,InterchangeRequest.InterchangeType icType) {
		InterchangeInfo returnedInterchangeInfo = new InterchangeInfo();
		String origin = InterchangeInfo.calculateInterchangeIdentifier(pt.getOrigin());
		String destination = InterchangeInfo.calculateInterchangeIdentifier(pt.getDestination());

		// Any exception during the scan is printed, and whatever was found before it is returned.
		try {
			for (InterchangeInfo interchangeInfo : interChangeInfos) {
				if (icType.equals(InterchangeRequest.InterchangeType.ENTRANCE) &&
						InterchangeInfo.calculateInterchangeIdentifier(interchangeInfo.getOrigin()).equals(origin)) {
					returnedInterchangeInfo = interchangeInfo;
					break;
				} else if (!icType.equals(InterchangeRequest.InterchangeType.NORMAL) ||
						!InterchangeInfo.calculateInterchangeIdentifier(interchangeInfo.getDestination()).equals(origin)) {
					if (icType.equals(InterchangeRequest.InterchangeType.EXIT) &&
							InterchangeInfo.calculateInterchangeIdentifier(interchangeInfo.getDestination()).equals(destination)) {
						returnedInterchangeInfo = interchangeInfo;
						break;
					}
				} else {
					returnedInterchangeInfo = interchangeInfo;
					break;
				}
			}
		} catch (Exception e){
			System.out.print(e);
		}

		return returnedInterchangeInfo;
	}

	/**
	 * Reduces an answer to one access type per foot path, taking the first of STAIRS, ESCALATOR,
	 * ELEVATOR, RAMP, LEVEL present in that path's part types; paths with none of them add
	 * nothing. Example: paths [[ELEVATOR, STAIRS], [LEVEL]] give [STAIRS, LEVEL]. An answer that
	 * is not initialized gives [INTERCHANGENOTFOUND], and a "noInterchangeDataForStop" attribute
	 * gives [MISSINGDATA].
	 */
	private ArrayList<InterchangeRequest.InterchangeAccessType> getInterchangeAccessTypes(InterchangeInfo interchangeInfo) {
		ArrayList<InterchangeRequest.InterchangeAccessType> interchangeAccessTypes = new ArrayList<>();
		if (!interchangeInfo.isInitialized()){
			interchangeAccessTypes.add(InterchangeRequest.InterchangeAccessType.INTERCHANGENOTFOUND);
			return interchangeAccessTypes;
		}else{
			for(InterchangeInfo.Attribute attribute : interchangeInfo.getAttributes()) {
				if(attribute.name.equals("noInterchangeDataForStop")) {
					interchangeAccessTypes.add(InterchangeRequest.InterchangeAccessType.MISSINGDATA);
					return interchangeAccessTypes;
				}
			}
		}


		ArrayList<List<String>> interchangeAccessParts = new ArrayList<List<String>>();

		for(InterchangeInfo.FootPathInfo footPathInfo : interchangeInfo.getFootPathInfos()){
			interchangeAccessParts.add(footPathInfo.footPathPartInfoTypes);
		}

		for(List<String> interchangeAccessPart : interchangeAccessParts){
			if(interchangeAccessPart.contains("STAIRS")) {
				interchangeAccessTypes.add(InterchangeRequest.InterchangeAccessType.STAIRS);
			} else if(interchangeAccessPart.contains("ESCALATOR")) {
				interchangeAccessTypes.add(InterchangeRequest.InterchangeAccessType.ESCELATOR);
			} else if(interchangeAccessPart.contains("ELEVATOR")) {
				interchangeAccessTypes.add(InterchangeRequest.InterchangeAccessType.ELEVATOR);
			} else if(interchangeAccessPart.contains("RAMP")) {
				interchangeAccessTypes.add(InterchangeRequest.InterchangeAccessType.RAMP);
			} else if(interchangeAccessPart.contains("LEVEL")) {
				interchangeAccessTypes.add(InterchangeRequest.InterchangeAccessType.LEVEL);
			}
		}

		return interchangeAccessTypes;
	}

	/**
	 * Works out which lookups a leg needs from its position in currentPartialTrips, found by line
	 * equality, so the first leg with an equal line is used. A train at the first position needs
	 * ENTRANCE, a train at the last needs EXIT, and any later leg that is a train or follows a
	 * train needs NORMAL. Example with [train A, bus B, train C]: A gets ENTRANCE, B NORMAL, C
	 * EXIT and NORMAL; a lone train leg gets ENTRANCE and EXIT.
	 */
	private ArrayList<InterchangeRequest.InterchangeType> getInterchangeTypes(PartialTrip partialTrip) {
		ArrayList<InterchangeRequest.InterchangeType> interchangeTypes = new ArrayList<InterchangeRequest.InterchangeType>();
		int positionInCurrentPartialTrips = -1;

		// NONRELEVANT is added for an empty list and for a leg not found; callers skip a leg
		// whenever NONRELEVANT is present, even if other types were added too.
		if(currentPartialTrips.size() == 0)
			interchangeTypes.add(InterchangeRequest.InterchangeType.NONRELEVANT);

		for (PartialTrip currentPartialTrip : currentPartialTrips){
			if (partialTrip.getLine().equals(currentPartialTrip.getLine())) {
				positionInCurrentPartialTrips = currentPartialTrips.indexOf(currentPartialTrip);
				break;
			}
		}

		if(positionInCurrentPartialTrips == -1)
			interchangeTypes.add(InterchangeRequest.InterchangeType.NONRELEVANT);

		boolean isTrain = isTrain(partialTrip);

		if(positionInCurrentPartialTrips == 0 && isTrain) {
			interchangeTypes.add(InterchangeRequest.InterchangeType.ENTRANCE);
		}

		if(positionInCurrentPartialTrips == currentPartialTrips.size() - 1 && isTrain) {
			interchangeTypes.add(InterchangeRequest.InterchangeType.EXIT);
		}

		// The position check keeps position - 1 at zero or above.
		if(positionInCurrentPartialTrips > 0 && (isTrain || isTrain(currentPartialTrips.get(positionInCurrentPartialTrips - 1))))
			interchangeTypes.add(InterchangeRequest.InterchangeType.NORMAL);

		// Fallback when no rule applied, e.g. a bus leg between two other bus legs.
		if(interchangeTypes.isEmpty())
			interchangeTypes.add(InterchangeRequest.InterchangeType.NONRELEVANT);

		return interchangeTypes;
	}
	
	/**
	 * Binds header views, trip navigation, the ticket button and the settings preview, then draws
	 * the legs.
	 */
	private void initLayout(View view) {
		for(Note firstNote : notes){
			if (firstNote.getId() == null) continue;
			for(Note secondNote : generalNotes){
				if (secondNote.getId() == null) continue;
				if (firstNote.getId().equals(secondNote.getId())){
					firstNote = secondNote;
				}
			}
		}		
		originHeaderText = (TextView) view.findViewById(R.id.trip_result_detail_origin_text);
		destinationHeaderText = (TextView) view.findViewById(R.id.trip_result_detail_destination_text);

		dateHeaderText = (TextView) view.findViewById(R.id.trip_result_detail_date_text);

		viaHeaderLayout = (LinearLayout) view.findViewById(R.id.trip_result_detail_header_via_layout);
		viaHeaderText = (TextView) view.findViewById(R.id.trip_result_detail_via_text);
		
		intermissionHeaderLayout=(LinearLayout) view.findViewById(R.id.trip_result_detail_header_intermission_layout);
		intermissionHeaderText = (TextView) view.findViewById(R.id.trip_result_detail_intermission_text);
		
		// The header shows only the date for a trip made of individual transport alone, otherwise
		// the date plus real-time departure and arrival, e.g. "dd.MM.yyyy, 08:05 - 08:47".
		String beginn = DateTimeHelper.getTimeString(selectedTrip.getRealtimeDepartureStamp(), getResources().getString(R.string.timeformat));
		String end = DateTimeHelper.getTimeString(selectedTrip.getRealtimeArrivalStamp(), getResources().getString(R.string.timeformat));
		String dateStringAdd;
		if(selectedTrip.isSingleIndividualTransportTrip()) {
			dateStringAdd = new SimpleDateFormat("dd.MM.yyyy").format(tripDate);
		} else {
			dateStringAdd = new SimpleDateFormat("dd.MM.yyyy").format(tripDate)+ ", " + beginn + " - " + end;
		}
		dateHeaderText.setText(dateStringAdd);
				
		headerButtonsLayout = (LinearLayout) view.findViewById(R.id.trip_result_detail_header_buttons_layout);
		mapButton = (RelativeLayout) view.findViewById(R.id.trip_result_detail_map_button);
		mapButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTripOnMap();
			}
		});
		// The ticket button is optional in the layout; everything ticket-related is skipped
		// without it.
		ticketButton = (Button)view.findViewById(R.id.trip_view_ticket_button);
		if (ticketButton != null) {
			AppConfig.getInstance().Ticketing_Customizer.refreshTicketInfo(headerButtonsLayout,selectedTrip);
			// Looked up again after refreshTicketInfo has worked on the header buttons layout, so
			// the listener goes to the button found there now.
			ticketButton = (Button) view.findViewById(R.id.trip_view_ticket_button);
			ticketButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String buttonText = (String) ((Button) v).getText();
					onTripTicketListButtonClicked(buttonText);
				}
			});

			// A saved card valid on tripDate changes the button's background and icon only when
			// the trip has tickets and its most important ticket is not marked as being without
			// possessed tickets.
			boolean isPolygoTicketSaved = PolygoCardsRepository.getInstance(getContext())
					.isAnySavedCardValidAndActive(tripDate);
			SJPTicketingCustomizer sjpTicketingCustomizer = new SJPTicketingCustomizer();

			if (!selectedTrip.getTickets().isEmpty()) {
				boolean withoutPossessedTickets = sjpTicketingCustomizer.getMostImportantTicket(selectedTrip).getWithoutPossessedTickets();
				if (!withoutPossessedTickets && isPolygoTicketSaved) {
					ticketButton.setBackground(
							ContextCompat.getDrawable(getContext(), R.drawable.button_ticketpreis_aufpreis_leer));
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_polygo);
					int iconSize = (int) getResources().getDimension(R.dimen.drawable_icon_size);
					// Scaled to the icon dimension so the compound drawable has a fixed size.
					bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
					Drawable d = new BitmapDrawable(getResources(), bitmap);
					ticketButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				}
			}
		}
		// Recomputed from the list rather than taken from the arguments, so it matches the trip
		// object actually shown.
		selectedTripIndex = tripResults.indexOf(selectedTrip);
		nextTripButton = (ImageView) view.findViewById(R.id.trip_result_detail_next_trip_button);
		nextTripButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Bounds checks keep the index inside tripResults; the old trip's requests are
				// aborted and its answers cleared before switching.
				if (selectedTripIndex + 1 < tripResults.size()){
					abortOngoingInterchangeRequests();
					selectedTripIndex++;
					selectedTrip = tripResults.get(selectedTripIndex);
					refreshTripResultDetails(selectedTripIndex);
				}
			}

		});

		prevTripButton = (ImageView) view.findViewById(R.id.trip_result_detail_previous_trip_button);
		prevTripButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedTripIndex - 1 >= 0){
					abortOngoingInterchangeRequests();
					selectedTripIndex--;
					selectedTrip = tripResults.get(selectedTripIndex);
					refreshTripResultDetails(selectedTripIndex);
				}
			}
		});
			
		refreshButton = (ImageView) view.findViewById(R.id.trip_result_detail_header_refresh_button);
		refreshButton.setOnClickListener(new OnClickListener() {
						
			@Override
			public void onClick(View v) {
				showRefreshDialog();
			}
		});
		
		settingsPreviewLayout = (LinearLayout) view.findViewById(R.id.trip_settings_preview_footer_layout);
		settingsPreviewLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SJPFragment fragment = new SettingsTripFragment();
				// Storing "RefreshTrip" makes onResume repeat the search after the settings
				// screen; onResume only checks that the key exists, so the false value does not
				// matter.
				GlobalDataManager.getInstance().saveGlobalValue("RefreshTrip", false);
				mainActivity.addFragment(fragment);
			}
		});
		
		takeBikePreviewLayout = (LinearLayout) view.findViewById(R.id.trip_settings_preview_take_bike_layout);
		avoidClimbingPreviewLayout = (LinearLayout) view.findViewById(R.id.trip_settings_preview_avoid_climbing_layout);
		
		tripTypePreview = (TextView) view.findViewById(R.id.trip_settings_preview_connection_text);
		
		tripMotPreview = (TextView) view.findViewById(R.id.trip_settings_preview_mot_text);

		walkSpeedPreview = (TextView) view.findViewById(R.id.trip_settings_preview_walking_speed_text);
		walkTimePreview = (TextView) view.findViewById(R.id.trip_settings_preview_walking_time_text);
		disabilityAccessRoutingPreview = (TextView) view.findViewById(R.id.trip_settings_preview_disabality_acccess_routing_text);

		settingsTitle = (TextView) view.findViewById(R.id.trip_settings_preview_title);
		settingsTitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SJPFragment fragment = new SettingsTripFragment();
				GlobalDataManager.getInstance().saveGlobalValue("RefreshTrip", false);
				mainActivity.addFragment(fragment);
			}
		});
		
		final LayoutedTextView walkingSpeedTitle = (LayoutedTextView) view.findViewById(R.id.trip_settings_preview_walking_speed_title);
		walkingSpeedTitle.setOnLayoutListener(new LayoutedTextView.OnLayoutListener() {
			
			@Override
			public void onLayouted(TextView textView) {
				// When the walking-speed title wraps to two lines under a German default locale,
				// it is replaced with a fixed split of the word.
				if (textView.getLineCount() == 2){
					if ("de".equalsIgnoreCase(Locale.getDefault().getLanguage())){
						walkingSpeedTitle.setText("Gehgeschwindig\nkeit");
					}
				}
			}
		});
		
		// This first draw happens with no interchange answers yet; onCreateView requests them
		// afterwards and each answer redraws.
		initTripDetails();
	}

	/**
	 * Reads origin, destination and via from the global store and fills the header; called from
	 * onResume, after initLayout has bound the header views.
	 */
	protected void initOdvs() {
		origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		// The via value may be stored as a plain Odv or as a ViaPoint; a plain Odv is wrapped so
		// the rest of the fragment only deals with ViaPoint.
		if (GlobalDataManager.getInstance().getGlobalValue("Via") instanceof Odv) {
			viaPoint = new ViaPoint((Odv) GlobalDataManager.getInstance().getGlobalValue("Via"));
		} else {
			viaPoint = (ViaPoint) GlobalDataManager.getInstance().getGlobalValue("Via");
		}
		if (viaPoint != null){
			int interchangeTime = viaPoint.getInterchangeDuration();
			viaHeaderText.setText(viaPoint.getPoint().getFullName());
			viaHeaderText.setVisibility(View.VISIBLE);
			viaHeaderLayout.setVisibility(View.VISIBLE);
			
			// With a via point the ticket button gets the marker text that
			// onTripTicketListButtonClicked treats as no ticket information.
			ticketButton.setText("k.A.");
			// A zero interchange duration leaves the intermission row hidden.
			if (interchangeTime != 0){
				intermissionHeaderText.setText(interchangeTime + " Min");
				intermissionHeaderText.setVisibility(View.VISIBLE);
				intermissionHeaderLayout.setVisibility(View.VISIBLE);
			}
		}
		if (origin != null){
			setEllipsizedText(originHeaderText, origin.getFullName());
		}
		if (destination != null){
			setEllipsizedText(destinationHeaderText, destination.getFullName());
		}
	}

	/**
	 * Redraws every leg of selectedTrip from scratch. Per leg it adds a header row and a
	 * separator, then three siblings: the wrapper with the detail rows, a hidden container for the
	 * expanded stop list and a hidden progress view. showPartialLineStops finds these siblings by
	 * id, so their ids are derived from the header's child index.
	 */
	protected void initTripDetails() {
		LinearLayout detailsMainLayout = (LinearLayout) rootView.findViewById(R.id.tabbed_routing_details_container);
		// Clearing first makes repeated calls safe; expanded stop lists are lost on every redraw.
		detailsMainLayout.removeAllViews();
		for (int i=0; i < selectedTrip.getPartialTripCount(); i++) {
			PartialTrip pt = selectedTrip.getPartialTrip(i);
			if((pt.getMot() == 99 || pt.getMot() == 100) && i > 0 && i < selectedTrip.getPartialTripCount()-1) {//skip a walk between two public legs at the same stop
				PartialTrip earlierPt = selectedTrip.getPartialTrip(i-1);
				PartialTrip laterPt = selectedTrip.getPartialTrip(i+1);
				if (!earlierPt.isIndividualTransport() && !laterPt.isIndividualTransport() && earlierPt.getDestination().getID().equals(laterPt.getOrigin().getID())) {
					continue;
				}
			}
			LinearLayout detailsWrapperLayout = new LinearLayout(getActivity());
			detailsWrapperLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			detailsWrapperLayout.setLayoutParams(params);
			
			LinearLayout childDetailsWrapperLayout = new LinearLayout(getActivity());
			childDetailsWrapperLayout.setOrientation(LinearLayout.VERTICAL);
			childDetailsWrapperLayout.setLayoutParams(params);
			// Stays hidden until the header toggles this leg's stop list.
			childDetailsWrapperLayout.setVisibility(View.GONE);

			View progressLayout = inflater.inflate(R.layout.progressbar_layout, null);
			progressLayout.setVisibility(View.GONE);
				
			RelativeLayout detailsRowHeader = (RelativeLayout) View.inflate(getActivity(), R.layout.routing_details_row_header, null);
			detailsMainLayout.addView(detailsRowHeader);
			// Ids are the header index, +1 and +2. A normal leg adds five children, so ids of
			// different legs never overlap, e.g. the first leg gets 0, 1, 2 and the second 5, 6,
			// 7; a leg with mot 97 or 98 drops its header and adds only the three siblings, which
			// still follow on without overlap.
			detailsWrapperLayout.setId(detailsMainLayout.indexOfChild(detailsRowHeader));
			childDetailsWrapperLayout.setId(detailsMainLayout.indexOfChild(detailsRowHeader)+1);
			progressLayout.setId(detailsMainLayout.indexOfChild(detailsRowHeader)+2);
			// The tag tells showPartialLineStops and the line-stops response which leg the
			// container belongs to.
			childDetailsWrapperLayout.setTag(pt);
			TextView detailsRowHeaderLeft = (TextView) detailsRowHeader.findViewById(R.id.details_row_header_left);
			TextView detailsRowHeaderMot = (TextView) detailsRowHeader.findViewById(R.id.details_row_header_mot);
			TextView elevUp = (TextView) detailsRowHeader.findViewById(R.id.details_row_header_elev_up);
			TextView elevDown = (TextView) detailsRowHeader.findViewById(R.id.details_row_header_elev_down);
			ImageView detailsRowHeaderButton = (ImageView) detailsRowHeader.findViewById(R.id.details_row_header_button);
			ImageView realtimeDeparturesIcon = (ImageView) detailsRowHeader.findViewById(R.id.realtime_departures_icon);
			
			boolean actualTimeNotEqualsPlannedTime = false;
			boolean cancelledTrain = false;
			
			// Legs with mot 100 or 99 get the walk label, a duration and any elevation gain or
			// loss in metres.
			if (pt.getMot() == 100 || pt.getMot() == 99){
				String walkingString = getResources().getString(R.string.walk);
				String timeString = "";
				// A positive length shows its duration; a zero-length leg shows a fixed one-minute
				// text; a negative one shows nothing.
				long timeInMillis = pt.getArrivalStamp() - pt.getDepartureStamp();
				if (timeInMillis > 0L){
					timeString = " (" + DateTimeHelper.getDurationString(pt.getDepartureStamp(), pt.getArrivalStamp(), false) + ")";
				}
				if (pt.getArrivalStamp() - pt.getDepartureStamp() == 0){
					timeString = " (1 Min)";
				}
				int upElevation = pt.getTotalUpElevation();
				int downElevation = pt.getTotalDownElevation();
				
				if(upElevation != 0){
					Bitmap elevUpIcon = ImageHelper.getBitmap(getActivity(), "elev_up");
					Drawable elevUpIconDrawable = new BitmapDrawable(getResources(), elevUpIcon);
					elevUp.setCompoundDrawablesWithIntrinsicBounds(elevUpIconDrawable, null, null, null);
					String elevUpString = upElevation+" m";
					elevUp.setText(elevUpString);
				}
				if(downElevation != 0){
					Bitmap elevDownIcon = ImageHelper.getBitmap(getActivity(), "elev_down");
					Drawable elevDownIconDrawable = new BitmapDrawable(getResources(), elevDownIcon);
					elevDown.setCompoundDrawablesWithIntrinsicBounds(elevDownIconDrawable, null, null, null);
					String elevDownString = downElevation+" m";
					elevDown.setText(elevDownString);
				}
				
				detailsRowHeaderLeft.setText(timeString);
				detailsRowHeaderMot.setText(walkingString);	
				
				// Only mot 100 gets the map button and a clickable header; mot 99 hides the
				// button.
				if (pt.getMot() == 100){	
					detailsRowHeaderButton.setImageResource(R.drawable.icon_map_small);
					detailsRowHeaderButton.setTag(pt);
					detailsRowHeaderButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showMap((PartialTrip) v.getTag());
						}
					});
					
					detailsRowHeader.setTag(pt);
					detailsRowHeader.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showMap((PartialTrip) v.getTag());
						}
					});
				}else
					detailsRowHeaderButton.setVisibility(View.GONE);

			} else if (pt.getMot() == 107){

				String walkingString = getResources().getString(R.string.routing_it);
				final long timeInMillis = pt.getArrivalStamp() - pt.getDepartureStamp();
				if (timeInMillis > 0L){
					final String timeString = " (ca. " + DateTimeHelper.getDurationString(pt.getDepartureStamp(), pt.getArrivalStamp(), false) + ")";
					walkingString += timeString;
				}
				
				detailsRowHeaderLeft.setText(walkingString);
				
				detailsRowHeaderButton.setImageResource(R.drawable.icon_map_small);
				detailsRowHeaderButton.setTag(pt);
				detailsRowHeaderButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showMap((PartialTrip) v.getTag());
					}
				});
				detailsRowHeader.setTag(pt);
				detailsRowHeader.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showMap((PartialTrip) v.getTag());
					}
				});
		        
			} else {
				// Same cancellation rule as in addOdvView; a cancelled leg never shows the
				// real-time icon.
				if (pt.getPassedStops().size() != 0) {
					final Odv firstCancelledStop = pt.getPassedStops().get(0);
					long delayInMills = firstCancelledStop.getRealTime() - firstCancelledStop.getPlannedTime();
					long realDelayMinutes = delayInMills / 60000;
					if ((realDelayMinutes) == -9999) {
						cancelledTrain = true;
					}
				}
				
				if (cancelledTrain){
					actualTimeNotEqualsPlannedTime = true;
				}

				detailsRowHeaderMot.setText(pt.getLineName());
				detailsRowHeaderLeft.setText(" " + pt.getTowardsText());
				if(pt.isRealtimeMonitored() && !actualTimeNotEqualsPlannedTime){
					realtimeDeparturesIcon.setVisibility(View.VISIBLE);
				}
		        
				// Both the button and the whole header toggle the stop list; the header passes its
				// button so the toggle can swap the icon.
				detailsRowHeaderButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showPartialLineStops(v);	
					}
				});
					
				detailsRowHeader.setOnClickListener(new OnClickListener() {
							
					@Override
					public void onClick(View v) {
						View caller = v.findViewById(R.id.details_row_header_button);
						showPartialLineStops(caller);
					}
				});
			}
			
			
			
			Bitmap motImage;
			
			// A sub-mot other than -1 selects the more specific image name, e.g. mot 5 with
			// sub-mot 2 gives "mot5_2"; a missing image clears the drawable.
			motImage = ImageHelper.getBitmap(getActivity(), "mot" + pt.getMot());
			if (pt.getSubMot() != -1)
				motImage = ImageHelper.getBitmap(getActivity(), "mot"+pt.getMot()+"_"+pt.getSubMot());
			
		    if(motImage != null){
		    	Drawable drawable = new BitmapDrawable(getResources(), motImage);
		        detailsRowHeaderMot.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		    }else{
		    	detailsRowHeaderMot.setCompoundDrawables(null, null, null, null);
		    }
		    
		    // Legs with mot 97 or 98 show no header and no separator, only the info row added
		    // below.
		    if (pt.getMot() == 97 || pt.getMot() == 98){
		    	detailsMainLayout.removeView(detailsRowHeader);
		    }else{
		    	View sepView = UIHelper.generateSeparatorView(getActivity());
				detailsMainLayout.addView(sepView);
		    }
		    
			// On the first draw currentPartialTrips is still empty, so this yields NONRELEVANT and
			// no access row is drawn until answers arrive.
			ArrayList<InterchangeRequest.InterchangeType> interchangeTypes = getInterchangeTypes(pt);
			if (!interchangeTypes.contains(InterchangeRequest.InterchangeType.NONRELEVANT)) {
				// A leg without ENTRANCE gets a NORMAL row at the top; EXIT is drawn separately
				// after the arrival row.
				if (interchangeTypes.contains(InterchangeRequest.InterchangeType.ENTRANCE)) {
					addDisabilityAccessView(detailsWrapperLayout, pt, InterchangeRequest.InterchangeType.ENTRANCE);
				} else {
					addDisabilityAccessView(detailsWrapperLayout, pt, InterchangeRequest.InterchangeType.NORMAL);
				}
				detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
			}
		    if (pt.getMot() == 107){
		    	RelativeLayout detailsRow = (RelativeLayout) inflater.inflate(R.layout.routing_details_row, null);
		    	addOdvView(detailsWrapperLayout, pt.getOrigin(),null,pt);
		    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
		    	addOdvView(detailsWrapperLayout, pt.getDestination(),null,pt);
		    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
		    } else if (pt.getMot() == 100){
		    	addOdvView(detailsWrapperLayout, pt.getOrigin(),null,pt);
		    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
		    	addOdvView(detailsWrapperLayout, pt.getDestination(),null,pt);
		    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
		    }
		    else if (pt.getMot() == 97 || pt.getMot() == 98){
		    	final View detailsRow = inflater.inflate(R.layout.routing_details_info_row, null);
				detailsWrapperLayout.addView(detailsRow);
				TextView detailsRowContent = (TextView) detailsRow.findViewById(R.id.details_row_content);
				detailsRowContent.setTextColor(Color.parseColor("#000000"));
				detailsRowContent.setTypeface(null,Typeface.NORMAL);
				detailsRowContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				ImageView iconLeft = (ImageView) detailsRow.findViewById(R.id.details_row_content_left_icon);
				iconLeft.setVisibility(View.VISIBLE);
				
		    	if (pt.getMot() == 97){
		    		detailsRowContent.setText(getResources().getString(R.string.continue_in_the_same_vehicle));
		    	}else{
		    		detailsRowContent.setText(getResources().getString(R.string.waiting_for_the_connection_change));
		    	}
		    	Bitmap icon = ImageHelper.getBitmap(getActivity(), "mot" + pt.getMot());
				if(motImage != null){
					iconLeft.setImageBitmap(icon);
				}
				detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
		    } else if (pt.getMot() != 99){
		    	// A booking row comes first when the leg carries booking information.
		    	if (pt.getBookingInfo() != null){
			    	addNoteView(detailsWrapperLayout, null, pt,true,false);
			    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
			    }
					    
			    // The departure label goes to the origin row and the arrival label to the
			    // destination row.
			    String destinationString = getResources().getString(R.string.departure_short);
				addOdvView(detailsWrapperLayout, pt.getOrigin(),destinationString,pt);
		    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
		    	
		    	String originString = getResources().getString(R.string.arrival_short);		    	
		    	addOdvView(detailsWrapperLayout, pt.getDestination(),originString,pt);
		    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
		    	if (!interchangeTypes.contains(InterchangeRequest.InterchangeType.NONRELEVANT) && interchangeTypes.contains(InterchangeRequest.InterchangeType.EXIT)) {
					addDisabilityAccessView(detailsWrapperLayout, pt, InterchangeRequest.InterchangeType.EXIT);
					detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
				}
			    
			    // iterate once through notes for this leg and decide what to display
			    
			    ArrayList<Note> notes = pt.getNotes();
			    Note generalNote = null;
			    Note disruptionNote = null;
			    Note escalatorNote = null;
			    Note timeTableChangeNote = null;
				// A note counts only for the first kind it matches, in the order disruption,
				// escalator or elevator, timetable change, general (empty type and sub-type); only
				// the first note of each kind is kept.
				if (notes != null) {
					Iterator<Note> iter = notes.iterator();
					while (iter.hasNext()) {
						Note note = iter.next();
						if (disruptionNote == null  &&  SJPInfoHelper.isNoteDisruptionInfo(note)) {
							disruptionNote = note;
						} else if (escalatorNote == null  &&  SJPInfoHelper.isNoteEscalatorOrElevatorInfo(note)) {
							escalatorNote = note;
						} else if (timeTableChangeNote == null  &&  SJPInfoHelper.isNoteTimeTableChangeInfo(note)) {
	                            timeTableChangeNote = note;
						} else if (generalNote == null  &&  "".equals(note.getType())  &&  "".equals(note.getSubType())) {
	                        generalNote = note;
						}
					}
				}

				// display the collected notes:
				
				if (disruptionNote != null) {
					// A disruption note is always shown when present; of the other kinds only one
					// appears, preferring timetable change, then escalator, then general.
					addNoteView(detailsWrapperLayout, disruptionNote, pt, false, false);
			    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
				}
				
				if (timeTableChangeNote != null) {
					addNoteView(detailsWrapperLayout, timeTableChangeNote, pt, false, false);
			    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
				} else if (escalatorNote != null) {
					addNoteView(detailsWrapperLayout, escalatorNote, pt, false, false);
			    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
				} else if (generalNote != null) {
					addNoteView(detailsWrapperLayout, generalNote, pt, false, false);
			    	detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
				}
			    
                // Occupancy reports come from the global store per leg; addOccupancyNoteView may
                // still add nothing because of the preference.
                if(GlobalDataManager.getInstance().getOccupancyReports(pt).size() > 0){
                    addOccupancyNoteView(detailsWrapperLayout, GlobalDataManager.getInstance().getOccupancyReports(pt), pt);
                    detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
                }
			    
                // Any line disruption report, or an elevator report at either end stop, adds the
                // user-report row, which addNoteView may drop again by preference.
                if (GlobalDataManager.getInstance().getDisruptionReportsForLine(pt.getLine()).size() > 0 ||
                        GlobalDataManager.getInstance().getElevatorReportsForStop(pt.getOrigin()).size() > 0 ||
                        GlobalDataManager.getInstance().getElevatorReportsForStop(pt.getDestination()).size() > 0){
                    addNoteView(detailsWrapperLayout, null, pt, false, true);
                    detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
                }
                
                // The transfer-time row needs the preference to exist and to be true.
                if (ProfileManager.getInstance().hasAppPreference("showInterchangeTime")){
		    		if (ProfileManager.getInstance().getBooleanAppPreference("showInterchangeTime")){
		    			addInterchangeTimeView(detailsWrapperLayout,pt);
		    			detailsWrapperLayout.addView(UIHelper.generateSeparatorView(getActivity()));
		    		}
		    	}
		    }
		    
			// Added in this order right after the header and separator, matching the ids set
			// above.
			detailsMainLayout.addView(detailsWrapperLayout);
			detailsMainLayout.addView(childDetailsWrapperLayout);
			detailsMainLayout.addView(progressLayout);
		}
	}
	
	/**
	 * Tells the main activity that section 0 is showing.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((StuttgartJourneyPlannerMainActivity)activity).onSectionAttached(0);
	}

	/**
	 * Arguments must hold "Trip", "didUpdateDate", "isFirstLastTrip" and "TripDate"; the two
	 * Boolean values are unboxed, so a missing one throws. A TripHelper must be in the global
	 * store under "TripHelper".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tripResults = (List<Trip>) GlobalDataManager.getInstance().getGlobalValue("TripList");

		notes = new ArrayList<Note>();
		ongoingInterchangeRequests = new ArrayList<InterchangeRequest>();
		openInterchangeRequests = 0;
		currentPartialTrips = new ArrayList<>();
		interChangeInfos = new ArrayList<>();

		selectedTrip = (Trip) getArguments().getSerializable("Trip");
		didUpdateDate = (Boolean) getArguments().getSerializable("didUpdateDate");
		isFirstLastTrip = (Boolean) getArguments().getSerializable("isFirstLastTrip");
		tripDate = (Date) getArguments().getSerializable("TripDate");
				
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		generalNotes = GlobalDataManager.getInstance().getNotes();
		
		// Collects every leg's notes into the notes field.
		for (PartialTrip pt : selectedTrip.getPartialTrips()){
			List<Note> notes = pt.getNotes();
			if (notes!=null && notes.size() > 0){
				this.notes.addAll(notes);
			}
		}
		
		tripHelper = (TripHelper) GlobalDataManager.getInstance().getGlobalValue("TripHelper");
		// From here on, trips delivered by the shared helper are appended through onNewTrip.
		tripHelper.setListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.trip_result_detail,	menu);
		this.menu_2 = menu;
		
		// The reset item stays visible only after the settings have been changed.
		if (!appPrefs.getBoolean("SettingsChanged", false)) {
			menu.findItem(R.id.action_reset_settings).setVisible(false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initLayout needs the inflated root and draws the legs before interchange lookups start.
		rootView = inflater.inflate(R.layout.fragment_trip_result_detail_2, container, false);
		
		// First or last trip by index 0 when isFirstLastTrip, otherwise "trip n" with a 1-based
		// index.
		if (isFirstLastTrip) {
			if (tripResults.indexOf(selectedTrip) == 0)
				((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.first_trip));
			else
				((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.last_trip));

		} else{
			((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.trip)+" "+(tripResults.indexOf(selectedTrip)+1));
		}
		
		initLayout(rootView);


		// Read after the first draw, so the initial screen never has access rows; each answer
		// triggers a redraw.
		showDisabilityOptions = prefs.getBoolean("showDisabilityAccessOptions", AppConfig.getInstance().TripSettings_showDisabilityAccessOptions);
		if(showDisabilityOptions)
			requestInterchangeInfos(selectedTrip);

		return rootView;
	}
	
	/**
	 * Opens the full line sequence for a leg; the new fragment is handed to a VelocRequest that is
	 * started before the fragment is pushed.
	 */
	private void onLineStopSequenceButtonClicked(PartialTrip pt) {
		LineStopSequenceFragment fragment = new LineStopSequenceFragment();
		Bundle args = new Bundle();
		args.putSerializable("PartialTrip", pt);
		args.putBoolean("isComingFromTripResult", true);
		fragment.setArguments(args);
		new VelocRequest(pt, fragment).start();
		mainActivity.addFragment(fragment);
	}
	
	/**
	 * Appends, so refreshTripDetail's clear followed by a new request rebuilds the list from the
	 * helper's results.
	 */
	@Override
	public void onNewTrip(Trip trip) {
		tripResults.add(trip);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			getActivity().onBackPressed();
		} else if (itemId == R.id.action_new_trip) {
		    // Clears the stored origin, via, destination and updated date before returning to the
		    // main screen.
		    GlobalDataManager.getInstance().removeGlobalValue("Origin");
			GlobalDataManager.getInstance().removeGlobalValue("Via");
			GlobalDataManager.getInstance().removeGlobalValue("Destination");
			GlobalDataManager.getInstance().removeGlobalValue("UpdatedDate");
			mainActivity.openMainFragmentInStack();
		} else if (itemId == R.id.action_change_settings) {
			SJPFragment fragment = new SettingsTripFragment();
			GlobalDataManager.getInstance().saveGlobalValue("RefreshTrip", false);
			mainActivity.addFragment(fragment);
		} else if (itemId == R.id.action_reset_settings) {
			resetSettings();
		} else if (itemId == R.id.action_save_as_favourite) {
			FavouriteAddingFragment favouriteAddingFragment = new FavouriteAddingFragment();
			Bundle args = new Bundle();
			args.putSerializable("Origin", origin);
			args.putSerializable("Destination", destination);
			if (viaPoint != null)
				args.putSerializable("Via", viaPoint);
			
			favouriteAddingFragment.setArguments(args);
			mainActivity.addFragment(favouriteAddingFragment);
		} else if (itemId == R.id.action_forward_by_sms) {
	            new SJPSharingManager(context).shareTripViaSMS(selectedTrip, viaPoint);
		} else if (itemId == R.id.action_forward_by_whatsapp) {
	            // The target app is looked up by package name; without it an info dialog whose OK
	            // handler does nothing is shown.
	            final String WHATSAPP_PACKAGE = "com.whatsapp";
	            if (SJPSharingManager.isAppInstalled(WHATSAPP_PACKAGE, context)) {
	                new SJPSharingManager(context).shareTripViaWhatsApp(selectedTrip, viaPoint);
	            } else {
	                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                builder.setMessage(R.string.whatsapp_isnotinstalled);
	                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    });
	                AlertDialog dialog = builder.create();
	                dialog.show();
	            }
		} else if (itemId == R.id.action_forward_by_email) {
				new SJPSharingManager(context).shareTripViaEmail(selectedTrip, viaPoint);
		} else if (itemId == R.id.action_add_to_calendar) {
	            new SJPSharingManager(context).shareTripViaCalendar(selectedTrip, viaPoint);
		} else if (itemId == R.id.action_monitor_trip) {
			// The monitoring job carries origin, destination and the via point as a one-element
			// list, plus tripDate in the bundle.
			final TripMonitoringJob tripMonitoringJob = new TripMonitoringJob();
			tripMonitoringJob.setOrigin(origin);
			tripMonitoringJob.setDestination(destination);
			if (viaPoint != null){
				ArrayList<ViaPoint> vias = new ArrayList<>();
				vias.add(viaPoint);
				tripMonitoringJob.setVias(vias);
			}
			final TripMonitoringFragment tripMonitoringFragment = new TripMonitoringFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("TripMonitoringJob", tripMonitoringJob);
			bundle.putSerializable("TripDate", tripDate);
			tripMonitoringFragment.setArguments(bundle);
			mainActivity.addFragment(tripMonitoringFragment);
		} else if (itemId == R.id.action_new_user_message) {
		    this.showNewUserMessageDialog();
		}
		// The superclass decides the return value for every item, handled here or not.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * After resetting, hides the reset menu item and repeats the search like onResume: at the
	 * stored date when didUpdateDate, otherwise at the current time.
	 */
	@Override
	protected void onResetSettingsDialogYesClicked() {
		super.onResetSettingsDialogYesClicked();
		menu_2.findItem(R.id.action_reset_settings).setVisible(false);
		if (didUpdateDate) {
			refreshTripResults(false);
		} else
			refreshTripResults(true);
		
		refreshSettingsPreview();
	}
	
	/**
	 * True while a leg's stop list is expanded; a response arriving after collapse is not drawn.
	 */
	private boolean lineStopsActive;
	/**
	 * Keyed by request, so each response fills the container and hides the progress view of the
	 * leg that asked, even if another leg was toggled since.
	 */
	private final HashMap<HttpRequest, LinearLayout> lineStopsLayouts = new HashMap<>();
	private final HashMap<HttpRequest, View> lineStopsProgressViews = new HashMap<>();
	
	/**
	 * Handles three request kinds: line stops for an expanded leg, then ROP and stop finder for
	 * the serving lines of a tapped stop.
	 */
	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof LineStopsRequest){
			List<Line> lines = ((LineStopsRequest) request).getLines();
			// Only the first returned line is used.
			Line line = lines.get(0);
			final LinearLayout partialTripStopsMainLayout = lineStopsLayouts.remove(request);
			final View pleaseWaitProgress = lineStopsProgressViews.remove(request);
			// A null entry means no container was registered for this request, and nothing is
			// done.
			if (partialTripStopsMainLayout != null) {
				final PartialTrip pt = (PartialTrip) partialTripStopsMainLayout.getTag();
				// The list is cloned but holds the same Odv objects, so the tags and mot, zone and
				// line changes below land on the leg's own stops; stops with planned time -1 are
				// dropped from the copy.
				List<Odv> passedStops = (ArrayList<Odv>) pt.getPassedStops().clone();
				
				Iterator<Odv> i;
			    for (i = passedStops.iterator(); i.hasNext(); ) {
			        Odv stop = i.next();
			        if (stop.getPlannedTime() == -1)
			        	i.remove();
				}
				
				// Marks the first and last remaining stops for the row factory.
				passedStops.get(0).addTag("Start");
		    	passedStops.get(passedStops.size()-1).addTag("LastPassedStop");
				// Each remaining stop is merged with the main-sequence stop of the same id,
				// ignoring case: tariff zones are taken over when present, mots are replaced
				// except on the first stop, where they are extended.
				for (int j = 0; j < passedStops.size(); j++) {
					Odv odv = passedStops.get(j);
					List<Odv> mainStopSequence = line.getMainLineStopSequence().getStops();
				    for (Odv current : mainStopSequence){
				    	if (current.getID().equalsIgnoreCase(odv.getID())){
				            if (j != 0) // don't delete services from FirstTripLeg
				            	odv.getAvailableMots().clear();
				            
				            odv.addTag("TripResult");
				            	            
				            if (!current.getTariffZones().isEmpty()){
				            	odv.setTariffZones(current.getTariffZones());
				            }

				            odv.getAvailableMots().addAll(current.getAvailableMots());
				            // Removing before adding merges serving lines without duplicates.
				            odv.getServingLines().removeAll(current.getServingLines());
				            odv.getServingLines().addAll(current.getServingLines());
				        }
				    }
				}
				
				final List<Odv> passedStopsCopy = passedStops;
				
				// Drawing happens on the UI thread only while the list is still expanded and the
				// fragment is added.
				if (lineStopsActive) {
					getActivity().runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							
							if (TripResultDetailFragment.this.isAdded()) {
								String lastZone = "";
								boolean isGray = false;
								
								for (int i = 0; i < passedStopsCopy.size(); i++) {
									LinearLayout odvRow = new LinearLayout(getActivity());
									odvRow.setOrientation(LinearLayout.HORIZONTAL);
									odvRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
									
									Odv currentOdv = passedStopsCopy.get(i);
									
									final String zone, add;
									
									// The zone label joins the stop's tariff zones with "/", e.g.
									// [10, 11] gives "10/11". It is printed only where it changes,
									// and the grey shading flips only on a change to a single-zone
									// label. Example: stops in zones 1, 1, 1/2, 2 print "1", "",
									// "1/2", "2" and are grey, grey, grey, not grey.
									if (!currentOdv.getTariffZones().isEmpty()){
							            Iterator<String> zoneIterator = currentOdv.getTariffZones().iterator();
							            StringBuffer tags = new StringBuffer();
							            
							            while (zoneIterator.hasNext()) {
							                tags.append("/");
							                tags.append(zoneIterator.next());
							            }
							            // keep remainder of full version with zone name and zones, but cut initial slash from beginning:
							            zone = tags.substring(1);
							            if (!lastZone.equalsIgnoreCase(zone)) {
							            	if (!zone.contains("/"))
							            		isGray = !isGray;
							            	lastZone = zone;
							            	add=zone;
							            }else{
							                add="";
							            }
							            
							        }else{
							        	// Stops without zones print nothing and keep the previous
							        	// zone and shading.
							        	zone ="";
							            add="";
							        }
						
								    Odv odv = passedStopsCopy.get(i);
								    View verticalLineViewLayout = SJPViewFactory.createPassedStopZoneView(getActivity(), lastZone, add, isGray, 0.8f);
								    odvRow.addView(verticalLineViewLayout);
								        
								    View row = SJPViewFactory.createPassedStopView(mainActivity, odv, pt, pt.getLine(), true, vehiclesPositions, false);
									odvRow.addView(row);
									// A tap on a stop loads its serving lines through
									// requestServingLinesForStop, with a copy of the stop.
									odvRow.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											requestServingLinesForStop(odv.copy());
										}
									});
									partialTripStopsMainLayout.addView(odvRow);
								}
								
								View sepView = UIHelper.generateSeparatorView(getActivity());
								partialTripStopsMainLayout.addView(sepView);
								
								// After the stops come a separator and a button that opens the
								// full line sequence for the leg.
								View fullLineButton = inflater.inflate(R.layout.full_line_button, null);
								fullLineButton.setTag(pt);
								partialTripStopsMainLayout.addView(fullLineButton);
								TextView lineSequenceButtonTitle = (TextView) fullLineButton.findViewById(R.id.details_row_content);
								lineSequenceButtonTitle.setText(getResources().getString(R.string.extended_line_info, pt.getLineName()));
								fullLineButton.setOnClickListener(new OnClickListener() {	
									@Override
									public void onClick(View v) {
										onLineStopSequenceButtonClicked((PartialTrip) v.getTag());
									}
								});
								
								sepView = UIHelper.generateSeparatorView(getActivity());
		                        partialTripStopsMainLayout.addView(sepView);
								
								// The progress view is hidden and the list shown only after every
								// row is in place.
								pleaseWaitProgress.setVisibility(View.GONE);
								partialTripStopsMainLayout.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		}else if (request instanceof ROPRequest) {
			// Adds each returned line's mot once and the line itself to selectedStop, then asks
			// the stop finder for the same stop to collect its links.
			List<Line> linesFromROP = ((ROPRequest) request).getLines();
			for (Line line : linesFromROP) {
				if (!selectedStop.getAvailableMots().contains(line.getMotType()))
					selectedStop.addAvailableMot(line.getMotType());
				selectedStop.addServingLine(line);
			}
			hideROPProgressDialog();
			new StopFinderRequest(selectedStop.copy(), AppConfig.getInstance().Map_Name, false, this).start();
		}else if (request instanceof StopFinderRequest){
			// Links come from the match with the same id; stop details then open with the enriched
			// stop, pushed with code 1.
			List<Odv> stops = ((StopFinderRequest) request).getPossibleMatches();
			for (Odv stop : stops) {
				if (stop.getID().equals(selectedStop.getID())) {
					selectedStop.getLinks().addAll(stop.getLinks());
					break;
				}
			}
			StopDetailFragment fragment = new StopDetailFragment();
			Bundle args = new Bundle();
			args.putSerializable("DepartureStop", selectedStop);
			fragment.setArguments(args);
			mainActivity.addFragment(fragment,1);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_trip_details));
			
		// The backup is reloaded on every resume so resetShiftedTrips uses the latest stored copy.
		backupTripResults = (ArrayList<Trip>) GlobalDataManager.getInstance().getGlobalValue("TRIPRESULTS_BACKUP");
		
		// Runs here, after initLayout has bound the header views, so returning from other screens
		// refreshes the header.
		initOdvs();
		
		
		// Presence of the key alone triggers the refresh; the key is removed afterwards so it runs
		// once.
		if (GlobalDataManager.getInstance().getGlobalValue("RefreshTrip") != null){
			if (didUpdateDate){
				refreshTripResults(false); 
			} else {
				refreshTripResults(true);
			}
			GlobalDataManager.getInstance().removeGlobalValue("RefreshTrip");
		}
		
		refreshSettingsPreview();
	}
	
	/**
	 * For legs with mot 100, 99 or 107, a tapped stop opens stop details with a neighbouring leg,
	 * chosen by whether the stop is a public leg's origin or destination; other places open the
	 * map. For all other legs only stops open details, with the tapped leg.
	 */
	protected void onStopRowClicked(final Odv odv, PartialTrip pt) {		

		if (pt.getMot() == 100 || pt.getMot() == 99 || pt.getMot() == 107){
			
			if ("any_stop".equalsIgnoreCase(odv.getType()) || "stop".equalsIgnoreCase(odv.getType())){
				boolean foundRelevantPartialTrip = false;
				int indexOfPreviousOrNextPublicTransportPartialTrip = -1;
				// Stops at the first public leg whose origin or destination has the stop's id and
				// copies that end's links onto the stop; only a destination match sets the flag.
				for (PartialTrip pt2 : selectedTrip.getPartialTrips()) {					
					if (odv.getID().equals(pt2.getOrigin().getID()) && pt2.getMot() != 100 && pt2.getMot() != 99 && pt2.getMot() != 107) {
						foundRelevantPartialTrip = false;
						odv.setLinks(pt2.getOrigin().getLinks());
						break;
					}
					if (odv.getID().equals(pt2.getDestination().getID()) && pt2.getMot() != 100 && pt2.getMot() != 99 && pt2.getMot() != 107) {
						foundRelevantPartialTrip = true;
						odv.setLinks(pt2.getDestination().getLinks());
						break;
					}
					
				}

				// No match or an origin match picks the leg after pt; a destination match picks
				// the leg before it, but only when i - 1 is above 0, so a leg at index 1 passes
				// itself on.
				for (int i = 0; i < selectedTrip.getPartialTripCount(); i++) {
					if (!foundRelevantPartialTrip && pt == selectedTrip.getPartialTrip(i)	&& i+1 < selectedTrip.getPartialTripCount()) {
						indexOfPreviousOrNextPublicTransportPartialTrip = i+1;
					} else if (foundRelevantPartialTrip && pt == selectedTrip.getPartialTrip(i) && i-1 > 0){
						indexOfPreviousOrNextPublicTransportPartialTrip = i-1;
					}
				}
				StopDetailFragment fragment = new StopDetailFragment();
				Bundle args = new Bundle();
				args.putSerializable("DepartureStop", odv);
				// Falls back to pt when no neighbouring leg was chosen.
				if (indexOfPreviousOrNextPublicTransportPartialTrip != -1)
					args.putSerializable("PartialTrip", selectedTrip.getPartialTrip(indexOfPreviousOrNextPublicTransportPartialTrip));
				else 
					args.putSerializable("PartialTrip", pt);
				args.putSerializable("Trip", selectedTrip);
				fragment.setArguments(args);							
				mainActivity.addFragment(fragment);
			 }
			else{
				MapFragment fragment = new MapFragment();
				Bundle args = new Bundle();
				args.putSerializable("Trip", selectedTrip);
				args.putSerializable("Odv", odv);
				fragment.setArguments(args);
				mainActivity.addFragment(fragment);
			}
		}else{			
			if ("any_stop".equalsIgnoreCase(odv.getType()) || "stop".equalsIgnoreCase(odv.getType())){
				StopDetailFragment fragment = new StopDetailFragment();
				Bundle args = new Bundle();
				args.putSerializable("DepartureStop", odv);
				args.putSerializable("PartialTrip", pt);	
				args.putSerializable("Trip", selectedTrip);
				fragment.setArguments(args);
				mainActivity.addFragment(fragment);
			}
		}
	}

	/**
	 * Opens the info list for a leg, passed as a serializable argument.
	 */
	protected void onTripInfoClicked(PartialTrip pt) {
	    MasterInfoListFragment fragment = new MasterInfoListFragment();
		Bundle args = new Bundle();
		args.putSerializable("PartialTrip", pt);		
		fragment.setArguments(args);
		mainActivity.addFragment(fragment);
	}

	@Override
	public void onTripRequestFinished(int result) {
		tripResults.get(selectedTripIndex);
	}
	
	/**
	 * The button text decides: the no-information marker shows a message, anything else opens the
	 * configured ticket list for selectedTrip.
	 */
	private void onTripTicketListButtonClicked(String ticketPrice) {
		if ("k.A.".equalsIgnoreCase(ticketPrice)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.no_ticket_ticket_button_message);
				builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});	              
				AlertDialog dialog = builder.create();
				dialog.show();
		} else {
			SJPFragment fragment = ((SJPTicketingCustomizer) AppConfig.getInstance().Ticketing_Customizer).getTicketListFragment();
			
			Bundle args = new Bundle();
			args.putSerializable("Trip", selectedTrip);
			fragment.setArguments(args);
				
			mainActivity.addFragment(fragment);
		}
	}

	
	/**
	 * Fills the settings preview from the preferences and app config defaults.
	 */
	private void refreshSettingsPreview() {
		String value;
		
		HashSet<String> motSettingsSet = getMotSettingsSet();
		// An equal size counts as the default, whatever entries the set holds. Otherwise selected
		// entries are listed in DEFAULT_MOT_SETTINGS_LIST order, e.g. entries A and B give "A, B",
		// and a fixed word is shown when none is selected.
		if (motSettingsSet.size() == StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS.size()){
			value = getString(R.string.settings_private_transport_mot_preview_default);
		}else{
			value = "";
			
			for (String motString : StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS_LIST) {
				if (motSettingsSet.contains(motString))
					value += motString +", ";				
			}
			// A length under 2 means nothing was appended; otherwise the trailing ", " is cut off.
			if (value.length() < 2)
				value = "keine";
			else
				value = value.substring(0,value.length()-2);
		}
		
		tripMotPreview.setText(value);
		
		value = prefs.getString("changeSpeed", "normal");
		walkSpeedPreview.setText(getStringResourceByName(value));
		
		int intValue = prefs.getInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime);
		
		walkTimePreview.setText(intValue+ " Min");
		
		value = prefs.getString("routeType", AppConfig.getInstance().Settings_DefaultRouteType);
		tripTypePreview.setText(getStringResourceByName(value));
		
		//Vermeide Steigungen Preview
		if (prefs.getBoolean("avoidClimbing",true))
			avoidClimbingPreviewLayout.setVisibility(View.GONE);
		else
			avoidClimbingPreviewLayout.setVisibility(View.VISIBLE);
		
		//Fahrrad Preview
		if (prefs.getBoolean("bikeTakeAlong", AppConfig.getInstance().TripSettings_takeBikeAlong))
			takeBikePreviewLayout.setVisibility(View.VISIBLE);
		else 
			takeBikePreviewLayout.setVisibility(View.GONE);
		
		// The title switches between the standard and custom text on the "SettingsChanged" flag.
		if (!appPrefs.getBoolean("SettingsChanged", false)){
			settingsTitle.setText(getResources().getString(R.string.settings_standart));	
		}else{
			settingsTitle.setText(getResources().getString(R.string.settings_custom));
		}

		// The disability routing row appears only when the preference differs from the app
		// default.
		boolean isUseDisabilityAccess = prefs.getBoolean("useDisabilityAccess", AppConfig.getInstance().TripCalculation_useDisabilityAccess);
		if (isUseDisabilityAccess != AppConfig.getInstance().TripCalculation_useDisabilityAccess) {
			rootView.findViewById(R.id.trip_settings_preview_use_disabality_acccess_routing).setVisibility(View.VISIBLE);
			if(isUseDisabilityAccess)
				disabilityAccessRoutingPreview.setText(getResources().getString(R.string.yes));
			else
				disabilityAccessRoutingPreview.setText(getResources().getString(R.string.no));
		} else {
			rootView.findViewById(R.id.trip_settings_preview_use_disabality_acccess_routing).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears tripResults and requests trips again at tripDate through the shared helper; while
	 * this fragment is its listener, results come back through onNewTrip.
	 */
	protected void refreshTripDetail() {
		tripResults.clear();
		ArrayList<ViaPoint> viaPoints = null;
		if (viaPoint != null){
			viaPoints = new ArrayList<>();
			viaPoints.add(viaPoint);
		}
		tripHelper.requestTrips(origin, destination,viaPoints, tripDate.getTime(), getArguments().getBoolean("isArrival"));
	}	
	
	/**
	 * Redraws after selectedTrip changed; returns at once when initLayout found no ticket button.
	 * Answers of the previous trip are cleared and new lookups start after the first draw, and the
	 * title uses positionInList + 1.
	 */
	protected void refreshTripResultDetails(int positionInList) {
		if (ticketButton == null) return;
		
		AppConfig.getInstance().Ticketing_Customizer.refreshTicketInfo(headerButtonsLayout,selectedTrip);
		
		initTripDetails();
		if(showDisabilityOptions) {
			interChangeInfos.clear();
			requestInterchangeInfos(selectedTrip);
		}
		if (isFirstLastTrip) {
			if (tripResults.indexOf(selectedTrip) == 0)
				((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.first_trip));
			else
				((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.last_trip));

		} else{
			((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.trip)+" "+(positionInList+1));
		}
		
		String beginn = DateTimeHelper.getTimeString(selectedTrip.getRealtimeDepartureStamp(), getResources().getString(R.string.timeformat));
		String end = DateTimeHelper.getTimeString(selectedTrip.getRealtimeArrivalStamp(), getResources().getString(R.string.timeformat));
		
		String dateStringAdd;
		if(selectedTrip.isSingleIndividualTransportTrip()) {
			dateStringAdd = new SimpleDateFormat("dd.MM.yyyy").format(tripDate);
		} else {
			dateStringAdd =  new SimpleDateFormat("dd.MM.yyyy").format(tripDate)+ ", " + beginn + " - " + end;
		}
		dateHeaderText.setText(dateStringAdd);
	}
	
	/**
	 * Repeats the search and pushes a fresh results fragment to receive it. The helper's listener
	 * is switched to that fragment before the request, so results go there and not to this
	 * fragment.
	 */
	private void refreshTripResults(boolean refreshWithActualTime) {
		TripResultsFragment fragment = new TripResultsFragment();
		tripHelper.setListener(fragment);
		GlobalDataManager.getInstance().saveGlobalValue("TripHelper",tripHelper);
		
		ArrayList<ViaPoint> viaPoints = null;
		if (viaPoint != null){
			viaPoints = new ArrayList<>();
			viaPoints.add(viaPoint);
		}
		
		long timeInMillis = 0L;
		// With the current time, tripDate moves to now and the request time stays 0; otherwise the
		// stored tripDate is sent.
		if (refreshWithActualTime) {
			tripDate = Calendar.getInstance().getTime();
		} else {
			timeInMillis = tripDate.getTime();
		}
		
		Bundle args = new Bundle();
		args.putBoolean("isArrival", getArguments().getBoolean("isArrival"));
		// The new fragment always gets didUpdateDate false and the tripDate chosen here.
		args.putBoolean("didUpdateDate", false);
		args.putSerializable("TripDate", tripDate);
		fragment.setArguments(args);

		boolean takeBikeValue = prefs.getBoolean("bikeTakeAlong", AppConfig.getInstance().TripSettings_takeBikeAlong);
		HashMap<String, String> additionalMixedParameters = new HashMap<>();
		// With bike take-along, the walking-time preference (default 15) is sent as both the
		// arrival and departure value for mot 102.
		if (takeBikeValue){
			int tr100Mot = prefs.getInt("trITMOTvalue100", 15);
			additionalMixedParameters.put("trITArrMOTvalue102", String.valueOf(tr100Mot));
			additionalMixedParameters.put("trITDepMOTvalue102", String.valueOf(tr100Mot));
		}

		List<String> polygoZones = PolygoCardsRepository.getInstance(getContext()).getValidZonesFromPolygoCards(tripDate);
		// Zones of saved cards valid on tripDate add a ticket parameter string to the helper, one
		// zone parameter per zone.
		if(!polygoZones.isEmpty()) {
			StringBuilder ticketMessage = new StringBuilder("&genTicketParam=WithoutPossessedTicket:true&network1=vvs");
			for(String polygoZone : polygoZones) ticketMessage.append("&zone1=").append(polygoZone);
			tripHelper.setExtraPolygoTicketsMessage(ticketMessage.toString());
		}

		tripHelper.requestTrips(origin, destination,viaPoints, timeInMillis, getArguments().getBoolean("isArrival"), additionalMixedParameters);
		// Pushed with code 2 after the request has started.
		mainActivity.addFragment(fragment,2);
	}

	/**
	 * Keeps copies of legs that can have interchange data, not artificial and with mot other than
	 * 100, 99 and 98, and starts lookups only if at least one kept leg is a train.
	 */
	private void requestInterchangeInfos(Trip selectedTrip){
		currentPartialTrips.clear();
		for (PartialTrip pt : selectedTrip.getPartialTrips()){
			if (!pt.isArtificialInterchange() && pt.getMot() != 100 && pt.getMot() != 99 && pt.getMot() != 98){
				currentPartialTrips.add(pt.copy());
			}
		}

		if(currentPartialTrips.isEmpty())
			return;

		boolean isTrainRoute = false;
		for (PartialTrip trainPartialTrip : currentPartialTrips) {
			if(isTrain(trainPartialTrip)) {
				isTrainRoute = true;
				break;
			}
		}
		if(isTrainRoute)
			requestInterchangeInfos();
	}

	/**
	 * One request per kept leg and needed type, all at tripDate or, without one, now. ENTRANCE
	 * sends the leg origin, EXIT the leg destination, NORMAL the previous kept leg's destination
	 * and this leg's origin.
	 */
	private void requestInterchangeInfos(){
		openInterchangeRequests = 0;
		for (PartialTrip pt : currentPartialTrips) {
			long currentTimeMillis;
			if (tripDate != null) currentTimeMillis = tripDate.getTime();
			else currentTimeMillis = Calendar.getInstance().getTime().getTime();

			for (InterchangeRequest.InterchangeType icType : getInterchangeTypes(pt)) {
				Odv destination = null;
				Odv origin = null;

				if (icType == InterchangeRequest.InterchangeType.ENTRANCE) {
					origin = pt.getOrigin();
				}
				if (icType == InterchangeRequest.InterchangeType.EXIT) {
					destination = pt.getDestination();
				}
				if (icType == InterchangeRequest.InterchangeType.NORMAL) {
					// NORMAL only occurs at position 1 or later, so the index before it is valid.
					PartialTrip partialTrip = currentPartialTrips.get(currentPartialTrips.indexOf(pt) - 1);
					origin = partialTrip.getDestination();
					destination = pt.getOrigin();
				}

				if(icType != InterchangeRequest.InterchangeType.NONRELEVANT)
					fireInterchangeRequest(destination, origin, icType, currentTimeMillis);
			}
		}
	}

	/**
	 * A leg counts as a train when its mot is in the configured TrainMots set.
	 */
	private boolean isTrain(PartialTrip pt) {
		if(StuttgartJourneyPlannerAppConfig.getInstance().TrainMots.contains(pt.getMot()))
			return true;
		return false;
	}

	
	/**
	 * Opens the map with the whole trip, the leg's origin and the current trip index.
	 */
	private void showMap(PartialTrip pt) {
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		args.putSerializable("Trip", selectedTrip);
		args.putSerializable("Odv", pt.getOrigin());
		int index = selectedTripIndex;
		
		args.putInt("TripIndex", index);
		fragment.setArguments(args);
		mainActivity.addFragment(fragment);
	}
	
	public void setEllipsizedText(TextView textView, String text) {
		textView.setText(text);
	}
	   
    /**
     * Toggles the stop list of the leg whose header button was clicked. The button's grandparent
     * is taken as the header row, and its index gives the ids of the three siblings that
     * initTripDetails added after it. Expanding hides the detail rows, shows progress and requests
     * the line's stops; collapsing restores the details.
     */
    private void showPartialLineStops(View view) {
    	ImageView toggleButton = (ImageView) view;
    	LinearLayout detailsMainLayout = (LinearLayout) rootView.findViewById(R.id.tabbed_routing_details_container);
    	int clickedId = detailsMainLayout.indexOfChild((View) view.getParent().getParent());

    	LinearLayout detailsWrapperLayout = (LinearLayout) detailsMainLayout.findViewById(clickedId);
    	partialTripStopsMainLayout = (LinearLayout) detailsMainLayout.findViewById(clickedId+1);
    	pleaseWaitProgress = detailsMainLayout.findViewById(clickedId+2);
		// Cleared first so a re-expand does not append a second copy of the stops.
		partialTripStopsMainLayout.removeAllViews();
    	final PartialTrip pt = (PartialTrip) partialTripStopsMainLayout.getTag();
    	
    	// The detail rows' visibility is the toggle state.
    	if(detailsWrapperLayout.getVisibility() == View.VISIBLE) {
    		toggleButton.setImageResource(R.drawable.icon_detail_opened);
    		lineStopsActive = true;
    		detailsWrapperLayout.setVisibility(View.GONE);
    		pleaseWaitProgress.setVisibility(View.VISIBLE);
        	vehiclesPositions.clear();
        	Line line = pt.getLine();
        	ArrayList<Odv> stops =  (ArrayList<Odv>) pt.getPassedStops().clone();
        	List<String> selectedTariffZones = selectedTrip.getTariffZones();
        	// The request uses the leg's line, tripDate, a copy of the passed stops and the trip's
        	// tariff zones; the two maps let the response find this leg's views.
        	LineStopsRequest lineStopsRequest = new LineStopsRequest(line, tripDate.getTime(), true, stops, selectedTariffZones, this);
        	lineStopsLayouts.put(lineStopsRequest, partialTripStopsMainLayout);
        	lineStopsProgressViews.put(lineStopsRequest, pleaseWaitProgress);
        	lineStopsRequest.start();
	    } else {
	    	toggleButton.setImageResource(R.drawable.icon_detail);
	    	lineStopsActive = false;
	    	pleaseWaitProgress.setVisibility(View.GONE);
	    	detailsWrapperLayout.setVisibility(View.VISIBLE);
	    	partialTripStopsMainLayout.setVisibility(View.GONE);
	    }
    	
    }
	
    private void showRefreshDialog() {
    	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(getString(R.string.refresh_dialog_refresh)).setItems(R.array.refreshDialogArray, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) { 
		        // Item 0 keeps tripDate; any other item searches from now.
		        if (which == 0) {
		        	refreshTripResults(false); 
		        } else {
		        	refreshTripResults(true);
		        }
		    }
		});
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
			}
		});
		AlertDialog alertDialog = b.create();
		alertDialog.show();
    }

	protected void showTripOnMap() {
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		args.putSerializable("Trip", selectedTrip);
		args.putInt("TripIndex", selectedTripIndex);
		fragment.setArguments(args);
		mainActivity.addFragment(fragment);
	}
    
    

    protected void showNewUserMessageDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.new_user_message_dialog_title).setItems(R.array.newUserMessageDialogArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              
                UserMessagesCreateFragment fragment = new UserMessagesCreateFragment();
                fragment.isComingFromCustomScreen = true;
                Bundle args = new Bundle();
                // The chosen item index is passed on as the message "Type".
                args.putInt("Type", which);
                fragment.setArguments(args);
                mainActivity.addFragment(fragment);

            }
        });
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = b.create();
        alertDialog.show();
    }
    
	/**
	 * Stop whose serving lines are being loaded; each new tap replaces it.
	 */
	private Odv selectedStop = null;
	/**
	 * Starts the chain ROP, then stop finder, then stop details; the progress dialog stays until
	 * the ROP answer arrives.
	 */
	private void requestServingLinesForStop(final Odv stop) {
		showROPProgressDialog();
		selectedStop = stop;
		ROPRequest ropRequest = new ROPRequest(stop.getID(), "odv", this);
        ropRequest.getAdditionalParameters().put("deleteAssignedStops", "1");
		ropRequest.start();
	}
	
	private ProgressDialog ropProgressDialog;
	
	public void showROPProgressDialog(){
		// Any earlier dialog is dismissed first so only one is shown.
		hideROPProgressDialog();
		ropProgressDialog = new ProgressDialog(context);
		ropProgressDialog.setMessage(context.getResources().getString(R.string.please_wait_with_dots));
		ropProgressDialog.setCancelable(false);
	    ropProgressDialog.show();
	}
	
	protected void hideROPProgressDialog(){
		if (ropProgressDialog != null){
			// Any exception from dismiss is swallowed.
			try {
				ropProgressDialog.dismiss();
			} catch (Exception e) {
			
			
			}
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	/**
	 * Errors from the shared helper are ignored here; the shift flows use their own listeners,
	 * which hide the progress dialog.
	 */
	@Override
	public void onTripError(int error) {
		
	}
	


}
