/*
 * Reads and writes map display settings through the profile manager's app preferences. Boolean
 * switches and a delay filter string are stored directly, while two lists of transport groups and
 * a list of disabled sharing providers are stored as JSON strings via Gson. The constructor builds
 * a default list of four groups, which both group loaders return as long as nothing has been saved
 * under their key. Each loader has a matching saver under the same key, so a value written by one
 * is what the other reads.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.efa.profile.ProfileManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MapSettingsManager {

    private Context context;

    public static final String PREF_LINE_SETTINGS = "PREF_LINE_SETTINGS";
    public static final String PREF_STOP_SETTINGS = "PREF_STOP_SETTINGS";
    public static final String PREF_VELOC_SETTINGS = "PREF_VELOC_SETTINGS";
    public static final String PREF_PARK_AND_RIDE_SETTINGS = "PREF_PARK_AND_RIDE_SETTINGS";
    public static final String PREF_VEHICLE_SHARING_SETTINGS = "PREF_VEHICLE_SHARING_SETTINGS";
    /**
     * Filled by the constructor and returned as is by both loaders when nothing is stored, so
     * changes made to a returned default list alter this field for both.
     */
    public ArrayList<MainMot> mainMotArray = null;

    public MapSettingsManager(Context context) {
        this.context = context;
        initDefaultMotArray();
    }

    private void initDefaultMotArray()
    {
        mainMotArray = new ArrayList<MainMot>();
        // Each group lists the integer mode codes it covers; the Stadtbahn group is the only one
        // with three.
        MainMot sbahn = new MainMot("S-Bahn");
        sbahn.addMot(2);
        mainMotArray.add(sbahn);
        MainMot rbahn = new MainMot("R-Bahn");
        rbahn.addMot(6);
        mainMotArray.add(rbahn);
        MainMot stadtbahn = new MainMot("Stadtbahn");
        stadtbahn.addMot(1);
        stadtbahn.addMot(9);
        stadtbahn.addMot(11);
        mainMotArray.add(stadtbahn);
        MainMot bus = new MainMot("Bus");
        bus.addMot(3);
        mainMotArray.add(bus);
    }

    public void saveLinesEnabled(boolean lineEnabled) {
        // commit writes synchronously and returns once the value is stored; its boolean result is
        // not checked.
        ProfileManager.getInstance().getAppPreferences().edit().putBoolean(PREF_LINE_SETTINGS, lineEnabled).commit();
    }

    public boolean loadLinesEnabled() {
        // Lines default to shown and park-and-ride to hidden when no value has been saved.
        return ProfileManager.getInstance().getAppPreferences().getBoolean(PREF_LINE_SETTINGS, true);
    }

    public void saveParkAndRideEnabled(boolean parkAndRideEnabled) {
        ProfileManager.getInstance().getAppPreferences().edit().putBoolean(PREF_PARK_AND_RIDE_SETTINGS, parkAndRideEnabled).commit();
    }

    public boolean loadParkAndRideEnabled() {
        return ProfileManager.getInstance().getAppPreferences().getBoolean(PREF_PARK_AND_RIDE_SETTINGS, false);
    }

    public void saveStopSelectionsForMap(ArrayList<MainMot> stopSelection)
    {
        Gson gson = new Gson();
        // The whole list, with each group's name, codes and enabled flag, becomes one JSON string
        // under the stop key.
        String strStopSelection = gson.toJson(stopSelection);
        ProfileManager.getInstance().setAppPreference(PREF_STOP_SETTINGS, strStopSelection);
    }

    /**
     * @return gespeicherte StopSelection oder MainMotArray
     */
    public ArrayList<MainMot> loadStopSelectionsForMap()
    {
        String strStopSelection = ProfileManager.getInstance().getAppPreference(PREF_STOP_SETTINGS, "");

        // noch nothing saved
        if("".equalsIgnoreCase(strStopSelection))
        {
            // An empty stored string is taken to mean nothing was saved, since the empty string is
            // also the default passed to getAppPreference.
            return mainMotArray;
        }

        // The TypeToken keeps the ArrayList<MainMot> element type, so Gson builds MainMot objects
        // rather than generic maps.
        Type type = new TypeToken<ArrayList<MainMot>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(strStopSelection, type);
    }

    public void saveVehicleSharingDisabledProviders(ArrayList<String> disabledProviders)
    {
        Gson gson = new Gson();
        String strDisabledProviders = gson.toJson(disabledProviders);
        ProfileManager.getInstance().setAppPreference(PREF_VEHICLE_SHARING_SETTINGS, strDisabledProviders);
    }

    /**
     * @return gespeicherte DisableProviders oder leerer Array
     */
    public ArrayList<String> loadVehicleSharingDisabledProviders()
    {
        String strDisabledProviders = ProfileManager.getInstance().getAppPreference(PREF_VEHICLE_SHARING_SETTINGS, "");

        // A fresh list is returned on every call, and the parsed providers are copied into it.
        ArrayList disabledProviders = new ArrayList();

        // noch nothing saved
        if(!"".equalsIgnoreCase(strDisabledProviders))
        {
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            Gson gson = new Gson();
            disabledProviders.addAll((ArrayList) gson.fromJson(strDisabledProviders, type));
        }

        return disabledProviders;
    }

    public ArrayList<MainMot> loadVelocMotSelectionsForMap()
    {
        // Same fallback as the stop loader, read from the veloc key; the variable name is reused
        // from that method.
        String strStopSelection = ProfileManager.getInstance().getAppPreference(PREF_VELOC_SETTINGS, "");

        // noch nothing saved
        if("".equalsIgnoreCase(strStopSelection))
        {
            return mainMotArray;
        }

        Type type = new TypeToken<ArrayList<MainMot>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(strStopSelection, type);
    }

    public void saveVelocMotSelectionsForMap(ArrayList<MainMot> velocSelection)
    {
        Gson gson = new Gson();
        String strVelocSelection = gson.toJson(velocSelection);
        ProfileManager.getInstance().setAppPreference(PREF_VELOC_SETTINGS, strVelocSelection);
    }

    private static final String VelocShowVehicleWithoutRealtime = "VelocShowVehicleWithoutRealtime";
    public void saveVelocShowVehicleWithoutRealtime(boolean showVehicleWithoutRealtime) {
        ProfileManager.getInstance().getAppPreferences().edit().putBoolean(VelocShowVehicleWithoutRealtime, showVehicleWithoutRealtime).commit();
    }

    public boolean loadVelocShowVehicleWithoutRealtime() {
        // Showing vehicles without realtime defaults to true, and showing the destination defaults
        // to false.
        return ProfileManager.getInstance().getAppPreferences().getBoolean(VelocShowVehicleWithoutRealtime, true);
    }

    private static final String VelocShowDestination = "VelocShowDestination";
    public void saveVelocShowDestination(boolean showDestination) {
        ProfileManager.getInstance().getAppPreferences().edit().putBoolean(VelocShowDestination, showDestination).commit();
    }

    public boolean loadVelocShowDestination() {
        return ProfileManager.getInstance().getAppPreferences().getBoolean(VelocShowDestination, false);
    }

    private static final String VelocDelayFilter = "VelocDelayFilter";
    public void saveVelocDelayFilter(String delay) {
        ProfileManager.getInstance().setAppPreference(VelocDelayFilter, delay);
    }

    public String loadVelocDelayFilter() {
        // The delay filter is stored as a string and defaults to "0" when none is saved.
        return ProfileManager.getInstance().getAppPreference(VelocDelayFilter, "0");
    }
}
