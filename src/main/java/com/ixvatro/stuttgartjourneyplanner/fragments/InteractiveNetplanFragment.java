/*
 * Shows a tiled network map with a point layer on which the user picks a stop, then hands that
 * stop on according to pointType. initMap builds the map configuration, the tile layer and the
 * point layer, and starts loading the configuration last. A callback applies the loaded
 * configuration and the default viewport. When the map reports a context menu, a temporary point
 * is placed; clicking its tooltip stores the Odv in GlobalDataManager under pointType and then
 * either opens the main fragment, returns the stop to EOSPointPickerActivity, or subscribes to it
 * for push notifications. The push response listener reads the stored Odv back under the same key.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.EOSPointPickerActivity;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;

import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class InteractiveNetplanFragment extends SJPFragment implements TooltipListener, MapSurfaceView.MapActionListener, View.OnTouchListener {
    private MapSurfaceView mapView;
    private TiledLayer tileLayer;
    private PointLayer interchangeLayer;
    private MapConfiguration mapConfig;
    private RelativeLayout rootView;
    /**
     * The Odv placed most recently by onContextMenuShown; the previous one is removed from the
     * point layer before a new one replaces it.
     */
    private Odv currentlyShowingTooltipOdv;
    /**
     * Points of the layer as fetched right after the last temporary point was added; onTouch scans
     * this list on finger-up.
     */
    private ArrayList<PointLayer.InteractablePoint> pointsOnPointLayer;
    /**
     * Acts both as the GlobalDataManager key for the picked stop and as the selector for what
     * onTooltipClicked does; while it is empty, tooltip clicks are ignored.
     */
    public String pointType = "";
    private GestureDetector gestureDetector;

    /**
     * catches notification once request to add stop id to notification list finishes
     */
    private SJPPushNotificationResponseListener sjpPushNotificationResponseListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate and read at response time, so pointType must still hold the key that
        // onTooltipClicked stored the stop under.
        sjpPushNotificationResponseListener = new SJPPushNotificationResponseListener() {
            @Override
            public void onResponse(String responseObj, HttpResponse httpResponse, String errorMsg) {
                ArrayList<Odv> notificationStops = null;
                // The stop was saved under pointType just before subscribeToAStop was called; it
                // is removed here so it does not stay behind in the global store.
                final Odv odvPoint = (Odv) GlobalDataManager.getInstance().getGlobalValue(pointType);
                GlobalDataManager.getInstance().removeGlobalValue(pointType);
                if(odvPoint!=null) {
                    if (httpResponse == null) {
                        if (isAdded()) {
                            // no response at all, so there is no status code to report
                            showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -2));
                        }
                    } else {
                        int status = httpResponse.getStatusLine().getStatusCode();
                        if (status == 200) {
                            // The profile may hold no list before the first stop is stored, so a
                            // new one is started.
                            if (ProfileManager.getInstance().getNotificationStops() == null) {
                                notificationStops = new ArrayList<Odv>();
                            } else {
                                notificationStops = ProfileManager.getInstance().getNotificationStops();
                            }
                            boolean isStopExists = false;
                            // Duplicates are detected by ID; for example, if the list holds stops
                            // with IDs A and B and the picked stop has ID B, nothing is added or
                            // saved.
                            for (Odv stopTemp : notificationStops) {
                                if (stopTemp.getID().equals(odvPoint.getID())) {
                                    isStopExists = true;
                                    break;
                                }
                            }
                            // only add stop if it is not in the list yet
                            if (!isStopExists) {
                                notificationStops.add(odvPoint);
                                // add stop to local profile
                                ProfileManager.getInstance().updateNotificationStops(notificationStops);
                            }
                        } else {
                            if (isAdded()) {
                                showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), status));
                            }
                        }
                    }
                    // Pops two entries off the fragment stack after every response for a stored
                    // stop, success or error, provided the fragment is still attached.
                    if (isAdded()) {
                        mainActivity.goBackOnFragmentStack();
                        mainActivity.goBackOnFragmentStack();
                    }
                }
                // add this stop to last used stops
                ProfileManager.getInstance(getActivity()).updateLastOdv(odvPoint);
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // rootView must be set before initLayout, because initMap looks up the map view inside it.
        this.rootView=(RelativeLayout)inflater.inflate(R.layout.fragment_interactive_netplan, container, false);
        initLayout();

        return this.rootView;
    }

    @Override
    public void onPause() {
        // The view may not exist yet. The map is detached from MainLoop before drawing is paused;
        // onResume does the reverse, resuming drawing before re-adding the listener.
        if(mapView!=null) {
            MainLoop.getInstance().removeListener(mapView);
            mapView.pauseDrawing();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mapView!=null) {
            mapView.resumeDrawing();
            MainLoop.getInstance().addListener(mapView);
        }
    }

    private void initLayout() {
        initMap();
    }

    protected void setDefaultMapPosition() {
        // Called from the config-loaded callback, after setMapConfig has applied the new
        // configuration.
        int initX = AppConfig.getInstance().Map_Interactive_Netplan_InitX;
        int initY = AppConfig.getInstance().Map_Interactive_Netplan_InitY;

        this.mapView.setViewport(initX, initY, 0);
        this.mapView.mapBorders = AppConfig.getInstance().Map_Interactive_Netplan_MapBorders;
    }

    /**
     * Keeps the field and the map view on the same configuration.
     */
    protected void setMapConfig(MapConfiguration mapConfig) {
        this.mapConfig = mapConfig;
        this.mapView.setMapConfiguration(mapConfig);
    }

    private void initMap() {
        mapView = (MapSurfaceView) this.rootView.findViewById(R.id.map_view);
        this.mapView.setMapActionListener(this);
        this.mapView.setOnTouchListener(this);

        String layer1File = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_ConfigFile;

        final MapConfiguration newMapConfig = new MapConfiguration(layer1File, null);

        // Tiles are scaled by 3 above 300 dpi and by 1 otherwise; for example, 480 dpi gives 3.0,
        // while 300 dpi or 240 dpi gives 1.0.
        float scaleFactor = getResources().getDisplayMetrics().densityDpi > 300 ? 3.0f : 1.0f;

        newMapConfig.setTileScaleFactor(scaleFactor);
        // Registered before startLoading at the end of initMap, so the callback is in place
        // whenever loading completes; it applies the config first, then the viewport and borders.
        newMapConfig.setOnConfigLoaded(new Runnable() {
            @Override
            public void run() {
                InteractiveNetplanFragment.this.setMapConfig(newMapConfig);
                InteractiveNetplanFragment.this.setDefaultMapPosition();
            }
        });

        this.mapView.setMapConfiguration(mapConfig);

        String layer1BaseUrl = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_BaseUrl;
        String layer1Extension = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_Extension;
        this.tileLayer = new TiledLayer(getActivity(),this.mapView, this.mapConfig, layer1BaseUrl, layer1Extension, true, "netplan", true);

        this.mapView.getLayers().add(tileLayer);

        // The point layer gets this fragment as its tooltip listener, so tooltip clicks and
        // openings arrive in onTooltipClicked and onTooltipOpened.
        this.interchangeLayer = new PointLayer(getActivity(), mapConfig, R.style.TooltipView, false);
        this.interchangeLayer.setTooltipListener(this);
        this.interchangeLayer.setMyMapView(this.mapView);
        this.interchangeLayer.isInteractiveNetPlan = true;
        this.interchangeLayer.hideLoadingDialog = true;
        this.mapView.getLayers().add(interchangeLayer);

        // Loading starts only after both layers and the callback are set up.
        newMapConfig.startLoading(getActivity());
    }

    @Override
    public void onTooltipClicked(Tooltip tooltip) {
        if(!pointType.isEmpty()) {
            // The temporary point leaves the layer, and its type changes from "empty", which
            // onContextMenuShown set, to "stop" before the Odv is stored.
            this.interchangeLayer.removePoint(tooltip.getOdv());
            tooltip.getOdv().setType("stop");
            GlobalDataManager.getInstance().saveGlobalValue(pointType,tooltip.getOdv());
            // Destination, Origin and Departure are matched ignoring case; the two other keys must
            // match exactly. Any other non-empty key only stores the value.
            if ("Destination".equalsIgnoreCase(pointType)||"Origin".equalsIgnoreCase(pointType)||"Departure".equalsIgnoreCase(pointType)) {
                mainActivity.openMainFragmentInStack();
            } else if ("STOP_FOR_EOS".equals(pointType)) {
                ((EOSPointPickerActivity)getActivity()).returnResult(tooltip.getOdv());
            } else if ("STOP_FOR_PUSH".equals(pointType)){
                // The outcome arrives later in sjpPushNotificationResponseListener.
                SJPPushNotificationManager.getInstance().subscribeToAStop(tooltip.getOdv(), sjpPushNotificationResponseListener);
            }
        }
    }

    @Override
    public void onTooltipOpened(Tooltip tooltip) {
        // Iterates a copy of the layer's points and clears every tooltip except the one just
        // opened, so only one stays attached.
        ArrayList<PointLayer.InteractablePoint> points = new ArrayList<>();
        points.addAll(interchangeLayer.getPoints());
        for(PointLayer.InteractablePoint point : points){
            if(tooltip != point.getTooltip()){
                point.setTooltip(null);
            }
        }
    }

    @Override
    public void onAvailableLevelsUpdated(View v, ArrayList<Integer> levels) {
    }

    @Override
    public boolean onContextMenuShown(MapSurfaceView v, Odv odv, double x, double y) {
        // Each context menu replaces the previous temporary point, marks the new Odv as type
        // "empty" with the Last_Point and SHOW_FULLNAME tags, redraws all layers and snapshots the
        // points for onTouch.
        if(currentlyShowingTooltipOdv != null){
            this.interchangeLayer.removePoint(currentlyShowingTooltipOdv);
        }
        currentlyShowingTooltipOdv  = odv;
        odv.setType("empty");
        odv.addTag("Last_Point");
        odv.addTag("SHOW_FULLNAME");
        this.interchangeLayer.addPoint(odv,true);
        this.mapView.updateAllLayers();
        pointsOnPointLayer = this.interchangeLayer.getPoints();
        return false;
    }
    @Override
    public void onZoomlevelChanged(MapSurfaceView v, int level) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On finger-up, any Last_Point entry whose tooltip has been cleared causes the current
        // temporary Odv to lose that tag and be removed. Returning false leaves the event
        // unconsumed for the map view's own handling.
        if(event.getAction() == MotionEvent.ACTION_UP){
            if(pointsOnPointLayer != null) {
                for (PointLayer.InteractablePoint point : pointsOnPointLayer) {
                    if (point.getPointTags().contains("Last_Point") && point.getTooltip() == null) {
                        currentlyShowingTooltipOdv.getTags().remove("Last_Point");
                        interchangeLayer.removePoint(currentlyShowingTooltipOdv);
                    }
                }
            }
        }
        return false;
    }
}
