/*
 * Keeps the device's EFA personalization state and talks to the profile service of the currently
 * active district. Most operations first rebuild baseUrl from AppConfig using ProfileManager's
 * active EFA key. Many also reload efaUserProfile from the PROFILE_EFA_USER preference before
 * building a service URL and, for some, a JSON body. getAllMonitoredServiceLines and checkProfile
 * run blocking HTTP GETs inside an AsyncTask with Basic authorization. Their results flow into the
 * shared monitoredServices list, the preference cache and, through monitoredServiceComparison, the
 * notification-line flags. The singleton's fields are overwritten by whichever call ran last.
 */
package com.ixvatro.efa.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EFAProfileManager {
	
	/**
	 * Sent as the Accept header on both GETs; asks the OData service for plain JSON, so each
	 * response is read as an object whose "value" array holds the rows.
	 */
	public static final String HEADER_ACCEPT = "application/json;odata=nometadata;charset=utf-8";
	
	/**
	 * Preference key whose value is the Gson-serialized EFAUserProfile written by
	 * updateEfaUserProfile.
	 */
	public static String PROFILE_EFA_USER = "PROFILE_EFA_USER";
	/**
	 * Preference key caching the last non-empty monitored-service list as Gson JSON; used when the
	 * service does not answer 200 or monitoredServices is still null.
	 */
	public static String PROFILE_EFA_MONITORED_SERVICES = "PROFILE_EFA_MONITORED_SERVICES";
	
	/**
	 * OData query for services whose Usage equals 7, the same value startMonitoringLine writes
	 * into new service bodies; the %20 sequences are URL-encoded spaces.
	 */
	public static String URL_GET_ALL_MONITORED_SERVICE_LINES = "Personalization/Data/Service?$filter=(Usage%20eq%207)";
	public static String URL_ADD_SERVICE_TO_MONITOR = "Personalization/Data/Service";
	public static String URL_PROFILE_CHECK = "Personalization/Data/Profile";
	public static String URL_INSERT_MOBIL_DEVICE = "Personalization/Data/MobileDevice";
	public static String URL_REGISTRATION = "Personalization/Registry/RegisterProfile";
	public static String URL_BATCH_ADD_SERVICE_TO_MONITOR = "Personalization/Data/$batch";
	/**
	 * Alphabet for getRandomString: ten digits plus the 26 lowercase letters, 36 characters in
	 * all.
	 */
	private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
	private EFAUserProfile efaUserProfile;
	
	/**
	 * Set only by the two- and three-argument getInstance; the first of those calls wins and later
	 * context or listener arguments are ignored.
	 */
	private static EFAProfileManager instance;
	
	public static String REQUEST_TYPE_REGISTER = "REQUEST_TYPE_REGISTER";
	public static String REQUEST_TYPE_SEND_DEVICE_TOKEN = "REQUEST_TYPE_SEND_DEVICE_TOKEN";
	public static String REGISTRATION_COMPLETED = "REGISTRATION_COMPLETED";
	
	/**
	 * Replaced wholesale by getAllMonitoredServiceLines on its background thread, or filled lazily
	 * from the preference cache by getMonitoredServices; null until one of them runs.
	 */
	protected ArrayList<EFAProfileServiceObject> monitoredServices;

	private EFAProfileListener profileListener;
	
	private final String TAG = "EFAProfileManager";
	/**
	 * Only the three-argument construction sets this, and showDebugDialog needs it to be non-null.
	 */
	Activity activity;
	Context context;
	
	public static boolean DEBUG_MODE;
	
	/**
	 * Rebuilt by each operation from the active district and always ends with "/", so the relative
	 * URL constants are appended directly.
	 */
	private String baseUrl = null;
	
	
	public interface EFAProfileListener {
		void onResponse(JSONObject response, String id);
		void onError(VolleyError error, String id);
	}
	
	public interface PushNotificationLineSelectionListener {
		
		void onResponse(boolean status, Line line);
		void onError(HttpResponse response, Line line);
	}
	/**
	 * Posts to the UI thread because dialogs must be built there, which lets background work such
	 * as the AsyncTasks here call it.
	 */
	public void showDebugDialog(final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(message).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}
	
	
	public interface VolleyResponseListener {
	}
	
	/**
	 * Returns the stored singleton, or else a new instance with null context and listener that is
	 * not stored, so repeated calls before a stateful overload runs each get a different object.
	 */
	public static EFAProfileManager getInstance() {
		return instance != null ? instance : new EFAProfileManager(null, null);
	}
	
	public static EFAProfileManager getInstance(Context context, EFAProfileListener profileListener) {
		if (instance == null) {
			instance = new EFAProfileManager(context, profileListener);
		}
		return instance;
	}
	
	public static EFAProfileManager getInstance(Activity activity, Context context, EFAProfileListener profileListener) {
		if (instance == null) {
			instance = new EFAProfileManager(activity, context, profileListener);
		}
		return instance;
	}
	
	/**
	 * Draws each character uniformly from the 36-character alphabet, so a length of 0 or less
	 * returns an empty string.
	 */
	private static String getRandomString(int lenght) {
		Random rng = new Random();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < lenght; i++) {
			sb.append(ALLOWED_CHARACTERS.charAt(rng.nextInt(ALLOWED_CHARACTERS.length())));				
		}
		
		return sb.toString();	
	}
	
	private EFAProfileManager(Activity activity, Context context, EFAProfileListener profileListener) {
		this.activity = activity;
		this.context = context;
		this.profileListener = profileListener;
	}
	
	private EFAProfileManager(Context context, EFAProfileListener profileListener) {
		this.context = context;
		this.profileListener = profileListener;
	}
	
	public void getAllMonitoredServiceLines() {
		getAllMonitoredServiceLines(null);
	}
	
	/**
	 * Loads credentials, then fetches the monitored services on a background thread. The list is
	 * parsed on a 200 response and read from the cache otherwise, then the notification lines are
	 * re-flagged. The listener gets true on that path and false on a network or protocol
	 * exception, always with a null line and on the background thread.
	 */
	public void getAllMonitoredServiceLines(final PushNotificationLineSelectionListener pushNotificationLineSelectionListener) {
		// efaUserProfile is refreshed from preferences here because its base64Authentication is
		// the Authorization header sent below.
		String pref = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
		if(pref == null) {
			efaUserProfile = EFAUserProfile.create();
		} else {
			efaUserProfile = EFAUserProfile.create(pref);
		}
		String districtId = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(districtId).EFAProfile_BaseUrl + "/";
		
		final String url = baseUrl + URL_GET_ALL_MONITORED_SERVICE_LINES;

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet(url);
				getRequest.addHeader("Accept", HEADER_ACCEPT);
				getRequest.addHeader("Authorization",
						efaUserProfile.base64Authentication);

				try {
					HttpResponse httpResponse = httpClient.execute(getRequest);
					String response = null;
					// Only status 200 is parsed; any other status falls through to the cached
					// copy, so the UI can still mark lines when the service is unreachable.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						response = EntityUtils.toString(httpResponse.getEntity());
						JsonParser parser = new JsonParser();
						JsonElement element = parser.parse(response);

						if (element != null) {
							JsonObject jsonObject = element.getAsJsonObject();
							JsonArray jsonArray = jsonObject.getAsJsonArray("value");
							// Replaces rather than merges, so services removed on the server
							// disappear locally.
							monitoredServices = new ArrayList<EFAProfileServiceObject>();
							
							for (JsonElement v : jsonArray) {
								JsonObject obj = v.getAsJsonObject();
								EFAProfileServiceObject serviceObject = EFAProfileServiceObject.create();
								// Every row must carry ID, ProfileID, Usage and ServiceID;
								// ServiceID is what monitoredServiceComparison matches against
								// line ids.
								serviceObject.efaId = obj.get("ID").getAsInt();
								serviceObject.profileId = obj.get("ProfileID")
										.getAsInt();
								serviceObject.usage = obj.get("Usage").getAsInt();
								serviceObject.serviceId = obj.get("ServiceID")
										.getAsString();

								monitoredServices.add(serviceObject);
							}
							
							// A non-empty result refreshes the cache; an empty one removes the
							// key, so getMonitoredServices will not restore stale entries later.
							if(monitoredServices.size() > 0) {
								String jsonMonitoredServices = new Gson().toJson(monitoredServices);
								ProfileManager.getInstance().setAppPreference(PROFILE_EFA_MONITORED_SERVICES, jsonMonitoredServices);
							} else {
								ProfileManager.getInstance().removeAppPreference(PROFILE_EFA_MONITORED_SERVICES);
							}
						}
						
						Log.i("KA", "GetAllmonited Returned");
					} else {
						String jsonMonitoredServices = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
						if(jsonMonitoredServices != null) {
							Gson gson = new Gson();
							Type type = new TypeToken<ArrayList<EFAProfileServiceObject>>(){}.getType();
							monitoredServices = gson.fromJson(jsonMonitoredServices, type);
						} else {
							// Falls back to an empty list rather than null, so the comparison
							// below clears every line flag.
							monitoredServices = new ArrayList<EFAProfileServiceObject>();
						}
						Log.i("KA", "GetAllmonitored didnt return");
					}
					
					
					// Runs after both branches so the notification-line flags always reflect
					// whichever list was just loaded.
					monitoredServiceComparison();
					
					if(pushNotificationLineSelectionListener != null) {
						pushNotificationLineSelectionListener.onResponse(true, null);
					}
					
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if(pushNotificationLineSelectionListener != null) {
						pushNotificationLineSelectionListener.onResponse(false, null);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(pushNotificationLineSelectionListener != null) {
						pushNotificationLineSelectionListener.onResponse(false, null);
					}
				} finally {
					// In finally so each call's own client releases its connections whether or not
					// the request succeeded.
					httpClient.getConnectionManager().shutdown();
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Builds an HTTP Basic header from "login:pass" using the URL-safe Base64 alphabet without
	 * line breaks; for login "ab" and pass "ab" the source "ab:ab" becomes "Basic YWI6YWI=".
	 */
	private String getB64Auth (String login, String pass) {
	    String source=login+":"+pass;
	    String ret="Basic "+Base64.encodeToString(source.getBytes(),Base64.URL_SAFE|Base64.NO_WRAP);
	    return ret;
	}
	
	
	/**
	 * Lazily restores the list from the cache; still returns null when nothing was ever cached and
	 * no fetch has run.
	 */
	public ArrayList<EFAProfileServiceObject> getMonitoredServices() {
		if(monitoredServices == null) {
			String jsonMonitoredServices = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
			if(jsonMonitoredServices != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<EFAProfileServiceObject>>(){}.getType();
				monitoredServices = gson.fromJson(jsonMonitoredServices, type);
			}
		}
		
		return monitoredServices;
	}
	
	
	/**
	 * Sets every notification line to false, then to true where a service's ServiceID equals net +
	 * ":" + branch + id, ignoring case. For net "abc", branch "1" and id "23" the key is
	 * "abc:123". Only existing keys are updated during iteration, so the map's structure does not
	 * change while it is being walked.
	 */
	protected void monitoredServiceComparison() {
		HashMap<Line, Boolean> lines = ProfileManager.getInstance().getNotificationLines();
		
		if(lines != null) {
			for(Line line : lines.keySet()) {
				lines.put(line, false);
			}
			
			if(monitoredServices != null) {
				for(EFAProfileServiceObject serviceObject : monitoredServices) {
					for(Line line : lines.keySet()) {
						String lineId = line.getNet() + ":" + line.getBranch() + line.getId();
						
						if(serviceObject.serviceId.equalsIgnoreCase(lineId)) {
							lines.put(line, true);
						}
					}
				}
			}
			
			// Writes the whole re-flagged map back, so lines without a matching service are stored
			// as unmonitored.
			ProfileManager.getInstance().updateNotificationLines(lines);
		}
	} 
	
	/**
	 * Reads efaUserProfile.deviceToken without reloading, so an earlier call must already have
	 * loaded or registered the profile.
	 */
	public void sendRegistrationIdToBackend() {
		String districtId = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(districtId).EFAProfile_BaseUrl + "/";
		final String url = baseUrl + URL_INSERT_MOBIL_DEVICE;

		JSONObject obj = new JSONObject();
		try {
			obj.put("OsType", "256");
			obj.put("PushReference", efaUserProfile.deviceToken);
			obj.put("SmsNotification", "f");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the service body keyed by the same net:branch+id form used in
	 * monitoredServiceComparison; a null description or name is sent as "".
	 */
	public void startMonitoringLine(Line line, PushNotificationLineSelectionListener listener) {
		String districtId = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(districtId).EFAProfile_BaseUrl + "/";
		final String url = baseUrl + URL_ADD_SERVICE_TO_MONITOR;
		
		String id = line.getNet() + ":" + line.getBranch() + line.getId();
		String description = line.getDescription() != null ? line.getDescription() : "";
		String name = line.getName() != null ? line.getName() : "";
		JSONObject obj = new JSONObject();
		try {
			// accumulate on a fresh key behaves like put, so each field holds a single value.
			obj.accumulate("ServiceID", id);
			obj.accumulate("Description", description);
			obj.accumulate("Name", name);
			obj.accumulate("Usage", "7");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the service whose ServiceID matches the line and appends its efaId in OData key
	 * form. For efaId 42 the URL ends in "Service(42)". If several entries match, the last one
	 * wins. With no match the id stays "" and the URL is the bare collection.
	 */
	public void stopMonitoringLine(Line line, PushNotificationLineSelectionListener listener) {
		String id = "";
		
		ArrayList<EFAProfileServiceObject> services = getMonitoredServices();
		for(EFAProfileServiceObject obj : services != null ? services : new ArrayList<EFAProfileServiceObject>()) {
			String fullId = line.getNet() + ":" + line.getBranch() + line.getId();
			if(obj.serviceId.equalsIgnoreCase(fullId)) {
				id = "(" + obj.efaId + ")";
			}
		}
		String districtId = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(districtId).EFAProfile_BaseUrl + "/";
		final String url = baseUrl + URL_ADD_SERVICE_TO_MONITOR + id;
		Log.i(TAG, "Delete Url: " + url);
	}
	
	/**
	 * profileMap must be non-empty because get(0) throws on an empty list; only the first profile
	 * ID is used to build the Profile(ID) URL.
	 */
	public void deleteProfile(final ArrayList<Integer> profileMap) {
		Integer profileId = profileMap.get(0);
		

		final String androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String pref = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
		 
		if(pref == null) {
			efaUserProfile = EFAUserProfile.create();
		} else {
			efaUserProfile = EFAUserProfile.create(pref);
		}
		
		String districtId = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(districtId).EFAProfile_BaseUrl + "/";
		
		final String url = baseUrl + URL_PROFILE_CHECK + "(" + profileId + ")";
	}
	
	/**
	 * Builds the default body for a new profile: German language, empty layout and notifications
	 * off.
	 */
	protected void createNewProfileForUser() {
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String districtId = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(districtId).EFAProfile_BaseUrl + "/";
		final String url = baseUrl + URL_PROFILE_CHECK;
		
		
		JSONObject obj = new JSONObject();
		try {
			obj.accumulate("Language", "de");
			obj.accumulate("Layout", "");
			obj.accumulate("Notification", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Targets the profile by efaUserProfile.profileId, which stays at its default of -1 unless the
	 * stored profile JSON carried an ID.
	 */
	public void enableDisableNotification(boolean enable, EFAProfileListener listener) {
		String pref = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
		if(pref == null) {
			efaUserProfile = EFAUserProfile.create();
		} else {
			efaUserProfile = EFAUserProfile.create(pref);
		}
		
		String districtId = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(districtId).EFAProfile_BaseUrl + "/";
		final String url = baseUrl + URL_PROFILE_CHECK + "(" + this.efaUserProfile.profileId + ")";
		
	
		JSONObject obj = new JSONObject();
		try {
			if(enable) {
				obj.accumulate("Notification", 1);
			}else {
				obj.accumulate("Notification", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/*****
	 * 
	 * CHECK IF A PROFILE EXISTS BASED ON ANDROID DEVICE ID
	 * 
	 *****/
	
	public void checkProfile(final boolean delete) {
		// ANDROID_ID is read on the calling thread; the Authorization header below uses it as both
		// login and password.
		final String androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String pref = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
		if(pref == null) {
			efaUserProfile = EFAUserProfile.create();
		} else {
			efaUserProfile = EFAUserProfile.create(pref);
		}
		String districtId = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(districtId).EFAProfile_BaseUrl + "/";
		final String url = baseUrl + URL_PROFILE_CHECK;
		
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet(url);
				getRequest.addHeader("Accept", HEADER_ACCEPT);
				getRequest.addHeader("Authorization",
														getB64Auth(androidDeviceId, androidDeviceId));

				try {
					HttpResponse httpResponse = httpClient.execute(getRequest);
					String response = null;
					// On 200 the rows' IDs are collected: a non-empty list is deleted only when
					// delete is set, and an empty list triggers profile creation. On any other
					// status with delete set, the device registers again.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						response = EntityUtils.toString(httpResponse.getEntity());
						JsonParser parser = new JsonParser();
						JsonElement element = parser.parse(response);

						if (element != null) {
							JsonObject jsonObject = element.getAsJsonObject();
							JsonArray jsonArray = jsonObject.getAsJsonArray("value");
							
							ArrayList<Integer> profileMap = new ArrayList<Integer>();
							
							
							for (JsonElement v : jsonArray) {
								JsonObject obj = v.getAsJsonObject();
								profileMap.add(obj.get("ID").getAsInt());
							}
							
							
							if(!profileMap.isEmpty()) {
								if(delete) {
									deleteProfile(profileMap);
								}
							} else {
								// Called on the AsyncTask thread, so createNewProfileForUser and
								// deleteProfile run off the main thread here.
								createNewProfileForUser();
							}
						}
					} else {
						if(delete) {
							// Passes the regId field, which is "" unless a caller assigned a push
							// token to it first.
							register(EFAProfileManager.this.regId);
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				return null;
			}
		}.execute();
		
	}
	
	
	/**
	 * Public so callers can store the push token that checkProfile hands to register on its
	 * non-200 path.
	 */
	public String regId = "";
	
	/**
	 * Loads the stored profile and applies the push token and credentials before building the
	 * body. This order is needed because Username and Password are read from efaUserProfile after
	 * updateEfaUserProfile has set them.
	 */
	public void register(String pushToken) {
		String pref = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
		if(pref == null) {
			efaUserProfile = EFAUserProfile.create();
		} else {
			efaUserProfile = EFAUserProfile.create(pref);
		}
		
		String districtId = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(districtId).EFAProfile_BaseUrl + "/";
		final String url = baseUrl + URL_REGISTRATION;
	
		updateEfaUserProfile(pushToken);
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("Username", this.efaUserProfile.username);
			obj.put("Password", this.efaUserProfile.password);
			obj.put("Language", "de");
			obj.put("Layout", "");
			obj.put("Emails", JSONObject.NULL);
			obj.put("Devices", JSONObject.NULL);
			obj.put("TimeWindows", JSONObject.NULL);
			obj.put("Notification", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void synchronize(PushNotificationLineSelectionListener listener) {
		// Nothing happens when no notification lines exist, so the completion flag is only cleared
		// when a fetch will actually run.
		if(ProfileManager.getInstance().getNotificationLines() != null) { // Sync already created lines
			ProfileManager.getInstance().monitoredLinesSynchIsCompleted = false;
			
			getAllMonitoredServiceLines(listener);
		}
	}
	
	/**
	 * Sets the token, both credentials and the derived Basic header, then persists the profile so
	 * later reloads from PROFILE_EFA_USER see the same values.
	 */
	private void updateEfaUserProfile(String pushToken) {
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		efaUserProfile.deviceToken = pushToken;
		efaUserProfile.username = android_id;
		efaUserProfile.password = android_id;
		efaUserProfile.base64Authentication = getB64Auth(efaUserProfile.username, efaUserProfile.password);
		
		ProfileManager.getInstance().setAppPreference(PROFILE_EFA_USER, efaUserProfile.serialize());
		
		// The username doubles as the password, so it is not written to the log
		Log.i(TAG, "Username updated"); 
	}
	
	public void batchSelectedLines(HashMap<Line, Integer> changedLines, PushNotificationLineSelectionListener listener) {
	}
}
