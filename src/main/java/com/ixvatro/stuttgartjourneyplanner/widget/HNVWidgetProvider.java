/*
 * Home-screen widget provider that lists upcoming departures for a stop saved per widget. For each
 * widget id it keeps three entries in the "VVSMobilWidget" preferences: the stop as JSON, the last
 * departure list as JSON, and the selected line filters. updateAppWidget builds the widget views,
 * wires the settings and refresh clicks, and binds the list to DeparturesListViewService. A stored
 * non-empty list is handed to ListProvider through GlobalDataManager, while an empty one starts a
 * DepartureRequest. The response is filtered, trimmed and stored, then broadcast back with
 * FROM_DEPARTURE_REQUEST, which redraws the widget without firing another request.
 */
package com.ixvatro.stuttgartjourneyplanner.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.codehaus.jackson.map.ObjectMapper;

public class HNVWidgetProvider extends AppWidgetProvider implements IHttpListener{

	/**
	 * Set on each broadcast and update; onResponseReceived uses it later, because the request
	 * callback gets no context of its own.
	 */
	private Context context;
	
	/**
	 * True while handling the broadcast sent from onResponseReceived, and it keeps updateAppWidget
	 * from requesting again when the filtered list is empty.
	 */
	private boolean fromDepartureRequest;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.fromDepartureRequest = intent.hasExtra("FROM_DEPARTURE_REQUEST");
		
		// Clearing the stored list here makes the update at the end of onReceive find it empty and
		// request fresh departures. A missing id gives 0, which updateAppWidget ignores.
		if(intent.hasExtra("ComingFromConfigureActivity")){
			int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			ArrayList<Departure> x = new ArrayList<Departure>();
			setDeparturesFromWidget(context,x, id);
	    }
		
		// Refresh click: the broadcast built in updateAppWidget carries ACTION_APPWIDGET_UPDATE
		// with one id in EXTRA_APPWIDGET_IDS. Only that first id is cleared; super.onReceive then
		// dispatches the action to onUpdate, which finds the empty list and requests again.
		if(intent.hasExtra("ResetRequest")){
			int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if(ids != null){
				int id =ids[0];
				ArrayList<Departure> x = new ArrayList<Departure>();
				setDeparturesFromWidget(context,x, id);
			}
		}
		
		super.onReceive(context, intent);
		
		// The response broadcast carries only the single EXTRA_APPWIDGET_ID and not
		// EXTRA_APPWIDGET_IDS, so super.onReceive does not route it to onUpdate and the update
		// runs here instead. A missing id gives -1.
		if(intent.hasExtra("ComingFromConfigureActivity") || intent.hasExtra("FROM_DEPARTURE_REQUEST")){
			final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}
	
	public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		int[] existingIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, HNVWidgetProvider.class));

		boolean widgetExists = false;
		for (int id : existingIds) {
			if (id == appWidgetId) {
				widgetExists = true;
				break;
			}
		}
		
		// 0 equals AppWidgetManager.INVALID_APPWIDGET_ID and is the default used in onReceive;
		// such calls leave the widget untouched.
		if (appWidgetId == 0) //check if the id is present
			return;
		try{
			// ListProvider, built with the same id, looks up the list in GlobalDataManager under
			// this key.
			String key = "CurrentWidgetDepartures" + appWidgetId;
			
		Odv odv = loadWidgetInfo(context, appWidgetId);
		
		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_departures);
		
		Intent configIntent = new Intent(context, WidgetConfigurationActivity.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		// Using the widget id as the request code keeps one PendingIntent per widget, and
		// FLAG_UPDATE_CURRENT refreshes its extras. Both the settings icon and the widget icon
		// open the configuration.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widget_settings_icon, pendingIntent);
		views.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
		
		if(odv!=null){
			views.setTextViewText(R.id.widget_stop_title, odv.getFullName());
		}	
		Intent intent = new Intent(context, HNVWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
		intent.putExtra("ResetRequest", "");
		// Uses the same per-widget request code; tapping refresh sends the ResetRequest broadcast
		// handled in onReceive.
		PendingIntent pendingRefresh = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widget_refresh_icon, pendingRefresh);
		
		// Initialises AppConfig, profiles and language if they are not set up yet, before the list
		// service is bound.
		checkAppconfig(context);
		
		Intent serviceIntent = new Intent(context, DeparturesListViewService.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intent equality ignores extras but not data, so the extras, including a random number,
		// are encoded into the data URI. Each update then binds an intent the system treats as
		// new, instead of reusing the cached factory.
		serviceIntent.putExtra("randomNumber", new Random().nextInt(9999));
		serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(appWidgetId, R.id.listViewWidget, serviceIntent);
		// While ListProvider reports 0 rows, the widget shows the loading text instead of the
		// list.
		views.setEmptyView(R.id.listViewWidget, R.id.widget_loading);
		views.setTextViewText(R.id.widget_loading, "Laden...");

		views.setViewVisibility(R.id.listViewWidget,View.VISIBLE);
		views.setViewVisibility(R.id.widget_tap_to_refresh,View.GONE);
		
		// Removing this flag lets ListProvider.getCount report rows again, since it returns 0
		// while the flag exists.
		GlobalDataManager.getInstance().removeGlobalValue("WidgetListVisibility");
			
		
		// A non-empty stored list is handed to ListProvider through GlobalDataManager under
		// "CurrentWidgetDepartures" plus the id. An empty one clears that value and, if a stop is
		// saved and this update does not follow a departure response, starts a request.
		ArrayList<Departure> departures = getDeparturesFromWidget(context, appWidgetId);
		Log.d("KOA","updateWidget departures size: " + departures.size());
		if(departures.size() > 0){
			GlobalDataManager.getInstance().saveGlobalValue(key, departures);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
		}else{
			GlobalDataManager.getInstance().removeGlobalValue(key);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
			// Skipping the request after a response avoids a loop in which each empty filtered
			// result would trigger yet another request.
			if(odv != null && !fromDepartureRequest){
				fireDepartureRequest(odv, appWidgetId);
			}
		}
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} catch(NullPointerException x){
			
		}
	}
	
	public void checkAppconfig(Context context){
		// A throw of IllegalStateException from AppConfig.getInstance is taken to mean nothing is
		// set up. The catch then sets AppConfig, the context provider, ProfileManager, the image
		// package and the language from client_language. A later call finds AppConfig set and does
		// nothing.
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
		
	}
	
	public void fireDepartureRequest(Odv odv, int appWidgetId){
		// The widget id travels as the request tag, so onResponseReceived can parse it back and
		// store the result for the right widget. This provider is the listener.
		DepartureRequest request = new DepartureRequest(odv, this);
		request.tag = appWidgetId+"";
		request.getAdditionalParameters().put("deleteAssignedStops", "1");
		request.getAdditionalParameters().put("ptOptionsActive", "1");
		request.start();
	}
	
	private Odv loadWidgetInfo(Context context, int widgetId) {	
		SharedPreferences prefs = context.getSharedPreferences(
				"VVSMobilWidget", 0);
		String json = prefs.getString("widget_odv" + widgetId, "");
		Gson gson = new Gson();
		// Gson returns null for the empty default, so a widget without a saved stop yields null.
		// updateAppWidget then leaves the stop title as it is and starts no request.
		return gson.fromJson(json, Odv.class);
	}
	
	public ArrayList<Departure> getDeparturesFromWidget(Context context, int widgetID) {
		Log.d("KOA", "getDeparturesFromWidgetBefore: ");
		SharedPreferences prefs = context.getSharedPreferences("VVSMobilWidget", Context.MODE_PRIVATE);
		Type type = new TypeToken<ArrayList<Departure>>(){}.getType();
		
		String json = prefs.getString("WidgetDepartures" + widgetID, "");
		// A missing entry gives a new empty list. A stored empty list is "[]", which parses to an
		// empty list as well.
		if(json.equals(""))
		{
			Log.d("KOA", "getDeparturesFromWidgetAfter: empty");
			return new ArrayList<Departure>();
		}
		else
		{
			ArrayList<Departure> list = new Gson().fromJson(json, type);
			Log.d("KOA", "getDeparturesFromWidgetAfter: " + list.size());
			return list;
		}
	}
	
	public void setDeparturesFromWidget(Context context, ArrayList<Departure> departures, int widgetID)
	{
		Log.d("KOA", "setDeparturesFromWidgetBefore: " + departures.size());
		
		SharedPreferences prefs = context.getSharedPreferences("VVSMobilWidget", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(departures);		
		editor.putString("WidgetDepartures" + widgetID, json);	
		// commit writes synchronously, so an update started right after this call reads the new
		// value.
		editor.commit();
		
		Log.d("KOA", "setDeparturesFromWidgetAfter: " + departures.size());
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d("KA","Widget on destroyed called");
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d("KA","Widget on destroyed called");
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context,appWidgetManager, appWidgetIds);
		// Keeps the context for onResponseReceived.
		this.context = context;
		Log.i("KA","Came to the onUpdate method");
		
		if (appWidgetIds != null) {
		    for (int appWidgetId : appWidgetIds) {
		      updateAppWidget(context, appWidgetManager, appWidgetId);
		    }
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);	
	}
	
	private static String createIdentifierForLine(Line line) {
		// Two lines count as the same when id, branch, net and direction all match; the result has
		// the form id:branch:net:direction.
		return line.getId() + ":" + line.getBranch() + ":" + line.getNet() + ":" + line.getDirection();
	}
	
	public String keyForDepartures(int widgetId){
		return "Widget_Departures_"+widgetId;
	}

	@Override
	public void onAborted(HttpRequest request) {
		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if(request instanceof DepartureRequest){
			DepartureRequest dRequest = (DepartureRequest)request;
			SharedPreferences prefs = context.getSharedPreferences("VVSMobilWidget", Context.MODE_PRIVATE);
			// Each filter entry maps a line, serialised as XML in the key, to whether it is shown.
			String filterMap = prefs.getString("widget_selected_filters"+dRequest.tag, "");
			Map<String, Object> map = new HashMap<String,Object>();
			Map<Line,Boolean> selectedFilters = new HashMap<Line,Boolean>();
			try {
				// If reading or parsing throws IOException, the filters parsed up to that point
				// are kept, and departures that match no parsed filter stay.
				map = new ObjectMapper().readValue(filterMap, map.getClass());
				
				EFAXmlSerializer ser = new EFAXmlSerializer();
				
				for(Map.Entry<String, Object> entry : map.entrySet()){
					String s = entry.getKey();
					ByteArrayInputStream in = new ByteArrayInputStream(s.getBytes());
					XmlElement elem = XmlElement.fromXmlString(in);
					Line l = new Line();
					ser.fromXml(elem, l);
					selectedFilters.put(l, (Boolean)entry.getValue());
				}
			} catch (IOException e) {
			}
			ArrayList<Departure> departures = dRequest.getDepartures();
			Iterator<Departure> depIter = departures.iterator();
			
			while(depIter.hasNext()){
				Departure d = depIter.next();
				Iterator<Map.Entry<Line,Boolean>> filterIter = selectedFilters.entrySet().iterator();
				// A departure is kept unless the first filter with the same line identifier is
				// false. Lines with no filter entry always stay.
				boolean selected = true;
				while(filterIter.hasNext()){
					Map.Entry<Line,Boolean> entry = filterIter.next();
					if(createIdentifierForLine(entry.getKey()).equals(createIdentifierForLine(d.getLine()))){
						selected = entry.getValue();
						break;
					}
				}
				if(!selected){
					depIter.remove();
				}
			}
			
			// Only the first ten remain, so 14 departures become the first 10 in response order.
			if(departures.size() > 10)
			{
				//remove all unneeded departures
				departures = new ArrayList<Departure>(departures.subList(0, 10));
			}
			for(Departure d: departures){
				if(d.getPlatform() != null)
					d.setPlatform(d.getPlatform().replaceAll("Platform ", "Platf. "));
			}

			Log.d("KOA", "DepartureRequest before set");
			// The broadcast uses the single id extra plus FROM_DEPARTURE_REQUEST. onReceive
			// therefore runs updateAppWidget itself, and that update shows the stored list without
			// a new request.
			setDeparturesFromWidget(context, departures, Integer.parseInt(dRequest.tag));
			Intent intent = new Intent(context, HNVWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(dRequest.tag));
			intent.putExtra("FROM_DEPARTURE_REQUEST", "");
			context.sendBroadcast(intent);
		}
	}
	
}
