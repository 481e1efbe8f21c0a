package com.ixvatro.common.util;

import android.content.Context;
import android.util.Xml;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.filter.MapFilter;
import com.ixvatro.common.map.layer.customizer.VehicleLocationLayerCustomizer;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.common.ui.CustomLineIconInformation;
import com.ixvatro.common.ui.views.tripevent.TripDetailCustomizer;
import com.ixvatro.common.ui.views.tripevent.TripEventTimeView;
import com.ixvatro.common.util.config.RemoteConfigRequest;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.MotFilter;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.VehicleSharingProvider;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureHeaderViewCustomiser;
import com.ixvatro.efa.ui.views.departure.DepartureViewCustomizer;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;
import com.ixvatro.efa.ui.views.trip.TripCustomizer;
import com.ixvatro.efa.ui.views.trip.TripEventViewCustomizer;
import com.ixvatro.efa.ui.views.trip.TripViewCustomizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Use this class to hold all configurable variables / strings
 *
 * Note: please keep them grouped in alphabetical order
 *
 */
public class AppConfig implements IHttpListener, Serializable {

    /**
     * Static, so it is not part of the serialized form. A deserialized AppConfig is returned by
     * getInstance() only after it has been passed to init.
     */
    private static AppConfig INSTANCE;

    /* ============================================================================================ */
    /* Ticketing Configurations */
    /** Set this to true if you want SB-Tickets to be shown after non purchasable tickets. Needs to be set before initializing AppConfig Class */
    public boolean Ticket_OrderNonPurchasableTicketsToBottom = false;

    /* ============================================================================================ */
    /* Action Bar Configurations */
    /**
     * If set to true the Actionbar displays the App Name in certain Activities: TripDetailsActivity, TicketingActivity, SortTAGActivity, SortMOTActivity (we do NOT know why)
     * default value: false
     */
    public boolean Actionbar_EnableTitle = false;
    /**
     * If set to true the Actionbar from the ElevationProfileActivity support Cycle Path Names
     * default value: false
     */
    public boolean Actionbar_SupportsElevationProfile = false;
    /** if true, diplay a button on routingactivity to toggle back to routing panel */
    public boolean Actionbar_SupportBackToRoutingPanelButton = true;
    /** if true, during route navigation the actionbar buttons will show: back_to_routing_panel, elevation_profile, map */
    public boolean Actionbar_SupportMapButtonOnRoutingPanel = false;
    /** if false, the activity label in the action bar is not visible */
    public boolean Actionbar_ShowAdditionalScreenTitle = true;

    /* ============================================================================================= */
    /* Addinfo request configurations */
    /** if set, only return traffic situations which match the given mot const */
    public List<Integer> AddInfoFilter_MotFilters = new ArrayList<Integer>();
    /** Additional filters which return value is one of the DisruptionModels */
    public Class AddInfoFilter_AdditionalFilterClasses[];


    /* ============================================================================================ */
    /* Augmented Reality */
    public boolean AugmentedReality_Enabled = false;                     // default false
    public String AugmentedReality_CoordRequestAdditionalParameters = null;
    public String[] AugmentedReality_POICategoryDrawClasses = null;     // default null
    public String[] AugmentedReality_POICategoryLabel = new String[]{};
    public int[] AugmentedReality_StopRadiusArray = new int[]{500, 1000, 2000, 2500};


    /* ============================================================================================ */
    /**
     * Those additional Screens will be added at the end of the main menu in the navigation drawer.
     *
     * - AdditionalScreens.get(i)[XX] (XX : Nr of Workspace)
     *             [0] Title; [1] DrawableClass; [2] Group; [3] active (either true or false)
     */
    public HashMap<String, String[]> AdditionalScreens = null;

    /* ============================================================================================ */
    /**
     * If true a checkbox for confirming that the app should be closed when pressing the back button once
     * on the main screen is shown
     */
    public boolean ConfirmExitDialog = true;
    /* ============================================================================================ */
    /**
     * unit for displaying lengths (m / mi)
     */
    public String App_UnitOfLength = "m";

    /* ============================================================================================ */
    /** If set to true the AddInfo request uses the LineCode as MOT instead of the type*/
    public boolean AddInfoRequest_ForceUsingCodeAsMOT = false;
    /** If set to true  the AddInfo request gets only traffic situations valid for now (Publication Filter) */
    public boolean AddInfoRequest_UseCurrentDatePublicatedFilter = true;
    /** If set to true  the AddInfo request gets only traffic situations valid for now (Valid Filter) */
    public boolean AddInfoRequest_UseCurrentDateValidFilter = false;
    /** If set to true the AddInfo request uses a separate time interval for filtering the traffic situations valid times */
    public boolean AddInfoRequest_UseSeparateValidIntervalFilter = false;

    /* ============================================================================================= */
    /**
     * Specify a offset for the ellipsoid height above(if positive) the geoid. Altitude=HAE-OffsetGeoidEllipsoid
     * For Germany this offset is about: 45-46 m
     */
    public double Altitude_Geoid_Seperator = 0;


    /* ============================================================================================ */
    /**
     * Initial values, will later be replaced by the values delivered by the VDV Init Response.
     * This the TCP/IP port of the Fleet Management AVM Server.
     */
    public String AVM_Hostname = null;
    /**
     * -1 marks the port and update interval as unset until the Init response replaces them.
     */
    public int AVM_Port = -1;
    public int AVM_LocationUpdateInterval = -1;
    public boolean AVM_UseConnectionInfoResponseMessage = true;

    /* ============================================================================================ */
    /** If set to true the the clear-button of the location inputs is always visible on focus.
     * I.e. regardless of it's state (filled / empty).
     * If set to false it behaves as usual: The clear-button is only visible on focus if text has already been entered.*/
    public boolean AutoCompleteTextView_ClearButton_Visible_OnFocus = false;

    /* ============================================================================================ */
    /**
     * URL to retreive banner information. Do not use a ".xml" file, since we expect different answer format.
     */
    public String BannerRequest_BaseUrl = null;

    /** URL to open Playstore for changing the App if there is a Banner for a Branded App */
    public String AppChangeBannerRequest_BaseUrl = null;

    /* ============================================================================================ */
    /**
     * If set the MOTs of the realtime deps will be combines.
     */
    public ArrayList<ArrayList<Integer>> CombineMots = null;

    /* ============================================================================================ */
    /**
     * The package name of the coord request response handler.
     */
    public String CoordRequest_ResponseHandler = "com.ixvatro.efa.http.coord.CoordResponseHandler";

    /* ============================================================================================ */
    /**
     * If set to true the virtual mode share providers can work multithreaded
     */
    public boolean CyclePlanner_MultipleShareProviders = false;

    /* ============================================================================================ */
    /**
     * Whether the Speedometer should be visible or not.
     */
    public boolean Speedometer_Enabled = true;

    /* ============================================================================================ */
    /** If set, the persistent custom dialog shows title icons if possible */
    public boolean CustomDialog_ShowTitleIcons = false;

    /* ============================================================================================ */
    /**
     * The persistent zoom levels for the cycle path regional map
     */
    public int[] CyclePath_PersistentZoomLevels = null;

    /**
     * The base url to retrieve cyclepaths, details and thumbnails.
     */
    public String CyclePaths_BaseUrl = null;

    /**
     * The base url to retrieve a changelog / timestamp.
     */
    public String CyclePaths_ChangelogUrl = null;

    /**
     * The url to retrieve the images for the elevation profile.
     */
    public String CyclePaths_ElevationProfileImagesBaseUrl = null;

    /**
     * The y-axis url to retrieve the images for the elevation profile (for debug purposes)
     */
    public String CyclePaths_ElevationProfileYAxisURL = null;

    /**
     * The url to retrieve the images for each cyclepath.
     */
    public String CyclePaths_ImagesBaseUrl = null;

    /**
     * The url to retrieve the thumbnails for each cyclepath.
     */
    public String CyclePaths_ThumbnailsBaseUrl = null;

    /** If set, zero upward meters are treated as the maximum elevation */
    public boolean CyclePaths_TreatZeroUpwardsMetersAsMaxElevation = false;

    /**
     * Defines whether or not a CyclePathDetailsActivity is shown when exploring the cycle path
     * regional map content
     */
    public boolean CyclePathsActivity_HasDetailsPage = true;

    /* ============================================================================================= */
    public ArrayList<CustomLineIconInformation> CustomLineIcons = new ArrayList<CustomLineIconInformation>();
    /* ============================================================== */

    public class TripRequestPoolBatch implements Serializable {
        public int numberOfTrips;
        /** If account is EFAS: Please set additional parameters to "LSHANDLE=0" and (if you are a paying customer) your client id with CLIENTID=<your client id> */
        public String AdditionalParameters; // will be added as "as is"
    }

    /**
     * Non-static inner class, like TripRequestPoolBatch. Instances need an enclosing AppConfig,
     * and serializing one also serializes that AppConfig.
     */
    public class TripRequestPoolCyclePathType implements Serializable {
        public String Keys;
        public int NumberOfTrips;
        /** If account is EFAS: Please set additional parameters to "LSHANDLE=0" and (if you are a paying customer) your client id with CLIENTID=<your client id> */
        public String AdditionalParameters; // will be added as "as is"
        /** A list of keys which must not exist in a request for the routetype to be applied */
        public String ExcludedParameters;
    }

    /* ============================================================================================ */
    /** The list of default values of the routing settings screen. */

    /** The key for the single ticket (value to LineStatus), If not set no single ticket will be shown. */
    public String Ticket_ShortTripTicketID = "NOT_SET";
    public int Settings_DefaultMaxWalkTime = 10;
    // Choose from {FOOTPATHS,LESS_CHANGES,LEASTINTERCHANGE,LEASTWALKING}
    public String Settings_DefaultRouteType = "LEASTTIME";

    /* ============================================================================================ */
    /** If set, the fragments in the Settings (if possible) get shown even if changed not returned by the backend */
    public ArrayList<String> Settings_ChangedSettingsToIgnore = new ArrayList<String>();

    /** The categorys that are selected in the search result list, the body need to be set in the values_array.xml */
    public ArrayList<String> Settings_CheckedTripCategorysAfterReset = new ArrayList<String>();

    /** The list of cycle speeds in the dropdown */
    public ArrayList<String> Settings_CycleSpeedOptions = new ArrayList<String>();
    public int Settings_DefaultMaxCycleTime = 10;
    public int Settings_DefaultLineRestriction = 400;
    // Leave empty to include all cycle possibilities
    public String Settings_DefaultCycleMode = "";
    public int Settings_DefaultCycleType = 100;
    public boolean Settings_DefaultUseContacts = true;
    public boolean Settings_DefaultUseProxFootSearch = true;
    public boolean Settings_DefaultUseRealtime = true;
    /** if set, the general settings panel is shown on bottom of the trips fragment */
    public boolean Settings_ShowSettingsInfoOnTripsFragment = false;

    /* ============================================================================================ */
    /*  This defines if the More-Information-Option always is shown on the Trip-Events */
    public boolean TripEvents_Always_Show_MoreInformation_Option = false;

    /**
     * This map defines a list of identifier for the custom MOT Options on the trip request fragment
     * The key has to be a uniquely identifier on each option.
     * The value-List represents all keys of the default Options which are related to the CUSTOM_MOT_OPTION
     */
    public HashMap<String, List<String>> Settings_Related_MOT_Option_Types = new HashMap<String, List<String>>();

    /** This list contains all available driving types and fill them in each fragment where it is needed. */
    public ArrayList<String> Settings_RouteTypeOptions = new ArrayList<String>();

    /** This list contains all available difficulty and fill them in each fragment where it is needed. */
    public ArrayList<String> Settings_DifficultyOptions = new ArrayList<String>();

    /** This list contains all available drive speeds and fill them in each fragment where it is needed. */
    public ArrayList<String> Settings_DriveSpeedOptions = new ArrayList<String>();

    /**
     * This boolean defines if included modes like "Drive with P+R" or "Drive with Bikes and Bikesharing"
     * should be bundled under this tag on the Settings-Screen
     */
    public boolean Settings_UseIncludedMeans = false;

    /** This list contains all available walkspeed and fill them in each fragment where it is needed. */
    public ArrayList<String> Settings_WalkSpeedOptions = new ArrayList<String>();

    /* ============================================================================================ */
    /** If set, hours are always shown in time texts */
    public boolean DateTime_AlwaysShowHours = false;
    /** If set, minutes are padded with a leading zero */
    public boolean DateTime_AddLeadingZeroesToMinute = true;

    /* ============================================================================================ */
    /**
     * If set to true, the departure requests will be postfixed with mode=direct, which enables
     * the possibility to get the appropriate MOT if the query was done by coordinate.
     */
    public boolean DepartureRequest_ForceUsingTypeAsMOT = false;
    /**
     * If set, the departure request will not allow the user to choose between different mots if the query
     * came from a map point. See also ForceUseCodeAsMOT.
     */
    public boolean DepartureRequest_UseTwoStepDepartures = true;
    /** If one of the types included in this list will be selected, the two step view will not be shown **/
    public List<String> DepartureRequest_IgnoreTwoStepDeparturesForTypes = new ArrayList<String>();

    /**
     * Hides relative times for departures
     */
    public boolean Departures_HideRelativeTimes = false;

    /**
     * Choice of the Departure Layout.
     * - Standard: Left side truncated line name; two line towardsText; departureTime
     * - ProDistance: Right side, single-line truncated full name of departure point and differentiated colors for Line icon
     * - St.Gallen: Left side, single line truncated and line name without additional infos; towardsText when space allows; departure times: current/next real-time circles
     */
    public String Departures_DisplayType = "Standard";

    /** If set to true, new departures will be inserted below existing departures with same mot, ignoring user sort preferences */
    public boolean Departures_ForceSortingAfterRealTime = false;
    /** If set to true, the mentz format for displaying route texts will not be shown */
    public boolean Departures_UseWordWrap = true;
    /** if set to true, the $_StopRequest in the http request url of the coord parameters will be cleared ot prevent bad deeplink */
    public boolean Departures_HowDoIGetThere_UseCoords = false;
    /** if set to true, the departures with a timestamp in the past will be removed */
    public boolean Departures_RemoveDeparturesWithNegativeTimes = false;
    /** PlatformNumber will be shown below realtime icon on rightside or small plus "P"
     *  default: show numbers representing platform for realtime depratures */
    public boolean Departures_ShowPlatform = false;
    /** Configure whether the depature header view will show the directional arrow before the distance text or not */
    public boolean DepartureHeaderView_ShowDirectionArrow = true;
    /** The mots for which notes are shown on departures */
    public String Departures_ShowNotesForMots[] = null;
    /** if set to true, distance will be shown instead of the stop name in the departure header **/
    public boolean Departures_ShowDistanceOnHeader = true;
    /** if set to true, only colored pins are used for departure point on map (same for marker on map) for the overview and all the departure lists */
    public boolean Departures_AlwaysShowDeparturePointOnMap = true;
    /** Set if the Route of the Departure should be drawn */
    public boolean Departures_ShowDepartureRouteOnMap = true;
    /** By overriding this method you can set the customized departure header view inside the DeparturesFragment */
    public DepartureHeaderViewCustomiser DepartureHeaderView_Customizer = null;
    /** By overriding this method you can set the customized dep arr view inside the DeparturesFragment */
    public DepartureViewCustomizer DepartureView_Customizer = null;
    /** if set, the direction will be suppressed for dep/arrivals of this mots (and the map icon for realtime triangle will be shown) */
    public int[] Departures_SuppressDirectionForMots = null;
    /** if set, shows timetable entries in the past */
    public boolean Departures_ShowRealtime_InPast = false;
    /** if set, then the relative aktual time (without seconds) is shown ordered in the second textview */
    public boolean Departures_RoundUpRelativeTime = false;
    /** if set, then it is suppressed to long press on the stop and select preferred interchange */
    public boolean Departures_SuppressDepArrChoice = false;
    /** if set, than it is always shown the Option "More Information" in the Popup-Menu on DepArrFragment and search-list items */
    public boolean Departures_Always_Show_MoreInformation_Option = false;
    /** Set if Actionbarsharing, Favorits etc is included */
    public boolean Departures_Detail_ShowContextMenuOnDetail = true;

    /* ============================================================================================ */
    /**
     * URL for the requests that gets back service alerts for disruptions.
     */
    public String Disruptions_ExternalURL = null;

    /**
     * Configure whether alarm clock in notification bar of each service disruption is hidden or shown
     */
    public boolean Disruptions_HideNotificationIcon = false;

    /**
     *  Configure whether disruption details is supporting the scrollable reference links in a seperate row or appended at the bottom of the disruption text.
     *  If this variable is true, every link in disruption text will be shown as scrollable item in a seperate link row, otherwise inside the original disruption text will be appended.
     */
    public boolean Disruptions_ShowReferenceLinks = false;

    /** Show long linen names in the Disruption header (only in the Fragment) */
    public boolean Disruptions_Fragment_ShowLongLineName = false;

    /** Configuration of the how disruptions from different type are shown for user customized MOT-filter.
     *  If no MotFilterString is set, the disruptions from all types will be shown
     */
    public ArrayList<MotFilter> Disruptions_MotFilter = new ArrayList<MotFilter>();

    /* ============================================================================================ */
    /** Class holding a map of EFA configuration */
    public Map<String, EfaConfig> EfaConfigs = new HashMap<String, EfaConfig>();

    /* ============================================================================================ */
    /**
     * Enables the ElevationProfile, default: <code>true</code>
     * */
    public boolean ElevationProfile_Enabled = true;

    /**
     * URL for the ElevationProfile-Request
     */
    public String ElevationProfile_InofficialBaseURL = null;

    /**
     * Set true if the ElevationProfile should be displayed on a single fragment and not in a separated activity
     */
    public boolean ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP = false;

    /* ============================================================================================= */
    /** The support email that is used in the feedback form.*/
    public String Feedback_SupportEmail = null;

    /** The support email subject that is used in the feedback form.*/
    public String Feedback_SupportEmail_Header = null;

    /** The tracking ID for the google analytics service.*/
    public String GoogleAnalytics_UA = null;
    /* ============================================================== */
    /**
     * Contains discrete zoom levels.
     */
    public LinkedHashMap<Integer, Integer> GIS_Zoomlevel_DiscreteSteps = new LinkedHashMap<Integer, Integer>();
    /**
     * If this values is added to every zoom level (i/e/ in GIS_Zoomlevel_DiscreteSteps), thus neutralizing a
     * possible default zoomlevel offset defined elsewhere (i/e/ in app config for GCS requests)
     */
    public int GIS_Zoomlevel_Offset = 0;
    public ArrayList<Integer> GIS_Zoomlevel_ScaleUsingLevels = new ArrayList<Integer>();

    /* ============================================================== */
    /**
     * The key for the google cloud message registration.
     */
    public String GCM_SenderId = null;
    /**
     * The fcm key for push notifications, registration needed.
     */
    public String FCM_SenderId = null;

    /* ============================================================== */
    /**
     * The base url for the handyticket.de services.
     */
    public String HandyTicketDEBaseURL = null;
    public String HelpForm_Info_URL = null;
    public String HelpForm_Info_URL_Encoding = null;

    /* ============================================================== */
    /**
     * if true, only these https-connections are allowed which were established from an Internet browser on that device
     */
    public boolean Https_AllowOnlyTrustedCertificates = false;
    /* ============================================================== */
    public String MobileTicketingServiceBaseUrl = null;
    public String KombiTicketPartnerRequest_BaseUrl;
    public List<String> Ticketing_PurchasableNetworks = null;
    /* ============================================================== */
    public class HandyTicketDETrafficNetworkConfig implements Serializable {
        public String name;
        public String kvpId;
        public int iconResId;
        public String supportEmail;
        public String agbUrl;
        public String version;
        public String pv;
        public String appId;
        public String systemName;

        /**
         * @param kvpId         name of Mobile Ticketing client, also used in backend to ckeck version and deactivation of App
         * @param pv            the protocol version
         * @param appId         the current mobile tickting client id
         * @param customName    the pure system name without further descriptions
         */
        public HandyTicketDETrafficNetworkConfig(String name, String kvpId, String pv, String appId, String customName) {
            // This constructor leaves iconResId at 0 and supportEmail, agbUrl and version null.
            // The customName argument ends up in systemName.
            this.name = name;
            this.kvpId = kvpId;
            this.pv = pv;
            this.appId = appId;
            this.systemName = customName;
        }

        /**
         * @param kvpId          name of Mobile Ticketing client, also used in backend to ckeck version and deactivation of App
         * @param iconResId      icon for this traffic network
         * @param supportEmail   feedback url for mobile ticketing. this EMail address are used
         * @param agbUrl         url for the general terms and conditions page
         */
        public HandyTicketDETrafficNetworkConfig(String name, String kvpId, int iconResId, String supportEmail, String agbUrl) {
            // This constructor leaves pv, appId and systemName null. The version field is filled
            // only here.
            this.name = name;
            this.kvpId = kvpId;
            this.iconResId = iconResId;
            this.supportEmail = supportEmail;
            this.agbUrl = agbUrl;
            this.version = "3.0.2";
        }
    }

    public Map<String, HandyTicketDETrafficNetworkConfig> HandyTicketDETrafficNetworkConfigs = null;

    /** If set, only Kvps set up in the HandyTicketDETrafficNetworkConfigs map are used when requesting fares.
     *  This is needed in some cases to avoid prices for bad fallback districts to be shown for some stops. */
    public boolean HandyTicketDEConfigsAreExclusive = false;

    public Map<Integer, Integer> HandyTicketDE_ForceKVPForMot = null;
    public String HandyTicketDELostPinUrl = null;
    public String HandyTicketDERegisterNewUserUrl = null;

    /**  There is a possibility to query the MobileTicketingServer in order to find the nearerst mobile ticket survice.
     *My Ticket (MT) -> HandyTicketDE (HT)
     */

    public String HandyTicketDEAuskunftServerBaseURL = null;
    public boolean HandyTicketDE_AllowTrafficNetworkChange = false;


    /* ============================================================================================= */
    /** The online help url that is used in the help form.*/
    public String HelpForm_OnlineHelpURL = null;
    /** The support email that is used in the help form.*/
    public String HelpForm_SupportEmail = null;
    /** The support email header that is used in the help form. If not set, we use the appName.*/
    public String HelpForm_SupportEmail_Header = null;
    /** Use hermes library. */
    public boolean HERMES_LogFileIsEnabled = false;
    /** Enable support email address. */
    public boolean HERMES_Support_Enabled = false;


    /* ============================================================================================ */
    /**
     * The length unit that is used. (m / mi)
     */
    public String I18n_LengthUnit = "m";

    /* ============================================================================================ */
    /**
     * The bike rail url that is used in the info activity
     */
    public String[] InfoPage_BikeRailUrl = null;
    /**
     * The imprint url that is used in the info activity
     */
    public String[] InfoPage_ImprintUrl = null;
    /**
     * The online help url that is used in the info activity
     */
    public String[] InfoPage_OnlineHelpUrl = null;
    /**
     * The news url that is used in the info activity
     */
    public String[] InfoPage_NewsUrl = null;

    /* ============================================================================================= */
    /**
     * The speed for the Augmented Reality Filter for the different MOTs
     */
    public int IT_99_Speed = 4000;
    public int IT_100_Speed = 4000;
    public int IT_105_Speed = 45000;
    public int IT_106_Speed = 45000;
    public int IT_107_Speed = 14000;

    /* ============================================================================================ */
    /**
     * enable if the app should support right to left languages
     */
    public boolean Layout_Allow_RTL = false;

    /**
     * using the right to left layout, if enable rtl is true
     */
    public boolean Layout_RTL = false;

    /**
     * Login mode: if set to DRIVER_LIST a driver login will be shown with listview, if set to DRIVER_COMBO a driver login will be shown with dropdown, otherwise a transport company login will be shown
     */
    public String Login_Mode = "DRIVER_LIST";
    /* ============================================================================================ */
    /**
     * The parameter for the logging file.
     */
    public String Logfile_Name = "log.txt";

    public ArrayList<String> Logfile_eMails = new ArrayList<String>();
    // Maximum LengthValue on logfile
    // default: Long.MAX_VALUE
    public long Logfile_Max_Size = Long.MAX_VALUE;
    /* ============================================================== */
    /** Creates the identifiers for lines */
    public LineIdentifierCreator Line_IdentifierCreator;

    /**
     * Non-static, abstract and not Serializable. A subclass needs an enclosing AppConfig instance.
     * Serializing an AppConfig whose Line_IdentifierCreator is set throws NotSerializableException
     * unless that subclass implements Serializable itself.
     */
    public abstract class LineIdentifierCreator {
        public abstract String createIdentifier(Line line);
    }

    /** if set, the size of the lineNote icon is forced to a defined value */
    public boolean LineStatusView_ShowNoteSize = true;
    public ArrayList<String> LineStopsRequest_ServingLinesFilterList = null;
    /** true if the STOPEAN should be searched and the STOPEANMEANS should be set, false if only the STOPEAN should be set */
    public boolean LineStopSequence_UseSTOPMEANS = true;
    /** If set only the validity of a ITTabsEntry will be shown */
    public boolean LinesStopSequence_ShowOnlyValidity = false;
    /** Property name whose value will be used if the map marker is created by group
     * - values: MOT, MTR_PROPERTY, STOP_MEANS, STOP_MEANS || MTR_PROPERTY, STOP_MEANS || STOP_AREA */
    public String LineStopSequence_AlternativeMOT_Style = "STOP_MEANS";
    /**
     * if set than an additional filter for the mots will be added. This filter can used to reduce the count of Stop objects,
     * which can be used for displaying on the Departureview
     */
    public List<Integer> LineStopSequence_AlternativeMOT_Filter = Collections.emptyList();

    /** if set the LineStopSequence Feature will be shown on LineTripStopSequence deeplinks */
    public boolean LineStopSequence_Enabled = false;
    /** if set and there are stops with more then one platform for one mot, they will be displayed sorted by mot and platform */
    public boolean LinesStopSequence_ShowMultiplePlatforms = false;

    /* ==================================================================================================== */
    /**
     * if set to the true, the POI's will be centered on the map
     */
    public boolean Map_CenterOnPOIClick = false;
    /**
     * The Copyright String that is used for the small map source identification.
     */
    public String Map_Copyright = null;
    public int Map_Configuration_Virtual_ZoomLevel_Max = -1;
    // Default Zoomlevel on map centered by Odv
    public int Map_DefaultZoomlevelCenteredOdv = -1;
    //Map_Interchange
    public int Map_DefaultZoomlevelInterchange = 5;
    //Map_Interchange_Indoor
    public int Map_DefaultZoomlevelInterchangeIndoor = 6;
    //Map_Interchange_PublicTransport
    public int Map_DefaultZoomlevelInterchangePublicTransport = 5;
    /**
     * These values are used as a fallback if current position is not available (e.g mock locations)
     */
    public double Map_FallbackX = (double) -1;
    public double Map_FallbackY = (double) -1;
    public boolean Map_Vector_Enabled = false;
    public ArrayList<MapFilter> Map_Filter_List = null;
    public String Map_Extended_Lines_Layer_BaseUrl;
    public String Map_Hybrid_Layer1_BaseUrl = null;
    public String Map_Hybrid_Layer1_ConfigFile = null;
    public String Map_Hybrid_Layer1_Extension = null;
    public String Map_Hybrid_Extended_Lines_Layer_BaseUrl;
    public String Map_Interactive_Netplan_Layer1_BaseUrl = null;
    public String Map_Interactive_Netplan_Layer1_ConfigFile = null;
    public String Map_Interactive_Netplan_Layer1_Extension = null;
    public String Map_Interactive_Netplan_Layer1_Points_ConfigFile = null;
    public int Map_Interactive_Netplan_InitX = -1;
    public int Map_Interactive_Netplan_InitY = -1;
    public int Map_Interactive_Netplan_InitZoomlevel = 1;
    /**
     * Four bounds, the first two negative and the last two positive. They default to the full
     * double range, so no finite border applies until real values are set.
     */
    public double Map_Interactive_Netplan_MapBorders[] = new double[]{-Double.MAX_VALUE,
            -Double.MAX_VALUE,
            Double.MAX_VALUE,
            Double.MAX_VALUE};
    public boolean Map_Indoor_Enabled = false;
    /**
     * Min starts at Integer.MAX_VALUE and max at Integer.MIN_VALUE, so min is above max. No zoom
     * level z satisfies min <= z <= max until both are configured.
     */
    public int Map_Indoor_MinZoomlevel = Integer.MAX_VALUE;
    public int Map_Indoor_MaxZoomlevel = Integer.MIN_VALUE;
    public int Map_InitX = -1;
    public int Map_InitY = -1;
    public int Map_InitZoomlevel = 1;
    public String Map_Layer1_BaseUrl = null;
    public String Map_Layer1_BaseUrl_Hdpi = null;
    public String Map_Layer1_ConfigFile = null;
    public String Map_Layer1_Extension = "png";
    public double Map_Layer1_MapBorders[] = null;
    /**
     * This parameter is used to filter some strings in Param, static_map_restitution.txt, e.g. BTP, NBTP, Map...
     */
    public String Map_Locale = "de";
    public String Map_MapTypes = null;
    /**
     * Setting the maximum number of displayed zoomlevels
     * Use this config parameter if the data source offers multi-resolution information which should not be used.
     * A typical use case is the GIS module. Many efa servers serve various zoom levels. For some regions the server
     * may deliver more zoomlevels than you like to show.
     * By setting this parameter you can limit the maximum zoom level which is available to the user.
     * Choose a value between 0 (highest resolution) and count of different resolutions of the map server (
     * e.g. 6).
     */
    public int Map_MaxZoomLevel = -1;
    /**
     * The minimum zoom level of the map, -1 if not set.
     */
    public int Map_MinZoomLevel = -1;
    public boolean Map_ModalTooltip = false;

    /** That actually means tooltips for stop are only available on long click
     * can be used with Map_ModalTooltip
     * default: false, if true tooltip for stops is only available by long click
     */
    public boolean Map_HidePointToolTip = false;

    /**
     * Copied by init into Route.DEFAULT_MAP_TYPE and Odv.DEFAULT_MAP_TYPE. Later changes take
     * effect there only after reload().
     */
    public String Map_Name = "MVTT";
    @Deprecated
    public String Map_NetworkPlans[] = null;
    public String Map_Offline_BaseUrl = null;
    public String Map_Offline_RedirectUrl = null;
    public String Map_OSM_Layer1_BaseUrl = null;
    public String Map_OSM_Layer1_ConfigFile = null;
    public String Map_OSM_Layer1_Copyright = null;
    public String Map_OSM_Layer1_Extension = null;
    //map service uses different zoom offset than NOAH/OSM
    public int Map_OSM_Layer1_ZoomOffset = 0;

    // Inverse OSM Layer, used in some maps. Sometime only available in a special language due to OSM backend
    public String Map_OSM_Inverse_Layer1_BaseUrl = null;
    public String Map_OSM_Inverse_Layer1_ConfigFile = null;
    public String Map_OSM_Inverse_Layer1_Extension = null;

    public String Map_GIS_BaseUrl = null;
    public long Map_GIS_DataCacheExpirationDuration = -1702967296L;
    /**
     * DrawClasses set to filter what to show
     */
    public String[] Map_GIS_Area_DrawClasses = null;
    public String[] Map_GIS_Line_DrawClasses = null;
    public String Map_GIS_MapConfigUrl = null;

    /**
     * Minimum zoom level for the GIS data, default: Integer.MIN_VALUE
     */
    public int Map_GIS_MinZoomlevel = Integer.MIN_VALUE;
    public String Map_Top_Layer1_BaseUrl = null;
    public String Map_Top_Layer1_ConfigFile = null;
    public String Map_Top_Layer1_Extension = null;

    /**
     * Switch to use the vehicle sharing functionality in the Map
     * default: false
     */
    public boolean Map_VehicleSharing_Enabled = false;
    /**
     * Minimum zoom level for the vehicle sharing layer, default: Integer.MIN_VALUE
     */
    public int Map_VehicleSharing_MinZoomlevel = Integer.MIN_VALUE;

    /**
     * minimum zoomlevel for showing parking facility icons (inactive if Map_Surroundings_MinZoomlevel is set)
     */
    public int Map_ParkAndRide_MinZoomlevel = -1;

    public int[] Map_VehicleLocationLayer_Conversion_Array = null;

    /** Set to true, if descriptions for vehicle location et al should use destination instead of back sign attributes */
    public boolean Map_VehicleLocationLayer_UseDestination = false;

    /**
     * Defines how the vehicle location layer response should be handled
     */
    public VehicleLocationLayerCustomizer Map_VehicleLocationLayer_Customizer = null;

    /**
     * The response type of the GIS module. It is used for the EFA and Mentz Maps.
     */
    public String Map_GIS_ResponseType = "EFAGIS"; //"EFAGIS" or "MVTT"

    /**
     * minimum zoomlevel for showing parking facility icons (inactive if Map_Surroundings_MinZoomlevel is set)
     */
    public int Map_ParkingObject_MinZoomlevel = -1;

    /**
     * URL for the request that gets back parking object data outsourced to an external service.
     */
    public String Map_ParkingObject_Url = null;

    /**
     * Set if the map should be turned with the bearing of the device.
     * DO NOT ACTIVATE THIS FEATURE BEFORE INTERNALLY RELATED THINGS ON THE MAP ARE CHECKED.
     * default: false
     */
    public boolean Map_RotateToBearing = false;

    /** Instantly recalculate route when clicked on alternative route on maps */
    public boolean Map_Recalculate_onMap = false;

    public String Map_Satellite_Layer1_BaseUrl = null;
    public String Map_Satellite_Layer1_ConfigFile = null;
    public String Map_Satellite_Layer1_Extension = null;
    /**
     * The Copyright String that is used for the small map source identification.
     */
    public String Map_Satellite_Layer1_Copyright = null;
    public String Map_Satellite_Extended_Lines_Layer_BaseUrl;
    public boolean Map_ScaleLayerEnabled = false;

    /** if set to true, When the map is opened from departure view or departure details screen the departure point will be shown using specific odv icons, which indicates the mot. */
    public boolean Map_Departures_ShowOnMap_UseOdvIcon = false;
    // High density pixels(xhdpi) still using tile for normal density(mdpi), disable zoomoffset here
    public int Map_OsmDroid_TileZoom_Offset = 0;
    /**
     * Set min Zoom level here if you are using xml rendered maps, due to OsmDroid default set is 4
     */
    public int Map_OsmDroid_TileZoom_Min = 0;
    /**
     * Set max Zoom level here if you are using xml rendered maps, due to OsmDroid default set is 18
     */
    public int Map_OsmDroid_TileZoom_Max = 0;
    /**
     * The tile folder in external storage that is used by OSMDroid
     */
    public String Map_OsmDroid_TileFolder_Name = "MDV";

    /* Set to true to show trip stripe part on map*/
    public boolean Map_ShowTripStripeView = false;

    /**
     * Initial values, will later be replaced by the values delivered by the getStopMapDatas response.
     * This the TCP/IP baseURL for the StopMaps.
     */
    public String Map_StopMapBaseURL = null;

    /** Put the elevation profile button on the control bar (for landscape mode next to the button pair, below the info view */
    public boolean Map_ElevationProfileButton_ControlBar = false;

    /** if set, not only position but also a point is shown for position based points */
    public boolean Map_ShowLetterBased_Points = false;

    /** if set, a custom point is shown on the map on long click */
    public boolean Map_ShowCustomPointOnMap_OnLongClick = false;

    /** show the line list view of the poi, if the POI is clicked */
    public boolean Map_ShowStopList_OnClick = false;

    /** if set, the origin and destination icons will not be shown in My Location search mode */
    public boolean Map_SupressOriginDestinationIcons = false;

    /** List of CallBikeData Classes divided by ":". Default are DAC (behind Bike), DBH (ready) and DWA (nonregion). If the string starts with a "+" only the class after the "+" will be shown.
     *See also: "BMCV > CallBikeData CallBikeDataClasses" */
    public String Map_Surroundings_CallABikePOIHierarchies = null;
    // Surroundings GIS points don't often disappear. Use special draw classes to filter.
    public String Map_Surroundings_GisPointDrawClasses = null;
    // List of layer that shall be excluded for surroundings within the area response. Case sensitive comma separated list without spaces
    // default: null, e.g. SHP,SHP2,SHP3,SEC,WE,UBE,EBO,BEB,ING,XAS,FAK,ERS,UAS,ZIEL
    public String Map_Surroundings_GisPointExcludedLayers = null;
    /** Minimum zoom level for the surroundings data (POIHierarchies and callbike) */
    public int Map_Surroundings_MinZoomlevel = 5;
    /**
     * Defined in which zoom level the icons of POI hierarchies will be drawn
     */
    public int Map_Surroundings_POI_MinZoomlevel = -1;
    /**
     * Defined in which zoom level the bus icons will be drawn
     */
    public int Map_Surroundings_BusPoint_MinZoomlevel = -1;
    public String Map_Surroundings_POIDrawClasses = "39:40:41:42:43:44:45:4:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:4:65:66:67:68:69:70:71:72:78:79:80"; // set to empty string to not show any of those default poi types. null will load default types deliverd from the response
    public String Map_Surroundings_POIHierarchies = null;
    /** URL for the POI hierarchy request */
    public String POIHierarchyRequest_URL;
    // Set current position zoom level
    public int Map_CurrentPos_ZoomLevel = -1;

    /** if set to the true (default) the stops will be used and the stop request with tdb will be done */
    public boolean Map_ShowDeparturesForStops = true;
    /**
     * The value of Map_TiledLayer_BackgroundColor should be the same as
     * your background resource in you route layout android:background
     * Because screen mode will turn to transparent when zoom map out in the device winth bigger resolution
     */
    /**
     * the default background color (set as -3355444) of map
     */
    public int Map_TiledLayer_BackgroundColor = -3355444;
    /**
     * the default background color (set as -3355444) of hybrid map
     */
    public int Map_TiledLayer_Hybrid_BackgroundColor = -3355444;
    /**
     * the default background color (set as -3355444) of sattellite map
     */
    public int Map_TiledLayer_Satellite_BackgroundColor = -3355444;

    public HashMap<Integer, String> Map_Tile_AlternativeLevelUrls = null;

    /** The factory class that creates and configures the map tooltip overlay item */
    public TooltipFactory Map_TooltipFactory = new TooltipFactory();

    /** Customizes the icons shown on the map */
    public MapIconCustomizer Map_IconCustomizer;

    public int Map_TooltipBackgroundColor = -1;
    public int Map_TooltipBorderColor = -1;
    public boolean Map_TooltipShowFullnameHeader = true;
    public boolean Map_TooltipShowInfoIcon = false;
    public boolean Map_TooltipShowDeleteAssignedStops = false;
    public boolean Map_TripOpenTooltipOnStart = true;
    public boolean Map_UseInteractiveTurnInstructions = false;
    public boolean Map_UseMotColors = true;
    public boolean Map_UseOneMap = false;
    public boolean Map_UseMotIcons = true;
    public boolean Map_UseZoomButtons = true;
    /**
     * alternative, bottom_sheet map UI.
     * !! THIS ONLY WORKS IF THE STANDARD DI IS USED FOR THE TRIP.
     */
    public boolean Map_UseBottomSheet = false;
    public boolean Map_VehicleLocationLayer_ShowDelay = true; // default: true
    /** if true, delay for vehicle locations is shown even if zero (i.e. on time) */
    public boolean Map_VehicleLocationLayer_ShowDelayIfOnTime = true;

    /**
     * Switch to activate the dynamic busses in the Map
     */
    public boolean Map_ShowVehicleLocationLayer = false;
    /**
     * Zoom level starting from which the dynamic busses should be presend on the map
     */
    public int Map_ShowVehicleLocationLayer_MinZoomLevel = -1;

    public boolean Map_UseOsmDroidMap = false;

    public String MdvMapType = MdvMap.TYPE_STANDARD;


    /* ============================================================================================ */
    /**
     Caution please fill this up, because it is needed to work with TicketingAPI service in MentzMobileTicketing.
     */
    public String MentzTicketing_AGBUrl = null;
    /**
     Caution please fill this up, because it is needed to work with TicketingAPI service in MentzMobileTicketing.
     Available Version are: V1, V2 at the moment.
     */
    public String MentzTicketing_API_Version = "V1";
    /**
     * Caution please fill this up, because it is needed to work with TicketingAPI service in MentzMobileTicketing.
     */
    public String MentzTicketing_BaseUrl = null;

    /**
     * Caution please fill this up, because it is needed to work with TicketingAPI service in MentzMobileTicketing.
     * This parameter is for getting time information, which is needed for synchronization
     */
    public String MentzTicketing_EfaCalendarUrl = null;

    /** if set the default credit value of a product sent from the server parameter is handled which may be sent from the server -1 if it should be ignored*/
    public boolean MentzTicketing_ShowRequiredCreditValue = false;

    //Caution please fill this up, because it is needed to work with TicketingAPI service in MentzMobileTicketing.
    public TimeZone MentzTicketing_SystemTimeZone = TimeZone.getTimeZone("Europe/Berlin");

    /** This List defines whether and in which order the selection of the ticket holder shall be shown. Valid entries are: TITLE, FIRST_NAME, NAME, BIRTHDATE */
    public List<String> MentzTicketing_TicketHolderSelection = Arrays.asList("TITLE", "NAME", "BIRTHDATE");

    /**
     * If the mentz ticket payment portal is set to be an official payment portal (will be shown in Chrome Webview) it should
     * be added to the whitelist to avoid leaving the app, if a link to the payment fortal is clicked, e.g. externalWebLink set in the ticketing settings.
     */
    public List<String> MentzTicketing_WebViewWhitelistForExternalLinks = null;
    public HashMap<String, String> MessageOfTheDayUrl = new HashMap<String, String>();
    // set button visible or not;

    public boolean MessageOfTheDay_ShowCloseButton = true;
    // show message fullscreen without actionbar
    public boolean MessageOfTheDay_FullScreen = false;
    // no transparent background (default)
    public boolean MessageOfTheDay_TransparentBackground = false;

    /* =============================================================================================================== */

    /**
     * Variable letting the ondemand Services know from where they should retrieve the stored profile data.
     */
    public String BookingOnDemand_Profile_BaseUrl = null;
    /** Holds icon and label of vehicle sharing providers. This is rather following the configuration principle of VehicleSharingProvider class */
    public LinkedHashMap<String, VehicleSharingProvider> ModeSharing = new LinkedHashMap<String, VehicleSharingProvider>();

    public String MobileCommunity_Disruptions_AllowedValues = null;
    public String MobileCommunity_Disruptions_BaseUrl = null;
    public String MobileCommunity_Departures_BaseUrl = null;

    /** if set, the given mots will only be used if explicitly requested (Deeplink, EFA-Request)
     * default not set
     * takes mask as values f.e.: Bicycle, Hike, IndividualTransport*/
    public String Mot_DefaultExcluded = null;
    /** if set, this map will be used for mot mapping in the Utility.LineTypeToMot() method */
    public HashMap<Integer, Integer> Mot_MotCodeToTypeTranslationTable = new HashMap<Integer, Integer>();

    /* ============================================================================================= */
    /**
     * URL for the news request 
     */
    public String News_BaseUrl = null;

    /* ============================================================================================ */
    /**
     * Network Plans to be included in the the network plan picker. If none is given, a default version (including all EFA service
     * can be found at {@link NetworkPlans}.
     */
    public ArrayList<NetworkPlan> NetworkPlans = new ArrayList<NetworkPlan>();

    /* ============================================================================================ */
    /**
     * Remote Imprints. If added the Imprints will be fetched from the backend and displayed in the app
     */
    public ArrayList<RemoteImprint> RemoteImprints = new ArrayList<RemoteImprint>();

    public boolean NetworkPlans_ShowTitle = false;

    /* ============================================================================================ */
    /**
     * To use the UserInformation request
     */
    public String UserMessageInformation_URL;
    /** URL for the trip monitoring information */
    public String TripMonitoringInformation_URL;

    /** If set, the major MOT of the odv is used for its icon */
    public boolean Odv_UseMajorMOTForIcon = false;
    /** If set to true, the station id will not be used for the getData method */
    public boolean Odv_DontUseStatelessID = false;
    /** If set to true, the global id will not be used for the getData method */
    public boolean Odv_DontUseGlobalID = false;
    /** The string that defines the format for the full name of the odv objects in the UI see also: com.ixvatro.efa.basic.Odv.FULL_NAME_PATTERN **/
    public String Odv_FullNamePattern = null;
    /** The string that defines the format for the rtl (Arabic) full name of the odv objects in the UI, if set the rtl full name is used if rtl is activated in config **/
    public String Odv_FullNamePattern_RTL = "<place><separator><name>";
    /** The separator-String that is set between place and stop name or between place and address name in the UI    */
    public String Odv_FullNameSeparator = null;
    public boolean Odv_ShowPoiLinksInDescription = false;
    /* ================================================== */
    /** Asset folder of the offline timetable that ships with the app (assets/offline). */
    public String Offline_Datadir = "offline/";
    /* ============================================================================================= */
    /** Use OutdoorActive service. */
    public String OutdoorActive_Tracking_Url_Pattern = null;
    public String OutdoorActive_API_KEY = null;

    /**
     The odvSuggest may be sorted in two different ways. in any of both ways a filter is inserted
     SERVER : two request will be send, one for locations and one for addresses, sorted by last time used
     CLIENT_LAST_USED : one request will be done and the list will be sorted by last time used
     CLIENT_GUESS : one request will be done and the list will be sorted by the quality of the odv
     */
    public String OdvSuggest_SortedBy = "CLIENT_GUESS";
    /** Custom sort weights for the odvSuggest results */
    public HashMap<String, Integer> OdvSuggest_CustomSort_Map;
    /** True would show the odvSuggest which are available in Android Contacts at the end of the list. */
    public boolean OdvSuggest_UseContacts = false;
    /** if set to true the odvSuggest request max location number will not be set */
    public boolean OdvSuggest_IgnoreMaxNumberResults = false;
    public boolean OdvSuggest_SuppressCurrentLocationInLastOdvs = false;
    public boolean Odv_SuppressCategoryInDescription = false;

    /**
     * Non-static inner class, so creating one needs an enclosing AppConfig (config.new
     * EfaConfig()). Serializing an EfaConfig also serializes that enclosing AppConfig.
     */
    public class EfaConfig implements Serializable {
        public String Label = "";
        public String BaseUrl = null;
        /**
         * Only the active EFA's value is read, by init. It is written to
         * HttpRequest.URL_CHARSET_NAME when non-null, and a null keeps the previous charset.
         */
        public String URLEncoding = "ISO_8859_1";
        /**
         * Only the active EFA's value is read, by init, and it is resolved with
         * Xml.findEncodingByName. A name that fails to resolve ends up as ISO-8859-1.
         */
        public String XMLEncoding = "ISO_8859_1";
        /***
         * if no DefaultEncoding is defined, it will not be Checked on the response and because of Google Cloud Connect strings will not be identified as UTF-8.
         */
        public String DefaultEncoding = null;
        public boolean AddInfo_SendLanguageParam = true;
        public String AddInfo_AdditionalParameters = null;
        public String AddInfo_BaseUrl = null;
        public String CoordRequest_AdditionalParameters = null;
        public String CoordRequest_BaseUrl = null;
        public boolean DepartureRequest_DisablePOIs = false;
        public String DepartureRequest_AdditionalParameters = null;
        public String DepartureRequest_BaseUrl = null;
        public String DepartureRequest_TowardsText_Blacklist = null;
        public int DepartureRequest_DefaultSubnet = 0;
        public String DepartureRequest_StopIDConversion = null;
        public String DepartureRequest_StopIDConversion_NetFilter = null;
        public String ElevationRequest_AdditionalParameters = null;
        public String ElevationRequest_BaseUrl = null;
        public String JourneyRequest_BaseUrl = null;
        public String JourneyCheckRequest_BaseUrl = null;
        public String LineDetailRequest_BaseUrl = null;
        public String LineFinderRequest_AdditionalParameters = null;
        public String LineFinderRequest_BaseUrl = null;
        public String LineStopsRequest_BaseUrl = null;
        public String LineStopsRequest_AdditionalParameters = null;
        public String LineTripStopsRequest_BaseUrl = null;
        public String LineTripStopsRequest_AdditionalParameters = null;
        public String MDVPushNotification_BaseUrl = null;
        public String OutdoorActive_BaseUrl = null;
        public String ParkingObjectRequest_AdditionalParameters = null;
        public String ParkingObjectRequest_BaseUrl = null;
        public String ROPRequest_BaseUrl = null;
        public String ROPRequest_AdditionalParameters = null;
        public String StatRequest_AdditionalParameters = null;
        public String StatRequest_BaseUrl = null;
        public String TimeTableRequest_BaseUrl = null;
        public String TimeTableRequest_AdditionalParameters = null;
        public String StopFinderRequest_AdditionalParameters = null;
        public Map<String, String> StopFinderRequest_Purpose_AdditionalParameters = new HashMap<String, String>();
        /** by default do not search for stops*/
        public boolean StopFinderRequest_IncludeDoNotSearchForStopsParameter = true;
        public String StopFinderRequest_BaseUrl = null;
        public String TripRequest_AdditionalParameters = null;
        public String TripRequest_BaseUrl = null;
        public String VelocRequest_AdditionalParameters = null;
        public String VelocRequest_BaseUrl = null;
        public boolean UseRealtime = true;
        public String TripRequestCommandElevationProfile_AdditionalParameters;
        public String EFAProfile_BaseUrl;
        public boolean StatRequest_Enabled = false;
        public boolean RequiresSession = false;
        public boolean useGlobalID = true;
        /** if set, many requests e.g. trip, coord coord length will be extended uniquely with "usePlatformAccuracy=1" */
        public boolean usePlatformAccuracy = false;

        /**
         * Keyed by network code. This is a HashMap, so iterating it does not follow insertion
         * order.
         */
        public Map<String, Integer> DepartureRequest_Subnets = new HashMap<String, Integer>();
        /**
         * Checked by init together with username and password. Nothing is stored unless the flag
         * is true and both values are non-null.
         */
        public boolean requiresBasicHTTPAuthentication = false;
        public String username = null;
        public String password = null;

        /**
         * Adds a fixed table of network codes to DepartureRequest_Subnets. Each put replaces an
         * entry with the same code and leaves other existing entries alone, so calling this twice
         * changes nothing more.
         */
        public void addAllDEFASSubnetsForDepartureRequest()
        {
            DepartureRequest_Subnets.put("aoe", 1700000);
            DepartureRequest_Subnets.put("apg", 3600000);
            DepartureRequest_Subnets.put("avg", 2600000);
            DepartureRequest_Subnets.put("avv", 2000000);
            DepartureRequest_Subnets.put("bam", 93100000);
            DepartureRequest_Subnets.put("bob", 80100000);
            DepartureRequest_Subnets.put("bod", 7700000);
            DepartureRequest_Subnets.put("brb", 80200000);
            DepartureRequest_Subnets.put("byt", 93000000);
            DepartureRequest_Subnets.put("cha", 4900000);
            DepartureRequest_Subnets.put("cob", 3500000);
            DepartureRequest_Subnets.put("cw", 7200000);
            DepartureRequest_Subnets.put("ddb", 80000000);
            DepartureRequest_Subnets.put("din", 9000000);
            DepartureRequest_Subnets.put("fds", 7300000);
            DepartureRequest_Subnets.put("fvo", 67300000);
            DepartureRequest_Subnets.put("gap", 1400000);
            DepartureRequest_Subnets.put("gfn", 94300000);
            DepartureRequest_Subnets.put("goe", 5500000);
            DepartureRequest_Subnets.put("has", 3900000);
            DepartureRequest_Subnets.put("hn", 5300000);
            DepartureRequest_Subnets.put("hof", 3400000);
            DepartureRequest_Subnets.put("hol", 91200000);
            DepartureRequest_Subnets.put("hvg", 9100000);
            DepartureRequest_Subnets.put("inv", 1500000);
            DepartureRequest_Subnets.put("ivb", 60400000);
            DepartureRequest_Subnets.put("kra", 93600000);
            DepartureRequest_Subnets.put("ksg", 93300000);
            DepartureRequest_Subnets.put("ktn", 60900000);
            DepartureRequest_Subnets.put("ktz", 93700000);
            DepartureRequest_Subnets.put("kvv", 7000000);
            DepartureRequest_Subnets.put("lal", 4800000);
            DepartureRequest_Subnets.put("lfn", 91100000);
            DepartureRequest_Subnets.put("lvg", 1200000);
            DepartureRequest_Subnets.put("mdv", 81000000);
            DepartureRequest_Subnets.put("mer", 2200000);
            DepartureRequest_Subnets.put("mul", 1800000);
            DepartureRequest_Subnets.put("mvv", 1000000);
            DepartureRequest_Subnets.put("nvb", 9900000);
            DepartureRequest_Subnets.put("oam", 9300000);
            DepartureRequest_Subnets.put("omp", 2500000);
            DepartureRequest_Subnets.put("ovf", 3100000);
            DepartureRequest_Subnets.put("pan", 4400000);
            DepartureRequest_Subnets.put("rab", 8100000);
            DepartureRequest_Subnets.put("rbo", 4100000);
            DepartureRequest_Subnets.put("rbs", 5100000);
            DepartureRequest_Subnets.put("ros", 1300000);
            DepartureRequest_Subnets.put("rva", 2100000);
            DepartureRequest_Subnets.put("rvf", 6900000);
            DepartureRequest_Subnets.put("rvl", 8400000);
            DepartureRequest_Subnets.put("rvo", 1100000);
            DepartureRequest_Subnets.put("rvs", 7100000);
            DepartureRequest_Subnets.put("rvv", 4000000);
            DepartureRequest_Subnets.put("sad", 4700000);
            DepartureRequest_Subnets.put("sbg", 7500000);
            DepartureRequest_Subnets.put("scw", 93200000);
            DepartureRequest_Subnets.put("slo", 63300000);
            DepartureRequest_Subnets.put("str", 4300000);
            DepartureRequest_Subnets.put("stv", 63200000);
            DepartureRequest_Subnets.put("svv", 60600000);
            DepartureRequest_Subnets.put("swg", 7600000);
            DepartureRequest_Subnets.put("swh", 5200000);
            DepartureRequest_Subnets.put("swm", 91000000);
            DepartureRequest_Subnets.put("swl", 4600000);
            DepartureRequest_Subnets.put("swp", 4500000);
            DepartureRequest_Subnets.put("tgo", 7400000);
            DepartureRequest_Subnets.put("tub", 8000000);
            DepartureRequest_Subnets.put("tvv", 8900000);
            DepartureRequest_Subnets.put("vag", 7800000);
            DepartureRequest_Subnets.put("vgf", 8300000);
            DepartureRequest_Subnets.put("vgn", 3000000);
            DepartureRequest_Subnets.put("vhb", 8700000);
            DepartureRequest_Subnets.put("vor", 60200000);
            DepartureRequest_Subnets.put("vpe", 7900000);
            DepartureRequest_Subnets.put("vrn", 6000000);
            DepartureRequest_Subnets.put("vsb", 8600000);
            DepartureRequest_Subnets.put("vsh", 9400000);
            DepartureRequest_Subnets.put("vu", 3800000);
            DepartureRequest_Subnets.put("vvr", 8800000);
            DepartureRequest_Subnets.put("vvs", 5000000);
            DepartureRequest_Subnets.put("vvt", 60100000);
            DepartureRequest_Subnets.put("vvv", 66200000);
            DepartureRequest_Subnets.put("wen", 94200000);
            DepartureRequest_Subnets.put("wtv", 8500000);
            DepartureRequest_Subnets.put("wvv", 3700000);
        }
    }


    public String PointsCMSRequest_BaseUrl = null;

    /** The individual transport mean of the last matching Partialtrip will be used to calculate the whole trip, These means will be requested exactly */
    public boolean PartialTrip_UseHikePathNameFromAttributesForHikeSegments = false;
    /** This list possibly contains general mots, which should be used on the trips search by using strictIndividualTransportMeans */
    public ArrayList<Integer> PartialTrip_Custom_IndividualTransport_MotList = new ArrayList<Integer>();

    /** The default positioning setting */
    public String PositioningSetting_Default = "POSITIONING_LOW_POWER";

    /** If set, the notification about an automatic logoff is suppressed */
    public boolean RBL_SuppressAutomaticLogoffNotification = false;

    /** Realtime disclaimer texts per MOT */
    public HashMap<Integer, String> Realtime_MOTDisclaimer = new HashMap<Integer, String>();
    /** If set, early departures are marked as delay */
    public boolean Realtime_MarkEarlyDepsAsDelay = false;

    /**
     * Use this flag to define which app specifics should be used at and how often the app will request the settings from the server
     * by changing this url you can easily change your app's behaviour
     * default is null, doesn't automatically check for new configs
     */
    public String RemoteConfig = null;
    // request for complete route on routing trips overview
    public boolean ROPRequest_MergeSupplement = true;
    /** The custom Routing dialog spinner type. */
    public String Routing_DateTimePickerDialogType = null;
    /**
     * Set true if the app should support a third via field
     */
    public boolean Routing_RoutingDialog_UseVia = false;
    /**
     * Set true if the app should disable the icons on the popup-intermediate-menu
     */
    public boolean Routing_RoutingDialog_DontUseIcons = false;
    /**
     * Set true if the coordinates are needed to be shown in the Routing-Panel, False if Odv names should be shown.
     * Default set as false
     */
    public boolean Routing_RoutingDialog_ShowCoordinates = false;
    /** The custom Routing activity class name. Leave empty if the default should be used. */
    public String RoutingActivity_RoutingControllerType = null;
    /* ============================================================================================= */
    /**
     * Set true or false whether the routing result tripChip Page should be shown or not
     */
    public boolean RoutingActivity_RoutingResultPageEnabled = false;

    public ArrayList<String> ServingLinesRequest_LinesFilterList = null;
    /** Show the widgets views (replacing the tab views) */
    public boolean Sidebar_UseTilesView = true;
    /** if true, uses disruption tiles in the Disruption list rather than out of the box icon */
    public boolean Sidebar_UseDisruptionTiles = true;
    public String Sharing_Uri_Scheme = null;
    public String Sharing_UrlShortener_BaseUrl = null;
    /** if set, a cartbutton will be shown on the ticketing activity, if possible */
    public boolean ShoppingCart_ShowsIcon = false;

    /** The Facebook Page ID enables social media intents to link to (and open in app) the Facebook page instead of a sharing link */
    public String SocialMedia_FacebookPage_ID = null;
    /** The parent for the Facebook share link that points to the App */
    public String SocialMedia_Facebook_Share_Link = null;
    /** The search tag text displayed for twitter */
    public String SocialMedia_Twitter_ShareId = null;
    /** The system phone number. If not null a phone icon is shown in the copyright-section of the disruptions. This number is called if the icon is clicked. */
    public String System_Phone = null;
    /** if set, the text to speech support is enabled (e.g. when long clicking on a trip, text to speech is avaiable) */
    public boolean TextToSpeech_Enabled = false;

    public String Ticket_CurrencyCode = "EUR";
    /**
     * Don't show the unit on the ticket, use the currency instead
     */
    public boolean Ticket_HideUnits = false;

    /* ============================================================================================= */
    /**
     * Identifier of fare which we assume that it covers the whole trip (used for confirmation screen is set)
     */
    public String Ticket_SingleTicketIdentifier = null;
    /** If set ticket versions and units appears before the ticket values */
    public boolean TicketView_UnitsAsPrefix = false;
    /** if set, a cart-button will be shown */
    public boolean TicketView_ShowShoppingCartIcon = false;
    /** Whether a selection of different tickets is shown or just one ticket for the whole trip */
    public boolean Ticket_ForceShowTicketList = false;
    /**
     * The ticket identifiers for trip results
     * e.g. ER,SB,X00
     */
    public String[] Ticket_List = null;
    /**
     * The ticket identifiers for trip results using via
     * e.g. ER,SB,X00
     */
    public String[] Ticket_List_For_Via = null;

    /** If set units are not shown on the ticket which are specified in the list */
    public boolean Ticket_List_HideUnits = false;
    /** If set, the zones that are handed by the ticket are shown in the tickets overview */
    public boolean Ticket_List_Show_Zones = false;
    /** If activated, the button for the ticket implementation with many tickets is shown for the Oneclick way of ticketing. */
    public boolean Ticket_ShowGenercPurchaseButton = true;
    /** if set, a message appears if there's no product an the tripChips Page */
    public boolean Ticket_ShowNonPurchasableTickets = true;
    /**
     * whether the confirmation dialog is shown in the one-click prodcess
     */
    public boolean Ticket_ShowOneClickWarningDialog = false;
    /** If set specific wording for taxi shall be used instead of "mandatory interchange" */
    public boolean Ticket_SpecificNamingForTaxi = false;
    public String Ticket_TouchedZonesName = null;
    /**
     * The unit name that is used for ticket identifiers for trip results
     */
    public String Ticket_UnitName = "Streifen";
    /**
     * Defines which fare exceptions will be supressed, e.g. only show card exceptions
     */
    public String[] Ticket_FareExceptionTypes = null;
    /** The ticket backends for the ticket activity */
    public String[] Ticketing_Backends = null;
    /** Will be called by an app if you have to perform specific actions regarding ticketing, like ordering in a specific way or showing/hiding nonpurchasable tickets etc. */
    public TicketingCustomizer Ticketing_Customizer = new TicketingCustomizer();
    /** The tariff information element names (case insensitive) blacklist for adding as virtual ticket */
    public String[] Ticketing_TariffInformationNamesAsVirtualTickets = null;
    public String Ticketing_Error_Code_Key = "FARES_ERROR_CODE";
    /** If the parameter is checked add this parameter to all of the tickets shortTrips. Handy has problems with trips
     * that always end at the destNamePosition. Furthermore this feature is needed to manage stripes for the registered
     * user*/
    public boolean Ticketing_UseVirtualTicketsOnAllPartialTrips = false;

    /** Parameter to set if Handy ticketing should be handled in a tab besides the stops and routes. */
    public boolean TicketingStuffLivesInATab = false;
    /* ============================================================================================= */
    /**
     * Displays a new icon for the downloadable data (last schedules and the complete set)
     *
     * All mots, which represent ice trains, long distance train lines or regional train lines, will be suppressed of the last download.
     */
    public boolean TimetableRequest_EnableDownload = false;
    public int[] TimetableRequest_SuppressDownloadForMots = null;
    public String TimetableRequest_Type = "TTB";
    /* ============================================================================================= */
    /**
     * If set some realtime specific values might be changed, default is: true
     */
    public boolean TripCalculation_enableRealtime = true;
    /**
     * If this is set to true, the useProxFootSearchParameter is removed for the trip request. This should be used if your server isn't supporting this parameter.
     */
    public boolean TripCalculation_RemoveUseProxFootSearchParameter = false;
    /** If set, transit stations that were not stopped at and has status "S" for "skipped" or "D" for "destination"
     *  are parsed as Transfer stop into trip detail view. By default we ignore such stops since it simplifies the detail
     *  view and the related timing. But the servers of many TAGs configured by us are setup that such stops are parsed as
     *  transfer, this is for example often the case for taxi trips, so they HAVE to been displayed and we have to adjust
     *  our timings accordingly. */
    public boolean TripCalculation_ParseNotStoppedPassedStops = false;

    public boolean TripCalculation_DoNotShowTripsBeforeCalcTime = false;
    public int TripCalculation_EndOfDayTime = 300;
    public boolean TripCalculation_FirstLastEnabled = false;

    public int TripCalculation_NumberOfTrips = -1;
    public boolean TripCalculation_OfflineTripsEnabled = false;

    public boolean TripCalculation_OnwardTripEnabled = false;
    public boolean TripCalculation_ShiftTripEnabled = false;

    public String TripCalculation_PartialTripTripTicketKey = null;

    /** Defines hwo many characters of the mot names in the trip overview will be shown */
    public int TripCalculation_TripOverviewMotCharacterNum = 3; // default 3

    /* ============================================================== */
    /** set to true in order to support fare calculation also for partial trips (i.e. with special trips names)
     NOTE: some efa servers only support allowed values for ttripName setting this to true would trigger an error in such a case.*/
    public boolean TripCalculation_UsePartialTripFareInformation = false;

    public boolean TripCalculation_ViaEnabled = false;
    public int[] TripCalculation_ViaDwellTimes = new int[]{0, 1, 5, 10, 20, 30, 45, 60};
    public boolean TripCalculation_ViaRestrictedToStops = true;
    /**
     * if set to true the handy ticketing in the trip details will be shown by the feature of the ticket customizer.
     * or if the ticketing is not available or if it was deactivated on the trip selection screen the ticketing entry is not shown
     */
    public boolean TripDetail_UseTicketingCustomizerForShowingTicket = false;

    public boolean TripCalculation_useDisabilityAccess = false;
    public String TripCalculation_walkSpeed = "normal";
    public boolean TripCalculation_useVisuallyImpairedStops = false;
    public boolean TripSettings_showDisabilityAccessOptions = false;
    public boolean TripCalculation_avoidClimbing = true;
    public TripDetailCustomizer TripEvents_DetailCustomizer = null;
    /** Whether the app should show the new time view in the Trip details and calculate the times in seconds. */
    public TripEventTimeView TripEvents_TimeDisplayType = new TripEventTimeView();
    public Class TripEvents_TripEventDetailViewClass = null;
    /* ============================================================================================= */
    /**
     * Choice of the TripEvent Layout.
     * - Standard: Left side truncated line name; two line towardsText; departureTime
     * - ProDistance: Right side, single-line truncated full name of departure point and differentiated colors for Line icon
     * - St.Gallen: Left side, single line truncated and line name without additional infos; towardsText when space allows; departure times: current/next real-time circles
     */
    public String TripEvents_DisplayType = "Standard";
    public String[] TripEvents_ForceShortLineNameForMOTs = null;
    /** Get the indoor images for the current TripEvent, in case one level is covered by the MentzMap, we do not load and show any image.
     * IMPORTANT: If you use this feat, you have to make sure, the filenames are: levelIndex01.jpg, levelName02.jpg and so on. */
    public String TripEvents_IndoorImagesBaseURL = null;

    /**
     * if enabled, map will display map icons at the closest event if the user touches the map inbetween 2 events
     */
    public boolean TripEvents_MarkClosestEvent = false;
    public boolean TripEvents_ShowCallBookingLink = false;
    public String[] TripEvents_ShowIconsForProperties = null;
    public boolean TripEvents_ShowPlatform = false;
    // Show Innerwalk between stops, defaults to false
    public boolean TripEvents_Always_Show_Innerwalk_Between_Stops = false;
    // this is an efa specific filtering of excluded mots (code) from the string firstchange
    public String[] TripEvents_SupressChildEventsForMOTs = null;
    /** If set to true, the mentz format for displaying route texts will not be shown */
    public boolean TripEvents_UseWordWrap = true;
    /** If set, word wrap is also used for gate numbers */
    public boolean TripEvents_UseWordWrapForGateNumbers = false;
    /** if set, the direction will be suppressed for trip events of this mots */
    public int[] TripEvents_SuppressDirectionForMots = null;
    public boolean TripOverview_HideNotifications = false;
    /** If set, IT trips are put to the bottom of the trip list */
    public boolean TripOverview_SortITLast = false;
    /** Set if we want to filter the walking part of the trip result
     * This has nothing to do with pedelecs
     * Set false if alternative walking routes are returned by the Server
     * , but they are yet not supported on the client.
     * default: true
     */
    public boolean TripOverview_Show_Walks = true;
    /** Set whether the walking within the trip result should be shown or removed if a via trip is requested. */
    public boolean TripOverview_Show_Walks_ForVia = false;
    /**
     * MDV stop-to-stop overview and autocomplete list button view
     * if View-Mode-Switch is enabled, please disable the top-tab navigation on the top of the overview window
     **/
    public String[] TripOverview_ViewModes = {"LIST"};
    /** if set than these key/values will be excluded from any firsttrip or lasttrip request*/
    public String[] TripRequest_FirstLastTrip_ExcludeParameters = null;

    /** in case we need other number of trips than default. */
    public int TripRequest_DefaultNumberOfTrips = -1;

    /** if added, the defined routing type for the given nets will not been used in the Trip Request.*/
    public ArrayList<String> TripRequest_DisableRouteAlternativesForNets = new ArrayList<String>();

    /** If set to true the trip request uses the lineCode instead of the type*/
    public boolean TripRequest_ForceUsingTypeAsMOT = false;
    /** If set to false the app will not store the last and the first trip for the routing panel  */
    public boolean TripRequest_StoreLastAndFirstTrips = true; //default: true
    /** The default cycle path type */
    public String TripRequestPool_DefaultCyclePathType = null;
    /* ============================================================= */

    /** These settings are only used if the TripRequestPoolCalculator-class is instantiated in the app */
    public TripRequestPoolBatch[] TripRequestPoolBatches = null;
    /* ============================================================== */
    /** These settings are only used if the TripRequestPoolCyclePathTypesCalculator-class is instantiated in the app */
    public Map<String, TripRequestPoolCyclePathType> TripRequestPoolCyclePathTypes = new HashMap<String, TripRequestPoolCyclePathType>();
    /**
     * Whether or not the "Show interchange time" option is shown in the trip requests settings
     */
    public boolean TripSettings_showInterchangeTime = true;
    /**
     * If set to true the carriage of a bike is shown in the cycle route settings and its value is sent to the server
     */
    public boolean TripSettings_takeBikeAlong = false;
    /* ============================================================================================= */
    public boolean TripView_ShowTripKey = false;
    /** If set the ticket view will be shown in the trip view **/
    public boolean TripView_ShowTicketView = true;
    /** if set, the ticket name will be shown under the ticket icon in the trip view **/
    public boolean TripView_ShowTicketName = true;
    /** if set, also the unit name of ticket (the '1 Handlungen' string) will be shown under the ticket icon in the trip view **/
    public boolean TripView_ShowTicketsUnitName = false;
    /** if set, a message sais which tickets can be used and how many can be selected will be shown under the ticket name **/
    public boolean TripView_ShowTicketListHint = true;
    /** if set, a cartbutton is shown on the trip title bar after the calculated trip icons */
    public boolean TripView_ShowShoppingCartIcon = false;
    /** If set, a button will be shown on the trip overview screen which oponens the trip tickets on single click, similar to the ticket overview in the trip detail screen.
     *  Use this, if there is only one choosable ticket. */
    public boolean TripView_ShowTicketButton = false;
    /** If set, the trip duration will be shown as 0:15 h instead of 15 min (Style als ITCS) */
    public boolean TripView_ShowDurationWithJustNumbers = false;
    /** If set, the trip duration will be shown as (15 min) */
    public boolean TripView_ShowDurationParenthesis = false;
    /** change by preprocessor what real time stop shows on Trip Layout */
    public boolean TripView_ShowCustomRealtimeIcon = false;
    /** change by preprocessor what real time stop shows on Trip Layout */
    public boolean TripView_ShowDelayWithFontColorChange = false;

    /** Customizer for the trips */
    public TripCustomizer Trips_Customizer = new TripCustomizer();
    public String Trips_DisplayType = null;
    /** if set, the choice between departure and arrival is suppressed for trips */
    public boolean Trips_SuppressDepArrChoice = false;
    public boolean TripSelection_Blocks_AutomaticallyProgressToNextTrip = false;
    public boolean TripSelection_PrivateBlocks = false;
    /** Customizer for the trip event views */
    public TripEventViewCustomizer TripEventView_Customizer = null;
    /** Customizer for a single trip view */
    public TripViewCustomizer TripView_Customizer = null;
    /* ============================================================= */

    /** if set, the trips tab shows the last trips whenever the list is empty */
    public boolean Profile_LastTripsEnabled = false;

    /** if set the help icon is visualized */
    public boolean ActionBar_MoreActionHasIndicator = true;

    /** Parameter which defines if a name for the area are shown on the SavedRoutes Item. */
    public boolean SavedRoutes_NoDescription = false;

    /* ============================================================== */

    /** Replaces the whole feedback menu*/
    public String Feedback_URL = "https://contact.example/kontakt/?techspec=";
    /** Sends the app_specs chain after the prefixed Feedback_URL */
    public boolean Feedback_URL_Send_Specs = true;
    /** Underneath feedback menu is enhanced for using Ticketing */
    public String Feedback_Ticketing_URL = "";
    /** The above url is enhanced by:
     * A path for the handy ticket (email.txt)
     * A path for the appscreenshot (.jpeg)
     * A component for device
     */
    public boolean Feedback_Ticketing_URL_File_Upload = false;

    /** Base url for the IT LOS map data */
    public String Map_IT_LOS_BaseUrl;

    // backend url for the access validations of the IT LOS data
    public String Map_IT_LOS_ValidityFile;

    /** The duration of the startup screen in ms. The Default duration is 2000 ms. */
    public long StartupScreen_Duration = 2000;

    /**
     * This is a list of MODSharing providers. The providers must be registered in the vehicleShareProviderList, if not
     * they will be ignored.
     */
    public HashMap<String,Class<? extends IVehicleSharingManager>> VehicleSharingProviders;

    /**
     * Every new config starts with one EfaConfig under "Efa1", labelled "Default EFA". Remote
     * merges never replace existing keys, so this entry survives remote updates unless code
     * replaces it directly.
     */
    protected AppConfig(){
        EfaConfig defaultEfa = new EfaConfig();
        defaultEfa.Label = "Default EFA";
        EfaConfigs.put("Efa1", defaultEfa);
    }

    /**
     * Throws IllegalStateException until init has installed an instance. It never creates one on
     * its own.
     */
    public static AppConfig getInstance() {

        if (INSTANCE == null) {
            throw new IllegalStateException("No configuration has been set!");
        }

        return INSTANCE;
    }

    /**
     * Maps a MOT to the representative of its combination group: the first element of the first
     * CombineMots list that contains it. Example: with CombineMots [[4, 5, 6], [5, 9]], 5 gives 4
     * (the first matching group wins), 9 gives 5 and 7 gives 7. If CombineMots is null or nothing
     * matches, the input is returned unchanged. It reads the installed singleton, not this
     * instance, so it throws IllegalStateException before init.
     */
    public int getCombinedMot(int mot) {
        if (getInstance().CombineMots != null) {
            for (ArrayList<Integer> combinedMot : getInstance().CombineMots) {
                if (combinedMot.contains(mot)) {
                    mot = combinedMot.get(0);
                    break;
                }
            }
        }
        return mot;
    }


    /**
     * Installs the given config as the process-wide instance, then copies selected fields into
     * static fields of Odv, Route and HttpRequest. INSTANCE is assigned first because every later
     * step reads through getInstance(), which throws until it is set. The copied fields are read
     * only here, so editing them later does not reach those statics until reload() runs init
     * again. The active EFA key from ProfileManager must exist in EfaConfigs. Otherwise each
     * EfaConfigs.get(activeEfaKey) below returns null and the field access on it throws
     * NullPointerException. The constructor registers only "Efa1".
     */
    public static void init(AppConfig customAppConfig){
        INSTANCE = customAppConfig;

        // #######################################################################################
        // ODV full name
        String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
        // A null pattern leaves Odv.FULL_NAME_PATTERN at whatever it already holds, including a
        // value from an earlier init call. Setting the field back to null does not undo an earlier
        // pattern.
        if (getInstance().Odv_FullNamePattern != null) {
            Odv.FULL_NAME_PATTERN = getInstance().Odv_FullNamePattern;
        }
        // Same rule as the pattern: a null separator keeps the value Odv.FULL_NAME_SEPARATOR
        // already has.
        if (getInstance().Odv_FullNameSeparator != null) {
            Odv.FULL_NAME_SEPARATOR = getInstance().Odv_FullNameSeparator;
        }

        // #######################################################################################
        // DEFAULT_MAP_TYPE

        Route.DEFAULT_MAP_TYPE = getInstance().Map_Name;
        // Route and Odv both take Map_Name unconditionally, so a null Map_Name is written into
        // both.
        Odv.DEFAULT_MAP_TYPE = getInstance().Map_Name;

        // IGNORE ids
        Odv.IGNORE_STATELESS_ID = getInstance().Odv_DontUseStatelessID;
        // Both Odv_DontUse... flags are copied as they are. Changing them at runtime reaches Odv
        // only through reload().
        Odv.IGNORE_GLOBAL_ID = getInstance().Odv_DontUseGlobalID;

        // #######################################################################################
        // Response encoding

        // unknown encodings fall back to ISO-8859-1
        String xmlEncoding = getInstance().EfaConfigs.get(activeEfaKey).XMLEncoding;
        // Xml.findEncodingByName throws UnsupportedEncodingException for a name it does not
        // recognize. The catch turns any such failure into ISO-8859-1 instead of aborting init.
        try {
            HttpRequest.XML_ENCODING = Xml.findEncodingByName(xmlEncoding) ;
        } catch (Exception e){
            // Fallback used whenever the configured XMLEncoding cannot be resolved.
            HttpRequest.XML_ENCODING = Xml.Encoding.ISO_8859_1;
        }
        String urlEncoding = getInstance().EfaConfigs.get(activeEfaKey).URLEncoding;
        // A null URLEncoding leaves HttpRequest.URL_CHARSET_NAME at its current value. BASE_URL
        // below, in contrast, is overwritten even with null.
        if(urlEncoding != null){
            HttpRequest.URL_CHARSET_NAME = urlEncoding;
        }

        // #######################################################################################
        // BaseURL

        HttpRequest.BASE_URL = getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;

        // #######################################################################################
        // Basic Authentication

        if(getInstance().EfaConfigs.get(activeEfaKey).requiresBasicHTTPAuthentication){
            // Credentials are saved only when the active EFA config asks for basic authentication
            // and both username and password are non-null. If either is missing nothing is saved,
            // and this method never removes values saved by an earlier call.
            String username = getInstance().EfaConfigs.get(activeEfaKey).username;
            String password = getInstance().EfaConfigs.get(activeEfaKey).password;
            if(username != null && password != null) {
                GlobalDataManager.getInstance().saveGlobalValue("BasicHTTPAuthenticationUsername", username);
                GlobalDataManager.getInstance().saveGlobalValue("BasicHTTPAuthenticationPassword", password);
            }
        }
    }

    /**
     * Reapplies the static settings from the current instance, for example after switching the
     * active EFA profile or editing fields. Throws IllegalStateException if init was never called,
     * because getInstance() is evaluated before init runs.
     */
    public static void reload()
    {
        init(getInstance());
    }

    /**
     * Starts a remote config request with this object as its listener. The result is merged by
     * onResponseReceived into the installed singleton, not into this object.
     */
    public void loadRemoteConfig(String url){
        RemoteConfigRequest rr = new RemoteConfigRequest(url,this);
        rr.start();
    }

    /**
     * Intentionally empty. Partial content is not used for the remote config, and only the full
     * response is merged.
     */
    @Override
    public void onContentUpdate(HttpRequest response) {
        // ignore this (nothing is expected to be sent to the request)
    }

    /**
     * Only logs the return code and the request. There is no retry and the config is left
     * unchanged, so all current values stay in effect.
     */
    @Override
    public void onAborted(HttpRequest response) {
        Log.e("AppConfig", "Request failed ! Return code: " + response.getReturnCode() + "(" + response.toString() + ")");
    }

    /**
     * Merges a remote configuration into the installed singleton (getInstance()), which need not
     * be this object. Responses from any other request type are ignored.
     */
    @Override
    public void onResponseReceived(HttpRequest response) {
        if(response instanceof RemoteConfigRequest){
            AppConfig remoteConfig = ((RemoteConfigRequest) response).getRemoteConfig();
            // add the EFA configs not known yet and the dynamic networkPlans to the end of the networkplan Arraylist
            for(String efaName: remoteConfig.EfaConfigs.keySet()){
                EfaConfig tempEfaConfig = remoteConfig.EfaConfigs.get(efaName);
                // Remote EFA configs are added only under names not yet present. A local entry
                // with the same name, including the default "Efa1", always wins over the remote
                // one.
                if(!getInstance().EfaConfigs.containsKey(efaName)){
                    getInstance().EfaConfigs.put(efaName, tempEfaConfig);
                }
            }
            // Network plans are appended with no duplicate check, so every remote response adds
            // its plans again.
            for(NetworkPlan np : remoteConfig.NetworkPlans){
                getInstance().NetworkPlans.add(np);
            }
            // add the remote imprints too
            for(RemoteImprint ri : remoteConfig.RemoteImprints){
                // Imprints follow the same append-only rule as the network plans above.
                getInstance().RemoteImprints.add(ri);
            }
            // The listener runs after EFA configs, plans and imprints are merged but before
            // ModeSharing. During the callback ModeSharing still holds only the providers known
            // before this response.
            if(this.httpListener != null){
                this.httpListener.onResponseReceived(response);
            }
            // putAll lets the remote provider replace a local one with the same key. Existing keys
            // keep their place in the LinkedHashMap, and new keys are appended at the end.
            if(remoteConfig.ModeSharing != null){
                getInstance().ModeSharing.putAll(remoteConfig.ModeSharing);
            }
        }
    }

    /**
     * Receives the remote-config response once EFA configs, plans and imprints are merged. While
     * it is null, no one is notified.
     */
    public IHttpListener httpListener;

    /**
     * The base implementation returns an empty string. Subclasses override it to describe their
     * custom MOT options.
     */
    public String textForChangedCustomMOTOptions(HashMap<String, String> changedSettings){
       return "";
    }
    /**
     * The base implementation returns an empty string, so no custom text is shown unless a
     * subclass supplies one.
     */
    public String getCustomChangedSettingsText(Context applicationContext){
        return "";
    }
    /**
     * Empty in the base class. The settings maps stay untouched unless a subclass overrides this.
     */
    public void updateChangedSettingsForCustomMOTOptions(Map<String, Object> settings, HashMap<String, String> changedSettings){
        // to be implemented by extending classes
    }

}
