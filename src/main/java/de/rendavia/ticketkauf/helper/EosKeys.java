/*
 * Groups the string keys and values the program uses as constants in static nested holder classes,
 * one holder per kind of key: URL parameters, view and input types, field names and contents,
 * validation-date settings, payment field names, purchase origins, and block and body keys. The
 * outer class and each holder have a private constructor, so none is meant to be instantiated, and
 * members are read as EosKeys.X.Y. Only BrowserDataType carries logic, a null fallback. Several
 * holders share equal values, so a string alone does not say which holder it came from.
 */
package de.rendavia.ticketkauf.helper;

public final class EosKeys {
    /**
     * Private so the class serves only as a namespace for its nested holders.
     */
    private EosKeys() {}

    /**
     * Names of URL query parameters; DONE_URL here is "browser_done_url", distinct from the
     * "done_url" used in Common and FieldNamePayment.
     */
    public static final class UrlParameter {
        public static final String DONE_URL = "browser_done_url";
        public static final String SESSION = "session_id";

        private UrlParameter() {}
    }

    public static final class BrowserDataType {
        public static final String BROWSER = "browser";
        public static final String WEBVIEW = "webview";

        /**
         * Returns the given type, falling back to the web view type if none is given.
         */
        public static String get(String type) {
            // Uses the literal "webview", equal to WEBVIEW. Only null is replaced, so get(null)
            // gives "webview", get("browser") gives "browser" and an empty string is returned
            // unchanged.
            return type == null ? "webview" : type;
        }

        private BrowserDataType() {}
    }

    public static final class MasterType {
        public static final String BACKGROUND_SYSTEM = "background_system";
        public static final String RELATIONAL = "relational";

        private MasterType() {}
    }

    /**
     * Every value except NONE starts with "active_", so a prefix check on "active_" separates the
     * two active modes from NONE.
     */
    public static final class AnonymousType {
        public static final String ACTIVE_ASK = "active_ask";
        public static final String ACTIVE_REMEMBER = "active_remember";
        public static final String NONE = "none";

        private AnonymousType() {}
    }

    public static final class ViewTypeText {
        public static final String AUTOCOMPLETE_URL = "autocomplete_url";
        public static final String GEO_URL = "geo_url";

        private ViewTypeText() {}
    }

    /**
     * Keyboard input kinds. URL equals ViewTypeCheckbox.URL ("url") and EMAIL equals
     * PersonalizationFieldNames.EMAIL ("email"), so these values overlap across holders.
     */
    public static final class InputType {
        public static final String EMAIL = "email";
        public static final String NUMBER = "number";
        public static final String NUMBERTEXT = "numbertext";
        public static final String PHONE = "phone";
        public static final String TEXT = "text";
        public static final String URL = "url";

        private InputType() {}
    }

    /**
     * FORMAT is "format", the same value as FieldContent.FORMAT.
     */
    public static final class ViewTypeDatePicker {
        public static final String FORMAT = "format";

        private ViewTypeDatePicker() {}
    }

    public static final class ViewTypeCheckbox {
        public static final String CHECKED = "checked";
        public static final String URL = "url";

        private ViewTypeCheckbox() {}
    }

    /**
     * CHOICES matches FieldContent.CHOICES ("choices"); SINGLE and MULTIPLE are plain words,
     * distinct from ViewType.CHOICE and ViewType.MULTICHOICE.
     */
    public static final class ViewTypeChoice {
        public static final String CHOICES = "choices";
        public static final String MULTIPLE = "multiple";
        public static final String SINGLE = "single";

        private ViewTypeChoice() {}
    }

    /**
     * View kinds a field can be rendered as; the values are lowercase snake_case, with
     * ANDROID_PROFILEIMAGE as the only one that starts with an underscore.
     */
    public static final class ViewType {
        /**
         * The value keeps its leading underscore, "_android_profileimage", so a lookup must
         * include it.
         */
        public static final String ANDROID_PROFILEIMAGE = "_android_profileimage";
        public static final String CHECKBOX = "checkbox";
        public static final String CHOICE = "choice";
        /**
         * The constant name and value differ: CUSTOMER_CONSENT_URL holds "checkbox_url", not a
         * name-derived string.
         */
        public static final String CUSTOMER_CONSENT_URL = "checkbox_url";
        public static final String DATE = "date";
        public static final String DISPLAY_ICON = "display_icon";
        public static final String FILL_WITH_CONTACT_DATA = "fill_with_contact_data";
        public static final String IBAN = "iban";
        public static final String MULTICHOICE = "multichoice";
        public static final String NUMBER = "number";
        public static final String ORIGIN = "origin";
        public static final String PASSWORD = "password";
        public static final String PHOTO = "photo";
        public static final String TEXT = "text";

        private ViewType() {}
    }

    public static final class TicketRoles {
        public static final String CUSTOMER_UNIVERSITY = "customer_university";

        private TicketRoles() {}
    }

    /**
     * Personal-data field names. EMAIL and EMAIL2 are separate keys, "email" and "email2", and
     * STREET and STREET_NUMBER are kept apart.
     */
    public static final class PersonalizationFieldNames {
        public static final String BIRTHDAY = "birthday";
        public static final String CITY = "city";
        public static final String COMPANY = "company";
        public static final String COUNTRY = "country";
        public static final String EMAIL = "email";
        public static final String EMAIL2 = "email2";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String MOBILE_PHONE = "mobile_phone";
        public static final String PHONE = "phone";
        public static final String POSTAL_CODE = "postal_code";
        public static final String SALUTATION = "salutation";
        public static final String STREET = "street";
        public static final String STREET_NUMBER = "street_number";
        public static final String TITLE = "title";

        private PersonalizationFieldNames() {}
    }

    /**
     * Interval names with mixed capitalisation: SEMESTER is lowercase "semester" while the rest
     * start with a capital letter, so an equals test must use these exact strings.
     */
    public static final class ValidationDateInterval {
        public static final String MONAT = "Monat";
        public static final String SEMESTER = "semester";
        public static final String SOFORT = "Sofort";
        public static final String TAG = "Tag";
        public static final String WOCHE = "Woche";
        public static final String ZEITPUNKT = "Zeitpunkt";
        /**
         * This value contains a space, "Zeitpunkt Viertel", and shares its first word with
         * ZEITPUNKT, so a startsWith test on ZEITPUNKT would also accept it.
         */
        public static final String ZEITPUNKT_VIERTEL = "Zeitpunkt Viertel";

        private ValidationDateInterval() {}
    }

    /**
     * Keys in camelCase, unlike the snake_case keys elsewhere; DATE_MIN/DATE_MAX and
     * MINIMUM_DATE/MAXIMUM_DATE are four distinct strings.
     */
    public static final class ValidationDateContent {
        public static final String CALENDRICAL_PERIOD_DUE_DATE = "calendricalPeriodDueDate";
        public static final String DATE_MAX = "dateMax";
        public static final String DATE_MIN = "dateMin";
        public static final String DAYS_IN_FUTURE = "daysInFuture";
        public static final String DAYS_IN_PAST = "daysInPast";
        public static final String DEFAULT_TIME = "defaultTime";
        public static final String INTERVAL = "interval";
        public static final String MAXIMUM_DATE = "maximumDate";
        public static final String MINIMUM_DATE = "minimumDate";
        public static final String SEMESTERTICKET = "semesterticket";
        public static final String SEMESTERTICKET_IN_BREAK = "semesterticketInBreak";
        public static final String SEMESTERTICKET_IN_SEMESTER = "semesterticketInSemester";
        public static final String SEMESTER_TYPE = "semesterType";
        public static final String WEEKDAY_BLACKLIST = "weekdayBlacklist";

        private ValidationDateContent() {}
    }

    /**
     * Payment field names in three spellings: snake_case such as "done_url", capitalised card
     * fields such as "Pan", and camelCase "redirectUri".
     */
    public static final class FieldNamePayment {
        public static final String CANCEL_URL = "cancel_url";
        /**
         * CVV, MONTH, PAN and YEAR are capitalised ("Cvv", "Month", "Pan", "Year"), so a lowercase
         * key would not equal them.
         */
        public static final String CVV = "Cvv";
        public static final String DONE_URL = "done_url";
        public static final String GOOGLE_PAY_PAYMENT_DATA = "google_pay_payment_data";
        /**
         * The value "logpay_wallet_google_pay" does not follow the constant name, so use the
         * constant rather than rebuilding the string.
         */
        public static final String GOOGLE_PAY_PAYMENT_ID = "logpay_wallet_google_pay";
        public static final String ID = "id";
        public static final String MAGNES_GUID = "magnes_guid";
        public static final String MOBILE_PAY_PAYMENT_ID = "mobile_pay_mobile_pay";
        public static final String MOBILE_PAY_REDIRECT_URI = "redirectUri";
        public static final String MONTH = "Month";
        public static final String PAN = "Pan";
        public static final String PAYPAL_PAYMENT_ID = "paypal_express_paypal";
        /**
         * PAYPAL_PAYMENT_TYPE ("paypal") is a shorter value than PAYPAL_PAYMENT_ID
         * ("paypal_express_paypal"); the two are not interchangeable.
         */
        public static final String PAYPAL_PAYMENT_TYPE = "paypal";
        public static final String YEAR = "Year";

        private FieldNamePayment() {}
    }

    public static final class FieldTypeSubproduct {
        public static final String SELECTION_MODE = "selection_mode";
        public static final String SUBPRODUCT_LIST = "subproduct_list";

        private FieldTypeSubproduct() {}
    }

    /**
     * Keys inside a field's content. DEFAULT, READONLY, REQUIRED, TYPE and VALUE carry the same
     * strings as the like-named Common constants.
     */
    public static final class FieldContent {
        public static final String CHOICES = "choices";
        public static final String DATE = "date";
        public static final String DEFAULT = "default";
        public static final String EQUAL_TO_FIELD = "equal_to_field";
        public static final String ERROR_MESSAGES = "error_messages";
        public static final String FORMAT = "format";
        public static final String HIDDEN = "hidden";
        public static final String KEYBOARD_TYPE = "keyboard_type";
        public static final String READONLY = "readonly";
        public static final String REQUIRED = "required";
        public static final String RESOURCE_IDENTIFIER = "resource_identifier";
        public static final String SAVE_TO_FAVOURITES = "save_to_favourites";
        public static final String TICKET_ROLE = "ticket_role";
        public static final String TYPE = "type";
        public static final String VALIDATORS = "validators";
        public static final String VALUE = "value";

        private FieldContent() {}
    }

    public static final class FieldTypeDisplay {
        public static final String TOTAL = "total";

        private FieldTypeDisplay() {}
    }

    /**
     * Names of fixed fields. DATE is "validation_date", equal to Body.VALIDATION_DATE, and ZONES
     * equals Body.ZONES.
     */
    public static class FieldTypeFixed {
        public static final String DATE = "validation_date";
        public static final String DATE_END = "validation_end_date";
        public static final String DATE_RETURN = "product_return_date";
        public static final String DATE_VALID_FROM = "product_valid_from_date";
        /**
         * The value "re_buy_validity_begin" does not share the product_..._date pattern of its
         * neighbours.
         */
        public static final String DATE_VALID_REBUY = "re_buy_validity_begin";
        public static final String DESTINATION = "destination";
        public static final String EMAIL_REMINDER = "email_reminder";
        public static final String LOCATION = "location";
        public static final String PAYMENT_CHOICE = "payment_choice";
        public static final String PERSON_NUMBER = "person_number";
        public static final String PRODUCT = "product";
        public static final String QUANTITY = "quantity";
        public static final String SWITCH = "personalization_switch";
        public static final String VIA = "via";
        public static final String VOUCHER = "voucher";
        public static final String ZONES = "zones";

        private FieldTypeFixed() {}
    }

    /**
     * Field type values. ORIGIN equals ViewType.ORIGIN and Origin.ORIGIN, PRODUCT equals
     * FieldTypeFixed.PRODUCT, and VOUCHER equals FieldTypeFixed.VOUCHER.
     */
    public static final class FieldType {
        public static final String ACCOUNT_FIELD = "account_field";
        public static final String CREDIT_AMOUNT = "credit_amount";
        public static final String CUSTOMER_CONSENT = "customer_consent";
        public static final String CUSTOMER_CREDIT = "customer_credit";
        public static final String DISPLAY = "display";
        public static final String EXTERNAL_URL = "external_url";
        public static final String FIXED = "fixed";
        public static final String IMAGE = "image";
        public static final String ORIGIN = "origin";
        public static final String PAYMENT_PROPERTY = "payment_property";
        public static final String PERSONALIZATION_PROPERTY = "personalization_property";
        public static final String PRODUCT = "product";
        public static final String SUBPRODUCT = "subproduct";
        /**
         * TCONNECT_CLIENT's value is a prefix of TCONNECT_CLIENT_AUTHORIZED's, so a startsWith
         * test would match both; only an equals test tells them apart.
         */
        public static final String TCONNECT_CLIENT = "rentero_connect_client";
        public static final String TCONNECT_CLIENT_AUTHORIZED = "rentero_connect_client_authorized";
        public static final String VOUCHER = "voucher";

        private FieldType() {}
    }

    /**
     * Where a purchase started; several values do not follow their constant names.
     */
    public static final class Origin {
        public static final String CREDIT = "credit";
        public static final String DIRECT = "direct";
        public static final String FAVOURITE = "favourite";
        /**
         * IN_APP_WIDGET is "widget_timetable" and PRODUCTS_WIDGET is "widget"; "widget" is a
         * prefix of "widget_timetable", so only an exact match tells them apart.
         */
        public static final String IN_APP_WIDGET = "widget_timetable";
        public static final String ORIGIN = "origin";
        public static final String PERSONAL_TOPSELLER = "personal_topseller";
        public static final String PRODUCTS_WIDGET = "widget";
        /**
         * REBUY_TICKET's value is a prefix of REBUY_TICKETLIST's, and all three rebuy values start
         * with "rebuy_".
         */
        public static final String REBUY_HISTORY = "rebuy_history";
        public static final String REBUY_TICKET = "rebuy_ticket";
        public static final String REBUY_TICKETLIST = "rebuy_ticketlist";
        public static final String TIMETABLE = "timetable";

        private Origin() {}
    }

    /**
     * Block names. FIELDS, PERSONALIZATION and SUBPRODUCTS have the same values as the Body
     * constants of the same names, and EXTERNAL_ENTITLEMENT equals Common.EXTERNAL_ENTITLEMENT.
     */
    public static final class Block {
        public static final String CUSTOMER = "customer";
        public static final String CUSTOMER_PHOTO = "customer_photo";
        public static final String EXTERNAL_ENTITLEMENT = "external_entitlement";
        public static final String FIELDS = "fields";
        public static final String PAYMENT_METHOD = "payment_method";
        public static final String PERSONALIZATION = "personalization";
        public static final String SUBPRODUCTS = "subproducts";

        private Block() {}
    }

    public static final class Body {
        /**
         * Read as a java.text.SimpleDateFormat pattern, this gives a 19-character text with a
         * four-digit year, zero-padded fields and a 24-hour HH hour.
         */
        public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        public static final String FIELDS = "fields";
        public static final String PERSONALIZATION = "personalization";
        public static final String SUBPRODUCTS = "subproducts";
        public static final String VALIDATION_DATE = "validation_date";
        public static final String ZONES = "zones";

        private Body() {}
    }

    public static final class Error {
        public static final String ERROR_CODE = "error_code";

        private Error() {}
    }

    /**
     * Keys shared across blocks. CANCEL_URL and DONE_URL have the same values as in
     * FieldNamePayment.
     */
    public static final class Common {
        public static final String CANCEL_URL = "cancel_url";
        public static final String DEFAULT = "default";
        public static final String DONE_URL = "done_url";
        public static final String EMPTY_LABEL = "empty_label";
        public static final String EMPTY_VALUE = "empty_value";
        public static final String EXTERNAL_ENTITLEMENT = "external_entitlement";
        /**
         * FALSE and NO are the strings "false" and "no", not booleans, so code that compares
         * against them works on text.
         */
        public static final String FALSE = "false";
        public static final String FIELD = "field";
        public static final String KEY = "key";
        public static final String MAX = "max";
        public static final String MIN = "min";
        public static final String NAME = "name";
        public static final String NO = "no";
        /**
         * The value is "identifier", without a product prefix.
         */
        public static final String PRODUCT_IDENTIFIER = "identifier";
        public static final String READONLY = "readonly";
        public static final String REDIRECT_URL = "redirect_url";
        /**
         * REGISTRATION_DONE_URL differs from DONE_URL only by its "registration_" prefix, so
         * DONE_URL's value is a suffix of it.
         */
        public static final String REGISTRATION_DONE_URL = "registration_done_url";
        public static final String REQUIRED = "required";
        public static final String TICKET_MATCHING_NAME = "ticket_matching_name";
        public static final String TYPE = "type";
        public static final String VALUE = "value";

        private Common() {}
    }
}
