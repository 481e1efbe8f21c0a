/*
 * Feeds rows to the widget's departure list. The widget id from the service intent picks the
 * GlobalDataManager key "CurrentWidgetDepartures" plus id, which is where
 * HNVWidgetProvider.updateAppWidget puts the stored departures. onDataSetChanged loads that value
 * into departures, and getCount and getViewAt render it. A missing value yields an empty list, and
 * the "WidgetListVisibility" flag forces zero rows.
 */
package com.ixvatro.stuttgartjourneyplanner.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;

import java.util.ArrayList;

public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

    private ArrayList<Departure> departures = new ArrayList<Departure>();
    private Context context = null;
    private boolean showPlatform = false;
    private int appWidgetId;
    /**
     * Row backgrounds alternate through these colours by position.
     */
    private int[] colors = {Color.BLACK, Color.DKGRAY};
    private String widgetDeparturesString;
    private Odv odv;
    
    public ListProvider(Context context,Intent intent, Odv od) {
    	Log.d("KA","Inside ListProvider");
    	this.context = context;
    	this.odv = od;
    	// Without an id extra the widget id is 0.
    	appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    	widgetDeparturesString = "CurrentWidgetDepartures" + appWidgetId;
    	Log.i("KA","ListProvide: "+widgetDeparturesString);
    }

    @Override
    public int getCount() {
    	// The flag wins over any loaded list, so while it exists every row is hidden and the empty
    	// view shows.
    	if(GlobalDataManager.getInstance().hasGlobalValue("WidgetListVisibility")){
    		return 0;
    	}
    	else if(departures == null || departures.size() == 0){
    		return 0;
    	}
        return departures.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
    	// Returning null lets the widget use its default loading view.
    	return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
    	RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_departures_list_item);
    	
    	// Position 0 gets BLACK, 1 gets DKGRAY, 2 gets BLACK again, and so on.
    	int index  = (position % colors.length);
    	row.setInt(R.id.departure_list_main_linear, "setBackgroundColor", colors[index]);
    	Departure departure = departures.get(position);
    	
    	// Without realtime data only the planned time shows, and the realtime icon is hidden.
    	if(!departure.isRealtimeMonitored()) {
    		row.setViewVisibility(R.id.departure_list_item_departure_realtime_icon,View.INVISIBLE);
    		String departureTimeStr = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), context.getString(R.string.timeformat));		
			row.setTextViewText(R.id.departure_list_item_departure_time, departureTimeStr);
    	} else {
    		// When isOutfall is true, the delay field shows the fixed text "Ausf." next to the
    		// planned time.
    		if(departure.isOutfall()){
    			String departureTimeStr = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), context.getString(R.string.timeformat));
    			row.setTextViewText(R.id.departure_list_item_departure_time,departureTimeStr);
    			row.setTextViewText(R.id.departure_list_item_departure_delay_time,"Ausf.");
    		} else {
    			String departureTimeStr = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), context.getString(R.string.timeformat));
    			
    			row.setTextViewText(R.id.departure_list_item_departure_time, departureTimeStr);
    			long diff = departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime();
    			
    			// A later realtime time fills the delay field, while an equal or earlier one
    			// clears it; a diff of 0 leaves it empty.
    			if(diff > 0) {	
    				String delayedDepartureTimeStr = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), context.getString(R.string.timeformat));
    				row.setTextViewText(R.id.departure_list_item_departure_delay_time,delayedDepartureTimeStr );
    			} else {
    				row.setTextViewText(R.id.departure_list_item_departure_delay_time,"" );
    			}
    		} 

    	}
    	// The line icon depends only on getMot and getSubMot; the other two arguments are null.
    	row.setImageViewBitmap(R.id.departure_list_item_departure_line_icon, ImageHelper.getLineIcon(context, null, null, departure.getMot(), departure.getSubMot()));
		row.setTextViewText(R.id.departure_list_item_departure_line_text, departure.getLineName());
		row.setTextViewText(R.id.departure_list_item_direction_text, departure.getTowardsText());
		if(departure.getPlatform() != null) {
			row.setTextViewText(R.id.departure_list_item_platform_text, departure.getPlatform());
		} else {
			// A departure without a platform hides the platform field entirely.
			row.setViewVisibility(R.id.departure_list_item_platform_text,View.GONE);
		}
        
        return row;
    }

    @Override
    public int getViewTypeCount() {
        // One row layout serves every position.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {    	
    }

    @Override
    public void onDataSetChanged() {
    	// Runs after HNVWidgetProvider calls notifyAppWidgetViewDataChanged. checkAppconfig
    	// returns true on every path, so the list is always reloaded.
    	if(checkAppconfig(context)) {
    		if(!GlobalDataManager.getInstance().hasGlobalValue(widgetDeparturesString))
    			departures = new ArrayList<Departure>();
    		else {
    			departures = (ArrayList<Departure>)GlobalDataManager.getInstance().getGlobalValue(widgetDeparturesString);
    		}
    	}
    }

    @Override
    public void onDestroy() {
    }
    
    
    /**
     * Does the same setup as HNVWidgetProvider.checkAppconfig when AppConfig.getInstance throws
     * IllegalStateException, and returns true either way.
     */
    public boolean checkAppconfig(Context context){
    	try{
          AppConfig appConfig = AppConfig.getInstance();
    	} catch(IllegalStateException e){
    		 AppConfig.init(new StuttgartJourneyPlannerAppConfig());
    		 ContextProvider.getInstance().setContext(context);
    		 ProfileManager.getInstance(context, true);
    		 ProfileManager.getInstance().init();
    		 ImageHelper.PACKAGE = context.getPackageName();
    		 String language = context.getResources().getString(R.string.client_language);
    		 I18n.setLanguage(language);
    	}
    	return true;
    }

	
}
