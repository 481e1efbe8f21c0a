/*
 * Builds the departures map tooltip and picks its departure display style from the app config,
 * passing the width limit to the base tooltip and keeping the real-time text color and background
 * color it is given.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;

import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ui.views.departure.DepartureView;

public class SJPDepartureTooltip extends DeparturesTooltip
{
    public SJPDepartureTooltip(Context context, int maxWidthPixel, int real_time_text_color, int background_color)
    {
        super(context, maxWidthPixel);
        realtimeColor = real_time_text_color;
        backgroundColor = background_color;

        String displayType = AppConfig.getInstance().Departures_DisplayType;

        // A null setting or "Standard" gives STANDARD, and three other exact strings select the
        // other styles. Any other string assigns nothing here, so displayType keeps the value it
        // had after the super constructor.
        if (displayType == null || displayType.equals("Standard"))
        {
            this.displayType = DepartureView.DepartureDisplayType.STANDARD;
        }
        else if (displayType.equals("DelayOnly"))
        {
            this.displayType = DepartureView.DepartureDisplayType.DELAY_ONLY;
        }
        else if (displayType.equals("DelayOnlyWithColor"))
        {
            this.displayType = DepartureView.DepartureDisplayType.DELAY_ONLY_COLORED;
        }
        else if (displayType.equals("PlannedAndRealtime"))
        {
            this.displayType = DepartureView.DepartureDisplayType.PLANNED_AND_REALTIME;
        }

    }
}
