/*
 * Builds an occupancy row view from crowd reports. The list overload picks the newest report, and
 * the single overload inflates the row, maps the report's numeric content to a low, medium or high
 * title and icon, and writes a subtitle with the report time and the first referenced stop.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.stuttgartjourneyplanner.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NoteHelper {

	LayoutInflater inflater;
	Context context;

	public NoteHelper(LayoutInflater inflater, Context context) {
		this.inflater = inflater;
		this.context = context;
	}

	public View getOccupancyView (ArrayList<Report> reports) {
		// Null or empty input returns null, so callers must handle a missing view.
		if(reports != null && reports.size() != 0) {

			Report latestReport = reports.get(0);

			if(reports.size() > 1)
			{
				for(Report report : reports)
				{
					// after is strict, so among reports that share the newest time, the one
					// earliest in the list is kept.
					if(report.getCreationTime().after(latestReport.getCreationTime()))
					{
						latestReport = report;
					}
				}
			}

			return getOccupancyView(latestReport);
		}
		else
			return null;
	}

	public View getOccupancyView (Report report ) {
		View subView = inflater.inflate(R.layout.routing_details_occupancy_row, null);

		TextView title = (TextView)subView.findViewById(R.id.details_row_title);
		ImageView icon = (ImageView)subView.findViewById(R.id.details_row_icon);
		// The content must parse as an integer; for example, 50 is at least 33 but below 66, so it
		// gets the medium title and icon.
		int occ = Integer.parseInt(report.getContent());
		if(occ < 33){
			title.setText(context.getResources().getString(R.string.noteview_occupancy_title_low));
			icon.setImageResource(R.drawable.occupancy_low_user);
		}else if(occ < 66) {
			title.setText(context.getResources().getString(R.string.noteview_occupancy_title_medium));
			icon.setImageResource(R.drawable.occupancy_medium_user);
		}else {
			title.setText(context.getResources().getString(R.string.noteview_occupancy_title_high));
			icon.setImageResource(R.drawable.occupancy_high_user);
		}

		TextView subTitle = (TextView)subView.findViewById(R.id.details_row_subtitle);
		String st = context.getString(R.string.status)+" ";
		st += new SimpleDateFormat("HH:mm").format(report.getCreationTime());
		st += " / ";
		st += context.getString(R.string.departure_short)+" ";
		// Needs at least one referenced stop, since only the first one's name is used.
		st += report.getReferencedStops().get(0).getName();
		subTitle.setText(st);

		return subView;
	}
}
