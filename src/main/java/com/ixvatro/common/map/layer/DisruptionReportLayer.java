/*
 * Map layer that shows user disruption reports as points on the stops each report references,
 * reading them from the global value "Reports". It rebuilds its points whenever the map stops
 * moving and reuses the existing point objects for stops that were already shown. New stops get
 * the delay icon, a description built from the report's first line and its text, and a
 * DisruptionReport tag.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

public class DisruptionReportLayer extends PointLayer 
{

// --------------------------------------------------------------------------------------------	
// constructor 
// --------------------------------------------------------------------------------------------	

	public DisruptionReportLayer(Context context, MapConfiguration config, int layerId)
	{
		super(context, config, layerId, false);
	}

// --------------------------------------------------------------------------------------------	
// public interface
// --------------------------------------------------------------------------------------------	
	
	@Override
	public void setMoving(boolean moving)
	{
		// The old state is read before the super call changes it, so only a change from moving to
		// still triggers a reload, not every call with false.
		boolean oldMovingState = isMoving();
		super.setMoving(moving);
		if(oldMovingState == true && moving == false)
		{
			updateReports();
		}
		
	}
	
// --------------------------------------------------------------------------------------------	
// local functions 
// --------------------------------------------------------------------------------------------	

	private InteractablePoint getPointFromOdv(ArrayList<InteractablePoint> points, Odv odv)
	{
		for(InteractablePoint point : points)
		{
			// Compared with equalsIgnoreName, so a stop whose name differs can still match an old
			// point.
			if(point.odv.equalsIgnoreName(odv))
			{
				return point;
			}
		}
		return null;
	}
	
	protected void updateReports()
	{
		// Copied before removeAll so that the earlier points can still be matched below.
		ArrayList<InteractablePoint> oldPoints = new ArrayList<InteractablePoint>();
		oldPoints.addAll(getPoints());
		removeAll();
		ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
		if(reports != null)
		{
			for(Report report : reports)
			{
				if(report.getReferencedLines().size() > 0)
				{
					Line l = report.getReferencedLines().get(0);
					for(Odv stop : report.getReferencedStops())
					{
						InteractablePoint point = getPointFromOdv(oldPoints, stop);
						if(point == null)
						{
							// The stop object from the report itself gets the icon, description
							// and tag and is added, so these changes also appear in the stored
							// report data.
							stop.setIcon(ImageHelper.getBitmap(getContext(), "delay_on_map"));
							String description = l.getName() + " " 
									+ ((l.getDestination() != null) ? l.getDestination() : "") 
									+ ": ";
							description += report.getViewDescription();
							stop.setDescription(description);
							stop.addTag("DisruptionReport");
							addPoint(stop);
						}
						else if(!getPoints().contains(point))
						{
							getPoints().add(point);
						}
					}
				}
			}
		}
		setNeedsRepaint();
	}

}
