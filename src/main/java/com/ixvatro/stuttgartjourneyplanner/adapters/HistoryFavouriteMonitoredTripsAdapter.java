/*
 * Shows history or favourite connections and trip-monitoring jobs in one list, using two row types
 * chosen by whether an item is a TripMonitoringJob. getView picks the layout and holder for that
 * type, and inflates afresh when a recycled view carries the other type's holder. Job rows show
 * the weekday and time window of their first journey and a status built from the job's disruptions
 * and delays, with notes looked up in the map given to setNotes. Tapping the status area passes
 * the job to the JourneyCheckResultListener. setConnections, setConnectionsAndNotify and clear all
 * modify the same list the rows are read from.
 */
package com.ixvatro.stuttgartjourneyplanner.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDelay;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDisruption;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPTextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryFavouriteMonitoredTripsAdapter extends BaseAdapter {
	
	Context ctx;
	int resource;
	/**
	 * Starts empty, but the constructor replaces it with the caller's list itself when one is
	 * given, so setConnections and clear then change the caller's list too.
	 */
	ArrayList<Connection> items = new ArrayList<Connection>();
	/**
	 * Keyed by the id that disruptions return from getAddInfoId; each disruption's note is found
	 * here.
	 */
	private HashMap<String, Note> notes = new HashMap<String, Note>();
	
	/**
	 * DRAWER_ITEM marks connection rows and DRAWER_SECTION marks job rows; both must stay below
	 * the count of 2 returned by getViewTypeCount.
	 */
	static final int DRAWER_ITEM = 0;
    static final int DRAWER_SECTION = 1;
	
	LayoutInflater inflater;
	
	StuttgartJourneyPlannerMainActivity mainActivity;
	
	JourneyCheckResultListener journeyCheckResultListener;
	/**
	 * Notified when the status area of a monitored trip row is tapped.
	 */
	public interface JourneyCheckResultListener
	{
		public void onJourneyCheckResultClicked(TripMonitoringJob tripMonitoringJob);
	}
	
	public HistoryFavouriteMonitoredTripsAdapter(StuttgartJourneyPlannerMainActivity activity, Context context, int resource, ArrayList<Connection> connections, JourneyCheckResultListener jcrl )
	{
		journeyCheckResultListener = jcrl;
		mainActivity = activity;
		ctx = context;
		this.resource = resource;
		if(connections!=null)items = connections;
		inflater =(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Only the runtime type of the item decides the row type, so a job is always drawn with the
	 * monitoring layout.
	 */
	@Override
	public int getItemViewType(int position) {
	    if(items.get(position) instanceof TripMonitoringJob)
	    	return DRAWER_SECTION;
	    return DRAWER_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    int type = getItemViewType(position);
	    
	    View view = convertView;
	    
	    if(type == DRAWER_ITEM)
	    {
	    	HistoryFavouriteTripsViewHolder holder = null;
			// if there is no view to reuse or it belongs to the monitored trip type
	    	if(view == null || (view != null  && view.getTag() instanceof MonitoredTripsViewHolder))
	    	{	
				view = inflater.inflate(R.layout.history_trip_item, parent, false);

				holder = new HistoryFavouriteTripsViewHolder();
				
				holder.originText = (TextView)view.findViewById(R.id.history_trip_origin);
				holder.viaText = (TextView)view.findViewById(R.id.history_trip_via);
				holder.destinationText = (TextView)view.findViewById(R.id.history_trip_destination);
				holder.icon = (ImageView)view.findViewById(R.id.history_trip_icon);
				// The layout's initial icon is saved so that a reused row with no via point can go
				// back to it after showing the start-via-end icon.
				holder.defaultIcon = holder.icon.getDrawable();
				holder.favouriteLabel = (TextView)view.findViewById(R.id.favourite_trip_label); 
				
				view.setTag(holder);
			}
			else // reuse table view cell
			{	   
				holder = (HistoryFavouriteTripsViewHolder)view.getTag();
			}
			
			holder.originText.setText(getItem(position).getOrigin().getFullName());
			holder.destinationText.setText(getItem(position).getDestination().getFullName());
			
			//TODO Adapt when more via points are supported
			if(getItem(position).getVias().size() > 0)
			{
				// Each via point overwrites the same TextView, so with several via points only the
				// last one is shown.
				for(ViaPoint via : getItem(position).getVias())
				{
					holder.viaText.setText(via.getPoint().getFullName());
					holder.viaText.setVisibility(View.VISIBLE);
				}
				
				holder.icon.setImageResource(R.drawable.icon_startviaend);
			}
			
			else
			{
				holder.viaText.setVisibility(View.GONE);
				holder.icon.setImageDrawable(holder.defaultIcon);
			}
			// The label is shown only for favourites and is hidden otherwise, so a reused row
			// cannot keep a previous favourite's label.
			if(getItem(position) instanceof FavoriteConnection)
			{
				holder.favouriteLabel.setText(((FavoriteConnection)getItem(position)).getLabel());
				holder.favouriteLabel.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.favouriteLabel.setVisibility(View.GONE);
			}
	    } 
	    else if (type == DRAWER_SECTION)	
	    {
	    	MonitoredTripsViewHolder holder = null;
			// if there is no view to reuse or it belongs to the history/favourite trip type
	    	if(view == null || (view != null  && view.getTag() instanceof HistoryFavouriteTripsViewHolder))
	    	{	
				view = inflater.inflate(R.layout.trip_monitoring_item, parent, false);

				holder = new MonitoredTripsViewHolder();
				
				holder.originText = (TextView)view.findViewById(R.id.trip_monitoring_origin);
				holder.viaText = (TextView)view.findViewById(R.id.trip_monitoring_via);
				holder.destinationText = (TextView)view.findViewById(R.id.trip_monitoring_destination);
				holder.weekDaysFromTimeToText = (TextView)view.findViewById(R.id.trip_monitoring_weekdays_from_to_time);
				holder.journeyCheckResult = (TextView)view.findViewById(R.id.journey_check_result);
				holder.icon = (ImageView)view.findViewById(R.id.history_trip_icon);
				holder.defaultIcon = holder.icon.getDrawable();
				holder.journeyCheckResultDescription = (TextView)view.findViewById(R.id.journey_check_result_description);
				holder.journeyCheckDelayLayout = (LinearLayout)view.findViewById(R.id.journey_check_delay_layout);
				holder.journeyCheckDelayDescription = (TextView)view.findViewById(R.id.journey_check_delay_description);
				holder.journeyCheckDelayDuration = (TextView)view.findViewById(R.id.journey_check_delay_duration_text);
				holder.journeyCheckLayout = (RelativeLayout)view.findViewById(R.id.journey_check_layout);
				
				view.setTag(holder);
			}
			else // reuse table view cell
			{	   
				holder = (MonitoredTripsViewHolder)view.getTag();
			}
			
			// Job rows use names without the platform, unlike the history rows above.
			holder.originText.setText(getItem(position).getOrigin().getFullNameWithoutPlatform());
			holder.destinationText.setText(getItem(position).getDestination().getFullNameWithoutPlatform());
			
			//TODO Adapt when more via points are supported
			if(getItem(position).getVias().size() > 0)
			{
					holder.viaText.setText(getItem(position).getVias().get(0).getPoint().getFullNameWithoutPlatform());
					holder.viaText.setVisibility(View.VISIBLE);
				
				holder.icon.setImageResource(R.drawable.icon_startviaend);
			}
			
			else
			{
				holder.viaText.setVisibility(View.GONE);
				holder.icon.setImageDrawable(holder.defaultIcon);
			}
			// The weekday and time window is taken from the first journey's filter only, and its
			// times are formatted by DateTimeHelper with the "HH:mm" and "HHmm" patterns.
			if(((TripMonitoringJob) getItem(position)).getJourneys().size() > 0)
			{
				String weekDayString = SJPTextHelper.getTripMonitoringWeekDaysText(ctx, ((TripMonitoringJob) getItem(position)).getJourneys().get(0).getFilter().getSelectedWeekdays()); 
				String fromTimeString = DateTimeHelper.getTimeString(((TripMonitoringJob) getItem(position)).getJourneys().get(0).getFilter().getFromTime(),"HH:mm", "HHmm");
				String toTimeString= DateTimeHelper.getTimeString(((TripMonitoringJob) getItem(position)).getJourneys().get(0).getFilter().getToTime(),"HH:mm", "HHmm");
				
				holder.weekDaysFromTimeToText.setText(weekDayString+ ", " + fromTimeString + " - " + toTimeString);
				
			}
			
			TripMonitoringJob tripMonitoringJob = (TripMonitoringJob) getItem(position);
			
			// The status is chosen in order: outside monitoring hours gives grey "not monitored",
			// no valid problems gives green "free", exactly one problem gives orange details, and
			// more than one gives a generic orange notice.
			if(tripMonitoringJob.isOutsideMonitoringHours())
			{
				holder.journeyCheckResult.setText(ctx.getString(R.string.route_connection_not_monitored));
				holder.journeyCheckDelayLayout.setVisibility(View.GONE);
				holder.journeyCheckResult.setTextColor(ctx.getResources().getColor(R.color.eos_ms_rentero_text_grey));
				holder.journeyCheckResultDescription.setVisibility(View.GONE);
			}
			else
			{
			
				// The notes field is never null here, because it starts as an empty map and
				// setNotes replaces null with an empty map. The quick check on the job decides
				// whether the filtered lists need to be built at all.
				if(notes !=null && !tripMonitoringJob.hasValidDisruptionsOrDelays(notes))
				{
					holder.journeyCheckResult.setText(ctx.getString(R.string.route_free));
					holder.journeyCheckDelayLayout.setVisibility(View.GONE);
					holder.journeyCheckResult.setTextColor(ctx.getResources().getColor(R.color.journey_check_result_green));
					holder.journeyCheckResultDescription.setVisibility(View.GONE);
				}
				else
				{
					List<TripMonitoringDisruption> disruptions = tripMonitoringJob.getValidDisruptions(notes);
					
					List<TripMonitoringDelay> delays = tripMonitoringJob.getValidDelays();
					
					// If the quick check reports problems but both filtered lists turn out empty,
					// the row still shows as free.
					if(disruptions.isEmpty() && delays.isEmpty())
					{
						holder.journeyCheckResult.setText(ctx.getString(R.string.route_free));
						holder.journeyCheckDelayLayout.setVisibility(View.GONE);
						holder.journeyCheckResult.setTextColor(ctx.getResources().getColor(R.color.journey_check_result_green));
						holder.journeyCheckResultDescription.setVisibility(View.GONE);
					}
					else
					{
						// Exactly one disruption or delay is shown in detail. Two or more fall
						// through to the generic notice, since a single row cannot show them all.
						if((disruptions.size() + delays.size()) == 1)
						{
							
							holder.journeyCheckResult.setTextColor(ctx.getResources().getColor(R.color.journey_check_result_orange));
							
							if(disruptions.size() == 1)
							{
								holder.journeyCheckDelayLayout.setVisibility(View.GONE);
								TripMonitoringDisruption disruption = disruptions.get(0);
								
								// The note text comes from the notes map; when no note matches the
								// id, both texts are cleared so that a reused row shows no stale
								// status.
								Note disruptionNote = notes.get(disruptions.get(0).getAddInfoId());
								
								if(disruptionNote != null)
								{
								
									String s = disruption.getJourney().getLine().getNumber() + " "
										   + disruption.getJourney().getLine().getDestination();
								
									holder.journeyCheckResult.setText(s);
									
									
									String longText = disruptionNote.getHeader();
									
									
									holder.journeyCheckResultDescription.setText(longText);
								}
								else
								{
									holder.journeyCheckResult.setText("");
									holder.journeyCheckResultDescription.setText("");
								}
							}
							else
							{
								TripMonitoringDelay delay = delays.get(0);
								
								String s ="";
								
								// A delay value of -9999 is treated as a cancellation: the line is
								// shown as cancelled and no expected time is given.
								if(delay.getDelay() == -9999)
								{
									s = ctx.getString(R.string.canceled) + " "+ delay.getLine().getNumber() + " " + delay.getLine().getDestination();
									holder.journeyCheckDelayDuration.setVisibility(View.GONE);
								}
								else
								{
									s = ctx.getString(R.string.delay) + " " + delay.getLine().getNumber() + " " + delay.getLine().getDestination();	
									holder.journeyCheckDelayDuration.setVisibility(View.VISIBLE);
									// The expected time is the scheduled time plus the delay
									// converted to milliseconds; for example, a 5-minute delay
									// adds 300000 ms to getDateTime().
									holder.journeyCheckDelayDuration.setText(ctx.getString(R.string.hour_today, DateTimeHelper.getTimeString(delay.getDateTime() + TimeUnit.MINUTES.toMillis(delay.getDelay()),"")));
								}
								
							   
								// Html.fromHtml lets markup in the string resources or line data
								// be rendered rather than shown as raw text.
								holder.journeyCheckResult.setText(Html.fromHtml(s));
								holder.journeyCheckDelayLayout.setVisibility(View.VISIBLE);
								holder.journeyCheckResultDescription.setVisibility(View.GONE);
								
								holder.journeyCheckDelayDescription.setText(ctx.getString(R.string.hour_value, DateTimeHelper.getTimeString(delay.getDateTime(),"")));
							}
							
							
							// This runs after both branches, so the description ends up visible in
							// the single-problem case, including the delay case that hid it just
							// above.
							holder.journeyCheckResultDescription.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.journeyCheckResult.setText(ctx.getString(R.string.notifications_available));
							holder.journeyCheckDelayLayout.setVisibility(View.GONE);
							holder.journeyCheckResult.setTextColor(ctx.getResources().getColor(R.color.journey_check_result_orange));
							holder.journeyCheckResultDescription.setVisibility(View.GONE);
						}
					}
				}
				
				
			}
			
			
			// A new listener is attached on every bind, capturing this position, so a reused row
			// reports the job it now shows; with no listener set, taps are ignored.
			holder.journeyCheckLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(journeyCheckResultListener != null)
					{
						journeyCheckResultListener.onJourneyCheckResultClicked(((TripMonitoringJob) getItem(position)));
					}
					
				}
				
			});
			
	    	
	    }
	    
	    return view;
	}
	
	
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Connection getItem(int position)
	{
		return items.get(position);
	}
	
	public void clear()
	{
		items.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * This replaces the contents in place without notifying the list, so callers must call
	 * notifyDataSetChanged themselves or use setConnectionsAndNotify.
	 */
	public void setConnections(ArrayList<Connection> connections)
	{
		if(items==null)
			items = new ArrayList<Connection>();
		items.clear();
		items.addAll(connections);
	}
	
	public void setConnectionsAndNotify(ArrayList<Connection> connections)
	{
		setConnections(connections);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the adapter's live list, not a copy, so changes to it affect the rows directly.
	 */
	public ArrayList<Connection> getCurrentConnections()
	{
		return items;
	}
	
	public void setNotes(HashMap<String, Note> notes)
	{
		// Null replaces the current map with an empty one. A non-null map is kept by reference, so
		// the caller's later changes show up here.
		if(notes == null)
			this.notes = new HashMap<String, Note>();
		else
			this.notes = notes;
	}
	
	/**
	 * The position doubles as the id, so ids are not stable when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Caches the child views of a history or favourite row; the outer getView tells it apart from
	 * the monitoring holder with instanceof on the view's tag.
	 */
	static class HistoryFavouriteTripsViewHolder
	{
		TextView originText;
		TextView viaText;
		TextView destinationText;
		TextView favouriteLabel;
		ImageView icon;
		Drawable defaultIcon;
	}
	
	/**
	 * Caches the child views of a trip-monitoring row, including the status area that takes the
	 * click listener.
	 */
	static class MonitoredTripsViewHolder
	{
		TextView originText;
		TextView viaText;
		TextView destinationText;
		TextView journeyCheckResult;
		TextView weekDaysFromTimeToText;
		TextView journeyCheckResultDescription;
		TextView journeyCheckDelayDescription;
		TextView journeyCheckDelayDuration;
		ImageView icon;
		Drawable defaultIcon;
		LinearLayout journeyCheckDelayLayout;
		RelativeLayout journeyCheckLayout;
	}
}
