/*
 * Builds a plain-text summary of one or more trips and offers it to a single messaging app through
 * the Android share chooser. A caller must call setContext and setTrips before share, because
 * share reads the context and createContent walks the stored trip list. The text has a header
 * naming the first trip's origin and destination. After it comes one block per trip: a date and
 * time heading, then a line for each start, walk or ride event. Any exception while building or
 * sending is caught and reported as a false result.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripWhatsAppProvider implements ShareableTripProvider {

	private List<Trip> trips;
	
	@Override
	public boolean share() {
		try{
			
			Context context = getContext();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// Limits the send intent to that one app package; the chooser built below only adds
			// the localized dialog title.
			intent.setPackage("com.whatsapp");
			intent.putExtra(Intent.EXTRA_TEXT, createContent());
			context.startActivity(Intent.createChooser(intent,I18n.get("ShareTripWhatsApp")));
	    
			// True only means the chooser was started without an exception, not that a message was
			// sent.
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			// Exceptions from createContent, a missing context or startActivity all end here.
			return false;
		}
	}
	
	private String createContent()
	{
		// With no trips the extra text is null rather than an empty string.
		if (trips == null || trips.size()==0)
			return null;
		
		Trip trip = trips.get(0);
		// The header placeholders are filled from the first trip only, even when several trips are
		// shared.
		String str = I18n.get("ShareTripsWhatsAppHeader")
		        .replaceAll("<ORIGIN>",trip.getOrigin().getFullName())
		        .replaceAll("<DESTINATION>", trip.getDestination().getFullName());
		
		str+="\n\n";
		
		for (int i=0;i<trips.size();i++)
		{
			trip = trips.get(i);
			// Per-trip heading in the form "date, departure - arrival (duration):", with both
			// times formatted by the timeformat resource, e.g. a 08:10 to 08:55 trip yields
			// "<date>, 08:10 - 08:55 (<duration>):".
			str+=DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(), null)+", "+DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(),getContext().getString(R.string.timeformat))+" - "+DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(),getContext().getString(R.string.timeformat))+" ("+DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(),trip.getPlannedArrivalStamp(),false)+"):\n";
			
			List<TripEvent> events = TripEvent.generateFromTrip(trip, false);
			for (int x=0;x<events.size();x++)
			{
				TripEvent e = events.get(x);
				// Only start, enter-vehicle and walk events produce text; every other action adds
				// nothing.
				if (e.getAction()==TripEvent.Action.STARTING_AT)
				{
					str+=I18n.getTripAction(e.getAction())+" "+e.getLocation().getFullName()+"\n\n";
				}
				else
				if (e.getAction() == TripEvent.Action.ENTER_VEHICLE)
				{
					// advance to the matching exit event, skipping the events in between
					TripEvent ex = null;
					for (int y=x+1;y<events.size();y++)
					{
						x++;
						if (events.get(x).getAction()== TripEvent.Action.EXIT_VEHICLE)
						{
							ex = events.get(x);
							break;
						}
					}
					// If no exit event follows, the inner loop has moved x to the last index, so
					// the remaining events of this trip are consumed and this leg prints nothing.
					if (ex != null)
					{
						String lineName = e.getDisplayLineName();
						String mot = "Mot_"+e.getMot();
						String translatedMot = I18n.getMot(e.getMot());
						// The transport-mode prefix is dropped when the lookup returns the bare
						// "Mot_" key (no translation) or an empty string.
						if (!translatedMot.equals(mot) && translatedMot.length()>0)
							lineName=translatedMot+" "+lineName;
						str+=DateTimeHelper.getTimeString(e.getPlannedTime(), getContext().getString(R.string.timeformat))+" "+lineName+" "+e.getTowardsText()+" -> "+DateTimeHelper.getTimeString(ex.getPlannedTime(), getContext().getString(R.string.timeformat))+" "+ex.getLocation().getFullName()+"\n\n";
					}
				}
				else
				if (e.getAction()==TripEvent.Action.WALK)
				{
					str+=I18n.get("TripAction."+e.getActionName())+" "+e.getLocation().getFullName()+"\n\n";
				}
			}
			
			// Puts the "----" separator between trips but not after the last one.
			if (i<trips.size()-1)
				str+="\n----\n";
		}
		
		return str;
	}
	
	
	
	public Context getContext() {
		return _context;
	}
	@Override
	public ShareableContentProvider.ShareableContentProviderType getType() {
	return ShareableContentProvider.ShareableContentProviderType.ShareTripWhatsApp;
	}
	@Override
	public void setContext(Context context) {
		_context = context;
	}
	/**
	 * Stays null until setContext is called; share and createContent both depend on it.
	 */
	private Context _context;
	@Override
	public boolean areMultipleTripsSupported()
	{
		return true;
	}
	@Override
	public void setTrips(List<Trip> trips) {
		this.trips=trips;
	}
	public List<Trip> getTrips()
	{
		return this.trips;
	}
}
