/*
 * Hosts the app's main screen as a tab container, where each tab pairs an inflated content layout
 * with an optional controller that receives the pause, resume, menu, key and touch calls this
 * activity forwards. onCreate sets the language, layout direction and shared singletons before
 * calling the superclass, then setupUI registers the tabs through addTab, and the start tab is
 * taken from saved state, a stored preference or the first position. Data shared between tabs,
 * such as the selected point, trips, departures and the chosen date and mode, lives in the global
 * data store under string keys. The dialogs read and write those keys and then resume the current
 * tab. Info-bar messages (welcome page, message of the day, analytics opt-in) are queued at the
 * end of onCreate, once the information bar controller exists.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.ui.controllers.InformationBarController;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.NotificationButton;
import com.ixvatro.common.ui.views.TimePickerDialog;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.NavigationIntentManager;
import com.ixvatro.efa.nfc.AbstractNfcManager;
import com.ixvatro.efa.nfc.NfcManagerFactory;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;
import com.ixvatro.efa.social.disruptions.messages.RegisterUserIdMessage;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.template.tabs.DepartureBoard;
import com.ixvatro.template.tabs.DisruptionScreen2;
import com.ixvatro.template.tabs.Map;
import com.ixvatro.template.tabs.TripScreen;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends MdvTabActivity implements TabHost.TabContentFactory
{
	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog. The point and disclaimer dialogs
	 * call removeDialog when cancelled, so the next request for those ids builds them again from
	 * the current global values.
	 */
	public static final int DATE_PICKER_DIALOG_ID = 2;
	public static final int USE_ODV_AS_DIALOG_ID = 4;
	public static final int OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID = 7;
	public static final int TIME_PICKER_DIALOG_ID = 1;

	/**
	 * Options menu item ids. Additional screens take consecutive ids from
	 * MENU_ITEM_ADDITIONAL_SCREEN upward, one per configured entry, and onOptionsItemSelected
	 * subtracts this base again to find the entry. For example, id 106 maps back to entry 2.
	 */
	protected static final int MENU_ITEM_ADDITIONAL_SCREEN = 104;
	protected static final int MENU_ITEM_HELP = 101;
	protected static final int MENU_ITEM_INFO = 102;
	protected static final int MENU_ITEM_SETTINGS = 103;
	protected static final int MENU_ITEM_TICKETS = 200;

	/**
	 * Checks whether the APK is built with the debuggable flag.
	 */
	public static boolean isDebugMode(Activity context)
	{
		// Stays null if the lookup throws, so a failed lookup reports a non-debug build.
		PackageInfo pinfo = null;
		try
		{
			PackageManager pm = context.getPackageManager();
			pinfo = pm.getPackageInfo(context.getApplication().getPackageName(), 16384);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (pinfo == null)
		{
			return false;
		}

		// Only the debuggable bit of the application flags decides the result.
		return ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	/** broadcast receiver to handle the MEDIA_MOUNTED intends.* */
	private final BroadcastReceiver sdInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any exception here, for example from a mount intent without extras, is swallowed,
			// and the storage flag keeps its previous value.
			try
			{
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
				{
					// A mount reported as read-only counts as no usable external storage. A
					// writable mount marks storage present.
					boolean ro = intent.getExtras().getBoolean("read-only");
					ExternalStorageManager.getInstance().setExternalStoragePresent(!ro);
				}
				else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
				{
					ExternalStorageManager.getInstance().setExternalStoragePresent(false);
				}
			}
			catch (Exception e)
			{
			}
		}
	};

	// is set by addTab, used in createTabContent
	private final HashMap<String, ViewGroup> contentViews = new HashMap<String, ViewGroup>();
	/**
	 * Tab button that also shows the disruption count. setupUI takes it from the fifth tab button
	 * and hands it to the disruptions screen.
	 */
	protected NotificationButton disruptionCounter;
	/**
	 * Disruptions tab controller. It is also added as a main loop listener in onResume and removed
	 * in onPause.
	 */
	protected DisruptionScreen2 disruptions;
	protected InformationBarController informationBarController;
	/**
	 * When true, onPause leaves the main loop running instead of stopping it.
	 */
	protected boolean isServiceRunning = false;
	/**
	 * Layout passed to setContentView in onCreate. A subclass must set it before onCreate runs for
	 * a change to take effect.
	 */
	protected int mainLayoutID = R.layout.companion2_main;
	/**
	 * Created lazily in onResume, and only in exact positioning mode. onPause passes it to
	 * removeLocationListener.
	 */
	private GlobalDataManager.CurrentOdvListener currentOdvListener;
	/**
	 * Backgrounds for the selected and unselected tab buttons. They are loaded in onCreate before
	 * showTab first applies them.
	 */
	private Drawable selected;
	private Drawable unselected;

	/**
	 * How many launches per app version show the welcome page. It is compared with a stored
	 * counter in showWelcomeScreen.
	 */
	private int showWelcomeScreenXTimes = 1;
	/**
	 * tabButtons and tags are parallel lists. Position i holds the button and tag of the tab added
	 * by the i-th addTab call, which is also its TabHost index.
	 */
	private final ArrayList<Button> tabButtons = new ArrayList<Button>();
	/**
	 * Controllers keyed by tag. A tab added with a null controller has no entry, so lookups for it
	 * return null.
	 */
	private final HashMap<String, TabableActivity> tabController = new HashMap<String, TabableActivity>();
	/**
	 * Each tag shown by showTab is appended and the whole list is logged, so the list grows for as
	 * long as the activity lives.
	 */
	private final ArrayList<String> tabHistory = new ArrayList<String>(); // debug
																			// only
	private final ArrayList<String> tags = new ArrayList<String>();
	/**
	 * Comes from the factory and can be null; onResume checks for null before using it.
	 */
	private AbstractNfcManager nfcManager;
	/**
	 * Reads the launching intent's URI in onResume to decide whether to jump straight to a tab.
	 */
	private NavigationIntentManager navigationIntentManager;

	/**
	 * Adds a new tab to the layout
	 * 
	 * @param id
	 *            view id of the button to enable switching the tab
	 * @param tag
	 *            name used as identifier
	 * @param layout
	 *            xml layout resource that keeps the view of the tab
	 * @param controller
	 *            Activity used to handle the tab
	 * @param eagerCreation
	 *            create tab directly instead of waiting until it is shown to
	 *            the user
	 */
	protected void addTab(final int id, final String tag, int layout, final TabableActivity controller,
			boolean eagerCreation)
	{
		{
			// Each call reads the package version name again and stores it under the global key
			// Version. onCreate later reads that key for the welcome page and for the analytics
			// prompt key. A lookup failure is only printed.
			PackageManager manager = getPackageManager();
			PackageInfo info;
			try
			{

				info = manager.getPackageInfo(this.getPackageName(), 0);
				String version = info.versionName;
				GlobalDataManager.getInstance().saveGlobalValue("Version", version);
			}
			catch (Exception e)
			{
				// NameNotFoundException
				e.printStackTrace();
			}
		}

		// The tab layout is inflated into a wrapper stored by tag, so createTabContent can later
		// hand this same view to the TabHost.
		final LinearLayout content = new LinearLayout(getApplicationContext());
		getLayoutInflater().inflate(layout, content);
		contentViews.put(tag, content);
		// Taken before the button is appended, so it equals this tab's position in tabButtons,
		// tags and the TabHost. For example, the third call gets index 2, and clicking its button
		// calls showTab(2).
		final int index = tabButtons.size();
		// The button id is looked up in the current content view, so setContentView must run
		// before addTab.
		Button button = (Button) findViewById(id);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showTab(index);
			}
		});
		tabButtons.add(button);
		if (controller != null)
		{
			tabController.put(tag, controller);
		}
		tags.add(tag);

		// setContent(this) makes the TabHost call createTabContent with this tag, which is why the
		// tag is put into contentViews above first.
		getTabHost().addTab(getTabHost().newTabSpec(tag).setIndicator(tag).setContent(this));

		// Eager creation calls the controller right away, so it must be non-null in that case.
		// Other tabs are created by showTab the first time they are displayed.
		if (eagerCreation)
		{
			controller.onCreateAsTab(this, content, null);
		}
	}

	/**
	 * Builds the analytics opt-in prompt: a message plus Yes and No buttons of equal weight. Each
	 * button stores the choice as the GoogleAnalytics.Enabled preference and removes this view
	 * from the information bar.
	 */
	private LinearLayout createGAView()
	{
		final LinearLayout notification = new LinearLayout(getApplicationContext());
		notification.setOrientation(LinearLayout.VERTICAL);
		TextView textViewRecommendation = new TextView(getApplicationContext());
		textViewRecommendation.setText(I18n.get("PleaseEnableGoogleAnalytics"));
		textViewRecommendation.setTextColor(Color.WHITE);
		textViewRecommendation.setTextSize(16);
		textViewRecommendation.setPadding(20, 20, 20, 20);
		notification.addView(textViewRecommendation);

		LinearLayout ll = new LinearLayout(getApplicationContext());
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		Button yesButton = new Button(getApplicationContext());
		yesButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 0.5f));
		yesButton.setText(I18n.get("Yes"));
		yesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tracking starts only if it is not already running and a non-empty tracking id is
				// configured. The acceptance event is then sent.
				ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "true");
				String googleAnalyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
				if (!StateManager.getInstance().isGoogleAnalyticsRunning()
						&& googleAnalyticsUA != null
						&& googleAnalyticsUA.length() > 0)
				{
					StateManager.getInstance().startGoogleAnalytics(googleAnalyticsUA, MainActivity.this.getApplication());
				}
				StateManager.getInstance().trackEvent("GoogleAnalytics", "Accepted", null, 1);
				// hide notification
				informationBarController.removeMessage(notification);
			}
		});
		ll.addView(yesButton);

		Button noButton = new Button(getApplicationContext());
		noButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 0.5f));
		noButton.setText(I18n.get("No"));
		noButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Declining starts tracking with the configured id, sends the decline event, stops
				// tracking and stores false, in that order. The start here has none of the id
				// checks used by the Yes button.
				String googleAnalyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
				StateManager.getInstance().startGoogleAnalytics(googleAnalyticsUA, MainActivity.this.getApplication());
				StateManager.getInstance().trackEvent("GoogleAnalytics", "Declined", null, 1);
				StateManager.getInstance().stopGoogleAnalytics();
				ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "false");
				// hide notification
				informationBarController.removeMessage(notification);
			}
		});
		ll.addView(noButton);

		notification.addView(ll);

		return notification;
	}

	@Override
	public View createTabContent(String tag)
	{
		// Returns the wrapper built in addTab; a tag that was never added gives null.
		return contentViews.get(tag);
	}

	protected TabableActivity getCurrentTab()
	{
		// Maps the TabHost index to a tag through tags, then to its controller. It depends on tags
		// matching the TabHost order built by addTab, and returns null for a tab added without a
		// controller.
		int currentIndex = getTabHost().getCurrentTab();
		String currentTag = tags.get(currentIndex);

		return tabController.get(currentTag);
	}

	public NotificationButton getDisruptionCounter()
	{
		return disruptionCounter;
	}

	public InformationBarController getInformationBarController()
	{
		return informationBarController;
	}

	public AbstractNfcManager getNfcManager()
	{
		return nfcManager;
	}

	public int getShowWelcomeScreenXTimes()
	{
		return showWelcomeScreenXTimes;
	}

	/**
	 * Registers a new user id with the disruptions server, but only when a base URL is configured
	 * and the profile has no id yet. The generated id is kept as a tentative global value and
	 * copied into the profile only when the server answers with error code 0. A failed or aborted
	 * request leaves the profile empty, so the next call generates a new id and tries again.
	 */
	public static void initMobileCommunity()
	{
		// generate MobileCommunityID
		String baseURL = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl;
		if (baseURL != null)
		{
			String myId = ProfileManager.getInstance().getMobileCommunityID();
			if (myId == null)
			{
				final String id = SocialUtils.generateUserId();

				// The response callback reads this tentative id back from the global store, not
				// from the local variable.
				GlobalDataManager.getInstance().saveGlobalValue("TentativeMobileCommunityID", id);
				// register with server URL/registerUserId
				try
				{
					JSONObject request = RegisterUserIdMessage.createJson(id);
					byte[] postData = request.toString().getBytes();
					// Posts the JSON body to the base URL plus /registerUserId. An abort only logs
					// the return code, and content updates are ignored.
					HttpPostRequest.request(baseURL + "/registerUserId", postData, null, new IHttpListener()
					{
						@Override
						public void onAborted(HttpRequest request)
						{
							Log.e("MobileCommunity", "Registering aborted: " + request.getReturnCode());
						}

						@Override
						public void onResponseReceived(HttpRequest request)
						{
							try
							{
								RegisterUserIdResponse response = RegisterUserIdMessage.parseResponse((request.getInputStream()));
								if (response.getErrorCode() == 0)
								{
									String tentativeId = (String) GlobalDataManager.getInstance().getGlobalValue(
											"TentativeMobileCommunityID");
									// successfully registered -> store in profile
									ProfileManager.getInstance().setMobileCommunityID(tentativeId);
								}
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}

						@Override
						public void onContentUpdate(HttpRequest request)
						{
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isServiceRunning()
	{
		return isServiceRunning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Debuggable builds lower the logger level to 0.
		if (isDebugMode(this))
		{
			MDVLogger.LOG_LEVEL = 0;
		}

		// Right-to-left layout is used only when the config allows it and the device locale
		// language is Arabic. Otherwise the flag is set back to false, so a value left on the
		// shared config does not carry over.
		if (AppConfig.getInstance().Layout_Allow_RTL
				&& getResources().getConfiguration().locale.getLanguage().equals("ar"))
		{
			AppConfig.getInstance().Layout_RTL = true;
		}
		else
		{
			AppConfig.getInstance().Layout_RTL = false;
		}

		// important: first, stuff that needs the context...
		ImageHelper.PACKAGE = this.getApplication().getPackageName();

		// The client language comes from a string resource, not from the device locale. It feeds
		// I18n, date formatting and the per-language config lookups for menus and the message of
		// the day.
		String language = getResources().getString(R.string.client_language);

		/* Initialize */
		I18n.setLanguage(language);
		// A window feature must be requested before setContentView, which is called further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(AppConfig.getInstance().RemoteConfig != null)
			AppConfig.getInstance().loadRemoteConfig(AppConfig.getInstance().RemoteConfig);

		DateTimeHelper.language = language;

		// The shared context, profile and storage singletons are set up before
		// initMobileCommunity, which reads the profile, and before super.onCreate.
		ContextProvider.getInstance().setContext(this.getApplicationContext());
		ProfileManager.getInstance(this.getApplicationContext());
		ProfileManager.getInstance().init();
		ExternalStorageManager.getInstance().init(this.getApplicationContext());
		initMobileCommunity();
		nfcManager = NfcManagerFactory.getNfcManager(this);
		navigationIntentManager = new NavigationIntentManager();

		// setContentView must come before setActionBar and setupUI, because both look up views by
		// id.
		super.onCreate(savedInstanceState);
		setContentView(mainLayoutID);

		// Loaded here because showTab, first reached a few steps below, applies them to every tab
		// button.
		selected = getApplicationContext().getResources().getDrawable(R.drawable.selected);
		unselected = getApplicationContext().getResources().getDrawable(R.drawable.unselected);

		View root = findViewById(R.id.main_root);
		setActionBar(new ActionBarController(root, R.id.action_bar_icon, R.id.action_bar_title_text,
				R.id.action_bar_action_container));

		StateManager.getInstance().load(this.getApplicationContext());

		// Searches default to departure time; the time picker dialog can switch this to arr.
		GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");

		setupUI();

		// Analytics starts at launch only after an opt-in stored as the exact string true and with
		// a non-empty tracking id.
		String enableGA = ProfileManager.getInstance().getAppPreference("GoogleAnalytics.Enabled");
		if (enableGA != null && enableGA.equals("true"))
		{
			String googleAnalyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
			if (googleAnalyticsUA != null && googleAnalyticsUA.length() > 0)
			{
				StateManager.getInstance().startGoogleAnalytics(googleAnalyticsUA, this.getApplication());
			}
		}

		// On a fresh start, the tab stored as LastMajorTab is reopened, or the first tab if none
		// is stored. On a restart, saved trips and departures go back into the global store before
		// the saved tab is shown, so that tab can find them when it resumes.
		if (savedInstanceState == null)
		{
			String lastMajorTab = ProfileManager.getInstance().getAppPreference("LastMajorTab");
			if (lastMajorTab == null)
			{
				showDefaultTab();
			}
			else
			{
				showTab(lastMajorTab);
			}

		}
		else
		{
			ArrayList<Trip> savedTrips = (ArrayList<Trip>) savedInstanceState.getSerializable("Trips");
			GlobalDataManager.getInstance().saveGlobalValue("Trips", savedTrips);

			ArrayList savedDepartures = (ArrayList) savedInstanceState.getSerializable("Departures");
			GlobalDataManager.getInstance().saveGlobalValue("Departures", savedDepartures);

			String currentTab = savedInstanceState.getString("currentTab");
			if (currentTab != null)
			{
				showTab(currentTab);
			}
			else
			{
				showDefaultTab();
			}
		}

		// load map config
		String newConfig = AppConfig.getInstance().Map_Layer1_ConfigFile;
		// The tile cache is cleared only when a previously stored config file name differs from
		// the current one. A first run with nothing stored keeps the cache. newConfig is
		// dereferenced here whenever a stored value exists.
		String oldConfig = ProfileManager.getInstance(this.getApplicationContext()).getAppPreference(
				"Map.Tiles.LastConfigFile");
		if (oldConfig != null && !newConfig.equals(oldConfig))
		{
			TileManager.clearMapTileCache();
		}
		ProfileManager.getInstance().setAppPreference("Map.Tiles.LastConfigFile", newConfig);

		// Loading starts at once, and the loader object is published under Map.Layer1.Config in
		// the global store.
		MapConfiguration configLoader = new MapConfiguration(newConfig, null);
		configLoader.startLoading(this.getApplicationContext());
		GlobalDataManager.getInstance().saveGlobalValue("Map.Layer1.Config", configLoader);

		// Version was stored by addTab during setupUI. If the package lookup failed it is null,
		// and the resulting exception is caught inside showWelcomeScreen.
		String version = (String) GlobalDataManager.getInstance().getGlobalValue("Version");
		showWelcomeScreen(version);

		showMessageOfTheDay();

		// show GA opt in prompt once per version
		if (AppConfig.getInstance().GoogleAnalytics_UA != null
				&& (enableGA == null || !enableGA.equals("true")))
		{
			// The prompt is shown once per version because the key embeds the version; for
			// example, version 3.1.0 gives EnableGA_3.1.0_Shown. The key is set right after the
			// prompt is queued.
			String key = "EnableGA_" + version + "_Shown";
			String shown = ProfileManager.getInstance().getAppPreference(key);
			if (shown == null)
			{
				getInformationBarController().addMessage(createGAView());
				ProfileManager.getInstance().setAppPreference(key, "true");
			}
		}

		// register for SD card mount and unmount events
		try
		{
			// The file data scheme is added because the media broadcasts carry data, and a filter
			// without a scheme would not match them. A failed registration is ignored here and
			// again at unregistration in onDestroy.
			IntentFilter iF = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iF.addDataScheme("file");
			this.registerReceiver(sdInfoReceiver, iF);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Each dialog built here is reused for later requests with the same id, and
		// onPrepareDialog refreshes it every time it opens. Returning null for the point and
		// disclaimer ids happens when their preconditions are not met.
		switch (id)
		{
			case TIME_PICKER_DIALOG_ID:
				// The global date is a time in milliseconds. A null value is passed on to the
				// dialog unchanged when no date has been chosen yet.
				StateManager.getInstance().changeToState("TimePicker");

				Calendar cal = Calendar.getInstance();
				Long globalDate = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
				if (globalDate != null)
				{
					cal.setTimeInMillis(globalDate);
				}
				// A stored DateTimeSupressDepArr of true builds the dialog without the
				// departure/arrival choice. An absent key counts as false.
				boolean hideDepArr = false;
				if (GlobalDataManager.getInstance().hasGlobalValue("DateTimeSupressDepArr"))
				{
					hideDepArr = (Boolean) GlobalDataManager.getInstance()
							.getGlobalValue("DateTimeSupressDepArr");
				}
				TimePickerDialog dialog;
				if (hideDepArr)
				{
					dialog = new TimePickerDialog(this, globalDate);
				}
				else
				{
					// Only the exact value arr selects arrival; null or any other value means
					// departure.
					String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
					boolean isArrival = false;
					if (depOrArr != null)
					{
						if (depOrArr.equals("arr"))
						{
							isArrival = true;
						}
					}
					dialog = new TimePickerDialog(this, globalDate, isArrival);
				}
				// The chosen mode and time are written to the global store, then the current tab
				// is resumed so it reloads with them.
				dialog.setListener(new TimePickerDialog.TimePickerDialogListener()
				{
					@Override
					public void onTimePickerDialogTimeSelected(Long newDate, boolean isArrival)
					{
						if (isArrival)
						{
							GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
						}
						else
						{
							GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
						}
						GlobalDataManager.getInstance().saveGlobalValue("DateTime", newDate);

						getCurrentTab().onResume();
					}
				});
				return dialog;

			case USE_ODV_AS_DIALOG_ID:
				// Without a selected point, no dialog is built and the method falls through to
				// return null.
				final Odv activeOdv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
				if (activeOdv != null)
				{
					// The click handler compares against these positions, 0 to 3, so the order of
					// this array matters.
					CharSequence[] list = { I18n.get("UseAsDeparturePoint"), I18n.get("UseAsOrigin"),
							I18n.get("UseAsDestination"), I18n.get("Close") };
					// Title: the point's name unless it equals the unknown-point placeholder. In
					// that case a non-empty place name that also differs from the placeholder is
					// used, otherwise the placeholder itself.
					String title = ContextProvider.getInstance().getContext().getString(R.string.unknown_point);
					if (!activeOdv.getName().equals(title))
					{
						title = activeOdv.getName();
					}
					else if (activeOdv.getPlaceName() != null
							&& activeOdv.getPlaceName().length() > 0
							&& !activeOdv.getPlaceName().equals(title))
					{
						title = activeOdv.getPlaceName();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(title);
					builder.setItems(list, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int item)
						{
							// The selection is read again at click time rather than using
							// activeOdv, because the dialog instance is kept and reused for later
							// points.
							final Odv selectedOdv = (Odv) GlobalDataManager.getInstance()
									.getGlobalValue("SelectedOdv");
							// 0 sets the origin and opens departures. 1 sets the origin and opens
							// trips only if a destination exists. 2 sets the destination and opens
							// trips when there is an origin, or a current position whose
							// coordinates are both not -1. In the remaining cases the current tab
							// is shown again, which pauses and resumes it. Each choice also
							// updates the profile's recent points.
							if (item == 0)
							{
								GlobalDataManager.getInstance().saveGlobalValue("Origin", selectedOdv);
								ProfileManager.getInstance().updateLastOdv(selectedOdv);
								showTab("departures");
							}
							else if (item == 1)
							{
								GlobalDataManager.getInstance().saveGlobalValue("Origin", selectedOdv);
								ProfileManager.getInstance().updateLastOdv(selectedOdv);
								if (GlobalDataManager.getInstance().getGlobalValue("Destination") != null)
								{
									showTab("trips");
								}
								else
								{
									showTab(getTabHost().getCurrentTab()); // refresh current tab
								}
							}
							else if (item == 2)
							{
								GlobalDataManager.getInstance().saveGlobalValue("Destination", selectedOdv);
								ProfileManager.getInstance().updateLastOdv(selectedOdv);
								// if there is no fixed origin and the current
								// position is not valid, stay on screen
								if (GlobalDataManager.getInstance().getGlobalValue("Origin") != null
										|| (GlobalDataManager.getInstance().getCurrentOdv().getCoordX() != -1 && GlobalDataManager
												.getInstance().getCurrentOdv().getCoordY() != -1))
								{
									showTab("trips");
								}
								else
								{
									showTab(getTabHost().getCurrentTab()); // refresh current tab
								}

							}
							else if (item == 3)
							{
								try
								{
									dialog.dismiss();
								}
								catch (Exception e)
								{
								}
							}
						}
					});
					// Removing the dialog on cancel makes the next request build a new one with a
					// fresh title and item list.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							removeDialog(USE_ODV_AS_DIALOG_ID);
						}
					});
					return builder.create();
				}
				break;
			case OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID:
				if (I18n.get("Offline.Departues.Disclaimer") != null)
				{
					// A plain dialog using the disclaimer layout. Both buttons store
					// Offline.Departures.Enabled, send an event, resume the current tab so it
					// re-reads the setting, and dismiss the dialog.
					final Dialog offlineDisclaimer = new Dialog(this);
					offlineDisclaimer.setContentView(R.layout.disclaimer_dialog);
					offlineDisclaimer.setTitle(I18n.get("Disclaimer"));
					TextView text = (TextView) offlineDisclaimer.findViewById(R.id.disclaimer_text);
					text.setText((I18n.get("Offline.Departures.Disclaimer")));
					Button accept = (Button) offlineDisclaimer.findViewById(R.id.disclaimer_accept_button);
					accept.setText(I18n.get("Accept"));
					accept.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Accepting also turns analytics on and starts it if it is not running
							// and a tracking id is configured.
							ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "true");
							ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "true");
							if (!StateManager.getInstance().isGoogleAnalyticsRunning())
							{
								String googleAnalyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
								if (googleAnalyticsUA != null && googleAnalyticsUA.length() > 0)
								{
									StateManager.getInstance().startGoogleAnalytics(googleAnalyticsUA,
											MainActivity.this.getApplication());
								}
							}
							StateManager.getInstance().trackEvent("Offline", "Accepted", null, 0);
							getCurrentTab().onResume();
							try
							{
								offlineDisclaimer.dismiss();
							}
							catch (Exception e)
							{
							}
						}
					});
					Button decline = (Button) offlineDisclaimer.findViewById(R.id.disclaimer_decline_button);
					decline.setText(I18n.get("Decline"));
					decline.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Declining leaves the analytics preference unchanged.
							ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "false");
							StateManager.getInstance().trackEvent("Offline", "Declined", null, 0);
							getCurrentTab().onResume();
							try
							{
								offlineDisclaimer.dismiss();
							}
							catch (Exception e)
							{
							}

						}
					});
					offlineDisclaimer.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							removeDialog(OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID);
						}
					});
					return offlineDisclaimer;
				}
				break;
			default:
				break;
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		String language = getResources().getString(R.string.client_language);
		// Each entry is a semicolon-separated string: title; URL; optional drawable name; optional
		// external flag. Only the title and icon are used while building the menu.
		HashMap<String, String[]> resScreens = AppConfig.getInstance().AdditionalScreens;
		if (resScreens != null && resScreens.containsKey(language))
		{
			String[] screensSources = resScreens.get(language);
			for (int i = 0; i < screensSources.length; i++)
			{
				String[] data = screensSources[i].split(";");
				String title = data[0];
				Drawable icon = null;
				// The icon is looked up by drawable name in this package. An unknown name gives id
				// 0, and the item gets no icon.
				if (data.length > 2)
				{
					String iconResName = data[2];
					int iconId = getResources().getIdentifier(iconResName, "drawable",
							getApplication().getPackageName());
					if (iconId != 0)
					{
						icon = getResources().getDrawable(iconId);
					}
				}
				// The item id is the base plus the entry index, and the sort order is 101 plus the
				// index, which places these entries before Help at 199.
				menu.add(0, i + MENU_ITEM_ADDITIONAL_SCREEN, i + MENU_ITEM_HELP, title).setIcon(icon);
			}
		}

		menu.add(0, MENU_ITEM_HELP, 199, I18n.get("Help")).setIcon(R.drawable.help);
		menu.add(0, MENU_ITEM_SETTINGS, 200, getResources().getString(R.string.settings)).setIcon(
				R.drawable.settings_tab);

		// Tickets appear in the menu only when ticketing is enabled, generic tickets are available
		// and the config does not put ticketing in a tab.
		if (TicketingManager.getInstance().isTicketingEnabled()
				&& TicketingManager.getInstance().genericAvailableTicketsPresent()
				&& !AppConfig.getInstance().TicketingStuffLivesInATab)
		{
			menu.add(0, MENU_ITEM_TICKETS, 201, R.string.tickets).setIcon(R.drawable.menu_icon_tickets);
		}

		// The current tab controller can add its own items and decides the return value; the
		// superclass is used only when there is no controller.
		TabableActivity current = getCurrentTab();
		if (current != null)
		{
			return current.onCreateOptionsMenu(menu);
		}
		else
		{
			return super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// State is saved first; a save failure is only printed, so analytics still stop and
			// the receiver is still unregistered.
			StateManager.getInstance().save(this.getApplicationContext());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		StateManager.getInstance().stopGoogleAnalytics();
		// The receiver is unknown when its registration failed; unregistering it then throws.
		try
		{
			this.unregisterReceiver(sdInfoReceiver);
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e)
	{
		/** catch keypad events to prevent screen from switching **/
		boolean result = false;
		try
		{
			// The current tab gets the key first. Only if it does not consume the key, and the
			// config asks for confirmation, does Back open the exit dialog. Any key still
			// unhandled goes to the superclass.
			TabableActivity current = getCurrentTab();
			if (current != null)
			{
				result = current.onKeyDown(keyCode, e);
			}
		}
		catch (Exception w)
		{
			w.printStackTrace();
		}

		try
		{
			if (!result && AppConfig.getInstance().ConfirmExitDialog && keyCode == KeyEvent.KEYCODE_BACK)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_exit))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								MainActivity.this.finish(); // closes this
															// Activity.
							}
						})
						.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
				result = true;
			}
		}
		catch (Exception w)
		{
			w.printStackTrace();
		}

		if (result)
		{
			return result;
		}
		else
		{
			return super.onKeyDown(keyCode, e);
		}
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		/** catch keypad events to prevent screen from switching **/
		boolean result = false;
		try
		{
			// Forwards to the current tab the same way as onKeyDown, but without the exit prompt.
			TabableActivity current = getCurrentTab();
			if (current != null)
			{
				result = current.onKeyMultiple(keyCode, repeatCount, event);
			}
		}
		catch (Exception w)
		{
			w.printStackTrace();
		}

		if (result)
		{
			return result;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e)
	{
		/** catch keypad events to prevent screen from switching **/
		boolean result = false;
		try
		{
			// Forwarding failures are printed and treated as not handled.
			TabableActivity current = getCurrentTab();
			if (current != null)
			{
				result = current.onKeyUp(keyCode, e);
			}
		}
		catch (Exception w)
		{
			w.printStackTrace();
		}
		if (result)
		{
			return result;
		}
		else
		{
			return super.onKeyUp(keyCode, e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Help, info, settings and tickets return right away. Any other id is treated as an
		// additional screen, and the item is then also passed to the current tab.
		if (item.getItemId() == MENU_ITEM_HELP)
		{
			startActivity(new Intent(getApplicationContext(), HelpForm.class));
			return true;
		}
		else if (item.getItemId() == MENU_ITEM_INFO)
		{
			StateManager.getInstance().changeToState("Info");
			Intent intent = new Intent(getApplicationContext(), HtmlViewer.class);
			intent.putExtra("pageToDisplay", "file:///android_asset/info.html");
			startActivity(intent);
			return true;
		}
		else if (item.getItemId() == MENU_ITEM_SETTINGS)
		{
			showSettings();
			return true;
		}
		else if (item.getItemId() == MENU_ITEM_TICKETS)
		{
			showTickets();
			return true;
		}
		else
		{
			// The String array structure of AdditionalScreens is source_label,
			// source, source icon, optional external flag
			// Example: <item>Hallo Welt;http://www.google.com;help</item>
			// indicating that there would be a menu item called "Hallo Welt"
			// with icon R.drawable.help and url http://www.google.com
			try
			{
				// Turns the item id back into the entry index; for example, id 105 gives entry 1.
				// An id that matches no entry throws, and the catch below swallows it.
				int pos = item.getItemId() - MENU_ITEM_ADDITIONAL_SCREEN;
				String language = getResources().getString(R.string.client_language);
				HashMap<String, String[]> resScreens = AppConfig.getInstance().AdditionalScreens;
				if (resScreens != null && resScreens.containsKey(language))
				{
					String[] screensSources = resScreens.get(language);
					String[] data = screensSources[pos].split(";");

					String title = data[0];
					String url = data[1];
					boolean external = false;
					// A fourth field equal to true, compared case-insensitively, opens the URL in
					// an external viewer. Otherwise the in-app HTML viewer shows it with the entry
					// title as its label.
					if (data.length > 3)
					{
						String raw = data[3];
						if (raw != null && raw.equalsIgnoreCase("true"))
						{
							external = true;
						}
					}
					if (external)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(getApplicationContext(), HtmlViewer.class);
						intent.putExtra("pageToDisplay", url);
						intent.putExtra("label", title);
						startActivity(intent);
					}
				}
			}
			catch (Exception e)
			{
			}

		}
		TabableActivity current = getCurrentTab();
		if (current != null)
		{
			return current.onOptionsItemSelected(item);
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			// The current tab pauses first. Then disruption updates stop, the main loop stops
			// unless isServiceRunning is set, and the location and main loop listeners are
			// removed.
			TabableActivity current = getCurrentTab();

			if (current != null)
			{
				current.onPause();
			}
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}

		GlobalDataManager.getInstance().stopDisruptionUpdates();

		if (!isServiceRunning)
		{
			MainLoop.getInstance().stopLoop();
		}
		GlobalDataManager.getInstance().removeLocationListener(currentOdvListener);

		// Matches the addListener call in onResume.
		MainLoop.getInstance().removeListener(disruptions);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TIME_PICKER_DIALOG_ID:
				// Reapplies the global date, mode and suppression flag to the reused dialog's
				// views every time it opens. With no stored date, the pickers show the current
				// time.
				Calendar cal = Calendar.getInstance();
				Long globalDate = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
				if (globalDate != null)
				{
					cal.setTimeInMillis(globalDate);
				}
				CheckBox departure = (CheckBox) dialog.findViewById(R.id.departure_checkbox);
				CheckBox arrival = (CheckBox) dialog.findViewById(R.id.arrival_checkbox);
				String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
				// Only one checkbox is set to checked here; a null or non-arr mode defaults to
				// departure.
				if (depOrArr != null)
				{
					if (depOrArr.equals("arr"))
					{
						arrival.setChecked(true);
					}
					else
					{
						departure.setChecked(true);
					}
				}
				else
				{
					departure.setChecked(true);
				}
				// Visibility is changed only when the flag exists in the store; an absent flag
				// leaves it as the dialog already has it.
				if (GlobalDataManager.getInstance().hasGlobalValue("DateTimeSupressDepArr"))
				{
					if ((Boolean) GlobalDataManager.getInstance().getGlobalValue("DateTimeSupressDepArr"))
					{
						((TimePickerDialog) dialog).setDepArrVisible(false);
					}
					else
					{
						((TimePickerDialog) dialog).setDepArrVisible(true);
					}
				}

				TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
				DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
				// Calendar.MONTH is zero-based, which is the form DatePicker.updateDate expects.
				datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				break;
			case USE_ODV_AS_DIALOG_ID:
				Odv activeOdv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
				if (activeOdv != null)
				{
					// Only the point name is used here, without the placeholder fallback applied
					// when the dialog is first built.
					dialog.setTitle(activeOdv.getName());
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returns true in every case so the menu is shown, whatever the tab or superclass decided.
		TabableActivity current = getCurrentTab();
		if (current != null)
		{
			current.onPrepareOptionsMenu(menu);
		}
		else
		{
			super.onPrepareOptionsMenu(menu);
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Puts back the config saved in onSaveInstanceState, then the selected point and trip.
		// Each step has its own try block, so a failure in one does not skip the others.
		AppConfig config = (AppConfig) savedInstanceState.getSerializable("AppConfig");
		if (config != null)
		{
			AppConfig.init(config);
		}

		try
		{
			if (savedInstanceState.containsKey("SelectedOdv"))
			{
				Odv selectedOdv = (Odv) savedInstanceState.getSerializable("SelectedOdv");
				if (selectedOdv != null)
				{
					GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", selectedOdv);
				}
			}
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		try
		{
			if (savedInstanceState.containsKey("SelectedTrip"))
			{
				Trip selectedTrip = (Trip) savedInstanceState.getSerializable("SelectedTrip");
				if (selectedTrip != null)
				{
					GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", selectedTrip);
				}
			}
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}

	}

	@Override
	protected void onResume()
	{
		// Sets the shared context again, then resumes location listeners and notes, then decides
		// what to show. An NFC intent, a handled view URI and a navigation URI each switch tabs
		// and return early. Otherwise the current tab is resumed if it already exists.
		ContextProvider.getInstance().setContext(this.getApplicationContext());

		GlobalDataManager.getInstance().resumeLocationListeners();
		GlobalDataManager.getInstance().refreshNotes();

		// Positioning defaults to low power. Only POSITIONING_EXACT starts location updates here,
		// with a listener whose callbacks do nothing.
		String positionMode = ProfileManager.getInstance().getAppPreferences()
				.getString("positioningMode", "POSITIONING_LOW_POWER");
		if (positionMode.equals("POSITIONING_EXACT"))
		{
			if (currentOdvListener == null)
			{
				currentOdvListener = new GlobalDataManager.CurrentOdvListener()
				{
					@Override
					public void onNewCurrentOdv(Odv odv)
					{
					}

					@Override
					public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors reason)
					{
					}
				};
			}
			GlobalDataManager.getInstance().startLocationListeners(currentOdvListener, Long.MAX_VALUE);
		}

		MainLoop.getInstance().addListener(disruptions);

		if (nfcManager != null && getIntent() != null)
		{
			// Every early return still calls super.onResume, which Android requires before
			// onResume returns.
			if (nfcManager.processIncoming(getIntent()))
			{
				showTab("trips");
				super.onResume();
				return;
			}
		}

		// Check if this is a urischeme intent
		if (navigationIntentManager != null)
		{
			Uri data = getIntent().getData();
			if (navigationIntentManager.handleURIParameters(data))
			{
				// A handled URI whose host is trips or departures opens that tab; any other host
				// leaves the current tab in place.
				if (data.getHost().equals("trips"))
				{
					showTab("trips");
				}
				if (data.getHost().equals("departures"))
				{
					showTab("departures");
				}
				super.onResume();
				return;
			}
			else if (navigationIntentManager.handleGoogleNavigationParameters(data))
			{
				showTab("trips");
				super.onResume();
				return;
			}
		}

		// A tab not yet created is skipped, because showTab creates it when it is first displayed.
		TabableActivity current = getCurrentTab();
		if (current != null && current.isCreated())
		{
			current.onResume();
		}

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only non-null values are written, matching the null and containsKey checks used when
		// restoring. The current tab tag and the whole config object are saved as well.
		Odv selectedOdv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
		if (selectedOdv != null)
		{
			outState.putSerializable("SelectedOdv", selectedOdv);
		}

		Trip selectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		if (selectedTrip != null)
		{
			outState.putSerializable("SelectedTrip", selectedTrip);
		}

		outState.putString("currentTab", getTabHost().getCurrentTabTag());

		ArrayList<Trip> trips = (ArrayList<Trip>) GlobalDataManager.getInstance().getGlobalValue("Trips");
		if (trips != null)
		{
			outState.putSerializable("Trips", trips);
		}

		ArrayList departures = (ArrayList) GlobalDataManager.getInstance().getGlobalValue(
				"Departures");
		if (departures != null)
		{
			outState.putSerializable("Departures", departures);
		}

		outState.putSerializable("AppConfig", AppConfig.getInstance());

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches the superclass does not consume are passed to the current tab and reported as
		// handled, even when that tab has no controller.
		boolean result = super.onTouchEvent(event);
		if (!result)
		{
			try
			{
				int index = getTabHost().getCurrentTab();
				String tag = tags.get(index);
				TabableActivity current = tabController.get(tag);
				if (current != null)
				{
					current.onTouchEvent(event);
				}
				result = true;
			}
			catch (Exception w)
			{
				w.printStackTrace();
			}
		}
		return result;
	}

	public void setDisruptionCounter(NotificationButton disruptionCounter)
	{
		this.disruptionCounter = disruptionCounter;
	}

	public void setDisruptions(DisruptionScreen2 disruptions)
	{
		this.disruptions = disruptions;
	}

	protected void setInformationBarController(InformationBarController conroller)
	{
		this.informationBarController = conroller;
	}

	public void setShowWelcomeScreenXTimes(int showWelcomeScreenXTimes)
	{
		this.showWelcomeScreenXTimes = showWelcomeScreenXTimes;
	}

	/**
	 * creates all tabs and their Views
	 */
	protected void setupUI()
	{
		// The counter button must be found before the disruptions screen is given it. Tabs are
		// added in order departures, trips, map, disruptions, so showDefaultTab opens departures.
		// Only the disruptions tab is created eagerly.
		disruptionCounter = (NotificationButton) findViewById(R.id.tab_button_5);
		disruptions = new DisruptionScreen2();
		disruptions.setNumberOfDisruptions(disruptionCounter);

		addTab(R.id.tab_button_1, "departures", R.layout.tab_departures, new DepartureBoard(), false);
		addTab(R.id.tab_button_2, "trips", R.layout.tab_trips, new TripScreen(), false);
		addTab(R.id.tab_button_4, "map", R.layout.tab_map, new Map(), false);
		addTab(R.id.tab_button_5, "disruptions", R.layout.tab_disruptions2, disruptions, true);
		// The information bar controller exists only after this point, which is why onCreate
		// queues its info-bar messages after setupUI.
		informationBarController = new InformationBarController(this);
		informationBarController.setView(findViewById(R.id.information_bar));
	}

	protected void showDefaultTab()
	{
		showTab(0);
	}

	/**
	 * show special message from a server (e.g. for diruptions)
	 */
	protected void showMessageOfTheDay()
	{
		try
		{
			// A message is shown only when a URL is configured for the client language.
			String language = getResources().getString(R.string.client_language);

			HashMap<String, String> specialMessages = AppConfig.getInstance().MessageOfTheDayUrl;
			if (specialMessages != null && specialMessages.containsKey(language))
			{
				// The WebView is built on the UI thread before the background check runs, and its
				// cache is cleared so the page is loaded again.
				final WebView wv = new WebView(getApplicationContext());
				wv.clearCache(true);
				wv.setBackgroundColor(0xFF333333); // mimic information style of
													// notes
				wv.setWebViewClient(new WebViewClient()
				{
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						super.onReceivedError(view, errorCode, description, failingUrl);
						// A page that fails to load is removed from the information bar again.
						getInformationBarController().removeMessage(wv);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// Clicked http and https links open in an external viewer, and an mdv:
						// link dismisses the message. Every URL load is consumed, so the WebView
						// does not navigate away itself.
						if (url.startsWith("http:") || url.startsWith("https:"))
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}
						else if (url.startsWith("mdv:"))
						{
							/* remove the message from the info bar */
							getInformationBarController().removeMessage(wv);
						}
						return true;
					}
				});
				String messageUrl = specialMessages.get(language);

				// The request runs off the UI thread; the message is shown back on it.
				new Thread(() -> {
					try
					{
						String lastDateTimeString = ProfileManager.getInstance().getAppPreference(
								"MessageOfTheDateTimestamp");
						// The time of the last display is sent as If-Modified-Since, or 0 when
						// none is stored. Any status other than 200, such as 304 when the page has
						// not changed, or any failure shows nothing.
						long lastDateTime = 0;
						if (lastDateTimeString != null)
						{
							lastDateTime = Long.parseLong(lastDateTimeString);
						}

						// This static setter changes redirect handling for every HttpURLConnection
						// in the process, not only this request.
						HttpURLConnection.setFollowRedirects(false);

						HttpURLConnection con = (HttpURLConnection) new URL(messageUrl).openConnection();
						con.setUseCaches(false);
						con.setIfModifiedSince(lastDateTime);
						if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
						{
							return;
						}

					}
					catch (Exception x)
					{
						x.printStackTrace();
						return;
					}

					// Back on the UI thread, the WebView loads the URL itself. The timestamp is
					// stored only after a 200 answer, so the next check asks for changes since
					// now.
					runOnUiThread(() -> {
						wv.loadUrl(messageUrl);
						getInformationBarController().addMessage(wv);

						ProfileManager.getInstance().setAppPreference("MessageOfTheDateTimestamp",
								"" + DateTimeHelper.now());
					});
				}).start();

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void showSettings()
	{
		Intent i = new Intent(this, Settings.class);
		startActivity(i);
	}

	protected void showTab(int tabIndex)
	{

		// Pauses the outgoing tab, restyles every button, switches the TabHost, then creates the
		// target controller on first display and resumes it. Called with the index of the tab
		// already shown, it pauses and resumes the same controller, which the point dialog uses to
		// refresh the screen.
		TabableActivity current = getCurrentTab();
		if (current != null)
		{
			try
			{
				current.onPause();
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
		}
		for (int i = 0; i < tabButtons.size(); i++)
		{
			Button b = tabButtons.get(i);
			if (i == tabIndex)
			{
				b.setBackgroundDrawable(selected);
				b.setTextColor(Color.WHITE);
			}
			else
			{
				b.setBackgroundDrawable(unselected);
				b.setTextColor(Color.LTGRAY);
			}
		}

		getTabHost().setCurrentTab(tabIndex);

		String tag = tags.get(tabIndex);
		if (tabController.containsKey(tag))
		{
			ViewGroup content = contentViews.get(tag);
			TabableActivity tab = tabController.get(tag);
			if (!tab.isCreated())
			{
				tab.onCreateAsTab(this, content, null);
			}
			tab.onResume();

			// Only tabs that have a controller are recorded and logged.
			tabHistory.add(tag);
			String logString = "";
			for (String t : tabHistory)
			{
				logString += t + " > ";
			}
			Log.d("TabHistory", logString);
		}
	}

	@Override
	public void showTab(String tabLabel)
	{
		// Linear search by tag; an unknown label does nothing.
		for (int i = 0; i < tags.size(); i++)
		{
			String tag = tags.get(i);
			if (tag.equals(tabLabel))
			{
				showTab(i);
				break;
			}
		}
	}

	protected void showTickets()
	{
		Intent i = new Intent(this, TicketListActivity.class);
		startActivity(i);
	}

	protected void showWelcomeScreen(String version)
	{
		try
		{
			// A counter stored per version is read, and the page is shown while the counter is
			// below showWelcomeScreenXTimes. With the default of 1, the page appears only on the
			// first launch of each version. If the page is shown or skipped, the counter is then
			// increased by one.
			String key = "Welcome_" + version + "_Shown";
			String value = ProfileManager.getInstance().getAppPreference(key);
			boolean showWelcome = (value == null
					|| Integer.parseInt(value) < showWelcomeScreenXTimes);
			if (showWelcome)
			{
				// The resource name is built from the language and the version without its last
				// segment, with dots turned into underscores. For example, language en and version
				// 2.4.1 give welcome_en_2_4.
				String welcomePage = "welcome_"
						+ getResources().getString(R.string.client_language)
						+ "_" + version.substring(0, version.lastIndexOf('.')).replace('.', '_');
				// No matching raw resource gives id 0, and the method returns before the counter
				// is written.
				int id = getResources().getIdentifier(getPackageName() + ":raw/" + welcomePage, null, null);
				if (id <= 0)
				{
					return;
				}
				final WebView wv = new WebView(getApplicationContext());
				wv.setBackgroundColor(0xFF333333);
				wv.loadUrl("file:///android_res/raw/" + welcomePage + ".html");
				wv.setWebViewClient(new WebViewClient()
				{
					// Any link click removes the message and is consumed, so the WebView stays on
					// the welcome page.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						/* remove the message from the info bar */
						getInformationBarController().removeMessage(wv);
						return true;
					}
				});
				getInformationBarController().addMessage(wv);
			}
			// write back counter for counting times showWelcomeScreen window
			// needs to be displayed
			int showCount = 0;
			if (value != null)
			{
				showCount = Integer.parseInt(value);
			}
			// Stored as a decimal string; for example, a stored value of 1 becomes 2.
			ProfileManager.getInstance().setAppPreference(key, "" + (showCount + 1));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/* override this to add special menu items */
	protected boolean addSpecialMenuItems(Menu menu)
	{
		return false;
	}
}
