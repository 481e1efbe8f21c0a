/*
 * Turns keys, codes, enum constants and ticket names into user-facing text, and holds two
 * unit-conversion constants. Text keys go through get and has, which search up to four
 * ResourceBundles in a fixed order, most specific first, and fall back to the key itself.
 * setLanguage must run before those lookups find anything, because it loads the generic and
 * app-type bundles into static fields shared by every caller. The switch-based helpers instead
 * read Android string resources through the context held by the ContextProvider singleton, so that
 * context must be available before any of them is called.
 */
package com.ixvatro.common.i18n;

import android.util.Log;

import com.ixvatro.common.R;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.TripEvent;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18n {

	/**
	 * Feet per metre; multiplied with FEET_PER_MILE it gives miles, e.g. 1609.344 m × 3.2808399 ≈
	 * 5280 ft, which divided by 5280.0 is about 1 mile.
	 */
	public static final double METER_TO_FEET = 3.2808399;
	public static final double FEET_PER_MILE = 5280.0;
	/**
	 * Generic bundle filled by setLanguage; stays null until a load succeeds, and a later failed
	 * load leaves the previous bundle in place.
	 */
	private static ResourceBundle translations;
	/**
	 * App-type bundle loaded by setLanguage; searched before the generic bundle, so its entries
	 * override generic ones with the same key.
	 */
	private static ResourceBundle appTypeTranslations;
	private static ResourceBundle specialTranslations;
	/**
	 * Holds "unknown" until setApplicationPackageName stores a normalized name.
	 */
	public static String applicationPackageName = "unknown";

	private static ResourceBundle specialAppPackageTranslations;
	/**
	 * Records the language last passed to setLanguage, even when its bundles failed to load.
	 */
	public static String usedLanguage = "en";

	/**
	 * Throws NullPointerException on a null key, since isEmpty is called before any try block.
	 */
	public static String get(String key) {
		// An empty key yields an empty string without consulting any bundle.
		if (key.isEmpty())
			return "";

		String result = null;
		// Each lookup is wrapped separately: a null bundle (NullPointerException), a missing key
		// (MissingResourceException) or a non-string value (ClassCastException) is swallowed and
		// the search moves on to the next, less specific bundle.
		try {
			result = specialAppPackageTranslations.getString(key);
		} catch (Exception ignored) {}

		if (result == null) {
			try {
				result = specialTranslations.getString(key);
			} catch (Exception ignored) {
			}
		}
		if (result == null) {
			try {
				result = appTypeTranslations.getString(key);
			} catch (Exception ignored) {
			}
		}
		if (result == null) {
			try {
				result = translations.getString(key);
			} catch (Exception ignored) {}
		}
		// With no bundle able to answer, the key itself is returned, so an untranslated key such
		// as "menu.title" shows up as "menu.title" rather than as null.
		if (result == null) {
			return key;
		}
		return result;
	}

	/**
	 * Uses the same bundle order as get but with getObject, so a key whose value is not a string
	 * still counts as present. A null key makes every lookup throw, so the method returns false.
	 */
	public static boolean has(String key){
		Object result = null;
		try {
			result = specialAppPackageTranslations.getObject(key);
		} catch (Exception ignored) {}

		if (result == null) {
			try {
				result = specialTranslations.getObject(key);
			} catch (Exception ignored) {
			}
		}
		if (result == null) {
			try {
				result = appTypeTranslations.getObject(key);
			} catch (Exception ignored) {
			}
		}
		if (result == null) {
			try {
				result = translations.getObject(key);
			} catch (Exception ignored) {}
		}
		return result != null;
	}

	/**
	 * The locale is built from the language code alone; ResourceBundle.getBundle applies its usual
	 * fallback to the default locale and then to the base bundle when no exact match exists.
	 */
	public static boolean setLanguage(String language) {
		Locale locale = new Locale(language);
		usedLanguage = language;
		// Each bundle loads in its own try, so a failure of one still lets the other load; a
		// failure is only logged and the old bundle stays.
		try{
		translations = ResourceBundle.getBundle("res.raw.translations", locale);
		Log.d("I18n", "Susccessfully loaded generic translations for '" + locale.toString() + "'.");
		} catch (Exception e)
		{
			Log.e("I18n", "Failed to load generic translations for '" + locale.toString() + "'.");
		}
		try {
			appTypeTranslations = ResourceBundle.getBundle("res.raw.app_type_translations", locale);
			Log.d("I18n", "Susccessfully loaded appTypeTranslations for '" + locale.toString() + "'.");
		}catch (Exception e)
		{
			Log.e("I18n", "Failed to load appTypeTranslations for '" + locale.toString() + "'.");
		}

		// Returns true even when both loads failed, so the result does not report success.
		return true;
	}

	/**
	 * Deletes every literal dot and lowercases, e.g. "com.Example.App" becomes "comexampleapp"; a
	 * null name throws NullPointerException.
	 */
	public static void setApplicationPackageName(String packageName) {
		applicationPackageName = packageName.replace(".", "").toLowerCase();
	}
	/**
	 * Every call fetches the context through ContextProvider and resolves the string resource at
	 * that moment, so the text follows the device's current resource configuration.
	 */
	public static String getMot(int mot) {
		switch(mot)
		{
			case 0:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_0);
			case 1:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_1);
			case 2:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_2);
			case 3:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_4);
			case 4:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_4);
			case 5:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_5);
			case 6:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_6);
			case 9:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_9);
			case 99:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_99);
			case 100:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_100);
			case 101:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_101);
			case 102:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_102);
			case 103:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_103);
			case 104:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_104);
			case 105:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_105);
			case 106:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_106);
			case 107:
				return ContextProvider.getInstance().getContext().getString(R.string.mot_107);
		}
		// Codes without a case, such as 7, 8, 10 or any negative value, give an empty string
		// instead of an error.
		return "";
	}

	/**
	 * A String switch compares with equals, so matching is case-sensitive and a null argument
	 * throws NullPointerException.
	 */
	public static String getVehicleClass(String vehicle) {
		switch(vehicle)
		{
			case "UTILITY":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_utility);
			case "FREIGHT":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_freight);
			case "CROSS":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_cross);
			case "BMX":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_bmx);
			case "CITYCAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_citycar);
			case "EXECUTIVECAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_executivecar);
			case "LARGEFAMILYCAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_largefamilycar);
			case "SMALLFAMILYCAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_smallfamilycar);
			case "ROAD":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_road);
			case "MOTORIZED":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_motorized);
			case "RACING":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_racing);
			case "CRUISER":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_cruiser);
			case "MOUNTAIN":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_mountain);
			case "LUXURYCAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_luxurycar);
			case "HYBRID":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_hybrid);
			case "SUPERMINI":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_supermini);
			case "SPORTCOUPES":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_sportcoupes);
			case "TOURING":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_touring);
			case "MULTIPURPOSECARS":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_multipurposecars);
			case "SPORTUTILITY":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_sportutility);
		}
		// Any unmatched name, lowercase spellings included, falls back to the undefined
		// vehicle-class text instead of an empty string.
		return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_undefined);
	}


	/**
	 * Shares the vehicle_class_* resources with getVehicleClass, so both methods show identical
	 * text for the same name; unmatched names get the undefined text.
	 */
	public static String getVehicleState(String vehicle) {
		switch(vehicle)
		{
			case "FREIGHT":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_freight);
			case "CROSS":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_cross);
			case "BMX":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_bmx);
			case "CITYCAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_citycar);
			case "EXECUTIVECAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_executivecar);
			case "LARGEFAMILYCAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_largefamilycar);
			case "SMALLFAMILYCAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_smallfamilycar);
			case "ROAD":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_road);
			case "MOTORIZED":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_motorized);
			case "RACING":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_racing);
			case "CRUISER":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_cruiser);
			case "MOUNTAIN":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_mountain);
			case "LUXURYCAR":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_luxurycar);
			case "HYBRID":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_hybrid);
			case "SUPERMINI":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_supermini);
			case "SPORTCOUPES":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_sportcoupes);
			case "TOURING":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_touring);
			case "MULTIPURPOSECARS":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_multipurposecars);
			case "SPORTUTILITY":
				return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_sportutility);
		}
		return ContextProvider.getInstance().getContext().getString(R.string.vehicle_class_undefined);
	}

	/**
	 * Only codes 3 through 11 have text; any other value returns an empty string.
	 */
	public static String getPlatformWrapper(int i) {
		switch(i)
		{
			case 3:
				return ContextProvider.getInstance().getContext().getString(R.string.platform_wrapper_3);
			case 4:
				return ContextProvider.getInstance().getContext().getString(R.string.platform_wrapper_4);
			case 5:
				return ContextProvider.getInstance().getContext().getString(R.string.platform_wrapper_5);
			case 6:
				return ContextProvider.getInstance().getContext().getString(R.string.platform_wrapper_6);
			case 7:
				return ContextProvider.getInstance().getContext().getString(R.string.platform_wrapper_7);
			case 8:
				return ContextProvider.getInstance().getContext().getString(R.string.platform_wrapper_8);
			case 9:
				return ContextProvider.getInstance().getContext().getString(R.string.platform_wrapper_9);
			case 10:
				return ContextProvider.getInstance().getContext().getString(R.string.platform_wrapper_10);
			case 11:
				return ContextProvider.getInstance().getContext().getString(R.string.platform_wrapper_11);
		}
		return "";
	}

	/**
	 * Switching on a null action throws NullPointerException before any case is tested.
	 */
	public static String getTripAction(TripEvent.Action action)
	{
		switch(action) {

			case STARTING_AT:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_starting_at);
			case STRAIGHT:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_straight);
			case SLIGHT_LEFT:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_slight_left);
			case SHARP_LEFT:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_sharp_left);
			case LEFT:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_left);
			case SLIGHT_RIGHT:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_slight_right);
			case SHARP_RIGHT:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_sharp_right);
			case RIGHT:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_right);
			case CYCLING:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_cycling);
			case ENTER_VEHICLE:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_enter_vehicle);
			case EXIT_VEHICLE:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_exit_vehicle);
			case WALK:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_walk);
			case CYCLING_ARRIVE:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_cycling_arrive);
			case REACHED_DESTINATION:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_reached_destination);
			case CONNECTION_INFO_98:
				return ContextProvider.getInstance().getContext().getString(R.string.trip_event_action_connection_info_98);
		}
		// Reached by any constant that has no case above, which then shows as empty text.
		return "";
	}

	/**
	 * Maps each sharing channel to its label; a null provider throws NullPointerException, and a
	 * constant without a case returns an empty string.
	 */
	public static String getProvider(ShareableContentProvider.ShareableContentProviderType provider)
	{
		switch(provider){
			case ShareTripEmail:
				return ContextProvider.getInstance().getContext().getString(R.string.share_now_trip_email);
			case ShareTripCalendar:
				return ContextProvider.getInstance().getContext().getString(R.string.share_now_trip_calender);
			case ShareTripThreema:
				return ContextProvider.getInstance().getContext().getString(R.string.share_now_trip_threema);
			case ShareTripWhatsApp:
				return ContextProvider.getInstance().getContext().getString(R.string.share_now_trip_whatsapp);
			case ShareTripSMS:
				return ContextProvider.getInstance().getContext().getString(R.string.share_now_trip_sms);
			case ShareTripNFC:
				return ContextProvider.getInstance().getContext().getString(R.string.share_now_trip_nfc);
		}
		return "";
	}


	/**
	 * Known ticket keys map to localized resources; both spellings of the child single-trip key
	 * share one resource.
	 */
	public static String getTicketName(String ticketName) {
		switch(ticketName){
			case "Ticket.Streifenkarte":
				return ContextProvider.getInstance().getContext().getString(R.string.ticket_streifenkarte);
			case "Ticket.Streifenkarte.Child":
				return ContextProvider.getInstance().getContext().getString(R.string.ticket_streifenkarte_child);
			case "Ticket.Einzelfahrkarte_Kurzstrecke":
				return ContextProvider.getInstance().getContext().getString(R.string.ticket_einzelfahrkarte_kurzstrecke);
			case "Ticket.Einzelfahrkarte_Kurzstrecke.Child":
				return ContextProvider.getInstance().getContext().getString(R.string.ticket_einzelfahrkarte_Kurzstrecke_child);
			case "Ticket.Einzelfahrkarte_Kind_(6-14_Jahre)":
			case "Ticket.Einzelfahrkarte_Kind_(6-14_Jahre).Child":
				return ContextProvider.getInstance().getContext().getString(R.string.ticket_einzelfahrkarte_youth);
			default:
				// Every occurrence is replaced, not only a prefix: "Ticket." is removed, ".Child"
				// becomes " Kind", then underscores become spaces, e.g. "Ticket.Day_Pass.Child"
				// becomes "Day Pass Kind". The ".Child" step must run before the underscore step
				// only for readability of the rule; each replacement targets different characters,
				// so the result text is not localized.
				return ticketName.replace("Ticket.","").replace(".Child"," Kind").replace("_"," ");
		}
	}

}
