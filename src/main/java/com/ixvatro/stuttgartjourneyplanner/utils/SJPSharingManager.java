/*
 * Turns a planned trip or a service note into text and hands it to other apps through Android
 * intents: SMS or another messenger, e-mail, or a prefilled calendar event. Each trip share method
 * first builds its text with one of the private builders. These walk the trip's partial trips in
 * order and write a heading per leg, then indented departure and arrival lines with HH:mm times
 * and stop names. The builders differ only in separators, labels and blank lines, and all of them
 * read localized strings through the stored Context, which also starts the target activity.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Telephony;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.stuttgartjourneyplanner.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class SJPSharingManager
{
	/**
	 * Set once by the constructor and used by every builder for resource strings and by every
	 * share method to start the activity.
	 */
	Context context;
	
	public SJPSharingManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Builds a plain-text summary: a fixed first line, then "origin - [via - ] destination" using
	 * names without platform, a blank line, and one block per leg ending in a blank line.
	 * shareTripViaSMS and shareTripViaWhatsApp both send this text.
	 */
	private String generateSMSContent(Trip trip, ViaPoint viaPoint)
	{
		StringBuilder smsContentBuilder = new StringBuilder();
		smsContentBuilder.append("VVS Verbindung:");
		smsContentBuilder.append("\n");
		smsContentBuilder.append(trip.getOrigin().getFullNameWithoutPlatform());
		smsContentBuilder.append(" - ");
		// The via stop is optional; with null the route line reads just "origin - destination".
		if(viaPoint != null)
		{
			smsContentBuilder.append(viaPoint.getPoint().getFullNameWithoutPlatform());
			smsContentBuilder.append(" - ");
		}
	  smsContentBuilder.append(trip.getDestination().getFullNameWithoutPlatform());
	  smsContentBuilder.append("\n");
	  smsContentBuilder.append("\n");
	  for(PartialTrip partialTrip : trip.getPartialTrips())
	  {
	    // The mode-of-transport code picks the heading: below 96 gives line name and towards text,
	    // 99 or 100 the walk string, 107 the routing_it string, 97 the
	    // continue-in-the-same-vehicle string and 98 the waiting string. Any other code (96, 101
	    // to 106, 108 and up) gets no heading, but its departure and arrival lines are still
	    // written.
	    if(partialTrip.getMot() < 96)
	    {
	          smsContentBuilder.append(partialTrip.getLineName());
	          smsContentBuilder.append(" > ");
	          smsContentBuilder.append(partialTrip.getTowardsText());
	          smsContentBuilder.append("\n");
	    }
	    else if( (partialTrip.getMot() == 100) || (partialTrip.getMot() == 99))
	    {
	      smsContentBuilder.append(context.getResources().getString(R.string.walk));
	      smsContentBuilder.append("\n");
	    }
	    else if(partialTrip.getMot() == 107)
	    {
	      smsContentBuilder.append(context.getResources().getString(R.string.routing_it));
	      smsContentBuilder.append("\n");
	    }
	    else if(partialTrip.getMot() == 97)
	    {
	      smsContentBuilder.append(context.getResources().getString(R.string.continue_in_the_same_vehicle));
	      smsContentBuilder.append("\n");
	    }
	    else if(partialTrip.getMot() == 98)
	    {
	      smsContentBuilder.append(context.getResources().getString(R.string.waiting_for_the_connection_change));
	          smsContentBuilder.append("\n");
	    }
	    // HH:mm prints only the 24-hour clock time, so a leg leaving at 23:50 and arriving at
	    // 00:10 shows those two times with no date.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
	    smsContentBuilder.append("  ");
	    smsContentBuilder.append(context.getResources().getString(R.string.short_departure));
	    smsContentBuilder.append(" ");
	    // Leg times come from the realtime value of each leg's origin and destination, and stop
	    // names here use the full name, unlike the route line above, which drops the platform.
	    smsContentBuilder.append(dateFormat.format(partialTrip.getOrigin().getRealTime()));
	    smsContentBuilder.append(" ");
	    smsContentBuilder.append(partialTrip.getOrigin().getFullName());
	    smsContentBuilder.append("\n");
	    smsContentBuilder.append("  ");
	    smsContentBuilder.append(context.getResources().getString(R.string.short_arrival));
	    smsContentBuilder.append(" ");
	    smsContentBuilder.append(dateFormat.format(partialTrip.getDestination().getRealTime()));
	    smsContentBuilder.append(" ");
	    smsContentBuilder.append(partialTrip.getDestination().getFullName());
	    smsContentBuilder.append("\n");
	    // The second newline leaves a blank line between legs; generateContent has no such gap.
	    smsContentBuilder.append("\n");
	  }
	  return smsContentBuilder.toString();
	}
	
	/**
	 * Same leg walk as the SMS text but as an HTML paragraph, with &nbsp; for spaces and <br/> for
	 * line breaks, labelled with the from and to strings; the origin-destination route line is not
	 * included.
	 */
	private String generateHTMLContent(Trip trip)
	{
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append("<p>");
	  for(PartialTrip partialTrip : trip.getPartialTrips())
	  {
	    if(partialTrip.getMot() < 96)
	    {
	    	htmlBuilder.append(partialTrip.getLineName());
	    	htmlBuilder.append("&nbsp;");
	    	htmlBuilder.append(partialTrip.getTowardsText());
	    	htmlBuilder.append("<br/>");
	    }
	    else if( (partialTrip.getMot() == 100) || (partialTrip.getMot() == 99))
	    {
	    	htmlBuilder.append(context.getResources().getString(R.string.walk));
	    	htmlBuilder.append("<br/>");
	    }
	    else if(partialTrip.getMot() == 107)
	    {
	    	htmlBuilder.append(context.getResources().getString(R.string.routing_it));
	    	htmlBuilder.append("<br/>");
	    }
	    else if(partialTrip.getMot() == 97)
	    {
	    	htmlBuilder.append(context.getResources().getString(R.string.continue_in_the_same_vehicle));
	    	htmlBuilder.append("<br/>");
	    }
	    else if(partialTrip.getMot() == 98)
	    {
	    	htmlBuilder.append(context.getResources().getString(R.string.waiting_for_the_connection_change));
	    	htmlBuilder.append("<br/>");
	    }
	    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
	    htmlBuilder.append("&nbsp;&nbsp;");
	    htmlBuilder.append(context.getResources().getString(R.string.from));
	    htmlBuilder.append("&nbsp;");
	    htmlBuilder.append(dateFormat.format(partialTrip.getOrigin().getRealTime()));
	    htmlBuilder.append("&nbsp;");
	    htmlBuilder.append(partialTrip.getOrigin().getFullName());
	    htmlBuilder.append("<br/>");
	    htmlBuilder.append("&nbsp;&nbsp;");
	    htmlBuilder.append(context.getResources().getString(R.string.to));
	    htmlBuilder.append("&nbsp;");
	    htmlBuilder.append(dateFormat.format(partialTrip.getDestination().getRealTime()));
	    htmlBuilder.append("&nbsp;");
	    htmlBuilder.append(partialTrip.getDestination().getFullName());
	    htmlBuilder.append("<br/>");
	  }
	  htmlBuilder.append("</p>");
	  return htmlBuilder.toString();
	}
	
	/**
	 * Opens a calendar event editor prefilled with the note's header as title and its text as
	 * description, over the note's validity period when that period looks usable.
	 */
	public void shareNoteViaCalendar(Note note)
	{
		Intent intent = new Intent(android.content.Intent.ACTION_EDIT);
    intent.setType("vnd.android.cursor.item/event");
    intent.putExtra("title",note.getHeader());
    intent.putExtra("description",note.getText());
    long startTimeStamp = note.getValidFrom();
    long endTimeStamp = note.getValidUntil(); 
    // Falls back to a one-year event starting now when the end is missing or not positive, or the
    // start is at most a tenth of the end. For example validFrom 0 and validUntil 1000 gives 0 <=
    // 100, so the fallback is used.
    if((note.getValidUntil() <= 0) || (note.getValidFrom() <= (note.getValidUntil() / 10)))
    {
    	startTimeStamp = DateTimeHelper.now();
    	// The L suffix keeps the product in long arithmetic: 365*24*60*60*1000 is 31,536,000,000
    	// ms, which does not fit in an int.
    	endTimeStamp = DateTimeHelper.now() + (365L * 24 * 60 * 60 * 1000);
    }
    intent.putExtra("beginTime", startTimeStamp);
    intent.putExtra("endTime",endTimeStamp);
    context.startActivity(intent);
	}
	
	/**
	 * Sends the note's header as subject and its text as body through a chooser. A failure to
	 * start is only printed, so callers cannot tell it happened.
	 */
	public void shareNoteViaEmail(Note note)
	{
		try
		{
	        Intent emailintent = new Intent(android.content.Intent.ACTION_SEND);
	        emailintent.setType("text/plain");
	        emailintent.putExtra(Intent.EXTRA_SUBJECT, note.getHeader());
	        emailintent.putExtra(android.content.Intent.EXTRA_TEXT, note.getText());
	        // The chooser lets the user pick any app that accepts text/plain ACTION_SEND, not only
	        // mail apps.
	        context.startActivity(Intent.createChooser(emailintent, "Send mail..."));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Shares the SMS text, aimed at the device's default SMS app when one is set. Returns false if
	 * building the intent or starting the activity throws.
	 */
	public boolean shareTripViaSMS(Trip trip, ViaPoint viaPoint)
	{
		String smsContent = generateSMSContent(trip, viaPoint);
		try
		{
	      Intent intent = new Intent(Intent.ACTION_SEND);
	      intent.setType("text/plain");
	      intent.putExtra(Intent.EXTRA_TEXT, smsContent);

	      // getDefaultSmsPackage can return null; the package is then left unset, so the system
	      // resolves any text/plain receiver.
	      String defaultSmsPkg = Telephony.Sms.getDefaultSmsPackage(context);
	      if(defaultSmsPkg != null)
	      {
	      	intent.setPackage(defaultSmsPkg); 
	      }
	      // No chooser is wrapped around this intent, unlike the e-mail and messenger paths.
	      context.startActivity(intent);	
	      return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Opens a calendar event editor titled with the multi-line header, described by the leg list,
	 * and spanning the trip's planned departure to planned arrival. There is no catch here, so it
	 * returns true or throws from startActivity.
	 */
	public boolean shareTripViaCalendar(Trip trip, ViaPoint viaPoint)
	{
		String title = generateHeader(trip, viaPoint);
		String description = generateContent(trip);
		
		Intent intent = new Intent(android.content.Intent.ACTION_EDIT);
    intent.setType("vnd.android.cursor.item/event");
    intent.putExtra("title",title);
    intent.putExtra("description",description);
    // Planned, not realtime, stamps bound the event, while the description's times come from
    // realtime values.
    intent.putExtra("beginTime", trip.getPlannedDepartureStamp());
    intent.putExtra("endTime",trip.getPlannedArrivalStamp());
    context.startActivity(intent);
		
		return true;
	}
	
 /**
  * Builds the calendar title and e-mail subject: a fixed first line, then labelled departure,
  * optional via and arrival lines with names without platform.
  */
 private String generateHeader(Trip trip,ViaPoint viaPoint)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("VVS Verbindung:");
		builder.append("\n");
    builder.append(context.getResources().getString(R.string.short_departure) + ":");
    builder.append(" ");
    builder.append(trip.getOrigin().getFullNameWithoutPlatform());
    builder.append("\n");
    if(viaPoint != null)
    {
    	builder.append(context.getResources().getString(R.string.short_via) + ":");
    	builder.append(" ");
    	builder.append(viaPoint.getPoint().getFullNameWithoutPlatform());
    	builder.append("\n");
    }
    builder.append(context.getResources().getString(R.string.short_arrival) + ":");
    builder.append(" ");
    builder.append(trip.getDestination().getFullNameWithoutPlatform());
    // No trailing newline after the arrival line, so the text ends with the destination name.
    return builder.toString();
	}
	
	/**
	 * Leg list for the calendar description: same headings as the SMS text but with a single space
	 * between line name and towards text, and no blank line between legs.
	 */
	private String generateContent(Trip trip)
	{
		StringBuilder builder = new StringBuilder();
    for(PartialTrip partialTrip : trip.getPartialTrips())
    {
         if(partialTrip.getMot() < 96)
          {
                 builder.append(partialTrip.getLineName());
                 builder.append(" ");
                 builder.append(partialTrip.getTowardsText());
                 builder.append("\n");
          }
          else if( (partialTrip.getMot() == 100) || (partialTrip.getMot() == 99))
          {
                 builder.append(context.getResources().getString(R.string.walk));
                 builder.append("\n");
          }
          else if(partialTrip.getMot() == 107)
          {
                 builder.append(context.getResources().getString(R.string.routing_it));
                 builder.append("\n");
          }
          else if(partialTrip.getMot() == 97)
          {
                 builder.append(context.getResources().getString(R.string.continue_in_the_same_vehicle));
                 builder.append("\n");
          }
          else if(partialTrip.getMot() == 98)
          {
                 builder.append(context.getResources().getString(R.string.waiting_for_the_connection_change));
                 builder.append("\n");
          }
          SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
          builder.append("  ");
          builder.append(context.getResources().getString(R.string.short_departure));
          builder.append(" ");
          builder.append(dateFormat.format(partialTrip.getOrigin().getRealTime()));
          builder.append(" ");
          builder.append(partialTrip.getOrigin().getFullName());
          builder.append("\n");
          builder.append("  ");
          builder.append(context.getResources().getString(R.string.short_arrival));
          builder.append(" ");
          builder.append(dateFormat.format(partialTrip.getDestination().getRealTime()));
          builder.append(" ");
          builder.append(partialTrip.getDestination().getFullName());
          builder.append("\n");
   }
   return builder.toString();
	}
	
/**
 * E-mail body: starts with an empty line, uses the sharing_from and sharing_to labels instead of
 * the short departure and arrival ones, and puts a blank line after each leg.
 */
private String generateEmailContent(Trip trip)
{
	StringBuilder builder = new StringBuilder();
	builder.append("\n");
	for(PartialTrip partialTrip : trip.getPartialTrips())
	{
	       if(partialTrip.getMot() < 96)
	       {
	             builder.append(partialTrip.getLineName());
	             builder.append(" ");
	             builder.append(partialTrip.getTowardsText());
	             builder.append("\n");
	       }
	       else if( (partialTrip.getMot() == 100) || (partialTrip.getMot() == 99))
	       {
	             builder.append(context.getResources().getString(R.string.walk));
	             builder.append("\n");
	       }
	       else if(partialTrip.getMot() == 107)
	       {
	             builder.append(context.getResources().getString(R.string.routing_it));
	             builder.append("\n");
	       }
	       else if(partialTrip.getMot() == 97)
	       {
	             builder.append(context.getResources().getString(R.string.continue_in_the_same_vehicle));
	             builder.append("\n");
	       }
	       else if(partialTrip.getMot() == 98)
	       {
	             builder.append(context.getResources().getString(R.string.waiting_for_the_connection_change));
	             builder.append("\n");
	       }
	       SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
	       builder.append("  ");
	       builder.append(context.getResources().getString(R.string.sharing_from));
	       builder.append(" ");
	       builder.append(dateFormat.format(partialTrip.getOrigin().getRealTime()));
	       builder.append(" ");
	       builder.append(partialTrip.getOrigin().getFullName());
	       builder.append("\n");
	       builder.append("  ");
	       builder.append(context.getResources().getString(R.string.sharing_to));
	       builder.append(" ");
	       builder.append(dateFormat.format(partialTrip.getDestination().getRealTime()));
	       builder.append(" ");
	       builder.append(partialTrip.getDestination().getFullName());
	       builder.append("\n");
	    	builder.append("\n");
	}
	return builder.toString();
}
	
	/**
	 * Sends the header as subject and the e-mail body as text through a chooser. The MIME type is
	 * text/html, though the body is built with newlines, not markup.
	 */
	public boolean shareTripViaEmail(Trip trip, ViaPoint viaPoint)
	{
		String header = generateHeader(trip, viaPoint);
		String htmlContent = generateEmailContent(trip);
		try
		{
	        Intent emailintent = new Intent(android.content.Intent.ACTION_SEND);
	        emailintent.setType("text/html");
	        emailintent.putExtra(Intent.EXTRA_SUBJECT, header);
	        emailintent.putExtra(android.content.Intent.EXTRA_TEXT,htmlContent);
	        context.startActivity(Intent.createChooser(emailintent, "Send mail..."));
	        return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Shares the SMS text with a single messenger package through a chooser titled from the I18n
	 * table; any failure to start is printed and reported as false.
	 */
	public boolean shareTripViaWhatsApp(Trip trip, ViaPoint viaPoint)
	{
		String smsContent = generateSMSContent(trip, viaPoint);
		try 
		{
			   Intent sendIntent = new Intent(Intent.ACTION_SEND);
			   sendIntent.setType("text/plain");
			   // Restricts the intent to this package, so only that app is offered.
			   sendIntent.setPackage("com.whatsapp");
			   sendIntent.putExtra(Intent.EXTRA_TEXT, smsContent);
			   context.startActivity(Intent.createChooser(sendIntent, I18n.get("ShareTripWhatsApp")));
				 return true;
		}catch(Exception ex){
			  ex.printStackTrace();
	    	return false;
		}
	}
	
	 /**
	  * Linear scan over every installed package, returning true at the first exact package-name
	  * match. Flag 0 asks for no extra package details.
	  */
	 public static boolean isAppInstalled(String packageName, Context context) 
	  {
	    PackageManager pm = context.getPackageManager();
	    List<PackageInfo> apps = pm.getInstalledPackages(0);// Get a list of installed apps.
	    for (PackageInfo pi : apps) 
	    {
	      if (pi.packageName.equals(packageName))
	      {
	        return true;
	      }
	    }
	    return false;
	  }
}
