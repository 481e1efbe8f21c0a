/*
 * Keeps the user's journey-planner profile: request settings, history, favorites, trip monitoring
 * jobs and push notification subscriptions. Settings live in four SharedPreferences files. Saved
 * request settings (efaPrefs) are seeded by init() and copied into a working set
 * (currentEfaPrefs), which the settings screens edit and commitCurrentPreferences() writes back.
 * Request parameters and the changed-settings summary are built from the working set. History and
 * favorites go through ProfileFileHelper, which is filled once from a legacy profile database if
 * one exists, and are mirrored in public in-memory lists that load lazily while empty. Monitoring
 * jobs, favorite and notification lines, notification stops and push properties are stored as Gson
 * JSON strings in the client-state preferences.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PushProperty;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Singleton-style holder. The context-taking getInstance variants create and keep one shared
 * instance, while the public constructors can still build extra, independent instances.
 */
public class ProfileManager
{
   /**
    * The first four constants name SharedPreferences files: client state, the working copy of
    * request settings, the saved request settings, and via-point history. The remaining constants
    * are keys inside those files.
    */
   public static final String CLIENT_STATE_PREFERENCES_NAME = "CompanionStatePreferences";
   public static final String CURRENT_PREFERENCES_NAME = "CurrentJPSettings";
   public static final String MY_PREFERENCES_NAME = "MyJPSettings";
   public static final String HISTORY_LIST_VIA_PREFERENCES_NAME = "HistoryViaPreferences";
   public static final String FAVORITE_LIST_PREFERENCE_KEY = "FavoriteListPreference";
   public static final String DISRUPTION_FILTER_PREFERENCE_KEY = "DisruptionFilterPreference";
   /**
    * Holds a JSON object that maps a line key of the form net + ":" + branch + id to a Boolean.
    * True means push notifications are wanted for that line.
    */
   public static final String NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "NOTIFICATION_LINE_LIST_PREFERENCE_KEY";
   public static final String NOTIFICATION_STOP_LIST_PREFERENCE_KEY = "NOTIFICATION_STOP_LIST_PREFERENCE_KEY";
   /**
    * Holds a JSON array of whole Line objects, kept apart from the keyed map used for ordinary
    * notification lines.
    */
   public static final String COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY";
   /**
    * Holds the JSON list of PushProperty entries last reported as subscribed.
    */
   public static final String SJP_NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "SJP_NOTIFICATION_LINE_LIST_PREFERENCE_KEY";
   /** List of favorite lines */
   public static final String FAVORITE_LINE_LIST_PREFERENCE_KEY = "FAVORITE_LINE_LIST_PREFERENCE_KEY";
   public static final String TRIP_MONITORING_PUSH_NOTIFICATION_PREFERENCES = "TRIP_MONITORING_PUSH_NOTIFICATION_PREFERENCES";
   /**
    * Holds the JSON array of TripMonitoringJob objects that getTripMonitoringJobs and the save and
    * remove methods read and write.
    */
   public static final String TRIP_MONITORING_JOBS_KEY = "TRIP_MONITORING_JOBS_KEY";
   /**
    * Assigned only by the getInstance overloads that take a context. The no-argument getInstance
    * never assigns it.
    */
   private static ProfileManager instance = null;

   /**
    * Returns the shared instance if one exists. Otherwise it returns a new manager with no context
    * and no storage that is not kept, so its preference fields stay null and any preference access
    * on it fails. Callers should create the singleton with a context first.
    */
   public static ProfileManager getInstance()
   {
      if (instance != null)
      return instance;
      else
      return new ProfileManager(null, false);
   }

   public static ProfileManager getInstance(Context context)
   {
      return getInstance(context, true);
   }

   /**
    * Creates the singleton on the first call. A singleton first built without a context takes the
    * context of a later call, but its preference fields were already left null at construction, so
    * they stay null.
    */
   public static ProfileManager getInstance(Context context, boolean prepareStorage)
   {
      if (instance == null)
         instance = new ProfileManager(context, prepareStorage);
      if (instance.context == null)
         instance.context = context;
      return instance;
   }

   /*
    * Creates the singleton with the given storage helpers; null helpers are replaced by defaults.
    */
   public static ProfileManager getInstance(Context context, ProfileFileHelper profileStorageHelper, ProfileDBHelper profileDbHelper)
   {
      // A null context here still creates the instance. Later calls can only supply the missing
      // context; they cannot replace the helpers chosen by the first call.
      if (instance == null)
         instance = new ProfileManager(context, true, profileStorageHelper, profileDbHelper);
      if (instance.context == null)
         instance.context = context;
      return instance;
   }

   /**
    * Storage for history and favorites. It is set only when the constructor gets prepareStorage
    * true, so the history and favorite methods need such an instance.
    */
   private ProfileFileHelper profileHelper = null;
   /**
    * Present only when a helper is injected or the legacy profile database file exists. Its only
    * use is the one-time conversion into file storage.
    */
   private ProfileDBHelper dbHelper = null;

   /**
    * Saved request settings. These are the defaults written by init() and the target of
    * commitCurrentPreferences().
    */
   private SharedPreferences efaPrefs = null;
   private SharedPreferences historyViaPrefs = null;
   /**
    * Working copy of the request settings that parameter building, isMOTAllowed and
    * getChangedParameters read. It is replaced by resetCurrentPreferences().
    */
   private SharedPreferences currentEfaPrefs;
   /**
    * Client-state preferences. They hold app flags, the community ID, and all the JSON lists kept
    * by this class.
    */
   private SharedPreferences appPrefs;

   /**
    * Set to true each time updateNotificationLines finishes writing. Nothing in this class resets
    * it to false.
    */
   public boolean monitoredLinesSynchIsCompleted = false;
   

   /**
    * Caches for history and favorites, with newest entries inserted at index 0. An empty list
    * counts as "not loaded", so the getters reload from profileHelper whenever a cache is empty.
    */
   public ArrayList<Odv> lastOdvs = new ArrayList<Odv>();
   public ArrayList<FavoriteOdv> favoriteOdvs = new ArrayList<FavoriteOdv>();
   public ArrayList<Connection> lastTrips = new ArrayList<Connection>();
   public ArrayList<FavoriteConnection> favoriteTrips = new ArrayList<FavoriteConnection>();

   /**
    * Cache of monitoring jobs. Unlike the other caches it is loaded from the JSON in appPrefs
    * instead of from profileHelper.
    */
   public ArrayList<TripMonitoringJob> tripMonitoringJobs = new ArrayList<TripMonitoringJob>();

   protected Context context;

   /**
    * Upper bounds handed to profileHelper's removeExcessive methods. Trimming applies to stored
    * entries; the in-memory caches are not trimmed here.
    */
   private static int MAX_LAST_TRIPS = 25;
   private static int MAX_LAST_ODVS = 25;
   private static int MAX_FAVORITE_ODVS = 10;
   private static int MAX_FAVORITE_TRIPS = 10;
   private static int MAX_LAST_LINES = 25;

   public ProfileManager(Context theContext, boolean prepareStorage)
   {
      this(theContext, prepareStorage, null, null);
   }

   /**
    * Order matters here. File storage is prepared before any database import so the import has a
    * target. Preferences are opened only after that, and the migrations below need efaPrefs.
    */
   public ProfileManager(Context theContext, boolean prepareStorage, ProfileFileHelper profileStorageHelper, ProfileDBHelper profileDbHelper)
   {
      context = theContext;
      if (prepareStorage)
      {
         if (profileHelper == null) {
            if (profileStorageHelper != null) {
               profileHelper = profileStorageHelper;
            } else {
               profileHelper = new ProfileFileHelper(context, "profile");
            }
            // prepare() runs once per construction with storage. It runs before
            // convertDBToFileStorage, which imports into this helper.
            profileHelper.prepare();
         }
         // Conversion runs only when the profile database exists in the app's database folder; a supplied ProfileDBHelper is
         // not used for conversion otherwise.
         boolean existsDB = context != null && ProfileDBHelper.isDBExisting(context.getDatabasePath("profile.db").getPath());
         if (profileDbHelper != null)
         {
            dbHelper = profileDbHelper;
         }
         else if (existsDB)
         {
            dbHelper = new ProfileDBHelper(context, "profile", 3);
         }
         if (dbHelper != null && existsDB) {
            convertDBToFileStorage(theContext, dbHelper.getDatabaseName());
         }
      }
      // Without a context all four preference fields stay null. The getters and setters that
      // dereference them then throw NullPointerException.
      if (context != null)
      {
         efaPrefs = context.getSharedPreferences(MY_PREFERENCES_NAME, Context.MODE_PRIVATE);
         currentEfaPrefs = context.getSharedPreferences(CURRENT_PREFERENCES_NAME, Context.MODE_PRIVATE);
         appPrefs = context.getSharedPreferences(CLIENT_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
         historyViaPrefs = context.getSharedPreferences(HISTORY_LIST_VIA_PREFERENCES_NAME, Context.MODE_PRIVATE);
      }
      
      // Moves the hidden POI category selection from the saved request settings into client-state
      // preferences, then deletes the old key. After the first run the check finds nothing and the
      // block is skipped.
      if (efaPrefs != null && efaPrefs.contains("Map.POICategoriesSelection.HiddenCategories")) 
      {
          setAppPreference("Map.POICategoriesSelection.HiddenCategories", efaPrefs.getString("Map.POICategoriesSelection.HiddenCategories", ""));
          efaPrefs.edit().remove("Map.POICategoriesSelection.HiddenCategories").commit();
      }

      // Converts an int-stored bikeTakeAlong into a boolean. A positive int becomes true (for
      // example 2 gives true), 0 becomes false, and a missing key (-1) takes the AppConfig
      // default. Once the value is a boolean, getInt throws ClassCastException. The empty catch
      // then leaves it unchanged, which also absorbs a null efaPrefs.
      try 
      {
          boolean value;
          
          int savedValue = efaPrefs.getInt("bikeTakeAlong", -1);
          
          if (savedValue > 0) 
              value = true;
          else if (savedValue == 0)
              value = false;
          else
              value = AppConfig.getInstance().TripSettings_takeBikeAlong;
          
          efaPrefs.edit().putBoolean("bikeTakeAlong", value).apply();        
      } 
      catch (Exception e) 
      {
      }
   }

   /**
    * Will convert the existing database profile.db to the file storage mechanism. 
    * Deletes the database afterwards.
    *  
    * @param theContext the context to use
    * @param databaseName the name of the database to convert
    */
   protected void convertDBToFileStorage(Context theContext, String databaseName) {
      // Scans the app's database names for databaseName + ".db". On a match it prepares the DB
      // helper, imports every profile record into file storage, and then deletes the database.
      // Whether the delete worked is only logged.
      String[] databaseList = context.databaseList();
      for (int i = 0; i < databaseList.length; i++) {
         if (databaseList[i].equals(databaseName+".db")) {
            dbHelper.prepare();
            profileHelper.importFromDataBase(dbHelper);
            if (context.deleteDatabase(databaseName+".db")) {
               MDVLogger.d("ProfileManager", "Database deleted!");
            } else {
               MDVLogger.e("ProfileManager", "Could not delete database!");
            }
         }
      }
   }

   /**
    * Builds departure-monitor parameters. Four fixed flags are set first; then each working-copy
    * setting is added as its string value through checkRelatedParameters in departure mode, which
    * drops useProxFootSearch.
    */
   public void addDepartureParameter(HashMap<String, String> map)
   {
      // options to compute
      map.put("itOptionsActive", "1");
      map.put("ptOptionsActive", "1");
      map.put("imparedOptionsActive", "1");
      map.put("excludedMeans", "checkbox");

      // Values come back as Boolean, Integer, String and so on, and are sent as toString(). A
      // boolean setting therefore becomes "true" or "false", not "1" or "0".
      Map<String, Object> parameters = (Map<String, Object>) currentEfaPrefs.getAll();
      for (String key : parameters.keySet())
      {
         checkRelatedParameters(key, parameters, map, true);
      }
   }

   /**
    * Like addDepartureParameter, but the mode-of-transport switch is chosen by
    * Settings_UseIncludedMeans and all settings are kept. Example: with notTripParameters
    * {"maxChanges"} and a stored maxChanges of 3, the key is added and then removed again.
    */
   public void addTripParameter(HashMap<String, String> map, String[] notTripParameters)
   {
      // options to compute
      map.put("itOptionsActive", "1");
      map.put("ptOptionsActive", "1");
      map.put("imparedOptionsActive", "1");
      if (AppConfig.getInstance().Settings_UseIncludedMeans)
         map.put("includedMeans", "checkbox");
      else
         map.put("excludedMeans", "checkbox");

      Map<String, Object> parameters = (Map<String, Object>) currentEfaPrefs.getAll();
      for (String key : parameters.keySet())
      {
          checkRelatedParameters(key, parameters, map, false);
      }

      // The removal runs last, so it can also drop the fixed flags set above or keys fanned out by
      // checkRelatedParameters.
      if (notTripParameters != null)
         for (String key : notTripParameters)
         {
             map.remove(key);
         }
   }

   /**
    * When the key is in Settings_Related_MOT_Option_Types, the value is written under each related
    * key instead of the key itself. Example: key "k" mapped to ["a","b"] with value 1 gives a=1
    * and b=1, with no "k". Unmapped keys are copied directly, except that departure mode skips
    * useProxFootSearch.
    */
   private void checkRelatedParameters(String key, Map<String, Object> allParameters, HashMap<String, String> parameterMap, boolean isDeparture)
   {
       String value = allParameters.get(key).toString();

       if (AppConfig.getInstance().Settings_Related_MOT_Option_Types.containsKey(key))
       {
           for (String relatedOptionKey : AppConfig.getInstance().Settings_Related_MOT_Option_Types.get(key))
           {
               parameterMap.put(relatedOptionKey, value);
           }
       } 
       else 
       {
          if (isDeparture == true && !key.equals("useProxFootSearch"))
          {
              parameterMap.put(key, value);
          }
          else if (isDeparture == false)
          {
              parameterMap.put(key, value);
          }
      }
   }

   /**
    * removes all favorite odvs from the database and from the internal list
    */
   public void clearFavoriteOdvs()
   {
      // The helper is cleared before the cache. If the helper call throws, the in-memory list
      // still shows the old entries.
      profileHelper.clearFavoriteOdvs();
      favoriteOdvs.clear();
   }

   /**
    * removes all favorites from the database and from the internal list
    */
   public void clearFavorites()
   {
      // Clears both favorite kinds in storage first, then both caches, so later getters reload
      // empty lists from the helper.
      profileHelper.clearFavoriteOdvs();
      profileHelper.clearFavoriteTrips();

      favoriteTrips.clear();
      favoriteOdvs.clear();
   }

   /**
    * removes all favorite trips from the database and from the internal list
    */
   public void clearFavoriteTrips()
   {
      profileHelper.clearFavoriteTrips();
      favoriteTrips.clear();
   }

   /**
    * removes all last trips from the database and from the internal list
    */
   public void clearTripHistory()
   {
      profileHelper.clearLastTrips();
      lastTrips.clear();
   }

   /**
    * removes all last odvs from the database and from the internal list
    */
   public void clearOdvHistory()
   {
      profileHelper.clearLastOdvs();
      lastOdvs.clear();
   }

   /**
    * removes all last trips and odvs from the database and from the internal lists
    */
   public void clearHistory()
   {
      profileHelper.clearLastOdvs();
      profileHelper.clearLastTrips();
      lastOdvs.clear();
      lastTrips.clear();
   }

   /**
    * Replaces the stored preferences with the current preferences.
    */
   public void commitCurrentPreferences()
   {
       // The saved settings are cleared before copying. A key removed from the working copy also
       // disappears from the saved settings, not only changed values.
       copyPreferences(currentEfaPrefs, efaPrefs, false);
   }

    /**
     * With replacePreferences false the target is cleared first, so it ends up as an exact copy of
     * the source. With true, source values are merged over the target. Boolean, Integer, Long,
     * Float and String values are copied.
     */
    protected void copyPreferences(SharedPreferences source, SharedPreferences target, boolean replacePreferences)
    {
        // Each put uses its own editor and commit. If the copy stops partway, the target keeps the
        // keys already written, and after a clear it lacks the rest.
        if (!replacePreferences)
        {
            target.edit().clear().commit();
        }
        Map<String, ?> parameters = source.getAll();
        for (String key : parameters.keySet())
        {
            Object value = parameters.get(key);
            if (value instanceof Boolean)
            {
                target.edit().putBoolean(key, ((Boolean) value).booleanValue()).commit();
            }
            else if (value instanceof Integer)
            {
                target.edit().putInt(key, ((Integer) value).intValue()).commit();
            }
            else if (value instanceof Long)
            {
                target.edit().putLong(key, ((Long) value).longValue()).commit();
            }
            else if (value instanceof Float)
            {
                target.edit().putFloat(key, ((Float) value).floatValue()).commit();
            }
            else if (value instanceof String)
            {
                target.edit().putString(key, value.toString()).commit();
            }
        }
    }

   /**
    * Falls back to "Efa1" in three cases: no global value, a global value that is not a String
    * (the cast's ClassCastException is swallowed), or a key missing from EfaConfigs.
    */
   public String getActiveEfaKey()
   {
      String activeEfaKeyInMemory = null;
      try
      {
         activeEfaKeyInMemory = (String) GlobalDataManager.getInstance().getGlobalValue("Efa.ActiveSystem.Key");
      }
      catch (Exception e)
      {

      }

      if ((activeEfaKeyInMemory == null) || !AppConfig.getInstance().EfaConfigs.containsKey(activeEfaKeyInMemory))
         return "Efa1";
      else
         return activeEfaKeyInMemory;
   }

   public AppConfig.EfaConfig getActiveEfa()
   {
      // Returns null if EfaConfigs has no entry for the resolved key, including the "Efa1"
      // fallback.
      return AppConfig.getInstance().EfaConfigs.get(getActiveEfaKey());
   }

   /**
    * return the currently set preferences which differ from the standard preferences
    */
   @SuppressWarnings("unchecked")
   public HashMap<String, String> getChangedParameters()
   {
      // Compares each working-copy setting with its configured or literal default and keeps only
      // the ones that differ, as strings. Keys listed in Settings_ChangedSettingsToIgnore are
      // skipped, and keys not handled below are never reported unless the AppConfig hook adds
      // them.
      HashMap<String, String> result = new HashMap<String, String>();

      // parameter keys and values
      Map<String, Object> parameters = (Map<String, Object>) currentEfaPrefs
            .getAll();
      Iterator<String> keyIterator = parameters.keySet().iterator();

      // A default-excluded mode that has no exclMOT_ key in the working copy is reported as "0",
      // which means enabled. Example: Mot_DefaultExcluded "5,7" with only exclMOT_5 stored adds
      // exclMOT_7="0".
      ArrayList<String> defaultExclMOTs = new ArrayList<String>();
      if (AppConfig.getInstance().Mot_DefaultExcluded != null)
         defaultExclMOTs = new ArrayList<String>(Arrays.asList(AppConfig.getInstance().Mot_DefaultExcluded.split(",")));
      for (String defaultExclMOT : defaultExclMOTs)
      {
         String key = "exclMOT_" + defaultExclMOT;
         if (!parameters.containsKey(key))
         {
            result.put(key, "0");
         }
      }

      while (keyIterator.hasNext())
      {
         String key = keyIterator.next();
         String value = parameters.get(key).toString();

         if (AppConfig.getInstance().Settings_ChangedSettingsToIgnore.contains(key))
            continue;

         // An exclMOT_ key is reported only when its value is not "0" and its id is not
         // default-excluded. Example: "exclMOT_12" splits to id "12", and a value of 1 is reported
         // unless "12" is in the default list.
         if (key.startsWith("exclMOT_"))
         {
            if (!value.equals("0"))
            {
               String motId = key.split("_")[1];
               if (!defaultExclMOTs.contains(motId))
               {
                  result.put(key, value);
               }
            }
         }
         else if (key.equals("changeSpeed"))
         {
            if (!value.equals("normal"))
               result.put(key, value);
         }
         else if (key.equals("trITMOTvalue100"))
         {
            // Numeric defaults are compared as strings. With Settings_DefaultMaxWalkTime 15, a
            // stored 15 matches "15" and is omitted, while 20 is reported.
            if (!value.equals("" + AppConfig.getInstance().Settings_DefaultMaxWalkTime))
               result.put(key, value);
         }
         else if (key.equals("trITMOTvalue101"))
         {
            if (!value.equals("" + AppConfig.getInstance().Settings_DefaultMaxCycleTime))
               result.put(key, value);
         }
         else if (key.equals("maxChanges"))
         {
            // The default of 5 changes is a literal here. init() writes no maxChanges default.
            if (!value.equals("5"))
               result.put(key, value);
         }
         else if (key.equals("routeType"))
         {
            if (!value.equals(AppConfig.getInstance().Settings_DefaultRouteType))
               result.put(key, value);
         }
         else if (key.equals("lineRestriction"))
         {
            if (!value.equals("" + AppConfig.getInstance().Settings_DefaultLineRestriction))
               result.put(key, value);
         }
         else if (key.equals("bikeTakeAlong"))
         {
            // This test catches both storage forms: an int 1 gives "1" and a boolean true gives
            // "true", and either is reported. The same test is used for the accessibility flags
            // below.
            if (!value.equals("0") && !value.equals("false"))
               result.put(key, value);
         }
         else if (key.equals("cycleType"))
         {
            if (!value.equals("" + AppConfig.getInstance().Settings_DefaultCycleType))
               result.put(key, value);
         }
         else if (key.equals("noSolidStairs"))
         {
            if (!value.equals("0") && !value.equals("false"))
               result.put(key, value);
         }
         else if (key.equals("noEscalators"))
         {
            if (!value.equals("0") && !value.equals("false"))
               result.put(key, value);
         }
         else if (key.equals("noElevators"))
         {
            if (!value.equals("0") && !value.equals("false"))
               result.put(key, value);
         }
         else if (key.equals("wheelchair") || key.equals("wheelchairImp"))
         {
            if (!value.equals("0") && !value.equals("false"))
               result.put(key, value);
         }
         else if (key.equals("useRealtime"))
         {
            // The configured realtime default is turned into "1" or "0" before comparing. Any
            // other stored string differs and is reported.
            if (!value.equals((AppConfig.getInstance().Settings_DefaultUseRealtime) ? "1" : "0"))
               result.put(key, value);
         }
         else if (key.equals("useProxFootSearch")) 
         {
            if (!value.equals("" + AppConfig.getInstance().Settings_DefaultUseProxFootSearch))
               result.put(key, value);
         }
      }

      // AppConfig may add or remove entries for custom mode options using the raw working-copy
      // map, after the built-in rules have run.
      AppConfig.getInstance().updateChangedSettingsForCustomMOTOptions(parameters, result);

      return result;
   }

   /**
    * creates a text from the changed parameters
    *
    * @return a string containing the names of the changed parameters
    */
   public String getChangedSettingsText()
   {
      // The parameters are read from the shared singleton, not from this instance's own working
      // copy. On an instance other than the singleton the two can differ.
      ProfileManager prof = ProfileManager.getInstance();

      // parameter keys and values
      HashMap<String, String> parameters = prof.getChangedParameters();

      String result = "";

      String additionalChangesSummary = AppConfig.getInstance().getCustomChangedSettingsText(context);

      // The label prefix is added if there are built-in changes or a custom summary, even when no
      // built-in change produces text.
      if (parameters.size() > 0 || additionalChangesSummary.length() > 0)
         result += context.getString(R.string.changed_settings_label) + " ";

      if (parameters.size() > 0)
      {
         ArrayList<String> processedMots = new ArrayList<String>();
         // Checks mode ids 0 to 198. A mode is listed only when both its localized name and its
         // "active" label key resolve to non-empty text. Each name appears once, even if several
         // ids share it. A value of "0" shows the re-localized active label; anything else shows
         // the mode name.
         for (int i = 0; i < 199; i++)
         {
            String motName = I18n.get("Settings_exclMOT_" + i);
            String motIsAllowedLabel = I18n.get("Settings_exclMOT_active_" + i);

            String motParameter = "exclMOT_" + i;

            if (parameters.containsKey(motParameter))
               if (!processedMots.contains(motName))
                  if (!"".equals(motName))
                     if(!"".equals(motIsAllowedLabel)) {
                           if (parameters.get(motParameter).equals("0"))
                              result += I18n.get(motIsAllowedLabel) + ", ";
                           else
                              result += motName + ", ";
                           processedMots.add(motName);
                     }
         }

         if (parameters.containsKey("wheelchair") || parameters.containsKey("wheelchairImp"))
            result += context.getString(R.string.restriction_need_wheelchair_access) + ", ";
         if (parameters.containsKey("noSolidStairs"))
            result += context.getString(R.string.restriction_no_solid_stairs) + ", ";
         if (parameters.containsKey("noEscalators"))
            result += context.getString(R.string.restriction_no_escalators) + ", ";
         if (parameters.containsKey("noElevators"))
            result += context.getString(R.string.restriction_no_elevators) + ", ";

         result += AppConfig.getInstance().textForChangedCustomMOTOptions(parameters);

         // Only cycle types 100, 101 and 102 produce text. Other reported values are left out of
         // the summary.
         if (parameters.containsKey("cycleType"))
         {
            String value = parameters.get("cycleType");
            if (value.equals("100"))
            {
               result += context.getString(R.string.cycle_type_100) + ", ";
            } 
            else if (value.equals("101"))
            {
               result += context.getString(R.string.cycle_type_101) + ", ";
            } 
            else if (value.equals("102"))
            {
               result += context.getString(R.string.cycle_type_102) + ", ";
            }
         }

         if (parameters.containsKey("bikeTakeAlong"))
            result += context.getString(R.string.bike_take_along) + ", ";

         if (parameters.containsKey("lineRestriction"))
         {
            String restriction = parameters.get("lineRestriction");

            // Restrictions 400 to 403 use fixed resource strings. Any other value is used as an
            // I18n key, so for example "404" shows I18n.get("404").
            if (restriction.equals("400"))
               result += context.getString(R.string.all_lines) + ", ";
            else if (restriction.equals("401"))
               result += context.getString(R.string.all_lines_without_ice) + ", ";
            else if (restriction.equals("402"))
               result += context.getString(R.string.traffic_without_extra_fares) + ", ";
            else if (restriction.equals("403"))
               result += context.getString(R.string.local_traffic_only) + ", ";
            else 
               result += I18n.get(restriction) + ", ";
         }

         if (parameters.containsKey("routeType"))
         {
            String routeType = parameters.get("routeType");
            if (routeType.equals("LEASTTIME"))
               result += context.getString(R.string.least_time) + ", ";
            else if (routeType.equals("LEASTINTERCHANGE"))
               result += context.getString(R.string.least_interchange) + ", ";
            else if (routeType.equals("LEASTWALKING"))
               result += context.getString(R.string.least_walking) + ", ";
            else if (routeType.equals("LEASTCOST"))
               result += context.getString(R.string.least_cost) + ", ";
         }

         if (parameters.containsKey("trITMOTvalue101"))
         {
            String value = parameters.get("trITMOTvalue101");
            result += context.getString(R.string.cycle_time_title) + " " + value + ", ";
            
         }
         if (parameters.containsKey("trITMOTvalue100"))
         {
            String value = parameters.get("trITMOTvalue100");
            result += context.getString(R.string.walk_time_title) +  ": " + value + " " + context.getString(R.string.minutes_abbreviation) + ", ";
         }
         if (parameters.containsKey("maxChanges"))
         {
            String value = parameters.get("maxChanges");
            result += context.getString(R.string.max_change_settings_label) +  " " + value + ", ";
         }
         if (parameters.containsKey("changeSpeed"))
         {
            result += context.getString(R.string.walk_speed_title) + " ";
            String value = parameters.get("changeSpeed");
            if (value.equals("slow"))
               result += context.getString(R.string.slow) + ", ";
            else if (value.equals("normal"))
               result += context.getString(R.string.normal) + ", ";
            else if (value.equals("fast"))
               result += context.getString(R.string.fast) + ", ";
         }

         // With proximity search on by default, any reported value means it was switched off; it
         // is shown unless the config removes that parameter from trip requests. With it off by
         // default, only the value "true" (case-insensitive) is shown, as switched on.
         if ( AppConfig.getInstance().Settings_DefaultUseProxFootSearch == true ) 
         {
             if (parameters.containsKey("useProxFootSearch") && !AppConfig.getInstance().TripCalculation_RemoveUseProxFootSearchParameter)
                result += context.getString(R.string.no_useProxFootSearch_summary) + ", ";
         } 
         else 
         {
             if ( "true".equalsIgnoreCase( parameters.get("useProxFootSearch")))
                 result += context.getString(R.string.with_useProxFootSearch_summary) + ", ";
         }

         if (parameters.containsKey("useRealtime"))
         {
            if (parameters.get("useRealtime").equals("1"))
            {
               result += I18n.get("ChangedSettings.WithRealtime") + ", ";
            }
            else
            {
               result += I18n.get("ChangedSettings.WithoutRealtime") + ", ";
            }
         }

         // Each piece ends with ", ", so the last separator is cut. Example: "Changed: Bus, Tram,
         // " becomes "Changed: Bus, Tram".
         if (result.length() > 0 && result.endsWith(", "))
            result = result.substring(0, result.length()-2);
      }

      // The custom summary is appended after the built-in text, with ", " between them only when
      // both exist. With no built-in changes the result is the label, a space, and the custom
      // text.
      if ((parameters.size() > 0) && !additionalChangesSummary.isEmpty())
         result += ", ";
      result += additionalChangesSummary;

      return result;
   }

   /**
    * Builds the departure parameter string from the current preferences.
    */
   public String getDepartureParameterString()
   {
      // Every working-copy setting is appended as key=value in the map's iteration order, and each
      // pair ends with "&". Example: with only maxChanges=3 stored, the result ends
      // "excludedMeans=checkbox&maxChanges=3&".
      String out = "itOptionsActive=1&" + "ptOptionsActive=1&"
            + "imparedOptionsActive=1&" + "excludedMeans=checkbox&";

      Map<String, Object> parameters = (Map<String, Object>) currentEfaPrefs.getAll();
      for (String key : parameters.keySet())
      {
         out += key + "=" + parameters.get(key).toString() + "&";
      }
      return out;
   }

   public ArrayList<FavoriteOdv> getFavoriteOdvs()
   {
      // Returns the live cached list, so changes made by callers change the cache. If the profile
      // has no favorites, the helper is asked again on every call.
      if(favoriteOdvs.size() == 0)
         favoriteOdvs = profileHelper.getFavoriteOdvs();
      return favoriteOdvs;
   }

   public ArrayList<FavoriteConnection> getFavoriteTrips()
   {
      if(favoriteTrips.size() == 0)
         favoriteTrips = profileHelper.getFavoriteTrips();
      return favoriteTrips;
   }

   public ArrayList<TripMonitoringJob> getTripMonitoringJobs()
   {
      if (tripMonitoringJobs.size() == 0)
      {
         // The TypeToken subclass keeps the generic element type, so Gson builds TripMonitoringJob
         // objects and not raw maps.
         Type collectionType = new TypeToken<ArrayList<TripMonitoringJob>>()
         {
         }.getType();
         Gson gson = new Gson();
         String json = getAppPreferences().getString(
               ProfileManager.TRIP_MONITORING_JOBS_KEY, "");
         // If nothing is stored, a new empty list is returned and the cache is not touched. A
         // stored "[]" parses to an empty list that is assigned, and the lookup repeats on the
         // next call.
         if ("".equals(json))
            return new ArrayList<TripMonitoringJob>();
         else
            tripMonitoringJobs = gson.fromJson(json, collectionType);
      }
      return tripMonitoringJobs;
   }

   /**
    * Replaces a job that is equal to the given one or has the same non-null id, then appends the
    * new job at the end. Disruptions and delays are cleared on every cached journey, so those
    * values are neither persisted nor kept in memory. The whole list is then written
    * asynchronously with apply().
    */
   private synchronized void saveOrUpdateTripMonitoringJob(TripMonitoringJob job)
   {
      if (tripMonitoringJobs.contains(job)) {
         tripMonitoringJobs.remove(job);
      } else {
         // The loop stops after the first id match, which also avoids modifying the list while the
         // for-each iterator is still in use.
         for (TripMonitoringJob tmj : tripMonitoringJobs) {
            if (tmj.getId() != null && tmj.getId().equals(job.getId())) {
               tripMonitoringJobs.remove(tmj);
               break;
            }
         }
     }
      tripMonitoringJobs.add(job);
      // drop disruptions and delays before saving
      for (TripMonitoringJob currentJob : tripMonitoringJobs) {
         for (TripMonitoringJourney journey : currentJob.getJourneys()) {
            journey.setDisruptions(null);
            journey.setDelays(null);
         }
      }
      SharedPreferences sharedPreferences = this.getAppPreferences();
      Type collectionType = new TypeToken<ArrayList<TripMonitoringJob>>()
      {
      }.getType();
      // The list is copied so that the declared ArrayList type matches the object being
      // serialized.
      String json = (new Gson()).toJson(new ArrayList<TripMonitoringJob>(tripMonitoringJobs), collectionType);
      sharedPreferences.edit().putString(TRIP_MONITORING_JOBS_KEY, json).apply();
   }

   public SharedPreferences getAppPreferences()
   {
      return appPrefs;
   }

   public ArrayList<Line> getLastLines()
   {
      // Not cached: each call reads the last lines from the helper.
      return profileHelper.getLastLines();
   }

   public ArrayList<Odv> getLastOdvs()
   {
      if(lastOdvs.size() == 0)
         lastOdvs = profileHelper.getLastOdvs();
      return lastOdvs;
   }

   public ArrayList<Connection> getLastTrips()
   {
      if(lastTrips.size() == 0)
         lastTrips = profileHelper.getLastTrips();
      return lastTrips;
   }

   public String getMobileCommunityID()
   {
      return appPrefs.getString("MobileCommunityUserID", null);
   }

   /**
    * The permits are stored as a string. A missing key passes null to parseInt, which throws
    * NumberFormatException, so both missing and non-numeric values return -1.
    */
   public int getMobileCommunityPermits()
   {
      String permits = getAppPreference("MobileCommunityPermits");
      try
      {
         return Integer.parseInt(permits);
      }
      catch(NumberFormatException e)
      {
         return -1;
      }
   }

   public SharedPreferences getEfaPreferences()
   {
      return efaPrefs;
   }

   public SharedPreferences getHistoryPreferences()
   {
      return historyViaPrefs;
   }

   public SharedPreferences getCurrentEfaPrefs()
   {
      return currentEfaPrefs;
   }

   public String getAppPreference(String key)
   {
      return appPrefs.getString(key, null);
   }

   public boolean getBooleanAppPreference(String key)
   {
      return appPrefs.getBoolean(key, false);
   }

   /**
    * The default is returned only when the key is absent. A key stored as a string, such as one
    * written by setAppPreference(String, String), makes getBoolean throw ClassCastException.
    */
   public boolean getBooleanAppPreference(String key, boolean defaultValue)
   {
      if (appPrefs.contains(key))
         return appPrefs.getBoolean(key, false);
      else
         return defaultValue;
   }

   public String getAppPreference(String key, String defaultValue)
   {
      return appPrefs.getString(key, defaultValue);
   }

   /**
    * Builds the trip parameter string from the current preferences.
    */
   public String getTripParameterString()
   {
      String out = "itOptionsActive=1&ptOptionsActive=1&imparedOptionsActive=1&excludedMeans=checkbox&";

      Map<String, Object> parameters = (Map<String, Object>) currentEfaPrefs.getAll();
      for (String key : parameters.keySet())
      {
         out += key + "=" + parameters.get(key).toString() + "&";
      }
      return out;
   }

   public boolean hasAppPreference(String key)
   {
      return appPrefs.contains(key);
   }

   /**
    * initializes the default preferences from the app config
    */
   public void init()
   {
      String defaultExclMOTs = AppConfig.getInstance().Mot_DefaultExcluded;
      if (defaultExclMOTs != null)
      {
         String[] motIds = defaultExclMOTs.split(",");
         for (int i = 0; i < motIds.length; i++)
         {
            String key = "exclMOT_" + motIds[i];
            if (!efaPrefs.contains(key))
            {
               // 1 marks a mode as excluded. isMOTAllowed treats only exactly 1 as excluded.
               efaPrefs.edit().putInt(key, 1).commit();
            }
         }
      }
      if (!efaPrefs.contains("trITMOTvalue100"))
      {
         // A negative configured walk time means no default is written, and the key stays absent.
         if (AppConfig.getInstance().Settings_DefaultMaxWalkTime >= 0)
         {
            efaPrefs.edit().putInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime)
                  .commit();
         }
      }
      if (!efaPrefs.contains("lineRestriction"))
      {
         if (AppConfig.getInstance().Settings_DefaultLineRestriction >= 0)
         {
            efaPrefs.edit().putString("lineRestriction",
                        "" + AppConfig.getInstance().Settings_DefaultLineRestriction).commit();
         }
      }
      if (!efaPrefs.contains("changeSpeed"))
      {
         efaPrefs.edit().putString("changeSpeed", "normal").commit();
      }
      if (!efaPrefs.contains("routeType"))
      {
         if (AppConfig.getInstance().Settings_DefaultRouteType != null && AppConfig.getInstance().Settings_DefaultRouteType.length() > 0) {
            efaPrefs.edit().putString("routeType", AppConfig.getInstance().Settings_DefaultRouteType).commit();
         }
      }

      if (!appPrefs.contains("AppCache.Enabled"))
      {
         appPrefs.edit().putString("AppCache.Enabled", "true").commit();
      }

      if (!efaPrefs.contains("useProxFootSearch"))
      {
         efaPrefs.edit().putBoolean("useProxFootSearch", AppConfig.getInstance().Settings_DefaultUseProxFootSearch).commit();
      }

      // set the unit of length
      AppConfig.getInstance().App_UnitOfLength = appPrefs.getString("UnitOfLength", "m");

      // These writes go through the shared singleton, which may be a different object from this
      // instance.
      if(!getInstance().hasAppPreference("UseContacts.Enabled"))
      {
         if(AppConfig.getInstance().Settings_DefaultUseContacts)
            getInstance().setAppPreference("UseContacts.Enabled", "true");
         else
            getInstance().setAppPreference("UseContacts.Enabled", "false");
      }

      if(!getInstance().hasAppPreference("installid"))
      {
         // A random UUID is created only when no install id exists, so the id stays the same for
         // the life of the stored preferences.
         getInstance().setAppPreference("installid", UUID.randomUUID().toString());
      }

      // Any unsaved edits in the working copy are discarded here.
      resetCurrentPreferences();
   }

   public boolean isFavoriteOdv(Odv o)
   {
      // A non-empty cache is trusted completely. The helper is asked only when the cache is empty.
      // Matching uses equalsForEFA, not equals.
      if(favoriteOdvs.size() > 0)
      {
         for(FavoriteOdv fo : favoriteOdvs)
         {
            if(o.equalsForEFA(fo))
               return true;
         }
         return false;
      }
      return profileHelper.containsFavoriteOdv(o);
   }

   public boolean isFavoriteTrip(Connection c)
   {
      if(favoriteTrips.size() > 0)
      {
         for(Connection conn : favoriteTrips)
         {
            if(c.equalsForEFA(conn))
               return true;
         }
         return false;
      }
      // Same cache-then-helper rule as isFavoriteOdv, comparing connections with equalsForEFA.
      return profileHelper.containsFavoriteTrip(c);
   }

   public boolean isLastTrip(Connection c)
   {
      if(lastTrips.size() > 0)
      {
         for(Connection conn : lastTrips)
         {
            if(conn.equalsForEFA(c))
               return true;
         }
         return false;
      }
      // The argument order of equalsForEFA is the reverse of the favorite checks: the cached entry
      // is compared against c.
      return profileHelper.isLastTrip(c);
   }

   /**
    * Reads the working copy. A missing key gives 0, which means allowed, and only the exact value
    * 1 means excluded. Example: a stored 2 still returns true. A non-int value under the key makes
    * getInt throw.
    */
   public boolean isMOTAllowed(int motId)
   {
      String key = "exclMOT_" + motId;
      int val = currentEfaPrefs.getInt(key, 0);

      return !(val == 1);
   }

   public void removeFavoriteOdv(Odv o)
   {
      profileHelper.removeFavoriteOdv(o);
      removeFavoriteOdvFromCache(o);
   }

   public void removeFavoriteOdv(FavoriteOdv fo)
   {
      profileHelper.removeFavoriteOdv(fo);
      removeFavoriteOdvFromCache(fo);
   }

   /**
    * Removes only the first cached match. The break is required because removing during a for-each
    * and then continuing would throw ConcurrentModificationException.
    */
   private void removeFavoriteOdvFromCache(Odv o)
   {
      for(FavoriteOdv fo : favoriteOdvs)
      {
         if(o.equalsForEFA(fo))
         {
            favoriteOdvs.remove(fo);
            break;
         }
      }
   }

   public void removeFavoriteTrips(FavoriteConnection c)
   {
      profileHelper.removeFavoriteTrip(c);
      removeFavoriteTripFromCache(c);
   }

   private void removeFavoriteTripFromCache(FavoriteConnection c)
   {
      for(FavoriteConnection conn : favoriteTrips)
      {
         if(c.equalsForEFA(conn))
         {
            favoriteTrips.remove(conn);
            break;
         }
      }
   }

   public void removeLastLine(Line l)
   {
      // Last lines have no cache, so only the helper is updated.
      profileHelper.removeLastLine(l);
   }

   public void removeLastOdv(Odv o)
   {
      profileHelper.removeLastOdv(o);
      removeLastOdvFromCache(o);

   }

   private void removeLastOdvFromCache(Odv o)
   {
      for(Odv odv : lastOdvs)
      {
         if(o.equalsForEFA(odv))
         {
            lastOdvs.remove(odv);
            break;
         }
      }
   }

   public void removeLastTrips(Connection c)
   {
      profileHelper.removeLastTrip(c);
      removeLastTripFromCache(c);
   }

   private void removeLastTripFromCache(Connection c)
   {
      for(Connection conn : lastTrips)
      {
         if(c.equalsForEFA(conn))
         {
            lastTrips.remove(conn);
            break;
         }
      }
   }

   /**
    * Replaces the cache with a new empty list and synchronously stores "[]". Later loads parse
    * that to an empty list.
    */
   public void removeAllTripMonitoringJobs()
   {
      tripMonitoringJobs = new ArrayList<TripMonitoringJob>();
      SharedPreferences sharedPreferences = this.getAppPreferences();
      Type collectionType = new TypeToken<ArrayList<TripMonitoringJob>>(){}.getType();
      String json = (new Gson()).toJson(new ArrayList<TripMonitoringJob>(tripMonitoringJobs), collectionType);
      sharedPreferences.edit().putString(TRIP_MONITORING_JOBS_KEY, json).commit();
   }

   public void removeMobileCommunityID()
   {
      appPrefs.edit().remove("MobileCommunityUserID").commit();
   }

   public void removeEfaPreference(String key)
   {
      efaPrefs.edit().remove(key).commit();
   }

   public void removeAppPreference(String key)
   {
      appPrefs.edit().remove(key).commit();
   }

   public void resetCurrentPreferences()
   {
      // The working copy is cleared and becomes an exact copy of the saved settings.
      copyPreferences(efaPrefs, currentEfaPrefs, false);
   }

   public void setActiveEfaKey(String key)
   {
      // An unknown key leaves everything unchanged: the active system, the lists, and the
      // encoding.
      if (!AppConfig.getInstance().EfaConfigs.containsKey(key)) {
         // Invalid key provided
         return;
      }

      // The key is saved before the refreshes, so refreshLines and refreshNotes read the new
      // system from the global store.
      GlobalDataManager.getInstance().saveGlobalValue("Efa.ActiveSystem.Key", key);

      // trigger reload of line list and note list upon changing Journey Planner
      GlobalDataManager.getInstance().refreshLines();
      GlobalDataManager.getInstance().refreshNotes();

      // The EFA may change the used encoding
      try {
         // The configured name must match an Xml.Encoding constant exactly. If it does not,
         // valueOf throws and the previous encoding stays in use, while the key change above
         // remains.
         HttpRequest.XML_ENCODING = Xml.Encoding.valueOf(AppConfig.getInstance().EfaConfigs.get(key).XMLEncoding);
      } catch (IllegalArgumentException ex) {
         Log.e("ProfileManager", "Failed to change http request encoding. Did you misspelled the encoding the name ? \n" + ex.getMessage());
      }
   }

   public void setMobileCommunityID(String mobileCommunityID)
   {
      appPrefs.edit().putString("MobileCommunityUserID", mobileCommunityID).commit();
   }

   public void setMobileCommunityPermits(int permits)
   {
      // Writes only when the stored string differs. Example: a stored "3" with permits 3 causes no
      // commit; a missing value or "2" writes "3".
      String permissionString = getAppPreference("MobileCommunityPermits");

      if(permissionString == null || !permissionString.equals(String.valueOf(permits)))
         setAppPreference("MobileCommunityPermits", String.valueOf(permits));
   }

   /**
    * Writes to the saved settings, not the working copy, so the value reaches request parameters
    * only after resetCurrentPreferences(). It returns commit()'s result, or false without writing
    * for any other value type.
    */
   public boolean setEfaPreference(String key, Object value)
   {
      boolean result = false;

      if (value instanceof Boolean)
      {
         result = efaPrefs.edit().putBoolean(key, (Boolean) value).commit();
      }
      else if (value instanceof String)
      {
         result = efaPrefs.edit().putString(key, (String) value).commit();
      }
      else if (value instanceof Integer)
      {
         result = efaPrefs.edit().putInt(key, (Integer) value).commit();
      }
      else if (value instanceof Long)
      {
         result = efaPrefs.edit().putLong(key, (Long) value).commit();
      }
      else if (value instanceof Float)
      {
         result = efaPrefs.edit().putFloat(key, (Float) value).commit();
      }

      return result;
   }

   /**
    *  Saves the value synchronously with commit().
    */
   public void setAppPreference(String key, String value)
   {
      if (key == null)
         throw new IllegalStateException("A null key will corrupt the preference file!");

      appPrefs.edit().putString(key, value)
            .commit();
   }

   public void setAppPreference(String key, boolean value)
   {
      if (key == null)
         throw new IllegalStateException("A null key will corrupt the preference file!");
      // A removal is committed synchronously before the boolean is saved with apply(), so the new
      // value is written to disk asynchronously.
      if (hasAppPreference(key))
         removeAppPreference(key);
      appPrefs.edit().putBoolean(key, value).apply();
   }

   public void setAppPreference(String key, int value)
   {
      if (key == null)
         throw new IllegalStateException("A null key will corrupt the preference file!");
      // Ints are stored as strings. Read them back with getAppPreference and parse them, as
      // getMobileCommunityPermits does.
      setAppPreference(key, String.valueOf(value));
   }

   public void setUnitOfLength(String unit)
   {
      AppConfig.getInstance().App_UnitOfLength = unit;
   }

   public void updateFavoriteOdv(Odv o, String label)
   {
      // Points tagged DONT_SAVE_IN_PROFILE are ignored. Otherwise the wrapped favorite is saved,
      // any equal cached entry is dropped, and the new one goes to the front.
      if(!o.getTags().contains("DONT_SAVE_IN_PROFILE"))
      {
         FavoriteOdv fo = new FavoriteOdv(o);
         fo.setLabel(label);
         profileHelper.insertOrUpdateFavoriteOdv(fo);
         removeFavoriteOdvFromCache(fo);
         favoriteOdvs.add(0, fo);
      }
   }

   public void updateFavoriteOdvs(ArrayList<FavoriteOdv> array)
   {
      // Only the helper is replaced. The cached favoriteOdvs list is not updated here.
      profileHelper.replaceFavoriteOdvs(array);
   }

   public void updateFavoriteTrip(Odv origin, Odv destination, List<ViaPoint> via, String label)
   {
      // A current-position origin is copied before its coordinates are zeroed. The caller's object
      // keeps its coordinates, and the stored favorite holds 0.0, 0.0.
      if (origin.getType().equals("current_position"))
      {
         origin = origin.copy();
         // remove coordinates
         origin.setCoords(0.0, 0.0);
      }

      FavoriteConnection connection = new FavoriteConnection(origin, destination, via, label);
      profileHelper.insertOrUpdateFavoriteTrip(connection);
      
      removeFavoriteTripFromCache(connection);
      favoriteTrips.add(0, connection);
   }

   public void updateFavoriteTrips(ArrayList<FavoriteConnection> array)
   {
      profileHelper.replaceFavoriteTrips(array);
   }

   public void updateLastLine(Line l)
   {      
      profileHelper.insertOrUpdateLastLine(l);
      // The stored last lines are trimmed to MAX_LAST_LINES (25) right after each insert.
      profileHelper.removeExcessiveLastLines(MAX_LAST_LINES);
   }

   public void updateLastOdv(Odv odv)
   {
      if(!odv.getTags().contains("DONT_SAVE_IN_PROFILE"))
      {
         profileHelper.insertOrUpdateLastOdv(odv);
         profileHelper.removeExcessiveLastOdvs(MAX_LAST_ODVS);
         // The store is trimmed to MAX_LAST_ODVS, but the cache is not. An earlier equal entry is
         // removed before the new one is placed at the front.
         removeLastOdvFromCache(odv);
         lastOdvs.add(0, odv);
      }
   }
   
      public void updateLastTrip(Odv origin, Odv destination, List<ViaPoint> viaPoints)
   {
      // A null or empty via list goes to the plain variant, which applies the DONT_SAVE_IN_PROFILE
      // checks. Non-empty lists go to the via variant.
      if ((viaPoints == null) || (viaPoints.size() <= 0))
      {
         updateLastTrip(origin, destination);
      }
      else
         updateLastTripWithVias(origin, destination, viaPoints);
   }

   public void updateLastTrip(ViaPoint origin, ViaPoint destination, List<ViaPoint> via)
   {
      if (via != null && via.size() > 0)
      {
         updateLastTripWithVias(origin, destination, via);
      } else
      {
         updateLastTrip(origin, destination);
      }
   }

   public void updateLastTrip(ViaPoint origin, ViaPoint destination)
   {
      // With no origin, a copy of the current global point is wrapped, so later coordinate changes
      // do not affect the global point.
      if (origin == null)
         origin = new ViaPoint(GlobalDataManager.getInstance().getCurrentOdv().copy());

      // The trip is skipped if either end is tagged DONT_SAVE_IN_PROFILE. A null destination would
      // throw here.
      if (origin.getPoint().getTags().contains("DONT_SAVE_IN_PROFILE") || destination.getPoint().getTags().contains("DONT_SAVE_IN_PROFILE"))
          return;
      if (origin.getPoint().getType().equals("current_position"))
      {
         origin = origin.copy();
         // remove coordinates
         origin.getPoint().setCoords(0.0, 0.0);
      }
      // Stored first, then moved to the front of the cache, then the store is trimmed to
      // MAX_LAST_TRIPS (25).
      Connection connection = new Connection(origin, destination);
      profileHelper.insertOrUpdateLastTrip(connection);
      removeLastTripFromCache(connection);
      lastTrips.add(0, connection);
      profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
   }

    public void updateLastTrip(Odv origin, Odv destination)
    {
        if (origin == null)
           origin = GlobalDataManager.getInstance().getCurrentOdv().copy();
        
        // Nothing is saved when the origin has no tag list or when either end carries
        // DONT_SAVE_IN_PROFILE.
        if (origin.getTags() != null && !origin.getTags().contains("DONT_SAVE_IN_PROFILE")  && !destination.getTags().contains("DONT_SAVE_IN_PROFILE")) 
        {
            if (origin.getType().equals("current_position"))
            {
                origin = origin.copy();
                // remove coordinates
                origin.setCoords(0.0, 0.0);
            }
            Connection connection = new Connection(origin, destination);
            profileHelper.insertOrUpdateLastTrip(connection);
            profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
            removeLastTripFromCache(connection);
            lastTrips.add(0, connection);
        }
    }

    public void updateLastTripWithVias(ViaPoint origin, ViaPoint destination, List<ViaPoint> viaPoints)
    {
        if (origin == null)
            origin = new ViaPoint(GlobalDataManager.getInstance().getCurrentOdv().copy());

        if (origin.getPoint().getType().equals("current_position"))
        {
            origin = origin.copy();
            // remove coordinates
            origin.getPoint().setCoords(0.0, 0.0);
        }
        Connection con = new Connection(origin, destination);
        if (viaPoints != null) {
            // The via points are added to the connection's own via list before it is stored, so
            // their equalsForEFA and storage see the vias.
            con.getVias().addAll(viaPoints);
        }
        profileHelper.insertOrUpdateLastTrip(con);
        removeLastTripFromCache(con);
        lastTrips.add(0, con);
        profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
    }

    public void updateLastTripWithVias(Odv origin, Odv destination, List<ViaPoint> viaPoints)
    {
        if (origin == null)
            origin = GlobalDataManager.getInstance().getCurrentOdv().copy();

        if (origin.getType().equals("current_position"))
        {
            origin = origin.copy();
            // remove coordinates
            origin.setCoords(0.0, 0.0);
        }
        Connection con = new Connection(origin, destination);
        if (viaPoints != null) {
            con.getVias().addAll(viaPoints);
        }
        profileHelper.insertOrUpdateLastTrip(con);
        removeLastTripFromCache(con);
        lastTrips.add(0, con);
        profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
    }

   /**
    * retrieves the notificationlines from the user preferences
    */
   public HashMap<Line, Boolean> getNotificationLines()
   {
      // Turns the stored line-key map into a map for every line in the current global list. Lines
      // without a stored entry get false, and stored keys for lines not in the list are dropped.
      // It returns null when nothing is stored, when "[]" or "{}" is stored, or when the global
      // list is empty.
      Gson gson = new Gson();
      Type collectionType = new TypeToken<HashMap<String, Boolean>>()
      {
      }.getType();
      String json = getAppPreferences().getString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY,
            "");

      if ("".equals(json) || "[]".equals(json) || "{}".equals(json))
      {
         // An empty value was saved
         return null;
      }
      HashMap<String, Boolean> result = gson.fromJson(json, collectionType);

      ArrayList<Line> lines = new ArrayList<Line>(GlobalDataManager.getInstance().getLines());

      if (lines.size() == 0)
      {
         return null;
      }
      // Build a map of <Line, Boolean> based on the result of the map to ensure that objects will be in sync.

      HashMap <Line, Boolean> filteredMap = new HashMap<Line, Boolean>();

      for (Line line: lines)
      {
         if (line != null) {
            // The key is net, a colon, then branch and id joined with no separator. Example: net
            // "n1", branch "B", id "7" gives "n1:B7".
            String lineKey = line.getNet() + ":" + line.getBranch() + line.getId();
            if (result.get(lineKey) != null) 
            {
               filteredMap.put(line, result.get(lineKey));
            }
            else 
            {
               filteredMap.put(line, false);
            }
         }
      }
      return filteredMap;
   }

    public ArrayList<Line> getFavoriteLines()
    {
        Gson gson = new Gson();
        Type lineCollectionType = new TypeToken<ArrayList<Line>>()
        {
        }.getType();
        String json = getAppPreferences().getString(FAVORITE_LINE_LIST_PREFERENCE_KEY, "");

        // Returns null when nothing is stored, and the parsed list otherwise (a stored "[]" gives
        // an empty list).
        if (!("".equals(json)))
        {
            return gson.fromJson(json, lineCollectionType);
        }

        return null;
    }

    public void saveFavoriteLines(ArrayList<Line> lines)
    {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Type collectionType = new TypeToken<ArrayList<Line>>()
        {
        }.getType();
        String json = (new Gson()).toJson(lines, collectionType);
        sharedPreferences.edit().putString(FAVORITE_LINE_LIST_PREFERENCE_KEY, json).commit();
    }

   /**
    * Subscribing appends the given lines to the stored list without checking for duplicates.
    * Unsubscribing finds, for each given line, the first stored line whose net:branchid key
    * matches ignoring case, then removes those with removeAll, which compares using Line.equals.
    */
   synchronized public void updateCompanionNotificationLines(ArrayList<Line> lines, boolean subscribe)
   {             
      ArrayList<Line> linesToSave = getCompanionNotificationLines();
      ArrayList<Line> linesToUnSubscribe = new ArrayList<Line>();

      if (subscribe)
      {
         linesToSave.addAll(lines);
         saveCompanionNotificationLines(linesToSave);
      } else
      {                  
         for (int i = 0; i < lines.size(); i++)
         {
            Line selectedLine = lines.get(i);          
            String lineKey = selectedLine.getNet() + ":" + selectedLine.getBranch() + selectedLine.getId();
            
            for (int j = 0; j < linesToSave.size(); j++)
            {
               Line currentLine = linesToSave.get(j);
               String currentLineKey = currentLine.getNet() + ":" + currentLine.getBranch() + currentLine.getId();
               if (lineKey.equalsIgnoreCase(currentLineKey))
               {
                  linesToUnSubscribe.add(currentLine);
                  break;
               }
            }
         }
         linesToSave.removeAll(linesToUnSubscribe);
         saveCompanionNotificationLines(linesToSave);
      }
   }
   
   /**
    * The commit happens only when the key exists, so absent data causes no write.
    */
   public void deleteCompanionNotificationLines()
   {
      SharedPreferences sharedPreferences = this.getAppPreferences();
      if(sharedPreferences.contains(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY)) 
         sharedPreferences.edit().remove(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY).commit();
   }
   
   private void saveCompanionNotificationLines(ArrayList<Line> lines)
   {      
      SharedPreferences sharedPreferences = this.getAppPreferences();
      Type collectionType = new TypeToken<ArrayList<Line>>()
      {
      }.getType();
      String json = (new Gson()).toJson(lines, collectionType);
      sharedPreferences.edit().putString(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, json).commit();
   }
   
   public ArrayList<Line> getCompanionNotificationLines()
   {  
      Gson gson = new Gson();
      Type lineCollectionType = new TypeToken<ArrayList<Line>>()
      {
      }.getType();
      String json = getAppPreferences().getString(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");

      // An empty stored value gives a new empty list, so callers such as
      // updateCompanionNotificationLines can add to it directly.
      if (("".equals(json)))
      {
         return new ArrayList<Line>();
      } else 
      {
         return gson.fromJson(json, lineCollectionType);
      }
   }
   

    /**
     * The whole stored map is replaced by this one, with each line turned into its net:branchid
     * key. Two lines with the same key collapse, and the one iterated last wins.
     */
    synchronized public void updateNotificationLines(HashMap<Line, Boolean> lines)
    {
        System.out.println("");
        SharedPreferences sharedPreferences = this.getAppPreferences();
        HashMap<String, Boolean> prefMap = new HashMap<String, Boolean>();

        for (Line line : lines.keySet())
        {
            String lineKey = line.getNet() + ":" + line.getBranch() + line.getId();
            prefMap.put(lineKey, lines.get(line));
        }
        Type collectionType = new TypeToken<HashMap<String, Boolean>>()
        {
        }.getType();

        String json = (new Gson()).toJson(prefMap, collectionType);
        sharedPreferences.edit().putString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, json).commit();
        monitoredLinesSynchIsCompleted = true;
        android.util.Log.i("PUSH", "refreshingLines: Update Complete");
    }

    /**
     * Stores the push properties, then recomputes the flag of every known notification line. A
     * line is true only if some property key, split on ":", has the line's net as its first part
     * and branch+id as its second. Example: "n1:B7" enables net n1, branch B, id 7.
     */
    public void updateSubscribedPushLinesInfo(ArrayList<PushProperty> properties)
    {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Type lineCollectionType = new TypeToken<ArrayList<PushProperty>>()
        {
        }.getType();
        String json = (new Gson()).toJson(properties, lineCollectionType);
        sharedPreferences.edit().putString(SJP_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, json).commit();
        HashMap<Line, Boolean> linesMap = new HashMap<Line, Boolean>();
        HashMap<Line, Boolean> subscribedLines = this.getNotificationLines();
        // Nothing beyond the stored properties changes when getNotificationLines returns null, for
        // example while the global line list is empty.
        if (subscribedLines != null)
        {
            for (Line currentLine : subscribedLines.keySet())
            {
                boolean isPushEnabled = false;
                for (PushProperty currentProp : properties)
                {
                    String[] currentKeySplitted = currentProp.getKey().split(":");
                    if (currentKeySplitted[0].equals(currentLine.getNet())
                            && currentKeySplitted[1].equals(currentLine.getBranch()+ currentLine.getId()))
                    {
                        isPushEnabled = true;
                        break;
                    }
                }
                linesMap.put(currentLine, isPushEnabled);
            }
            android.util.Log.i("PUSH", "refreshingLines: new LinesMap " + linesMap.size());
            updateNotificationLines(linesMap);
        }
    }

    public void updateNotificationStops(ArrayList<Odv> stops)
    {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Type collectionType = new TypeToken<ArrayList<Odv>>()
        {
        }.getType();
        String json = (new Gson()).toJson(stops, collectionType);
        sharedPreferences.edit().putString(NOTIFICATION_STOP_LIST_PREFERENCE_KEY, json).commit();
    }

    /**
     * Clearing first makes the stored list end up matching subscribedTrips, with duplicates
     * collapsed by equality or id. Each job triggers a full rewrite of the list.
     */
    public void updateSubscribedPushTrips(ArrayList<TripMonitoringJob> subscribedTrips)
    {
        tripMonitoringJobs.clear();
        for (TripMonitoringJob tripMonitoringJob : subscribedTrips)
        {
            saveOrUpdateTripMonitoringJob(tripMonitoringJob);
        }
    }

    public ArrayList<PushProperty> getSubscribedPushLinesInfos()
    {
        Gson gson = new Gson();

        Type pushCollectionType = new TypeToken<ArrayList<PushProperty>>()
        {
        }.getType();
        String pushJson = getAppPreferences().getString(
                ProfileManager.SJP_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");
        // Returns null when nothing is stored, which is different from a stored empty list.
        if ("".equals(pushJson))
        {
            return null;
        } else
        {
            return gson.fromJson(pushJson, pushCollectionType);

        }
    }


   public ArrayList<Odv> getNotificationStops()
   {
      Gson gson = new Gson();
      Type collectionType = new TypeToken<ArrayList<Odv>>()
      {
      }.getType();
      String json = getAppPreferences().getString(NOTIFICATION_STOP_LIST_PREFERENCE_KEY,
            "");

      // Returns null when nothing is stored. addNotificationStop and the other callers turn that
      // into a new list.
      if ("".equals(json))
      {
         // An empty value was saved
         return null;
      }
      return gson.fromJson(json, collectionType);
   }

   /**
    * Given lines are kept with false instead of being removed. The remove before put swaps the
    * stored key object for the given one. If getNotificationLines returns null, nothing is
    * written.
    */
   public void removeNotificationLines(ArrayList<Line> lines)
   {
      HashMap<Line, Boolean> notificationLines = getNotificationLines();
      if (notificationLines == null)
         return;
      for (Line line : lines)
      {
         if (notificationLines.containsKey(line))
         {
            notificationLines.remove(line);
         }
         notificationLines.put(line, false);
      }
      updateNotificationLines(notificationLines);
   }

   public void removeNotificationLineIds(ArrayList<String> lines)
   {
      getNotificationLines();
   }

   public void addNotificationLines(ArrayList<Line> lines)
   {
      HashMap<Line, Boolean> notificationLines = getNotificationLines();
      // Saved lines that cannot be mapped without the global line list are not overwritten.
      if (notificationLines == null && GlobalDataManager.getInstance().getLines().isEmpty()
            && getAppPreferences().getString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "").length() > 2)
         return;
      if (notificationLines == null)
         notificationLines = new HashMap<Line, Boolean>();
      for (Line line : lines)
      {
         if (notificationLines.containsKey(line))
         {
            notificationLines.remove(line);
         }
         // Each given line is set to true. All other known lines keep the value rebuilt by
         // getNotificationLines, where missing entries are false.
         notificationLines.put(line, true);
      }
      updateNotificationLines(notificationLines);
   }

   public void addNotificationStop(Odv stop)
   {
      ArrayList<Odv> notificationStops = getNotificationStops();
      if (notificationStops == null)
         notificationStops = new ArrayList<Odv>();
      boolean addStop = true;
      // Duplicates are detected by getID equality, and the stored list is rewritten only when the
      // stop is new.
      String stopId = stop.getID();
      for (Odv stopToCheck : notificationStops)
      {
         String stopToCheckId = stopToCheck.getID();
         if (stopToCheckId.equals(stopId))
         {
            addStop = false;
            break;
         }
      }
      if (addStop)
      {
         notificationStops.add(stop);
         updateNotificationStops(notificationStops);
      }
   }

   public void addNotificationStops(ArrayList<Odv> stops)
   {
      ArrayList<Odv> notificationStops = getNotificationStops();
      if (notificationStops == null)
         notificationStops = new ArrayList<Odv>();

      // Each new stop is also checked against stops added earlier in the same call. The list is
      // rewritten even when nothing was added.
      for (Odv stop : stops)
      {
         boolean addStop = true;
         String stopId = stop.getID();
         for (Odv stopToCheck : notificationStops)
         {
            String stopToCheckId = stopToCheck.getID();
            if (stopToCheckId.equals(stopId))
            {
               addStop = false;
               break;
            }
         }
         if (addStop)
            notificationStops.add(stop);
      }

      updateNotificationStops(notificationStops);
   }

   public void removeNotificationStops(ArrayList<Odv> stops)
   {
      ArrayList<Odv> notificationStops = getNotificationStops();
      if (notificationStops == null)
         return;

      // Keeps every stored stop that is not equalsForEFA to any stop in the removal list, then
      // rewrites the list.
      ArrayList<Odv> tempOdvs = new ArrayList<Odv>();
      for (Odv stop : notificationStops)
      {
         boolean keepStop = true;
         for (Odv stopToRemove : stops)
         {
            if (stop.equalsForEFA(stopToRemove))
               keepStop = false;
         }
         if (keepStop)
            tempOdvs.add(stop);
      }

      updateNotificationStops(tempOdvs);
   }

    public void restoreSubcribedStops(ArrayList<PushProperty> properties)
    {
        for (PushProperty pushProperty : properties)
        {
            // Starts an asynchronous stop search for each property key. When a response has
            // matches, the first match is added through addNotificationStop, which skips ids
            // already stored. Aborted requests and partial updates are ignored, and additions
            // happen in the order responses arrive.
            StopFinderRequest request = new StopFinderRequest(pushProperty.getKey(), new IHttpListener()
            {
                @Override
                public void onAborted(HttpRequest caller)
                {
                }

                @Override
                public void onContentUpdate(HttpRequest caller)
                {
                }

                @Override
                public void onResponseReceived(HttpRequest caller)
                {
                    StopFinderRequest request = (StopFinderRequest) caller;
                    if ((request.getPossibleMatches() != null) && (request.getPossibleMatches().size() > 0))
                    {
                        ProfileManager.this.addNotificationStop(request.getPossibleMatches().get(0));
                    }
                }
            });
            request.start();
        }
    }


    public void restoreSubscribedTrips(ArrayList<PushProperty> properties)
    {

    }

    public void removeNotificationTrip(final TripMonitoringJob job)
    {
        // Loads the jobs from preferences first, so a removal works even before the cache has been
        // filled. The result is written with commit(), unlike the apply() used when saving.
        getTripMonitoringJobs();
        if (tripMonitoringJobs.contains(job)) {
            tripMonitoringJobs.remove(job);
        } else {
            for (TripMonitoringJob tmj : tripMonitoringJobs) {
                if (tmj.getId() != null && tmj.getId().equals(job.getId())) {
                    tripMonitoringJobs.remove(tmj);
                    break;
                }
            }
        }

        // drop disruptions and delays before saving
        for (TripMonitoringJob currentJob : tripMonitoringJobs) {
            for (TripMonitoringJourney journey : currentJob.getJourneys()) {
                journey.setDisruptions(null);
                journey.setDelays(null);
            }
        }

        SharedPreferences sharedPreferences = this.getAppPreferences();
        Type collectionType = new TypeToken<ArrayList<TripMonitoringJob>>()
        {
        }.getType();
        String json = (new Gson()).toJson(new ArrayList<TripMonitoringJob>(tripMonitoringJobs), collectionType);
        sharedPreferences.edit().putString(TRIP_MONITORING_JOBS_KEY, json).commit();
    }

    public void addOrUpdateNotificationTrip(final TripMonitoringJob job)
    {
        // Loading first makes sure the stored jobs are in the cache. Otherwise the save would
        // write a list holding only this job over the stored ones.
        getTripMonitoringJobs();
        this.saveOrUpdateTripMonitoringJob(job);
    }

    public boolean checkPlayServices()
    {
        return true;
    }
}
