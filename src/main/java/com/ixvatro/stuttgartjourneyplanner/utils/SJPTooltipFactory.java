/*
 * Supplies the journey planner's map tooltips by overriding the shared tooltip factory. Each
 * create method builds the matching tooltip type and sets its colors, header and body padding, and
 * where needed an icon. Padding values are given in dp and converted to pixels through dpToPixel
 * with the screen density. Background and border colors come from the AppConfig singleton.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.map.tooltip.SJPDeparturesTooltip;
import com.ixvatro.stuttgartjourneyplanner.map.tooltip.SJPDisruptionTooltip;
import com.ixvatro.stuttgartjourneyplanner.map.tooltip.SJPParkingObjectTooltip;
import com.ixvatro.stuttgartjourneyplanner.map.tooltip.SJPVehicleSharingTooltip;

public class SJPTooltipFactory extends TooltipFactory
{
	@Override
	public DeparturesTooltip createDeparturesTooltip(Context context, int tooltipResId, int parentResId,Bitmap drawable)
	{
		// The main color from resources is passed to the departures tooltip's constructor rather
		// than set through setters as in the other tooltips.
		DeparturesTooltip departuresTooltip = new SJPDeparturesTooltip(context, tooltipResId, context.getResources().getColor(R.color.main_color));
		departuresTooltip.setHeaderSeparatorShown(false);
		
		Paint linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.BLACK);
		// Paint text size is in pixels, so this 24 is not scaled by density as the paddings are.
		linePaint.setTextSize(24);
		departuresTooltip.setLineNamePaint(linePaint);
		departuresTooltip.setPaddingLeft(dpToPixel(context, 5));
		departuresTooltip.setPaddingRight(dpToPixel(context, 10));
		departuresTooltip.setPaddingTop(dpToPixel(context, 6));
		
	  // Without a bitmap from the caller, the stop_small image is used as the stop icon.
	  if(drawable == null)
	  {
	  	 departuresTooltip.setStopIcon(ImageHelper.getBitmap(context, "stop_small"));
	  }
	  else
	  {
	  	 departuresTooltip.setStopIcon(drawable);
	  }
	  
	 return departuresTooltip;
	}
	
	/**
	 * Converts dp to pixels, rounding to the nearest pixel for positive values: density 1.5 turns
	 * 5 dp into 7.5 + 0.5 = 8, and density 2.0 turns 5 dp into 10.5, truncated to 10.
	 */
	protected int dpToPixel(Context context, int dip)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return ((int)(dip * scale + 0.5f));
	}
	
	/**
	 * Generic tooltip with no icon; its top and bottom padding are set to 0 pixels.
	 */
	@Override
	public Tooltip createTooltip(Context context, int tooltipResId)
	{
		Tooltip tooltip = new Tooltip(context, tooltipResId);
		tooltip.setHeaderSeparatorShown(false);
		tooltip.setBackgroundColor(AppConfig.getInstance().Map_TooltipBackgroundColor);
		tooltip.setBorderColor(AppConfig.getInstance().Map_TooltipBorderColor);
		tooltip.setFontColorHeader(Color.parseColor("#00ff00"));
		tooltip.setHeaderWidthPadding(dpToPixel(context, 10));
		tooltip.setHeaderHeightPadding(dpToPixel(context, 9));
		tooltip.setPaddingLeft(dpToPixel(context, 10));
		tooltip.setPaddingRight(dpToPixel(context, 10));
		tooltip.setPaddingTop(0);
		tooltip.setPaddingBottom(0);
		
		return tooltip;
	}
	
	/**
	 * The covariant return type gives callers the parking tooltip class directly.
	 */
	@Override
	public SJPParkingObjectTooltip createParkingTooltip(Context context, int tooltipResId, Odv odv)
	{
		SJPParkingObjectTooltip parkingTooltip = new SJPParkingObjectTooltip(context, odv, tooltipResId);
		parkingTooltip.setBackgroundColor(AppConfig.getInstance().Map_TooltipBackgroundColor);
		parkingTooltip.setBorderColor(AppConfig.getInstance().Map_TooltipBorderColor);
		parkingTooltip.setHeaderWidthPadding(dpToPixel(context, 10));
		parkingTooltip.setHeaderHeightPadding(dpToPixel(context, 9));
		parkingTooltip.setPaddingLeft(dpToPixel(context, 10));
		parkingTooltip.setPaddingRight(dpToPixel(context, 10));
		parkingTooltip.setPaddingTop(dpToPixel(context, 6));
		parkingTooltip.setHeaderSeparatorShown(false);
		
		return parkingTooltip;
	}
	
	@Override
	public Tooltip createVehicleSharingTooltip(Context context, int tooltipResId, Odv odv)
	{
		SJPVehicleSharingTooltip vehicleSharingTooltip = new SJPVehicleSharingTooltip(context, odv, tooltipResId);
		vehicleSharingTooltip.setBackgroundColor(AppConfig.getInstance().Map_TooltipBackgroundColor);
		vehicleSharingTooltip.setBorderColor(AppConfig.getInstance().Map_TooltipBorderColor);
		vehicleSharingTooltip.setHeaderWidthPadding(dpToPixel(context, 10));
		vehicleSharingTooltip.setHeaderHeightPadding(dpToPixel(context, 9));
		vehicleSharingTooltip.setPaddingLeft(dpToPixel(context, 10));
		vehicleSharingTooltip.setPaddingRight(dpToPixel(context, 10));
		vehicleSharingTooltip.setPaddingTop(dpToPixel(context, 6));
		vehicleSharingTooltip.setHeaderSeparatorShown(false);
		
		// The icon name comes from the provider ID and the whole name is lowercased, so provider
		// "ABC" gives "vehicle_sharing_abc". odv and its coordinate details must be non-null here.
		Bitmap icon = ImageHelper.getBitmap(context, ("vehicle_sharing_" + odv.getCoordInfoDetails().providerID).toLowerCase());
		vehicleSharingTooltip.setStopIcon(icon);
		
		return vehicleSharingTooltip;
	}
	
  /**
   * Same layout as the departures tooltip's left 5 dp, right 10 dp and top 6 dp paddings, plus the
   * shared background and border colors and a header color.
   */
  @Override
	public SJPDisruptionTooltip createDisruptionTooltip(Context context, int resId, Bitmap drawable)
	{
		SJPDisruptionTooltip disruptionTooltip = new SJPDisruptionTooltip(context,resId);
		disruptionTooltip.setBackgroundColor(AppConfig.getInstance().Map_TooltipBackgroundColor);
		disruptionTooltip.setBorderColor(AppConfig.getInstance().Map_TooltipBorderColor);
		disruptionTooltip.setFontColorHeader(Color.parseColor("#00ff00"));
		disruptionTooltip.setHeaderWidthPadding(dpToPixel(context, 10));
		disruptionTooltip.setHeaderHeightPadding(dpToPixel(context, 9));
		disruptionTooltip.setPaddingLeft(dpToPixel(context, 5));
		disruptionTooltip.setPaddingRight(dpToPixel(context, 10));
		disruptionTooltip.setPaddingTop(dpToPixel(context, 6));
		disruptionTooltip.setHeaderSeparatorShown(false);
		
		// As for departures, a null bitmap falls back to the stop_small image.
		if(drawable == null)
		{
			disruptionTooltip.setStopIcon(ImageHelper.getBitmap(context,"stop_small"));
		}
		else
		{
			disruptionTooltip.setStopIcon(drawable);
		}
		return disruptionTooltip;
	}

}
