/*
 * Pairs each constant with a fixed string key, set once through the constructor and read from the
 * key field, so callers use the constant instead of repeating the literal text.
 */
package de.rendavia.android.libesp;

public enum MobileShopPrefKey {
	/**
	 * Key strings do not follow the constant names and do not all share one prefix, so look a key
	 * up here rather than deriving it from a name.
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
	/**
	 * A new constant goes before this semicolon with its own key string, distinct from all others.
	 */
	WIDGET_UPDATE_UPTIME("widget_uptime");
	public String key;

	/**
	 * Runs once per constant when the enum class initializes.
	 */
	MobileShopPrefKey(String key) {
		this.key = key;
	}
}
