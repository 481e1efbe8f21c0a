/*
 * Shows upcoming departures for a stop that is saved for each widget ID. Broadcasts reach
 * onReceive and onUpdate, and both redraw through updateAppWidget. updateAppWidget rebuilds the
 * RemoteViews and reads the cached departures from the "VVSMobilWidget" preferences. If the cache
 * is empty, it starts a DepartureRequest with this provider as listener. onResponseReceived
 * filters the result by the widget's saved line flags, keeps at most ten, stores them and
 * broadcasts an update marked FROM_DEPARTURE_REQUEST, so the next redraw shows the cache instead
 * of requesting again.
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
import java.util.Timer;

import org.codehaus.jackson.map.ObjectMapper;

public class VVSWidgetProvider extends AppWidgetProvider implements IHttpListener {

    /**
     * Handled in onReceive exactly like a reset: the stored departures for the ID are removed and
     * the widget is redrawn, which starts a new request.
     */
    public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
    Timer timer;
    /**
     * Set on every onReceive and onUpdate; onResponseReceived has no Context parameter and uses
     * this one to read filters, store the result and send the update broadcast.
     */
    private Context context;
    /**
     * True only for the broadcast sent by onResponseReceived. updateAppWidget then skips a new
     * request even if the stored list is empty, so a stop with no departures, or with all of them
     * filtered out, does not cause an endless request loop.
     */
    private boolean fromDepartureRequest;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.fromDepartureRequest = intent.hasExtra("FROM_DEPARTURE_REQUEST");
        // After configuration an empty list is stored, which is written as "[]" and read back as
        // empty, so the redraw at the end of this method starts a fresh request.
        if (intent.hasExtra("ComingFromConfigureActivity")) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            setDeparturesFromWidget(context,new ArrayList<Departure>(),appWidgetId);

            Log.d("AppWidget", "AppWidgetDebug: onReceive - ComingFromConfigureActivity - ID " + appWidgetId);
        }

        // Removing the key makes getDeparturesFromWidget return an empty list, so updateAppWidget
        // both clears the shown list and requests new departures.
        if (intent.hasExtra("ResetRequest") || "ResetRequest".equals(intent.getAction()) || ACTION_AUTO_UPDATE.equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            Log.d("AppWidget", "AppWidgetDebug: onReceive - ResetRequest/Auto Update - ID " + appWidgetId);
            String prefName = "VVSMobilWidget";
            SharedPreferences preferences = context.getSharedPreferences(prefName, context.MODE_PRIVATE);
            if(preferences.contains("WidgetDepartures" + appWidgetId)){
                Log.d("AppWidget", "AppWidgetDebug: onReceive - ResetRequest/Auto Update - deleting pref WidgetDepartures" + appWidgetId);
                preferences.edit().remove("WidgetDepartures" + appWidgetId).apply();
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        // The base class turns ACTION_APPWIDGET_UPDATE into onUpdate only when EXTRA_APPWIDGET_IDS
        // is present. The response broadcast carries only the single EXTRA_APPWIDGET_ID, so its
        // redraw is done explicitly below.
        super.onReceive(context, intent);

        if (intent.hasExtra("ComingFromConfigureActivity") || intent.hasExtra("FROM_DEPARTURE_REQUEST")) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            Log.d("AppWidget", "AppWidgetDebug: onReceive - ComingFromConfigureActivity - ID " + appWidgetId);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds the widget views and shows the cached departures, or requests
     * new departures if none are cached.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        ComponentName thisAppWidget = new ComponentName(context, VVSWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        final int N = appWidgetIds.length;
        for(int i=0; i<N; i++) {
            if(appWidgetIds[i]==appWidgetId) {
                break;
            }
        }

        Log.d("AppWidget", "AppWidgetDebug: updateAppWidget - usedIDs " + appWidgetIds.toString());
        Log.d("AppWidget", "AppWidgetDebug: updateAppWidget - ID " + appWidgetId);

        // ID 0 is AppWidgetManager.INVALID_APPWIDGET_ID, the default used when the configure
        // intent carries no ID.
        if (appWidgetId != 0) {
            try {
                // Per-widget key under which the list shown in the list view is kept in
                // GlobalDataManager.
                String keyForCurrentDepartures = "CurrentWidgetDepartures" + appWidgetId;
                // Null when no stop was saved for this ID; the title is then left unchanged and no
                // request is started.
                _point = loadWidgetInfo(context, appWidgetId);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_departures);
                Intent intentToWidgetConfig = new Intent(context, WidgetConfigurationActivity.class);
                intentToWidgetConfig.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The widget ID is used as request code, so each widget keeps its own
                // PendingIntent. With one shared code, FLAG_UPDATE_CURRENT would overwrite the ID
                // extra of the others.
                PendingIntent pendingIntentToWidgetConfig = PendingIntent.getActivity(context, appWidgetId, intentToWidgetConfig, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_settings_icon, pendingIntentToWidgetConfig);
                views.setOnClickPendingIntent(R.id.widget_icon, pendingIntentToWidgetConfig);
                if (_point != null) {
                    views.setTextViewText(R.id.widget_stop_title, _point.getFullName());
                }
                views.setOnClickPendingIntent(R.id.widget_refresh_icon, getPendingSelfIntent(context, "ResetRequest", appWidgetId));

                // The provider can run before the app has initialised its singletons, and the
                // request and list code below depend on them.
                checkAppconfig(context);
                // Create a service intent to get the data for our list widget
                Intent serviceIntent = new Intent(context, DeparturesListViewService.class);
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Intent equality ignores extras but compares data. Putting the intent's own URI,
                // which includes this random number, into its data makes every service intent
                // distinct. For example, random 4711 and 12 give different URIs, so the list
                // adapter is rebound instead of a cached one being reused.
                serviceIntent.putExtra("randomNumber", new Random().nextInt(9999));
                serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(appWidgetId, R.id.listViewWidget, serviceIntent);
                // While the adapter has no rows, the loading text is shown instead of the list.
                views.setEmptyView(R.id.listViewWidget, R.id.widget_loading);
                views.setTextViewText(R.id.widget_loading, "Laden...");
                views.setViewVisibility(R.id.listViewWidget, View.VISIBLE);
                views.setViewVisibility(R.id.widget_tap_to_refresh, View.GONE);
                GlobalDataManager.getInstance().removeGlobalValue("WidgetListVisibility");
                ArrayList<Departure> departures =getDeparturesFromWidget(context,  appWidgetId);
                Log.d("WIDGET_DEBUG", "updateWidget departures size: " + departures.size());
                // A non-empty cache is published and the list refreshed. An empty one is cleared
                // and a request is fired, unless this redraw comes from a response. The response
                // stores the result and rebroadcasts, which comes back here with the new cache.
                if(departures.size() > 0){
                    GlobalDataManager.getInstance().saveGlobalValue(keyForCurrentDepartures, departures);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
                }else{
                    GlobalDataManager.getInstance().removeGlobalValue(keyForCurrentDepartures);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
                    if(_point != null && !fromDepartureRequest){
                        fireDepartureRequest(_point,appWidgetId);
                    }
                }
                // The views are pushed after the list was notified; both branches above notify, so
                // an emptied cache also clears the shown rows.
                appWidgetManager.updateAppWidget(appWidgetId, views);

            } catch (NullPointerException e) {

            }
        }
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, getClass());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        // The request code is always 0, so widgets are told apart by this data URI ending in the
        // ID; otherwise all refresh buttons would share one PendingIntent and the last ID.
        Uri myUri= Uri.withAppendedPath(Uri.parse("URI_SCHEME://widget/id/"), String.valueOf(appWidgetId));
        intent.setData(myUri);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * An IllegalStateException from getInstance is taken to mean the config is not yet set. The
     * setup then runs in this order: config, context provider, profiles, image package, language.
     * ContextProvider gets its context before ProfileManager is created.
     */
    public void checkAppconfig(Context context) {
        try{
            AppConfig.getInstance();
        }catch(IllegalStateException ise){
            AppConfig.init(new StuttgartJourneyPlannerAppConfig());
            ContextProvider.getInstance().setContext(context);
            ProfileManager.getInstance(context, true);
            ProfileManager.getInstance().init();
            ImageHelper.PACKAGE = context.getPackageName();
            I18n.setLanguage(context.getResources().getString(R.string.client_language));
        }
    }
    /**
     * The widget ID travels as the request tag in string form and is parsed back with
     * Integer.parseInt in onResponseReceived.
     */
    public void fireDepartureRequest(Odv point,int id){
        DepartureRequest departureRequest = new DepartureRequest(point,this);
        departureRequest.tag = id + "";
        departureRequest.getAdditionalParameters().put("deleteAssignedStops","1");
        departureRequest.getAdditionalParameters().put("ptOptionsActive","1");
        departureRequest.start();
    }

    /**
     * Stop of the widget drawn last; it is overwritten on every updateAppWidget call.
     */
    Odv _point;

    /**
     * Gson returns null for the empty default, so a widget without a saved stop yields null.
     */
    private Odv loadWidgetInfo(Context context, int appWidgetId) {
        String prefName = "VVSMobilWidget";
        SharedPreferences preferences = context.getSharedPreferences(prefName, context.MODE_PRIVATE);
        String pointString = preferences.getString("widget_odv" + appWidgetId, "");
        Gson gson = new Gson();
        return gson.fromJson(pointString, Odv.class);
    }

    /**
     * A missing key gives a new empty list, never null, so callers can call size() directly; a
     * stored "[]" also parses to an empty list.
     */
    public ArrayList<Departure> getDeparturesFromWidget(Context context,int id) {
        Log.d("WIDGET_DEBUG", "getDeparturesFromWidgetBefore: ");
        String prefName = "VVSMobilWidget";
        SharedPreferences preferences = context.getSharedPreferences(prefName, context.MODE_PRIVATE);
        Type type = new TypeToken<ArrayList<Departure>>(){}.getType();
        String pointString = preferences.getString("WidgetDepartures" + id, "");
        if(pointString.equals("")){
            Log.d("WIDGET_DEBUG", "getDeparturesFromWidgetAfter: empty");
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        ArrayList<Departure> departures = (ArrayList<Departure>) gson.fromJson(pointString, type);
        Log.d("WIDGET_DEBUG", "getDeparturesFromWidgetAfter: " + departures.size());
        return departures;
    }

    public void setDeparturesFromWidget(Context context, ArrayList<Departure> points,int id) {
        String prefName = "VVSMobilWidget";
        Log.d("WIDGET_DEBUG", "setDeparturesFromWidgetBefore: " + points.size());
        SharedPreferences preferences = context.getSharedPreferences(prefName, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String point = gson.toJson(points);
        editor.putString("WidgetDepartures" + id, point);

        // commit writes synchronously, so the stored list is in place before onResponseReceived
        // sends its update broadcast.
        editor.commit();
        Log.d("WIDGET_DEBUG", "setDeparturesFromWidgetAfter: " + points.size() + " + set prefs for " + "WidgetDepartures" + id);
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("WIDGET_DEBUG", "Widget on destroyed called");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("WIDGET_DEBUG", "Widget on destroyed called");

    }

    /**
     * Redraws every ID the system passes. fromDepartureRequest keeps the value set by onReceive
     * for the same broadcast.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
        Log.d("AppWidget", "Appwidget onUpdate()");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        this.context = context;

        Log.i("WIDGET_DEBUG", "Came to the onUpdate method");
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


    /**
     * Two lines match when id, branch, net and direction are all equal. For example, values "a",
     * "b", "c", "d" give "a:b:c:d"; other fields are ignored.
     */
    private static String createIdentifierForLine(Line line) {
        return line.getId() + ":" + line.getBranch() + ":" + line.getNet() + ":" + line.getDirection();
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Log.d("WIDGET_DEBUG", "onRestored called");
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
            DepartureRequest req = (DepartureRequest) request;
            // The filters are a JSON object whose keys are Line objects written as XML and whose
            // values say whether that line is shown.
            String pointString = this.context.getSharedPreferences("VVSMobilWidget", Context.MODE_PRIVATE).getString("widget_selected_filters" + req.tag, "");

            HashMap<Line, Boolean> map = new HashMap<Line, Boolean>();

            // If reading fails with an IOException, the map stays empty and no departure is
            // removed.
            try {
                HashMap<String, Boolean> valuesHM = new ObjectMapper().readValue(pointString, new HashMap<String, Boolean>().getClass());
                EFAXmlSerializer xmlSerializer = new EFAXmlSerializer();
                for (Iterator<Map.Entry<String, Boolean>> i = valuesHM.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry<String, Boolean> entry = i.next();
                    ByteArrayInputStream bais = new ByteArrayInputStream(entry.getKey().getBytes());
                    Line tmp = new Line();
                    xmlSerializer.fromXml(XmlElement.fromXmlString(bais), tmp);
                    map.put(tmp, entry.getValue());

                }

            } catch(IOException ioe) {

            }
            ArrayList<Departure> departures = req.getDepartures();
            for(Iterator<Departure> it = departures.iterator(); it.hasNext();) {
                Departure next = it.next();
                // Departures are shown by default; only the first filter entry with a matching
                // identifier decides, and only a false value hides it.
                boolean show = true;
                for(Iterator<Map.Entry<Line, Boolean>> j = map.entrySet().iterator(); j.hasNext();) {
                    Map.Entry<Line, Boolean> entry_line = j.next();
                    if(createIdentifierForLine(entry_line.getKey()).equals(createIdentifierForLine(next.getLine()))) {
                        show = entry_line.getValue();
                        break;
                    }
                }
                if(!show) {
                    it.remove();
                }
            }
            // A subList is a view of the original list, so it is copied. For example, 14 remaining
            // departures become the first 10.
            if(departures.size()>10){
                departures = new ArrayList<>(departures.subList(0,10));
            }
            for (Departure departure:departures) {
                if(departure.getPlatform() != null){
                    // For example, "Platform 3" becomes "Platf. 3"; platforms without that text
                    // are unchanged.
                    departure.setPlatform(departure.getPlatform().replaceAll("Platform ","Platf. "));
                }
            }
            //Save departures and trigger update of widget.
            Log.d("WIDGET_DEBUG", "DepartureRequest before set");
            setDeparturesFromWidget(context,departures, Integer.parseInt(req.tag));
            Intent intent = new Intent(context, VVSWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,Integer.parseInt(req.tag));
            intent.putExtra("FROM_DEPARTURE_REQUEST","");
            // This comes back to onReceive with FROM_DEPARTURE_REQUEST set, so the redraw shows
            // the stored list and never requests again.
            context.sendBroadcast(intent);
        }
    }

    /**
     * Builds "Widget_Departures_" plus the ID, which is a different form from the
     * "WidgetDepartures" plus ID key used for the stored lists.
     */
    public String keyForDepartures(int id){
        return "Widget_Departures_" + id;
    }
}
