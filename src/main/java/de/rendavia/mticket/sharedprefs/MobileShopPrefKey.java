/*
 * Maps each preference constant to the entry name stored in the preference file. SharedPrefs looks
 * entries up by that string, not by the constant's name.
 */
package de.rendavia.mticket.sharedprefs;

/**
 * Keys of the shop's preferences; {@link #key} is the name stored in the preference file.
 */
public enum MobileShopPrefKey {
	/**
	 * Renaming or reordering constants keeps stored values reachable. Changing a string orphans
	 * the old entry, so reads then return the caller's default.
	 */
	CUSTOMER_LANGUAGE("rentero_lang"),
	RENTERO_INSTANCE("rentero_be"),
	RENTERO_VERSION("tickoes_ver"),
	RENTERO_VERSION_DATE("tickoes_verdate"),
	CUSTOMER_USERNAME("rentero_us"),
	CUSTOMER_PASSWORD("rentero_ps"),
	CUSTOMER_CONFIRMED_PURCHASE("tickos_conpur"),
	CUSTOMER_LOGIN_TIMESTAMP("rentero_lots"),
	CHECKBOX_LOGIN("rentero_cblin"),
	CHECKBOX_CONFIRM_PURCHASE("rentero_cbcopu"),
	CHECKBOX_STATION_GEOLOCATION("rentero_stgeo"),
	CHECKBOX_FINGERPRINT_CONFIRMATION("rentero_fingerprint_confirmation"),
	LAST_TICKET_SYNC("rentero_lts"),
	LAST_MANIFEST_SYNC("rentero_lms"),
	SERVER_TIME_OFFSET("rentero_stoff"),
	LAST_ACTIVE_TAB("rentero_lactab"),
	KEEP_INVALID_TICKETS_SEC("rentero_kinvtickis"),
	KEEP_CURRENT_TICKETS_SEC("rentero_kcurtickis"),
	SHOW_VALIDITY_HINT("rentero_shvalihint"),
	PURCHASE_IN_PROGRESS("rentero_purinprog"),
	ANONYMOUS_TYPE("rentero_antyp"),
	DEFAULT_PAYMENT_METHOD_SETTABLE("rentero_defpayset"),
	LOCAL_DEFAULT_PAYMENT_ID("rentero_locdefpayid"),
	ACTIVE_BACKEND("rentero_actback"),
	AUTH_TYPE("rentero_autty"),
	RESOURCE_HASH("resource_hash"),
	PRODUCT_PRESETS_HASH("rentero_prosethas"),
	PRODUCT_HASH("rentero_prohas"),
	DYNAMIC_CONTENT_REQUIRED("rentero_dyncontrequ"),
	TCONNECT_ACCESS_TOKEN("rentero_tconacestok"),
	TCONNECT_USERNAME("rentero_tcouname"),
	TCONNECT_FIRST_NAME("rentero_tcofname"),
	TCONNECT_LAST_NAME("rentero_tcolname"),
	WIDGET_UPDATE_UPTIME("widget_uptime"),
	AUTHORIZATION("rentero_auth"),
	CATEGORIES_TREE("rentero_cattree"),
	MESSAGES_HASH("rentero_meshas"),
	LAST_CUSTOMER_STORAGE_SYNC("rentero_lcss"),
	LAST_LOGIN_ATTEMPT_USERNAME("rentero_llaus"),
	ACCOUNT_DELETION_POSSIBLE("rentero_accdelpos"),
	HAS_USER_CLICKED_ANONYMOUS_PURCHASE_AT_LEAST_ONCE("rentero_anpurclick"),
	UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA("rentero_uncbprefill"),
	UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL("rentero_unfieldsprefill"),
	VOUCHER_LINK_URI("rentero_voulinkuri");
	/**
	 * The enum fixes no value type. Reading an entry with a different getter than the one it was
	 * saved with throws ClassCastException. Two constants with the same string would share one
	 * entry.
	 */
	public String key;

	/**
	 * Each constant's string is assigned here when the enum is loaded.
	 */
	MobileShopPrefKey(String key) {
		this.key = key;
	}
}
