/*
 * Map layer that polls for additional-info notes and plots each note that has a location as a
 * point. On each heartbeat it starts an AddInfoRequest at most once every 60 seconds, passing the
 * filter as a request parameter. When the response arrives, all points are cleared and rebuilt
 * from the returned notes. Each point gets the note header as its name, and its description is the
 * note text without HTML plus an optional validity range. Its icon is chosen by the note's map
 * symbol type.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;

import java.util.ArrayList;

public class AddInfoLayer extends PointLayer implements IHttpListener
{

// --------------------------------------------------------------------------------------------	
// local attributes
// --------------------------------------------------------------------------------------------	
	
	private String filter = null;
	/**
	 * -1 makes the first heartbeat start a request at once, since any current time minus -1 is
	 * larger than 60000.
	 */
	private long lastDisruptionUpdate = -1;

// --------------------------------------------------------------------------------------------	
// constructor 
// --------------------------------------------------------------------------------------------	

	public AddInfoLayer(Context context,  MapConfiguration config, int refreshInterval)
	{
		super(context, config, refreshInterval, false);
	}
	
// --------------------------------------------------------------------------------------------	
// public interface
// --------------------------------------------------------------------------------------------	

	protected void updateDisruptions(ArrayList<Note> disruptions)
	{
		for(Note disruption : disruptions)
		{
			if(disruption.getLocation() != null)
			{
				Odv point = new Odv();
				point.setCoords(disruption.getLocation().getCoordX(), disruption.getLocation().getCoordY());
				if(disruption.getHeader() != null)
					point.setName(disruption.getHeader());
				// Html.fromHtml parses the markup, and toString keeps only the plain characters.
				String text = Html.fromHtml(disruption.getText()).toString();
				// The validity range is added only when both bounds are positive; a note with only
				// one bound shows the text alone.
				if(disruption.getValidFrom() > 0 && disruption.getValidUntil() > 0)
				{
					String from = DateTimeHelper.getDateString(disruption.getValidFrom(), null, false);
					String to = DateTimeHelper.getDateString(disruption.getValidUntil(), null, false);
					// An end date whose formatted string contains 2500 is replaced by the
					// translated UntilFurtherNotice text.
					if(to.contains("2500"))
					{
						to = I18n.get("UntilFurtherNotice");
					}
					text += "\n" + from + " " + I18n.get("Until") + " " + to;
				}
				point.setDescription(text);


				// Looks up an image named after the lower-cased symbol type; for example, type
				// "Warning" gives map_disruption_warning. When that lookup returns null, the
				// information icon is used.
				Bitmap icon = ImageHelper.getBitmap(getContext(), "map_disruption_" + disruption.getMapSymbolType().toLowerCase());
				if(icon == null)
					icon = ImageHelper.getBitmap(getContext(), "map_disruption_information");
				point.setIcon(icon);
				addPoint(point);
			}
		}
	}
	
// --------------------------------------------------------------------------------------------	
// interface IHttpListener 
// --------------------------------------------------------------------------------------------	

	@Override
	public void onAborted(HttpRequest host)
	{
		
	}

	@Override
	public void onContentUpdate(HttpRequest host)
	{
		
	}

	@Override
	public void onHeartbeat(long millis)
	{
		super.onHeartbeat(millis);
		long now = System.currentTimeMillis();
		if(now - lastDisruptionUpdate > 60000)
		{
			AddInfoRequest request = new AddInfoRequest(this);
			request.getAdditionalParameters().put(filter, "true");
			request.start();
			// The timestamp is set when the request starts, not when it answers, so a slow or
			// failed request is not retried until the next 60-second window.
			lastDisruptionUpdate = now;
		}
	}

	@Override
	public void onResponseReceived(HttpRequest host)
	{
		if(host instanceof AddInfoRequest)
		{
			// Clearing first means notes that are missing from the new response disappear from the
			// map.
			removeAll();
			updateDisruptions(((AddInfoRequest)host).getNotes());
		}
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}
	
	
}
