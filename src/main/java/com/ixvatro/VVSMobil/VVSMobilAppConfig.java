/*
 * Builds the app's configuration by first taking the inherited journey planner defaults and then
 * overwriting them field by field. Two objects are written to: the backend settings object fetched
 * under the key "Efa1", and this config's own inherited fields. These cover request URLs and extra
 * parameters, departure and trip view options, map layers and start positions, and the transport
 * mode translation table. The static getInstance hands back the shared instance registered through
 * AppConfig, cast to this class.
 */
package com.ixvatro.VVSMobil;

import android.graphics.Color;

import com.ixvatro.common.map.layer.SJPVehicleLocationLayerCustomizer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPTooltipFactory;
import com.ixvatro.stuttgartjourneyplanner.views.SJPTicketingCustomizer;
import com.ixvatro.stuttgartjourneyplanner.views.SJPTripViewCustomizer;

import java.util.ArrayList;
import java.util.Arrays;

public class VVSMobilAppConfig extends StuttgartJourneyPlannerAppConfig {
    public VVSMobilAppConfig() {
        // The inherited constructor runs first, so every assignment below overrides a default
        // rather than being overridden by one.
        super();

        // The fields below are written straight onto the object returned for "Efa1", so that entry
        // must exist once super() has returned; a null here would throw NullPointerException on
        // the next line.
        EfaConfig sjpConfig = EfaConfigs.get("Efa1");
        sjpConfig.BaseUrl = "https://app.transit.example/mobilandroid/";
        sjpConfig.AddInfo_BaseUrl = "https://emskom.transit.example/add-info/transit/";
        sjpConfig.AddInfo_SendLanguageParam = false;
        sjpConfig.XMLEncoding = "ISO_8859_1";
        sjpConfig.URLEncoding = "UTF-8";

        sjpConfig.StopFinderRequest_IncludeDoNotSearchForStopsParameter = false;

        sjpConfig.TripRequest_AdditionalParameters = "calcMonoPTTrip=1&mobileAppMacro=1";
        sjpConfig.StopFinderRequest_AdditionalParameters = "&suggestApp=vvs&mobileAppMacro=1&";
        // filterEpsilon => marker configuration on linestopsrequest
        sjpConfig.LineStopsRequest_AdditionalParameters = "filterEpsilon=5.0&hideBannerInfo=1&spTZO=2&stFaZon=1";
        sjpConfig.LineFinderRequest_AdditionalParameters = "lineListMacro=1";
        sjpConfig.ROPRequest_AdditionalParameters = "mobileAppROP2=1&lsShowTrainsExplicit=1&type_rop=stop&LineSearchRopRequestMakro=vvs";
        sjpConfig.VelocRequest_BaseUrl = "https://mobil.transit.example/";
        sjpConfig.VelocRequest_AdditionalParameters = "CoordSystem=NBWT";
        sjpConfig.ParkingObjectRequest_AdditionalParameters = "hideBannerInfo=true";

        // From here the banner, app change banner and combi ticket URLs are set on this config
        // itself, while the push notification URL goes back onto sjpConfig.
        BannerRequest_BaseUrl = "https://wwwapp.transit.example/wwwcaches/v1/news/android/news-android-banner.xml";
        AppChangeBannerRequest_BaseUrl = "https://app.transit.example/apps/mobil-android-banner-neu.xml";
        KombiTicketPartnerRequest_BaseUrl = "https://wwwapp.transit.example/wwwcaches/v1/rundummobil/kombiticket.json";
        sjpConfig.MDVPushNotification_BaseUrl = "https://push2.transit.example/PushService";

        About_Privacy_URL = "https://app.transit.example/apps/android/datenschutz.html";

        AddInfoRequest_ForceUsingCodeAsMOT = true;
        AddInfoRequest_UseCurrentDatePublicatedFilter = false;
        AddInfoRequest_UseSeparateValidIntervalFilter = true;

        // Notes are shown for every transport mode code from 0 to 16, given as 17 strings rather
        // than numbers.
        Departures_ShowNotesForMots = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};
        Departures_ShowPlatform = true;
        Departures_DisplayType = "PlannedAndRealtime";
        Departures_Use_Classic_View = false;

        CustomDialog_ShowTitleIcons = true;
        OdvSuggest_SortedBy = "SERVER_ORDER";

        GCM_SenderId = "YOUR_GCM_SENDER_ID";

        Map_Name = "NBWT";
        Map_SupressOriginDestinationIcons = true;

        MobileCommunity_Disruptions_AllowedValues = "SLIGHTLY_DELAYED;HEAVILY_DELAYED;CANCELED";
        MobileCommunity_Disruptions_BaseUrl = "https://kik.transit.example/kik";

        // Arrays.asList returns a fixed-size list, and wrapping it in an ArrayList gives a copy
        // that can still grow or shrink later.
        LineStopsRequest_ServingLinesFilterList = new ArrayList<>(Arrays.asList("32", "40", "41", "50", "51", "52", "53", "61", "62", "65"));
        // The four lines here are also contained in the ten-line list above.
        ServingLinesRequest_LinesFilterList = new ArrayList<>(Arrays.asList("40", "61", "62", "65"));

        // The values are autoboxed into Integer objects, so lookups on this list must use Integer
        // values and not strings.
        TrainMots = new ArrayList<>(Arrays.asList(1, 2, 4, 6, 11));

        TripCalculation_ParseNotStoppedPassedStops = true;

        TripView_Customizer = new SJPTripViewCustomizer();
        TripView_ShowTicketButton = true;
        TripView_ShowTicketName = false;
        TripView_ShowDurationWithJustNumbers = true;
        TripView_ShowDurationParenthesis = false;
        TripView_ShowCustomRealtimeIcon = true;
        TripView_ShowDelayWithFontColorChange = true;
        TripEvents_ShowPlatform = true;

        TripRequest_StoreLastAndFirstTrips = false;

        Ticket_ShortTripTicketID = "29";
        // A single backend is named, which is what makes the main activity's check for a non-empty
        // backend array load tickets at startup.
        Ticketing_Backends = new String[]{"RendaViaLib"};
        Ticketing_Customizer = new SJPTicketingCustomizer();
        TripRequest_ForceUsingTypeAsMOT = true;
        DepartureRequest_ForceUsingTypeAsMOT = true;

        Settings_DefaultMaxWalkTime = 15;
        Settings_UseIncludedMeans = true;
        Settings_DefaultUseProxFootSearch = false;

        LineStopSequence_UseSTOPMEANS = false;

        Map_Surroundings_MinZoomlevel = 3;
        Map_CurrentPos_ZoomLevel = 5;
        Map_Surroundings_POI_MinZoomlevel = 6;
        Map_RotateToBearing = true;

        // The start position lies inside Map_Layer1_MapBorders: 3514349 falls between 3470294 and
        // 3577846, and 750850 falls between 708125 and 799218.
        Map_InitX = 3514349;
        Map_InitY = 750850;
        Map_InitZoomlevel = 0;
        Map_DefaultZoomlevelInterchange = 4;

        Map_Layer1_ConfigFile = "https://map.transit.example/maps/Transit/Map/script_rrp/mdvMapSettings.js";
        Map_Layer1_BaseUrl = "https://map.transit.example/maps/Transit/Map/tiles/";
        // The first and third values bracket Map_InitX, and the second and fourth bracket
        // Map_InitY.
        Map_Layer1_MapBorders = new double[] { 3470294, 708125, 3577846, 799218 };

        Map_Name = "NBWT";

        Map_Hybrid_Layer1_ConfigFile =  "https://map.transit.example/maps/Transit/Map/script_rrp/mdvStadtMapSettings.js";
        Map_Hybrid_Layer1_BaseUrl = "https://map.transit.example/maps/Transit/Stadtkarte/tiles/";
        Map_Hybrid_Layer1_Extension = "png";

        Map_Satellite_Layer1_ConfigFile = "https://map.transit.example/maps/Transit/Luftbilder/script/mdvMapSettings.js";
        Map_Satellite_Layer1_BaseUrl = "https://map.transit.example/maps/Transit/Luftbilder/Bild/";
        Map_Satellite_Layer1_Extension = "jpg";

        Map_Interactive_Netplan_Layer1_BaseUrl = "https://map.transit.example/maps/Transit/Transit-Netzplan/netzplan/apps/";
        Map_Interactive_Netplan_Layer1_ConfigFile = "https://map.transit.example/maps/Transit/Transit-Netzplan/netzplan/apps/mdvNetplanSettings.js";
        Map_Interactive_Netplan_Layer1_Points_ConfigFile = "https://map.transit.example/maps/Transit/Transit-Netzplan/netzplan/apps/json.tubemap.js";
        Map_Interactive_Netplan_Layer1_Extension = "png";
        // The same layout holds for the network plan: 7393 lies between 1845 and 13721, and 5912
        // lies between 1731 and 10209 in the borders below.
        Map_Interactive_Netplan_InitX = 7393;
        Map_Interactive_Netplan_InitY = 5912;
        Map_Interactive_Netplan_MapBorders = new double[] { 1845, 1731, 13721, 10209 };
        Map_Interactive_Netplan_Version = 2;

        Map_Extended_Lines_Layer_BaseUrl = "https://map.transit.example/maps/Transit/Map/VLP_Overlay/GISKarte/";
        Map_Hybrid_Extended_Lines_Layer_BaseUrl = "https://map.transit.example/maps/Transit/Map/VLP_Overlay/TOPKarte/";
        Map_Satellite_Extended_Lines_Layer_BaseUrl = "https://map.transit.example/maps/Transit/Map/VLP_Overlay/Ortho/";

        Map_Surroundings_POIDrawClasses = "";
        // Codes are separated by colons, and the bike list below repeats the first four codes of
        // this list.
        Map_Surroundings_POIHierarchies = "MB:MD:ME:MF:GC:GD:HA:HB:HC:HD:CA:CB:CE:CC:KA:KB";
        Map_Surroundings_CallABikePOIHierarchies = "MB:MD:ME:MF";

        Map_ParkingObject_MinZoomlevel = 0;
        Map_VehicleLocationLayer_ShowDelayIfOnTime = false;
        Map_VehicleLocationLayer_UseDestination = true;
        // Twelve values are written as six pairs, so any edit should keep that layout and count.
        Map_VehicleLocationLayer_Conversion_Array = new int[] { 6, 2,
                1, 1,
                6, 3,
                6, 3,
                6, 9,
                3, 11};
        Map_VehicleLocationLayer_Customizer = new SJPVehicleLocationLayerCustomizer();
        Map_StopMapBaseURL = "https://app.transit.example/Download/EnvMaps/";
        Map_ModalTooltip = true;
        Map_TooltipFactory = new SJPTooltipFactory();
        Map_ShowDeparturesForStops = true;
        Map_TooltipShowFullnameHeader = false;
        // Color.parseColor throws IllegalArgumentException for a malformed string, and because
        // this runs inside the constructor, that would stop the config from being built.
        Map_TooltipBackgroundColor = Color.parseColor("#e8e8e8");
        Map_TooltipBorderColor = Color.parseColor("#a9a9a9");
        Map_TooltipShowDeleteAssignedStops = true;
        Map_UseZoomButtons = false;

        // put writes into the inherited table, so any entries already present for other keys are
        // kept. Keys 6, 8 and 9 are not set here. Codes map to type 0 for trains, 1 for trams, 2
        // for the U-Bahn, 3 for buses, 8 for walking and -1 for code 11.
        Mot_MotCodeToTypeTranslationTable.put(0, 0); // Zug
        Mot_MotCodeToTypeTranslationTable.put(13, 0); // SBahn
        Mot_MotCodeToTypeTranslationTable.put(12, 0); // IR
        Mot_MotCodeToTypeTranslationTable.put(11, -1); //Bahnersatzverkehr (InfoMot)
        Mot_MotCodeToTypeTranslationTable.put(17, 3); // StadtBus
        Mot_MotCodeToTypeTranslationTable.put(7, 3); // RufBus
        Mot_MotCodeToTypeTranslationTable.put(2, 1); // Stadtstrab
        Mot_MotCodeToTypeTranslationTable.put(1, 2); // U-Bahn
        Mot_MotCodeToTypeTranslationTable.put(14, 0); // IC
        Mot_MotCodeToTypeTranslationTable.put(15, 0); // ICE
        Mot_MotCodeToTypeTranslationTable.put(10, 8); // Fußweg
        Mot_MotCodeToTypeTranslationTable.put(5, 3); // Regionalbus
        Mot_MotCodeToTypeTranslationTable.put(4, 3); // Schnellbus
        Mot_MotCodeToTypeTranslationTable.put(3, 1); // Regionalstrab
        Mot_MotCodeToTypeTranslationTable.put(16, 3); // NachtBus

        // This is a static field, so every construction of this config resets the channel shared
        // by all push notification code.
        SJPPushNotificationManager.CHANNEL = "vvsmobil";

        Odv_ShowPoiLinksInDescription = true;

        OdvSuggest_IgnoreMaxNumberResults = true;

        PointsCMSRequest_BaseUrl = "https://wwwapp.transit.example/wwwcaches/v1/news/android/news-android-list.xml";

        POIHierarchyRequest_URL = "https://app.transit.example/transit/xml/src/include/itdPoiHierarchyRootInfos.xml";
        TripMonitoringInformation_URL = "https://app.transit.example/apps/android/betroffeneLinien.html";
        UserMessageInformation_URL = "https://app.transit.example/apps/fahrgastinfo.html";
        Feedback_URL = "https://appkontakt.transit.example/kontakt/?techspec=";
        Feedback_Ticketing_URL = "https://embedded.tram-operator.example/index.php?id=864&kdtSelectionHidden=1&";
        RemoteConfig = "https://app.transit.example/apps/mobil_config.xml";

        // This later assignment overrides the false set earlier in the constructor, so the
        // effective value is true, and editing only the earlier line changes nothing.
        LineStopSequence_UseSTOPMEANS = true;

        ProviderAuthority = "com.ixvatro.VVSMobil.pdf.provider";
    }

    /**
     * Throws IllegalStateException when no config has been registered. The cast throws
     * ClassCastException if the registered config is some other AppConfig subclass.
     */
    public static VVSMobilAppConfig getInstance()
    {
        if(AppConfig.getInstance()==null)
            throw new IllegalStateException("No configuration has been set!");
        return (VVSMobilAppConfig)AppConfig.getInstance();
    }
}
