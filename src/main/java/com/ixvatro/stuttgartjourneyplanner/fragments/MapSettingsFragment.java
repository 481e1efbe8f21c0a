/*
 * A live-map settings screen that shows one of four settings lists: points of interest, stops,
 * vehicle positions or vehicle-sharing providers. The list is picked by the MAP_SETTINGS_TYPE
 * argument. onCreate loads the stored selections for that kind, and onCreateView inflates the
 * matching layout and connects a list adapter. Each adapter puts an "all" row at position 0 and
 * keeps it in step with the rows below as checkboxes are toggled, changing the loaded selection
 * objects in place. onDestroy writes those objects back through MapSettingsManager or PoiManager.
 * The delay filter value comes back from a MinuteSelectionDialog through the listener callback.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.VehicleSharingProvider;
import com.ixvatro.efa.http.poiHierarchy.PoiHierarchy;
import com.ixvatro.efa.http.poiHierarchy.PoiManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.MainMot;
import com.ixvatro.stuttgartjourneyplanner.utils.MapSettingsManager;
import com.ixvatro.stuttgartjourneyplanner.views.MinuteSelectionDialog;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MapSettingsFragment extends SJPFragment implements MinuteSelectionDialog.MinuteSelectionDialogListener
{
    public static final String MAIN_POI_HIERARCHY = "MAIN_POI_HIERARCHY";
    /**
     * Argument key whose string value must be one of the SETTINGS_TYPE_ constants below; onCreate,
     * onCreateView and onDestroy each branch on it.
     */
    public static final String MAP_SETTINGS_TYPE = "MAP_SETTINGS_TYPE";
    public static final String SETTINGS_TYPE_POI = "SETTINGS_TYPE_POI";
    public static final String SETTINGS_TYPE_STOP = "SETTINGS_TYPE_STOP";
    public static final String SETTINGS_TYPE_VEHICLE = "SETTINGS_TYPE_VEHICLE";
    public static final String SETTINGS_TYPE_VEHICLE_SHARING = "SETTINGS_TYPE_VEHICLE_SHARING";

    /**
     * Read once in onCreate and fixed for the fragment's life, so the load, view setup and save
     * steps always take the same branch.
     */
    private String settingsType;
    private MapSettingsManager mapSettingManager;
    private PoiHierarchy mainPoiHierarchy;
    private ListView poiListView;
    private MapSettingsPoiListAdapter poiAdapter;
    private String actionbarTitle;
    /**
     * Holds stop selections or vehicle line selections, depending on settingsType; the name covers
     * both uses.
     */
    private ArrayList<MainMot> stopSelections;
    private MapSettingsGenericLineListAdapter motAdapter;
    private ListView motListView;
    private View rootView;
    /**
     * Fragment-manager tag used when the delay picker dialog is shown.
     */
    public static final String TAG_DELAY_DIALOG = "TAG_DELAY_DIALOG";
    protected String delayValue = ""; //minutes of delay as text
    private TextView showVehiclesWithDelayLabel;
    private WhiteBackgroundButton moreInformationButton;
    private ListView vehicleSharingListView;
    private RelativeLayout progressLayout;
    private MapSettingsVehicleSharingObjectsListAdapter vehicleSharingAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mapSettingManager = new MapSettingsManager(getActivity());
        // With no arguments, settingsType stays null and none of the branches below match.
        if (getArguments() != null)
        {
            settingsType = getArguments().getString(MapSettingsFragment.MAP_SETTINGS_TYPE);
        }

        if (SETTINGS_TYPE_POI.equals(settingsType))
        {
            // The loaded hierarchy is the same object the POI adapter later changes and onDestroy
            // saves.
            mainPoiHierarchy = new PoiManager(getActivity()).loadPoiHierarchies();
            actionbarTitle = getResources().getString(R.string.live_map_settings_dialog_poi);

        }
        else if(SETTINGS_TYPE_STOP.equals(settingsType))
        {
            stopSelections = mapSettingManager.loadStopSelectionsForMap();
            actionbarTitle = getResources().getString(R.string.live_map_settings_dialog_stops);
        }
        else if(SETTINGS_TYPE_VEHICLE.equals(settingsType))
        {
            stopSelections = mapSettingManager.loadVelocMotSelectionsForMap();
            actionbarTitle = getResources().getString(R.string.live_map_settings_dialog_vehicle_positions);
            // The stored delay filter is needed before the view exists, because initVelocSettings
            // puts it straight into the label text.
            delayValue = mapSettingManager.loadVelocDelayFilter();

        }
        else if(SETTINGS_TYPE_VEHICLE_SHARING.equals(settingsType))
        {
            stopSelections = mapSettingManager.loadVelocMotSelectionsForMap();
            actionbarTitle = getResources().getString(R.string.live_map_settings_dialog_vehicle_sharing);
            delayValue = mapSettingManager.loadVelocDelayFilter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Picks the layout by the same settings type as onCreate; each init method expects the
        // view ids of its own layout in rootView.
        if (SETTINGS_TYPE_POI.equals(settingsType))
        {
            rootView = inflater.inflate(R.layout.fragment_map_settings_poi, container, false);

            initPoiSettings();
        }
        else if(SETTINGS_TYPE_STOP.equals(settingsType))
        {
            rootView = inflater.inflate(R.layout.fragment_map_settings_stop, container, false);

            initStopSettings();
        }
        else if(SETTINGS_TYPE_VEHICLE.equals(settingsType))
        {
            rootView = inflater.inflate(R.layout.fragment_map_settings_veloc, container, false);

            initVelocSettings();
        }
        else if(SETTINGS_TYPE_VEHICLE_SHARING.equals(settingsType))
        {
            rootView = inflater.inflate(R.layout.fragment_map_settings_vehicle_sharing, container, false);

            initVehicleSharingSettings();
        }

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(actionbarTitle);

        // rootView is kept as a field because the init methods look up their views through it.
        return rootView;

    }

    /**
     * Sets up the vehicle-position screen: a line list, a realtime checkbox that saves on every
     * click, and a delay row that opens a minute picker.
     */
    private void initVelocSettings()
    {
        motListView = (ListView)rootView.findViewById(R.id.map_settings_veloc_list);
        // The adapter copies stopSelections into its own list with an "all" row first; onDestroy
        // reads the selections back through getMainMots.
        motAdapter = new MapSettingsGenericLineListAdapter(getActivity(), stopSelections,settingsType);
        motListView.setAdapter(motAdapter);

        RelativeLayout realtimeRow = (RelativeLayout)rootView.findViewById(R.id.map_settings_veloc_realtime_row);
        TextView title = (TextView)realtimeRow.findViewById(R.id.departure_filter_title);
        title.setText(R.string.map_settings_veloc_show_realtime_title);
        CheckBox checkbox = (CheckBox)realtimeRow.findViewById(R.id.departure_filter_checkbox);
        // Unlike the list selections, which are saved in onDestroy, this checkbox is stored
        // immediately on each click below.
        checkbox.setChecked(mapSettingManager.loadVelocShowVehicleWithoutRealtime());
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox)v;
                if(checkbox.isChecked()) {
                    mapSettingManager.saveVelocShowVehicleWithoutRealtime(true);
                } else {
                    mapSettingManager.saveVelocShowVehicleWithoutRealtime(false);
                }

            }
        });


        // The delay row reuses the same filter-row ids as the realtime row, so its title view
        // serves as the delay label.
        RelativeLayout delayFilterRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.map_settings_veloc_delay_filter);
        showVehiclesWithDelayLabel = (TextView)delayFilterRelativeLayout.findViewById(R.id.departure_filter_title);
        CheckBox checkBoxDelay = (CheckBox)delayFilterRelativeLayout.findViewById(R.id.departure_filter_checkbox);
        // The checkbox is hidden because the whole row acts as a button that opens the picker.
        checkBoxDelay.setVisibility(View.GONE);
        // The $DELAY$ placeholder in the resource text is replaced by the current minutes, so a
        // delayValue of "5" puts "5" where the placeholder was.
        String text = getResources().getString(R.string.map_settings_veloc_show_with_delay).replace("$DELAY$",delayValue);
        showVehiclesWithDelayLabel.setText(text);

        delayFilterRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MinuteSelectionDialog dialog = new MinuteSelectionDialog();
                // 61 entries hold the strings "0" to "60", so the picker offers zero up to sixty
                // minutes.
                String maxValues[] = new String[61];
                for(int i = 0; i < maxValues.length; i++)
                {
                    String number = "" + i;
                    maxValues[i] = number;
                }

                dialog.pauseArray = maxValues;
                // The fragment gets the chosen value back through pauseDialogDoneButtonClicked.
                dialog.listener = MapSettingsFragment.this;
                // Preselects the current delay in the picker.
                dialog.selectedIntermission = "" + delayValue;
                dialog.title = getResources().getString(R.string.delay);
                dialog.show(getFragmentManager(), TAG_DELAY_DIALOG);
            }
        });



    }

    /**
     * Sets up the vehicle-sharing screen: a button that opens a web page and the provider list.
     */
    private void initVehicleSharingSettings()
    {
        progressLayout = (RelativeLayout)rootView.findViewById(R.id.progressbar_layout);
        moreInformationButton = (WhiteBackgroundButton)rootView.findViewById(R.id.more_information_button);
        // Uses the context field inherited from the base fragment, since the adapter constructors
        // here also receive it.
        moreInformationButton.setBoldTitle(context.getResources().getString(R.string.map_settings_vehicle_sharing_more_info));
        moreInformationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewFragment webViewFragment = new WebViewFragment();
                Bundle arguments = new Bundle();



                // The "Name" argument with the value "multimodal" is what the WebViewFragment
                // receives in its arguments bundle.
                arguments.putString("Name", "multimodal");
                webViewFragment.setArguments(arguments);

                mainActivity.addFragment(webViewFragment);
            }
        });


        initVehicleSharingListView();
    }

    /**
     * Builds the provider list from the app configuration, leaving out providers that are not
     * enabled there.
     */
    private void initVehicleSharingListView()
    {
        // A LinkedHashMap keeps insertion order, so the rows appear in the order of the configured
        // providers.
        LinkedHashMap<String, VehicleSharingProvider> providersForId = AppConfig.getInstance().ModeSharing;
        ArrayList<String> providerIds = new ArrayList<>();
        for (String id : providersForId.keySet())
        {
            VehicleSharingProvider provider = providersForId.get(id);
            if(provider.isEnabled() == true)
            {
                providerIds.add(id);
            }
        }

        vehicleSharingListView = (ListView)rootView.findViewById(R.id.map_settings_vehicle_sharing_list);
        vehicleSharingListView.setVisibility(View.VISIBLE);
        // The loaded list of disabled ids is handed to the adapter, which changes it in place;
        // onDestroy saves that same list through getDisabledProviders.
        vehicleSharingAdapter = new MapSettingsVehicleSharingObjectsListAdapter(context,providerIds,providersForId,mapSettingManager.loadVehicleSharingDisabledProviders());
        vehicleSharingListView.setAdapter(vehicleSharingAdapter);

    }

    /**
     * The stop screen shares its adapter type with the vehicle screen; settingsType decides the
     * label of the "all" row.
     */
    private void initStopSettings()
    {
        motListView = (ListView)rootView.findViewById(R.id.map_settings_stop_list);
        motAdapter = new MapSettingsGenericLineListAdapter(getActivity(), stopSelections,settingsType);
        motListView.setAdapter(motAdapter);
    }

    private void initPoiSettings()
    {
        poiListView = (ListView)rootView.findViewById(R.id.map_settings_poi_list);
        poiAdapter = new MapSettingsPoiListAdapter(getActivity(), mainPoiHierarchy);
        poiListView.setAdapter(poiAdapter);
    }

    /**
     * Settings are written back only here, so all checkbox changes made through the adapters are
     * kept in memory until the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(SETTINGS_TYPE_POI.equals(settingsType))
        {
            PoiManager poiManager = new PoiManager(getActivity());
            // getMainPoi returns the hierarchy the checkboxes have been changing, so saving it
            // stores the user's choices.
            poiManager.savePoiHierarchies(poiAdapter.getMainPoi());
        }
        else if (SETTINGS_TYPE_STOP.equals(settingsType))
        {
            // getMainMots leaves out the synthetic "all" row, so only real selections are stored.
            mapSettingManager.saveStopSelectionsForMap(motAdapter.getMainMots());
        }
        else if(SETTINGS_TYPE_VEHICLE.equals(settingsType))
        {
            mapSettingManager.saveVelocMotSelectionsForMap(motAdapter.getMainMots());
            // Stores the delay last set by pauseDialogDoneButtonClicked, or the loaded value if
            // the picker was never confirmed.
            mapSettingManager.saveVelocDelayFilter(delayValue);
        }
        else if(SETTINGS_TYPE_VEHICLE_SHARING.equals(settingsType))
        {
            // The adapter is only created in onCreateView, so it is still null if the view was
            // never built.
            if (vehicleSharingAdapter != null)
            {
                mapSettingManager.saveVehicleSharingDisabledProviders(vehicleSharingAdapter.getDisabledProviders());
            }
        }
    }

    /**
     * Shows a POI hierarchy as a flat list: the main hierarchy as a header row at position 0,
     * followed by its direct sub-hierarchies.
     */
    public class MapSettingsPoiListAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        private PoiHierarchy mainPoi;
        public MapSettingsPoiListAdapter(Context context, PoiHierarchy mainPoi)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.mainPoi = mainPoi;
        }

        @Override
        public int getCount()
        {
            // One extra row for the main hierarchy itself; with 3 sub-hierarchies the list has 4
            // rows.
            return mainPoi.getSubHierarchies().size() + 1;
        }

        @Override
        public PoiHierarchy getItem(int position)
        {
            if(position == 0)
            {
                return mainPoi;
            }
            else
            {
                // Rows after the header map to sub-hierarchy position minus one, so row 2 shows
                // sub-hierarchy 1.
                return mainPoi.getSubHierarchies().get(position -1);
            }
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Type 0 is the header row and type 1 any sub-hierarchy row; both use the same layout
            // and differ only in margins and click behaviour.
            if(position == 0)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            int type = getItemViewType(position);
            ViewHolder holder = null;
            // Recycles rows through a ViewHolder stored as the view's tag to avoid repeated
            // findViewById calls.
            if(convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.poi_filter_header_row, parent, false);
                holder.poiName = (TextView)convertView.findViewById(R.id.departure_filter_title);
                holder.selection = (CheckBox)convertView.findViewById(R.id.departure_filter_checkbox);
                holder.topMargin = (LinearLayout)convertView.findViewById(R.id.top_margin);
                holder.bottomMargin = (LinearLayout)convertView.findViewById(R.id.bottom_margin);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.poiName.setText(getItem(position).getName());
            holder.selection.setChecked(getItem(position).isEnabled());
            // Margin visibility is set both ways because a recycled view may have been used last
            // for the other row type.
            if(type == 0)
            {
                holder.topMargin.setVisibility(View.VISIBLE);
                holder.bottomMargin.setVisibility(View.VISIBLE);
                // A new listener is set on each bind because recycled rows change position and the
                // listener captures the position.
                holder.selection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox)v;
                        // Checking or unchecking the header applies the same state to every
                        // sub-hierarchy, then redraws so their checkboxes follow.
                        if(checkBox.isChecked())
                        {
                            mainPoi.setEnabled(true);
                            for (PoiHierarchy poi : mainPoi.getSubHierarchies())
                            {
                                poi.setEnabled(true);
                            }
                            MapSettingsPoiListAdapter.this.notifyDataSetChanged();
                        }
                        else
                        {
                            mainPoi.setEnabled(false);
                            for (PoiHierarchy poi : mainPoi.getSubHierarchies())
                            {
                                poi.setEnabled(false);
                            }
                            MapSettingsPoiListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }
            else
            {
                holder.topMargin.setVisibility(View.GONE);
                holder.bottomMargin.setVisibility(View.GONE);
                // Sub-row clicks keep the header consistent: the header is enabled only when all
                // sub-hierarchies are enabled, and it is disabled as soon as any one of them is.
                holder.selection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox)v;
                        if(checkBox.isChecked())
                        {
                            getItem(position).setEnabled(true);

                            // With three sub-hierarchies, two already enabled, checking the third
                            // leaves enableMain true, so the header is checked too.
                            boolean enableMain = true;
                            for (PoiHierarchy poi : mainPoi.getSubHierarchies())
                            {
                                if(poi.isEnabled() == false)
                                {
                                    enableMain = false;
                                }
                            }

                            // The list is redrawn only when the header changes; the clicked
                            // checkbox already shows its own new state.
                            if(enableMain)
                            {
                                mainPoi.setEnabled(true);
                                MapSettingsPoiListAdapter.this.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            getItem(position).setEnabled(false);
                            // Unchecking any sub-hierarchy always clears the header, because not
                            // all of them are enabled any more.
                            mainPoi.setEnabled(false);
                            MapSettingsPoiListAdapter.this.notifyDataSetChanged();

                        }
                    }
                });
            }

            return convertView;
        }
        class ViewHolder
        {
            TextView poiName;
            CheckBox selection;
            LinearLayout topMargin;
            LinearLayout bottomMargin;
        }

        public PoiHierarchy getMainPoi()
        {
            return mainPoi;
        }
    }

    /**
     * List adapter for stop or vehicle line selections, with a synthetic "all" row added in front
     * of the given MainMot entries.
     */
    public class MapSettingsGenericLineListAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<MainMot> mainMots;
        private String type;

        public MapSettingsGenericLineListAdapter(Context context, ArrayList<MainMot> mainMots, String type)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.type = type;

            // A new list is built, so the caller's list keeps no "all" row, while the MainMot
            // objects themselves are shared.
            this.mainMots = new ArrayList<MainMot>();
            //add the all selection to the top of the list of selections
            MainMot allMot = null;
            // The label of the "all" row depends on the settings type.
            if(SETTINGS_TYPE_STOP.equals(this.type))
            {
                allMot = new MainMot(getResources().getString(R.string.map_settings_all_stops));
            }
            else if(SETTINGS_TYPE_VEHICLE.equals(this.type))
            {
                allMot = new MainMot(getResources().getString(R.string.map_settings_all_velocs));
            }
            //determine if the all selection is checked
            for (MainMot mot : mainMots)
            {
                if(mot.enabled == false)
                {
                    allMot.enabled = false;
                    break;
                }
            }

            this.mainMots.add(allMot);
            // The "all" row sits at index 0 and the real entries follow, so position n shows given
            // entry n-1.
            this.mainMots.addAll(mainMots);
        }

        @Override
        public int getCount()
        {
            return mainMots.size();
        }

        @Override
        public MainMot getItem(int position)
        {
            return mainMots.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            if(position == 0)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            int type = getItemViewType(position);
            ViewHolder holder = null;
            if(convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.departure_filter_row, parent, false);
                holder.poiName = (TextView)convertView.findViewById(R.id.departure_filter_title);
                holder.selection = (CheckBox)convertView.findViewById(R.id.departure_filter_checkbox);
                holder.icon = (ImageView)convertView.findViewById(R.id.departure_filter_icon);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.poiName.setText(getItem(position).getName());
            holder.selection.setChecked(getItem(position).enabled);
            if(type == 0)
            {
                holder.icon.setImageResource(R.drawable.empty);
                // Toggling the "all" row sets every entry, including itself, to the same state and
                // redraws so all checkboxes update.
                holder.selection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox)v;
                        if(checkBox.isChecked())
                        {
                            mainMots.get(0).enabled = true;
                            for (MainMot mot : mainMots)
                            {
                                mot.enabled = true;
                            }
                            MapSettingsGenericLineListAdapter.this.notifyDataSetChanged();
                        }
                        else
                        {
                            mainMots.get(0).enabled = false;
                            for (MainMot mot : mainMots)
                            {
                                mot.enabled = false;
                            }
                            MapSettingsGenericLineListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }
            else
            {
                // The icon comes from the first MOT of the entry; entries without MOTs show the
                // empty drawable instead.
                if(getItem(position).getMots().size() > 0) {
                    Bitmap bitmap = ImageHelper.getLineIcon(getActivity(), null, null, getItem(position).getMots().get(0), -1);
                    holder.icon.setImageBitmap(bitmap);
                } else {
                    holder.icon.setImageResource(R.drawable.empty);
                }
                // Made visible on every bind, since a row may be recycled from a state where the
                // icon was hidden.
                holder.icon.setVisibility(View.VISIBLE);
                holder.selection.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox)v;
                        if(checkBox.isChecked())
                        {
                            getItem(position).enabled = true;
                            // The "all" row is kept in step only for stop and vehicle types, the
                            // two types for which the constructor builds it.
                            if(SETTINGS_TYPE_STOP.equals(MapSettingsGenericLineListAdapter.this.type) || SETTINGS_TYPE_VEHICLE.equals(MapSettingsGenericLineListAdapter.this.type))
                            {
                                boolean checkAll = true;
                                // Starts at 1 to skip the "all" row itself when checking whether
                                // every real entry is enabled.
                                for (int i = 1; i < mainMots.size(); i++)
                                {
                                    if(mainMots.get(i).enabled == false)
                                    {
                                        checkAll = false;
                                    }
                                }
                                if(checkAll == true)
                                {
                                    getItem(0).enabled = true;
                                    MapSettingsGenericLineListAdapter.this.notifyDataSetChanged();
                                }
                            }
                        }
                        else
                        {
                            getItem(position).enabled = false;
                            // Unchecking any single entry always clears the "all" row.
                            mainMots.get(0).enabled = false;
                            MapSettingsGenericLineListAdapter.this.notifyDataSetChanged();

                        }
                    }
                });
            }

            return convertView;
        }
        class ViewHolder
        {
            TextView poiName;
            CheckBox selection;
            ImageView icon;
        }

        /**
         * Returns a new list without the "all" row at index 0; its MainMot objects are the ones
         * the checkboxes changed, and onDestroy saves them.
         */
        public ArrayList<MainMot> getMainMots()
        {
            ArrayList<MainMot> copy = new ArrayList<MainMot>(mainMots);
            copy.remove(0);
            return copy;
        }
    }

    /**
     * List of vehicle-sharing providers with a synthetic "all" row; selections are tracked as a
     * list of disabled provider ids rather than as flags on objects.
     */
    public class MapSettingsVehicleSharingObjectsListAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        /**
         * Row ids in display order, with the placeholder "all" at index 0.
         */
        private ArrayList<String> visibleProviderIds = new ArrayList<String>();
        /**
         * Ids the user has turned off; this is the caller's list, changed in place and returned by
         * getDisabledProviders.
         */
        private ArrayList<String> disabledProvider = new ArrayList<String>();
        /**
         * Provider lookup by id, used for each row's display name.
         */
        private LinkedHashMap<String, VehicleSharingProvider> providers = new LinkedHashMap<String, VehicleSharingProvider>();


        public MapSettingsVehicleSharingObjectsListAdapter(Context context, ArrayList<String> visibleProviderIds, LinkedHashMap<String, VehicleSharingProvider> providers, ArrayList<String> disabledProvider)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.disabledProvider = disabledProvider;
            this.visibleProviderIds.add("all"); //Add an special all selection element with index 0
            // Copies the given ids after the placeholder, so position n shows given id n-1.
            this.visibleProviderIds.addAll(visibleProviderIds);
            this.providers = providers;
        }

        @Override
        public int getCount()
        {
            return visibleProviderIds.size();
        }

        @Override
        public String getItem(int position)
        {
            return visibleProviderIds.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            if(position == 0)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            int type = getItemViewType(position);
            ViewHolder holder = null;
            if(convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.vehicle_sharing_provider_filter_row, parent, false);
                holder.providerName = (TextView)convertView.findViewById(R.id.departure_filter_title);
                holder.selection = (CheckBox)convertView.findViewById(R.id.departure_filter_checkbox);
                holder.icon = (ImageView)convertView.findViewById(R.id.filter_icon);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            // The header row has no provider entry of its own; its checked state is derived from
            // whether any provider is disabled.
            if(type == 0)
            {
                holder.icon.setImageResource(R.drawable.empty);
                holder.providerName.setText("Alle Bike & Carsharing Angebote");
                holder.selection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox)v;
                        // Checking "all" clears the disabled list, turning every provider on;
                        // unchecking adds each listed provider once, and the contains check
                        // prevents duplicates.
                        if(checkBox.isChecked())
                        {
                            disabledProvider.clear();
                        }
                        else
                        {
                            for (int i = 1; i < visibleProviderIds.size(); i++) //start counting with index 1, because index 0 points to the all selection element
                            {
                                String id = visibleProviderIds.get(i);
                                if(disabledProvider.contains(id) == false)
                                {
                                    disabledProvider.add(visibleProviderIds.get(i));
                                }
                            }
                        }
                        MapSettingsVehicleSharingObjectsListAdapter.this.notifyDataSetChanged();
                    }
                });
                // Set after the listener: this is a click listener, so changing the state in code
                // does not fire it. The header is checked only when no id is disabled.
                holder.selection.setChecked(disabledProvider.size() == 0 ? true : false);
            }
            else
            {
                if(providers.get(getItem(position)) != null)
                {
                    // The provider's key is shown as the row's display name.
                    holder.providerName.setText(providers.get(getItem(position)).getKey());

                    // The bitmap is looked up by a name built from the provider id, so an id "x"
                    // looks for "vehicle_sharing_x".
                    Bitmap bitmap = ImageHelper.getBitmap(context, "vehicle_sharing_"+getItem(position));
                    holder.icon.setImageBitmap(bitmap);
                    ((RelativeLayout)holder.icon.getParent()).setVisibility(View.VISIBLE);

                    holder.selection.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox)v;
                            if(checkBox.isChecked())
                            {
                                // Removing by the id string takes that provider out of the
                                // disabled list, turning it back on.
                                disabledProvider.remove(getItem(position));
                            }
                            else
                            {
                                // The contains check keeps each id at most once in the disabled
                                // list.
                                if(disabledProvider.contains(getItem(position)) == false)
                                {
                                    disabledProvider.add(getItem(position));
                                }
                            }
                            // Redraws so the "all" row, whose state depends on the disabled list,
                            // is updated.
                            MapSettingsVehicleSharingObjectsListAdapter.this.notifyDataSetChanged();
                        }
                    });
                    // A provider row is checked exactly when its id is not in the disabled list.
                    holder.selection.setChecked(disabledProvider.contains(getItem(position)) == false ? true : false);
                }
            }

            return convertView;
        }
        class ViewHolder
        {
            TextView providerName;
            CheckBox selection;
            ImageView icon;
        }

        /**
         * Returns the live list, not a copy, so onDestroy saves the adapter's current state.
         */
        public ArrayList<String> getDisabledProviders()
        {
            return this.disabledProvider;
        }
    }

    /**
     * Callback from MinuteSelectionDialog with the chosen minutes as a string; the value is only
     * persisted in onDestroy.
     */
    @Override
    public void pauseDialogDoneButtonClicked(String minute)
    {
        delayValue = minute;
        // Rebuilds the label from the resource template, not from its current text, because the
        // earlier value has already replaced the $DELAY$ placeholder.
        String text = getResources().getString(R.string.map_settings_veloc_show_with_delay).replace("$DELAY$",delayValue);
        showVehiclesWithDelayLabel.setText(text);
    }
}
