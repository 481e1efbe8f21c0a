/*
 * Fills the shared app configuration with this app's values: the field initialisers set options of
 * its own, and the constructor adjusts the Efa1 server entry and many inherited fields for
 * requests, departures, trip views, maps, tooltips, promo banners and ticketing. Other code reads
 * the values through AppConfig.getInstance(), as EOSPointPickerActivity does with Map_Name when
 * converting coordinates, or through this class's getInstance for the fields declared here.
 */
package com.ixvatro.stuttgartjourneyplanner;

import android.graphics.Color;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.stuttgartjourneyplanner.utils.PromoBannerManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPTooltipFactory;
import com.ixvatro.stuttgartjourneyplanner.views.SJPTicketingCustomizer;
import com.ixvatro.stuttgartjourneyplanner.views.SJPTripViewCustomizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StuttgartJourneyPlannerAppConfig extends AppConfig {

    // push notifications
    public Boolean Enable_PushNotifications = true;

    /**
     * Starts at -1; nothing in this class changes it.
     */
    public int Map_Interactive_Netplan_Version = -1;

    // drawer configuration
    public List<String> NavigationDrawerItems = Arrays.asList("connection", "stop", "tickets", "info", "line",
            "live_map", "map_plans", "", "park_and_ride", "disability_access", "kombiticket_partner", "news",
            "send_user_message", "user_message_occupancy_information", "polygo", "", "settings", "about", "feedback",
            "");

    // configuration for Park & Ride
    public String ParkAndRide_FurtherInformationUrl_Template = "https://wwwapp.transit-operator.example/parkride?cp=UID";
    /**
     * Same address as the template up to cp=, without the trailing UID.
     */
    public String ParkAndRide_FurtherInformation_VVS = "https://wwwapp.transit-operator.example/parkride?cp=";

    // configuration for self-updating web views
    public String SelfUpdatingWebView_BaseUrl = "https://app.transit-operator.example/apps/android/";

    // configuration for about screen
    public String About_Imprint_URL = "";
    public String About_Privacy_URL = "";
    public String LiveMapUrl = "https://livemap.transit-operator.example/stops/";

    // whether the promo banner should be displayed
    public Boolean ShowBanner = true;

    // whether the odv selection shows an additional "more" icon
    public Boolean OdvSelection_ShowMoreIcon = true;

    // location of the onboarding screen
    public String OnboardingLocation = "";

    // maximum number of vehicle-sharing information to show for each vehicle-sharing provider
    public int Departures_MaxVehSharingPerProvider = 1;

    /**
     * Null by default, so readers have to handle a missing array.
     */
    public String[] Ticket_List_GEO = null;

    /**
     * Starts empty and is not filled here.
     */
    public ArrayList<Integer> TrainMots = new ArrayList<>();

    // map-layers
    // min.-zoomlevel for the vehicle-sharing-layer
    public int Map_VehicleSharingLayer_MinZoomlevel = 3;
    // configuration for promo-banners
    public Map<String, String> PromoBanner_Urls = new HashMap<>();

    /**
     * Empty by default; this class does not set it.
     */
    public String ProviderAuthority = "";

    // configuration of trip monitoring
    public Boolean Trip_Monitoring_Enabled = true;

    // analytics
    public Boolean Analytics_Enabled = true;

    // configuration for the car- and bike- sharing departure
    public Boolean Bike_Car_Sharing_Enabled = true;

    /**
     * Declared without a value, like Departures_Use_Classic_View below; both get theirs in the
     * constructor body, which runs after the field initialisers, so the boxed Boolean is null
     * before then and unboxing it would throw.
     */
    public String TariffCheck_URL;

    // classic departure view
    public Boolean Departures_Use_Classic_View;

    /**
     * Returns the shared AppConfig cast to this class; it throws IllegalStateException when none
     * has been set, and a ClassCastException if the shared instance is some other AppConfig type.
     */
    public static StuttgartJourneyPlannerAppConfig getInstance() {
        if (AppConfig.getInstance() == null) {
            throw new IllegalStateException("No configuration has been set!");
        }
        return (StuttgartJourneyPlannerAppConfig) AppConfig.getInstance();
    }

    /**
     * The field initialisers above run before this body, so PromoBanner_Urls already exists when
     * entries are added below.
     */
    public StuttgartJourneyPlannerAppConfig() {
        // Edits the object stored under Efa1 in place, so every holder of that entry sees these
        // URLs, encodings and request parameters.
        final EfaConfig efaConf = EfaConfigs.get("Efa1");
        efaConf.BaseUrl = "https://app.transit-operator.example/mobilandroid/";
        efaConf.XMLEncoding = "ISO_8859_1";
        efaConf.URLEncoding = "UTF-8";

        efaConf.ROPRequest_AdditionalParameters = "mobileAppROP2=1&";
        efaConf.StopFinderRequest_IncludeDoNotSearchForStopsParameter = false;
        efaConf.TripRequest_AdditionalParameters = "calcMonoPTTrip=1&mobileAppMacro=1";
        efaConf.StopFinderRequest_AdditionalParameters = "suggest_macro2=vvs&suggestApp=vvs&mobileAppMacro=1&";
        efaConf.LineStopsRequest_AdditionalParameters = "filterEpsilon=5.0&hideBannerInfo=1&spTZO=1&stFaZon=1";
        efaConf.VelocRequest_BaseUrl = "https://app.transit-operator.example/";
        efaConf.VelocRequest_AdditionalParameters = "CoordSystem=NBWT";
        // From here on the assignments set fields inherited from AppConfig, apart from
        // TariffCheck_URL, Departures_Use_Classic_View and PromoBanner_Urls, which are declared in
        // this class.
        AddInfoRequest_ForceUsingCodeAsMOT = true;
        AddInfoRequest_UseCurrentDatePublicatedFilter = false;

        // Lists the seventeen codes 0 to 16 as strings.
        Departures_ShowNotesForMots = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
                "12", "13", "14", "15", "16" };
        Departures_ShowPlatform = true;
        Departures_DisplayType = "PlannedAndRealtime";
        OdvSuggest_SortedBy = "SERVER_ORDER";
        LinesStopSequence_ShowOnlyValidity = false;
        // Map_Name is assigned the same value again further down; EOSPointPickerActivity uses it
        // as the source coordinate system when converting a stop to WGS84.
        Map_Name = "NBWT";
        TariffCheck_URL = "https://tariffcheck.transit-operator.example/";

        TripView_Customizer = new SJPTripViewCustomizer();
        TripView_ShowTicketButton = true;
        TripView_ShowCustomRealtimeIcon = true;
        TripView_ShowDelayWithFontColorChange = true;

        TripEvents_ShowPlatform = true;

        TripRequest_StoreLastAndFirstTrips = false;
        Ticket_ShortTripTicketID = "29";
        Ticketing_Backends = new String[] { "RendaViaLib" };

        TripCalculation_avoidClimbing = true;
        TripRequest_ForceUsingTypeAsMOT = true;
        DepartureRequest_ForceUsingTypeAsMOT = true;

        Settings_DefaultMaxWalkTime = 15;
        Settings_UseIncludedMeans = true;
        Settings_DefaultUseProxFootSearch = false;

        Map_Surroundings_POI_MinZoomlevel = 2;
        Map_Surroundings_MinZoomlevel = 5;

        Map_RotateToBearing = true;
        Map_InitY = 750850;
        Map_InitX = 3514349;
        Map_InitZoomlevel = 0;
        Map_DefaultZoomlevelInterchange = 4;
        Map_Layer1_ConfigFile = "https://map.transit-operator.example/maps/Operator/Map/script_rrp/mdvMapSettings.js";
        Map_Layer1_BaseUrl = "https://map.transit-operator.example/maps/Operator/Map/tiles/";
        Map_Name = "NBWT";
        Map_Hybrid_Layer1_ConfigFile = "https://map.transit-operator.example/maps/Operator/Map/script_rrp/mdvStadtMapSettings.js";
        Map_Hybrid_Layer1_BaseUrl = "https://map.transit-operator.example/maps/Operator/Stadtkarte/tiles/";
        Map_Hybrid_Layer1_Extension = "png";
        Map_Satellite_Layer1_ConfigFile = "https://map.transit-operator.example/maps/Operator/Luftbilder/script/mdvMapSettings.js";
        Map_Satellite_Layer1_BaseUrl = "https://map.transit-operator.example/maps/Operator/Luftbilder/Bild/";
        Map_Satellite_Layer1_Extension = "jpg";
        Map_Interactive_Netplan_Layer1_BaseUrl = "https://map.transit-operator.example/maps/Operator/Operator-Netzplan/netzplan/";
        Map_Interactive_Netplan_Layer1_ConfigFile = "https://www.transit-operator.example/download/mdvNetplanSettings.js";
        Map_Interactive_Netplan_Layer1_Points_ConfigFile = "https://www2.transit-operator.example/operator/scripts/json.tubemap.js";
        Map_Interactive_Netplan_Layer1_Extension = "png";
        Map_Interactive_Netplan_InitX = 7393;
        Map_Interactive_Netplan_InitY = 5912;

        // An HTML link string for the map attribution.
        Map_Copyright = "<a href=\"https://www.openstreetmap.org/copyright/de\">&copy; OpenStreetMap-Mitwirkende</a>";

        Map_Surroundings_POIDrawClasses = "";
        // Colon-separated hierarchy codes; Map_Surroundings_CallABikePOIHierarchies below repeats
        // the first four of them.
        Map_Surroundings_POIHierarchies = "MB:MD:ME:MF:GC:GD:HA:HB:HC:HD:CA:CB:CE:CC:KA:KB";
        Map_Surroundings_CallABikePOIHierarchies = "MB:MD:ME:MF";
        Map_StopMapBaseURL = "https://www2.transit-operator.example/Download/EnvMaps/";

        // tooltip configuration
        Map_ModalTooltip = true;
        Map_TooltipFactory = new SJPTooltipFactory();
        Map_ShowDeparturesForStops = true;

        // tooltip colors
        Map_TooltipBackgroundColor = Color.parseColor("#e8e8e8");

        // set if we show the delete assigned stop button in departure tooltip
        Map_TooltipShowDeleteAssignedStops = true;

        Map_UseZoomButtons = false;
        Odv_ShowPoiLinksInDescription = true;

        // classic departure view
        Departures_Use_Classic_View = false;

        // Keys are the banner note-type constants, so each banner place loads its own JSON
        // address; a second put with the same key would replace the first.
        PromoBanner_Urls.put(PromoBannerManager.BannerNoteType_TRIPRESULTS,
                "https://wwwapp.transit-operator.example/wwwcaches/v1/promobanner/promobanner-overview.json");
        PromoBanner_Urls.put(PromoBannerManager.BannerNoteType_TICKETOVERVIEW,
                "https://wwwapp.transit-operator.example/wwwcaches/v1/promobanner/promobanner-tickets.json");

        RemoteConfig = "https://www2.transit-operator.example/apps/mobil_config.xml";

        Ticketing_Customizer = new SJPTicketingCustomizer();
    }

}
