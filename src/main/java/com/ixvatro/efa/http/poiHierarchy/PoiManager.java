package com.ixvatro.efa.http.poiHierarchy;

import android.content.Context;

import com.google.gson.Gson;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Stores the main PoiHierarchy as JSON in the app preferences under MAP_POI_PREF_KEY.
 */
public class PoiManager {


    public static final String MAP_POI_PREF_KEY = "MAP_POI_PREF_KEY";
    public static final String MAIN_POI_HIERARCHY = "MAIN_POI_HIERARCHY";


    private Context context;

    public PoiManager(Context context){
        this.context = context;
    }


    /**
     * Load POIs from the JSON saved in the app preferences
     * @return the main PoiHierarchy
     */
    public PoiHierarchy loadPoiHierarchies(){
        String savedJson = ProfileManager.getInstance().getAppPreference(MAP_POI_PREF_KEY, "");
        // "" is the default when nothing has been saved yet. In that case a new empty PoiHierarchy
        // is returned instead of parsing.
        if("".equalsIgnoreCase(savedJson)){
            return new PoiHierarchy();
        }
        else{
            return new Gson().fromJson(savedJson, PoiHierarchy.class);
        }
    }

    /**
     * Save current main PoiHierarchy as JSON in the app preferences
     * @param mainPoiHierarchy the main PoiHierarchy to save
     */
    public void savePoiHierarchies(PoiHierarchy mainPoiHierarchy){
        String jsonString = new Gson().toJson(mainPoiHierarchy);
        ProfileManager.getInstance().setAppPreference(MAP_POI_PREF_KEY, jsonString);
    }



    /**
     * Called just after downloading the poi hierarchy: copies the 'enabled' values of the previously
     * saved hierarchy and of its 'subHierarchies' (matched by name) to the downloaded objects
     * and saves the downloaded hierarchy again in the JSON
     */
    public void synchronizePoiSelections(PoiHierarchy downloadedPoiHierarchy) {
        PoiHierarchy savedMainPoiHierarchy = loadPoiHierarchies();
        // Saves only when the download has sub hierarchies, so an empty download never overwrites
        // the stored selections.
        if(downloadedPoiHierarchy!=null && downloadedPoiHierarchy.getSubHierarchies()!=null && downloadedPoiHierarchy.getSubHierarchies().size()!=0){
            if(savedMainPoiHierarchy!=null && savedMainPoiHierarchy.getSubHierarchies()!=null && savedMainPoiHierarchy.getSubHierarchies().size()!=0){
                downloadedPoiHierarchy.setEnabled(savedMainPoiHierarchy.isEnabled());
                // Entries are matched by name, and only the first match takes the saved value. A
                // downloaded entry with no saved match keeps its own enabled value.
                for(PoiHierarchy savedPoiHierarchy : savedMainPoiHierarchy.getSubHierarchies()){
                    for(PoiHierarchy _pHierarchy : downloadedPoiHierarchy.getSubHierarchies()){
                        if(_pHierarchy.getName().equals(savedPoiHierarchy.getName())){
                            _pHierarchy.setEnabled(savedPoiHierarchy.isEnabled());
                            break;
                        }
                    }
                }
            }

            savePoiHierarchies(downloadedPoiHierarchy);

        }
    }


}
