/*
 * Holds one backend's configuration (identity, host, route, API version, license list and option
 * values) and turns it into the URLs, user agent and feature answers the app uses to talk to that
 * backend. Every service URL is built by getUrl from getHost(), getPort() and getRoute() plus a
 * path, so setHost, setPort and setRoute change every service URL built afterwards. Static files
 * are addressed through getStaticUrl by a hash of client name, API version and file name. Webview
 * URLs are built with Uri.Builder and, for a session signed in with authorization data, carry that
 * data Base64-encoded as a query parameter. Feature checks are membership tests on the license
 * list, and isValid reports whether the required identity and connection values are present.
 */
package de.rendavia.mticket.backend.structure;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import de.rendavia.mobileservice.component.UserAgentConfiguration;
import de.rendavia.mticket.RenteroLibraryProduct;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.HashAlgorithms;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.helper.DeviceId;
import de.rendavia.mticket.helper.Helper;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider;
import de.rendavia.mticket.motics.MoticsAccessor;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    private static final String TAG = Backend.class.getSimpleName();

    /**
     * Every URL built in this class uses this fixed scheme. The paths below are appended directly
     * to getRoute(), which ends in a slash by default, so none of them starts with one.
     */
    private final String webservice_protocol = "https";
    private final String webservice_path_manifest = "manifest";
    private final String webservice_path_product = "product";
    /**
     * Carries its query string inside the path. new URL(protocol, host, file) accepts a file part
     * with a query, so getProductStorableUrl ends in product?storable=true.
     */
    private final String webservice_path_product_storable = "product?storable=true";
    private final String webservice_path_messages = "messages";
    private final String webservice_path_login = "login";
    private final String webservice_path_logout = "logout";
    private final String webservice_path_claimTicket = "claimTicket";
    private final String webservice_path_external_entitlement = "customer/external_entitlement/link";
    private final String webservice_external_entitlement_fields = "customer/external_entitlement/fields";
    /**
     * Name of the query parameter that addAuthorizationParameter fills in the product list and
     * preconfiguration webview URLs.
     */
    private final String webservice_key_authorization = "authorization";
    private final String webservice_path_customer_storages = "customer/storages";
    private final String webservice_path_customer_data = "customer/current";

    private String androidOnly;
    private String iosOnly;

    private String vuIdentifier;
    private String vuFullName;

    /**
     * Returned by getKey. It is the last element of the user agent's version token, and isValid
     * requires it to be non-empty.
     */
    private String identifier;
    private String displayName;
    private String backendType;
    private String timezone;
    private String productVoucherUrl;
    /**
     * Appears first in the user agent and is part of the static-file hash, so changing it changes
     * every static URL as well.
     */
    private String clientName;
    private String applicationKey;

    private String optionExtraWebviewRegistrationUrl;
    private String optionExtraWebviewRegistrationDoneUrl;
    private String optionExtraWebviewForgotPasswordUrl;
    private String optionExtraWebviewForgotPasswordDoneUrl;
    private String optionExtraWebviewRegistrationKeyUsername = "username";
    private String optionExtraWebViewProductListPath;
    private String optionExtraWebViewExternalPreconfigurationPath;
    private String optionExtraWebViewPurchaseSuccessPath;
    private String optionExtraWebViewPurchaseCancelPath;
    private String optionExtraWebViewLoginSuccessPath;

    private String serviceOptionsFilename;
    private String infoOptionsFilename;
    private String ticketUserFilename = "eos_ms_rentero_ticketuser_fields";
    private long delayForPurchaseRetry = 10000L;
    /**
     * The product is computed as long because of the 1000L factor, giving 86,400,000, which
     * getCartProductDeleteOffset returns unchanged.
     */
    private long cartDeleteOffset = 24 * 60 * 60 * 1000L; /* 1 day */
    private String optionExtraTrackerEventPrefix = "RenteRoMobileShop.";

    private String eosConnectClientId;
    private String xixoTenant;
    private String xixoEnvironment;
    private List<String> licenses;

    private String backendHost;
    /**
     * Override for backendHost. getHost() uses it only when it is neither null nor empty, so
     * setHost(null) or setHost("") brings backendHost back into use.
     */
    private String overriddenHost = null;
    /**
     * Null means URLs are built without an explicit port, which keeps the https default. Otherwise
     * getUrl and getStaticUrl insert the value of mPort.get().
     */
    private Port mPort = null;
    /**
     * Default service route. getUrl concatenates it with the path, so the trailing slash is the
     * only separator between route and path. overriddenRoute replaces it under the same non-empty
     * rule that applies to the host.
     */
    private String backendRoute = "/index.php/mobileService/";
    private String overriddenRoute = null;
    /**
     * Root for static files. getStaticUrl appends the language, a slash and the hashed file name
     * to it.
     */
    private String backendStaticRoute = "/uploads/mobile/";
    private String appTheme;
    /**
     * Kept as text: setPosition converts from int and getPosition parses it back.
     */
    private String backendPosition;

    /**
     * setMobileServiceAPIVersion checks the YYYY.MM form before assigning this field. The value is
     * part of the user agent and of the static-file hash.
     */
    private String mobileServiceAPIVersion;
    private boolean backendIsDefault;

    private String optionExtraMatomoUrl;
    private String optionExtraMatomoSiteId;
    private String optionExtraMatomoDispatchInterval;
    private String optionExtraMatomoEventPrefix;
    private String bottomNavigationLayoutFile;
    private String statusBarFile = "eos_ms_rentero_status_bar_bg";
    private String statusBarFileDark = "eos_ms_rentero_status_bar_bg";
    private int moticsID;
    private String optionExternalProductServiceFallback = "hafas";

    public Backend() {
    }

    /**
     * Returns the Id of the Backend
     *
     * @return key as String
     */
    public String getKey() {
        return identifier;
    }

    /**
     * Returns the displayed name of the Backend
     *
     * @return name as String
     */
    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return backendType;
    }

    /**
     * Returns the Host of the Backend
     *
     * @return host as String
     */
    public String getHost() {
        // With backendHost B and overriddenHost "", the result is B; with overriddenHost O, the
        // result is O.
        return overriddenHost == null || TextUtils.isEmpty(overriddenHost) ? backendHost : overriddenHost;
    }

    public void setHost(String host) {
        // Takes effect on the next URL built. URL objects and strings already built keep the old
        // host.
        this.overriddenHost = host;
    }

    /**
     * Setter for the client name
     *
     * @param clientName the client name
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * @return the client name @see {@link #setClientName(String)}
     **/
    public String getClientName() {
        return clientName;
    }

    public String getVuName() {
        return vuFullName;
    }

    public String getVuIdentifier() {
        return vuIdentifier;
    }

    /**
     * Deprecated method for getClientName. Use getClientName instead
     *
     * @return the client name @see {@link #setClientName(String)}
     */
    @Deprecated
    public String getAppName() {
        return getClientName();
    }

    /**
     * Returns the application key of the Backend
     *
     * @return value as String
     */
    public String getAPIKey() {
        return applicationKey;
    }

    public void setAPIKey(String apiKey) {
        this.applicationKey = apiKey;
    }

    /**
     * Getter-method for the app version, which is the version name of the mobile shop
     *
     * @return appVersion as String or null
     */
    public String getAppVersion(Context context) {
        return Helper.getMobileShopVersionName(context);
    }

    /**
     * Getter-method for the mobileServiceAPIVersion
     *
     * @return mobileServiceAPIVersion as String or null
     */
    public String getMobileServiceAPIVersion() {
        return mobileServiceAPIVersion;
    }

    /**
     * Setter-method for the mobileServiceAPIVersion
     *
     * @param mobileServiceAPIVersion a string with the form YYYY.MM
     */
    public void setMobileServiceAPIVersion(String mobileServiceAPIVersion) throws InvalidVersionNameException {
        // Accepts only values like "2019.12" or "2021.05": a four-digit year, a dot, then a month
        // from 01 to 12.
        final String regex = "\\d{4}\\.(0[1-9]|1[0-2])";
        Pattern pattern = Pattern.compile(regex);
        // The input is trimmed before matching and must match as a whole, so " 2021.05 " passes,
        // while "2021.5" or "v2021.05" throw InvalidVersionNameException and leave the stored
        // version unchanged. A null argument fails at trim() with a NullPointerException.
        Matcher matcher = pattern.matcher(mobileServiceAPIVersion.trim());
        if (matcher.matches()) {
            this.mobileServiceAPIVersion = mobileServiceAPIVersion;
        } else {
            throw new InvalidVersionNameException();
        }
    }

    public boolean isDefault() {
        return backendIsDefault;
    }

    public boolean usesWebviewRegistration() {
        // Registration goes through a webview exactly when a registration URL is set. An empty
        // string still counts as set, because only null is tested.
        return getWebviewRegistrationUrl() != null;
    }

    public String getWebviewRegistrationUrl() {
        return optionExtraWebviewRegistrationUrl;
    }

    public String getWebviewRegistrationDoneUrl() {
        return optionExtraWebviewRegistrationDoneUrl;
    }

    public String getWebviewRegistrationKeyUsername() {
        return optionExtraWebviewRegistrationKeyUsername;
    }

    public boolean usesWebviewForgotPassword() {
        return getWebviewForgotPasswordUrl() != null;
    }

    public String getWebviewForgotPasswordUrl() {
        return optionExtraWebviewForgotPasswordUrl;
    }

    public String getWebviewForgotPasswordDoneUrl() {
        return optionExtraWebviewForgotPasswordDoneUrl;
    }

    public boolean usesWebViewProductList() {
        return optionExtraWebViewProductListPath != null;
    }

    public boolean usesWebViewExternalPreconfiguration() {
        return optionExtraWebViewExternalPreconfigurationPath != null;
    }

    public TimeZone getTimeZone() {
        TimeZone timeZone = null;
        // TimeZone.getTimeZone never returns null: an unknown ID gives GMT. So the fallback below
        // runs only when timezone is null or empty, and a misspelled ID yields GMT instead.
        if (timezone != null && !TextUtils.isEmpty(timezone)) {
            timeZone = TimeZone.getTimeZone(timezone);
        }

        if (timeZone == null) {
            // Fallback to European Berlin Timezone
            timeZone = TimeZone.getTimeZone("Europe/Berlin");
        }

        return timeZone;
    }

    public String getProductVoucherUrl() {
        return productVoucherUrl;
    }

    public long getDelayForPurchaseRetry() {
        return delayForPurchaseRetry;
    }

    public String getTrackerEventPrefix() {
        return optionExtraTrackerEventPrefix;
    }

    public String getEosConnectClientId() {
        return eosConnectClientId;
    }

    public String getXixoTenant() {
        return xixoTenant;
    }

    public String getXixoEnvironment() {
        return xixoEnvironment;
    }

    public long getCartProductDeleteOffset() {
        return cartDeleteOffset;
    }

    public int getMoticsID() {
        return moticsID;
    }

    public String getExternalProductServiceFallback() {
        return optionExternalProductServiceFallback;
    }

    public String getServiceOptionsFilename() {
        return serviceOptionsFilename;
    }

    public String getInfoOptionsFilename() {
        return infoOptionsFilename;
    }

    public String getTicketUserFilename() {
        return ticketUserFilename;
    }

    // ########################################## Matomo Extra Options ####################################################
    public String getMatomoUrl() {
        return optionExtraMatomoUrl;
    }

    public int getMatomoSiteId() {
        // Integer.parseInt throws NumberFormatException when the site id is null or not a decimal
        // integer. For example, "3" gives 3.
        return Integer.parseInt(optionExtraMatomoSiteId);
    }

    public long getMatomoDispatchInterval() {
        // Same parsing rule with Long.parseLong: "30" gives 30, while null or "30s" throws
        // NumberFormatException.
        return Long.parseLong(optionExtraMatomoDispatchInterval);
    }

    public String getMatomoEventPrefix() {
        return optionExtraMatomoEventPrefix;
    }
    // ########################################## Matomo Extra Options ####################################################

    public String getProtocol() {
        return webservice_protocol;
    }

    public String getRoute() {
        // Same override rule as getHost(): a null or empty overriddenRoute gives backendRoute,
        // which starts as /index.php/mobileService/.
        return overriddenRoute == null || TextUtils.isEmpty(overriddenRoute) ? backendRoute : overriddenRoute;
    }

    public void setRoute(String route) {
        // Like setHost, this affects only URLs built after the call, including every getUrl-based
        // getter.
        this.overriddenRoute = route;
    }

    public String getStaticRoute() {
        return backendStaticRoute;
    }

    public String getTheme() {
        return appTheme;
    }

    public String getBottomNavigationLayoutFile() {
        return bottomNavigationLayoutFile;
    }

    public String getStatusBarFile() {
        return statusBarFile;
    }

    public String getStatusBarFileDark() {
        return statusBarFileDark;
    }


    /**
     * Setter-method for the backend position.
     *
     * @param backendPosition The position this backend has in the list of all backends
     */
    public void setPosition(int backendPosition) {
        // Stored as text, for example 2 becomes "2".
        this.backendPosition = Integer.toString(backendPosition);
    }


    /**
     * Getter-method for the backend position.
     *
     * @return backendPosition Integer
     */
    public int getPosition() {
        // While backendPosition is null, parseInt throws NumberFormatException, so the position
        // must be set before it is read.
        return Integer.parseInt(backendPosition);
    }

    public List<String> getLicensesArray() {
        return this.licenses;
    }

    /**
     * Each license check is an exact, case-sensitive List.contains test on the license strings, so
     * a license counts only when its name matches letter for letter. The licenses list must be
     * non-null before any of these methods is called.
     */
    public boolean hasFeatureSortTicketZones() {
        return this.licenses.contains("mobileShop.SortTicketZones");
    }

    public boolean hasFeatureKeepDuplicateTarifZones() {
        return this.licenses.contains("mobileShop.KeepDuplicateTarifZones");
    }

    public boolean hasFeatureFavorites() {
        return this.licenses.contains("mobileShop.ProductFavourites");
    }

    public boolean hasFeaturePaymentManager() {
        return this.licenses.contains("mobileShop.PaymentManager");
    }

    public boolean hasFeatureCustomerData() {
        return this.licenses.contains("mobileShop.CustomerData");
    }

    public boolean hasFeatureChangeCredentials() {
        return this.licenses.contains("mobileShop.LoginData");
    }

    public boolean hasFeatureCustomerCredit() {
        return this.licenses.contains("mobileShop.Credit");
    }

    public boolean hasFeatureTicketNotifications() {
        return this.licenses.contains("mobileShop.TicketNotifications");
    }

    public boolean hasFeatureAnonymousPurchase() {
        return this.licenses.contains("mobileShop.GuestCheckout");
    }

    public boolean hasFeatureGeolocationStation() {
        return this.licenses.contains("mobileShop.StationLocator");
    }

    public boolean hasFeatureMajorCustomer() {
        return this.licenses.contains("mobileShop.IndividualProductRange");
    }

    public boolean hasFeatureDefaultPaymentMethodSettable() {
        return this.licenses.contains("mobileShop.DefaultPaymentSettable");
    }

    public boolean hasFeatureBeaconTicketInspection() {
        return this.licenses.contains("mobileShop.BeaconTicketInspection");
    }

    public boolean hasFeatureShoppingCart() {
        return this.licenses.contains("mobileShop.MultipleCartProducts");
    }

    public boolean hasFeatureQuickBuy() {
        return this.licenses.contains("mobileShop.QuickCheckout");
    }

    public boolean hasFeatureRequestReceipt() {
        return this.licenses.contains("mobileShop.RequestReceipt");
    }

    public boolean hasFeatureBuyAgain() {
        return this.licenses.contains("mobileShop.RepurchaseTicket");
    }

    public boolean hasFeatureFillWithContactData() {
        return this.licenses.contains("mobileShop.AddressBook");
    }

    public boolean hasFeatureTicketUser() {
        return this.licenses.contains("mobileShop.ProductUserProfiles");
    }

    public boolean hasFeatureCustomLocationPicker() {
        return this.licenses.contains("mobileShop.ExternalStationInterface");
    }

    public boolean hasFeatureFingerprint() {
        return this.licenses.contains("mobileShop.BiometricConfirmation");
    }

    public boolean hasFeatureRenteroConnect() {
        return this.licenses.contains("mobileShop.Connect");
    }

    public boolean hasFeatureProductsAppWidget() {
        return this.licenses.contains("mobileShop.ProductsAppWidget");
    }

    public boolean hasFeatureTicketsAppWidget() {
        return this.licenses.contains("mobileShop.TicketsAppWidget");
    }

    public boolean hasFeatureOverviewList() {
        return this.licenses.contains("mobileShop.InAppWidget");
    }

    public boolean hasFeatureTracking() {
        return this.licenses.contains("mobileShop.Tracking");
    }

    public boolean hasFeatureNativeLogin() {
        return this.licenses.contains("mobileShop.NativeLogin");
    }

    public boolean hasFeatureProductList() {
        return !this.licenses.contains("mobileShop.ShowProductList");
    }

    public boolean hasFeatureProductListStartingPrice() {
        return this.licenses.contains("mobileShop.ProductListStartingPrice");
    }

    public boolean hasFeatureJumpToJourneyPlanner() {
        return this.licenses.contains("mobileShop.JumpToJourneyPlannerOnPurchaseList");
    }

    public boolean hasFeatureProductVoucher() {
        return this.licenses.contains("mobileShop.ProductVoucher");
    }

    public boolean hasFeatureProductVoucherQRCodeScan() {
        return this.licenses.contains("mobileShop.QRCodeScanner");
    }

    public boolean hasFeatureDashboard() {
        return this.licenses.contains("mobileShop.Dashboard");
    }

    public boolean hasFeaturePrefillCustomerDataAtUnregisteredPurchase() {
        return this.licenses.contains("mobileShop.PrefillCustomerDataGuestCheckout");
    }

    public boolean hasFeaturePersonalTopseller() {
        return this.licenses.contains("mobileShop.PersonalTopseller");
    }

    public boolean hasFeatureJourneyPlannerButtonOnDashboard() {
        return this.licenses.contains("mobileShop.JumpToJourneyPlannerOnDashboard");
    }

    public boolean hasFeatureDisableAppWidgetProgressBitmap() {
        return this.licenses.contains("mobileShop.DisableAppWidgetProgressBitmap");
    }

    public boolean hasFeatureCreateFavoriteFromTicket() {
        return this.licenses.contains("mobileShop.CreateFavouriteFromPurchase");
    }

    public boolean hasFeatureSkipPurchaseConfirmation() {
        return this.licenses.contains("mobileShop.SkipPurchaseConfirmation");
    }

    public boolean hasFeatureLinkExternalEntitlement() {
        return this.licenses.contains("mobileShop.LinkExternalEntitlement");
    }

    public boolean hasFeatureHidePurchaseFinishedDialog() {
        return this.licenses.contains("mobileShop.PurchaseDialog");
    }

    public boolean hasFeatureQuickCheckoutSwipeToBuy() {
        return this.licenses.contains("mobileShop.QuickCheckoutSwipeToBuy");
    }

    public boolean hasFeatureHideValidityHintNeverShowAgainButton() {
        return this.licenses.contains("mobileShop.InstantValidityHintHideNeverShowAgain");
    }

    public boolean hasFeatureDisplaySwitchesInsteadOfCheckboxes() {
        return this.licenses.contains("mobileShop.DisplaySwitchesInsteadOfCheckboxes");
    }

    public boolean hasFeatureShowCustomerConsentInline() {
        return this.licenses.contains("mobileShop.ShowCustomerConsentInline");
    }

    public boolean hasFeatureAppShortcuts() {
        return this.licenses.contains("mobileShop.ApplicationShortcuts");
    }

    public boolean hasFeatureFilterStrings() {
        return this.licenses.contains("mobileShop.ExternalProductInterface");
    }

    public boolean hasFeatureReverseLogicForPurchaseViaJourneyPlanner() {
        return this.licenses.contains("mobileShop.ReverseLogicForPurchaseViaJourneyPlanner");
    }

    public boolean hasFeatureCanUpdateCartProducts() {
        return this.licenses.contains("mobileShop.CanUpdateCartProducts");
    }

    public boolean hasFeatureDashboardLink() {
        return this.licenses.contains("mobileShop.DashboardLink");
    }

    public boolean hasFeatureKeepUnregisteredTicketsOnBackendChange() {
        return this.licenses.contains("mobileShop.KeepUnregisteredTicketsOnBackendChange");
    }

    public boolean hasFeatureProductDataReverseSearch() {
        return this.licenses.contains("mobileShop.ProductDataReverseSearch");
    }

    public boolean hasFeatureXiXoBase() {
        return this.licenses.contains("mobileShop.XiXoBase");
    }

    public boolean hasFeatureXiXo() {
        return this.licenses.contains("mobileShop.XiXo");
    }

    public boolean hasFeatureXiXoBestPrice() {
        return this.licenses.contains("mobileShop.XiXoBestprice");
    }

    public boolean hasFeatureHideZonesRequiredDialog() {
        return this.licenses.contains("mobileShop.ZonesRequiredDialog");
    }

    public boolean hasFeatureTicketSync2() {
        return this.licenses.contains("mobileShop.TicketSync2");
    }

    public boolean hasFeatureSecureTicketingMotics() {
        return this.licenses.contains("mobileShop.SecureTicketing.Motics");
    }

    /**
     * Only the secure ticketing license decides this, and that license is the same one that lets
     * getTicketSecurityProvider return a provider.
     */
    public boolean hasTicketSecurityProvider() {
        return hasFeatureSecureTicketingMotics();
    }

    public TicketSecurityProvider getTicketSecurityProvider(Context context) {

        // Returns null without the license, so callers check hasTicketSecurityProvider() first or
        // handle null.
        if (hasFeatureSecureTicketingMotics()) {
            return MoticsAccessor.getInstance(context);
        } else {
            return null;
        }
    }

    public boolean hasFeaturePaypal() {
        return licenses.contains("mobileShop.PayPal");
    }

    public boolean hasFeatureGooglePay() {
        return licenses.contains("mobileShop.GooglePay");
    }

    public boolean hasFeatureMobilePay() {
        return licenses.contains("mobileShop.MobilePay");
    }

    public boolean hasFeatureSubscriptionManagement() {
        return licenses.contains("mobileShop.SubscriptionManagement");
    }

    // Get the operating system name - only Android is supported
    public String getOS() {
        return "Android";
    }

    public URL getManifestUrl() {
        return getUrl(webservice_path_manifest);
    }

    public URL getStaticManifestUrl(String language) {
        return getStaticUrl(webservice_path_manifest, language);
    }

    public URL getProductUrl() {
        return getUrl(webservice_path_product);
    }

    public URL getProductStorableUrl() {
        return getUrl(webservice_path_product_storable);
    }

    public URL getStaticProductUrl(String language) {
        return getStaticUrl(webservice_path_product, language);
    }

    public URL getCartPriceUrl() {
        return getUrl("cartPrice");
    }

    public URL getBuyUrl() {
        return getUrl("buy");
    }

    public URL getTicketSyncUrl() {
        return getUrl("sync");
    }

    public URL getTicketSync2Url() {
        return getUrl("sync2");
    }

    public URL getTicketUrl() {
        return getUrl("ticket");
    }

    public URL getCustomerCreditUrl() {
        return getUrl("customer/credit");
    }

    public URL getCustomerLoginCretentialsFieldsUrl() {
        return getUrl("customer/login/credentials/fields");
    }

    public URL getCustomerLoginCredentialsSaveUrl() {
        return getUrl("customer/login/credentials/save");
    }

    public URL getProductExternalUrl() {
        return getUrl("product/external");
    }

    public URL getReEntryFallbackUrl() {
        URL url = null;
        // Built from the host and this fixed path alone, so neither getRoute() nor getPort()
        // affects it. On MalformedURLException it logs and returns null.
        final String path = "/index.php/mobile/webViews/appReEntryFallback";
        try {
            url = new URL(webservice_protocol, getHost(), path);
        } catch (MalformedURLException e) {
            Log.e(TAG, "new URL failed for path \"" + path + "\": " + e.getMessage());
        }
        return url;
    }

    public URL getClaimUrl() {
        return getUrl(webservice_path_claimTicket);
    }

    public URL getExternalEntitlementUrl() {
        return getUrl(webservice_path_external_entitlement);
    }

    public URL getExternalEntitlementFieldsUrl() {
        return getUrl(webservice_external_entitlement_fields);
    }

    private URL getUrl(final String path) {
        URL url = null;
        try {
            if (getPort() == null) {
                url = new URL(webservice_protocol, getHost(), getRoute() + path);
            } else {
                url = new URL(this.webservice_protocol, getHost(), getPort().get(), getRoute() + path);
            }
        } catch (MalformedURLException e) {
            // The exception is logged and swallowed, so every public getter built on getUrl
            // returns null in this case.
            Log.e(TAG, "getUrl() failed for path \"" + path + "\": " + e.getMessage());
        }
        return url;
    }

    public Port getPort() {
        return mPort;
    }

    public void setPort(Port mPort) {
        // Passing null makes later URLs use the default https port again.
        this.mPort = mPort;
    }

    /**
     * Example: language "de" and path "manifest" give /uploads/mobile/de/ followed by the hash of
     * clientName|apiVersion|manifest. The file name therefore changes whenever the client name or
     * API version changes.
     */
    private URL getStaticUrl(final String path, final String language) {
        URL url = null;
        try {
            final String filenameAsSHA1 = getFilenameAsSHA1(path);
            if (mPort == null) {
                url = new URL(webservice_protocol, getHost(), getStaticRoute() + language + "/" + filenameAsSHA1);
            } else {
                url = new URL(webservice_protocol, getHost(), mPort.get(), getStaticRoute() + language + "/" + filenameAsSHA1);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "getStaticUrl() failed for path \"" + path + "\": " + e.getMessage());
        }
        return url;
    }

    public boolean isValid(Context context) {
        boolean isValid = true;

        // Checks run in order and stop at the first missing value, so only that value is logged.
        // An empty string counts as missing, the same as null. The API version is tested only for
        // presence here, not for format.
        if (getKey() == null || getKey().length() == 0) {
            isValid = false;
            Log.w(TAG, "isValid(): Key is null or empty");
        } else if (getClientName() == null || getClientName().length() == 0) {
            isValid = false;
            Log.w(TAG, "isValid(): Name is null or empty");
        } else if (getTheme() == null || getTheme().length() == 0) {
            isValid = false;
            Log.w(TAG, "isValid(): Theme is null or empty");
        } else if (getAppVersion(context) == null || getAppVersion(context).length() == 0) {
            isValid = false;
            Log.w(TAG, "isValid(): AppVersion is null or empty");
        } else if (getMobileServiceAPIVersion() == null || getMobileServiceAPIVersion().length() == 0) {
            isValid = false;
            Log.w(TAG, "isValid(): MobileServive API Version is null or empty");
        } else if (getHost() == null || getHost().length() == 0) {
            isValid = false;
            Log.w(TAG, "isValid(): Host is null or empty");
        }

        return isValid;
    }

    public String getUserAgent(Context context) {
        // Example: client "Shop", app version "3.1", API version "2021.05" and key "k1" on an
        // Android 11 device give Shop/3.1/2021.05/k1 (M D - 'X'; Android; 11, SDK: 30). Any null
        // part is written as the text null.
        return getClientName() + "/" + getAppVersion(context) + "/" + getMobileServiceAPIVersion() + "/" + getKey()
                + " (" + getDevice() + "; " + getOS() + "; " + getOSVersion() + ")";
    }

    public UserAgentConfiguration getUserAgentConfiguration(Context context) {
        // Passes the same seven values as getUserAgent, in the same order, as separate arguments
        // instead of one string.
        return new UserAgentConfiguration(getClientName(), getAppVersion(context),
                getMobileServiceAPIVersion(), getKey(), getDevice(), getOS(), getOSVersion());
    }

    public String getDevice() {
        // Combines android.os.Build fields: manufacturer M, device D and model X give M D - 'X'.
        return Build.MANUFACTURER + " " + Build.DEVICE + " - '" + Build.MODEL + "'";
    }

    public String getOSVersion() {
        // For release 11 on API level 30 this gives "11, SDK: 30".
        return Build.VERSION.RELEASE + ", " + "SDK: " + Build.VERSION.SDK_INT;
    }

    private String getFilenameAsSHA1(final String filename) {
        // Joins client name, API version and file name with | before hashing, for example
        // Shop|2021.05|product. String concatenation turns a null part into the text null.
        return HashAlgorithms.getSha1(getClientName() + "|" + getMobileServiceAPIVersion() + "|" + filename);
    }

    public boolean isLiveEnvironment() {
        // Exact, case-sensitive comparison with "live". backendType must be non-null, because
        // equals is called on it.
        return backendType.equals("live");
    }

    protected void addAuthorizationParameter(Context context, Uri.Builder urlBuilder, String parameter) {
        MobileShopSession session = MainComponentLocator.getMainComponent(context).getSession();
        // The parameter is added only when the session is authenticated and its auth type is
        // AUTHORIZATION. Otherwise the builder is left unchanged and the URL carries no
        // authorization.
        if (session.isAuthenticated() && session.getAuthType() == MobileShopAuthType.AUTHORIZATION) {

            // The JSON is a LoginResponse in which only the session's authorizations are filled.
            final LoginResponse loginResponse = new LoginResponse();
            loginResponse.setAuthorizations(session.getAuthorization());
            String data = GsonUtils.getGson().toJson(loginResponse);
            LogCat.v(TAG, "addAuthorizationParameter");
            // The JSON is encoded as UTF-8 and then Base64 with NO_WRAP, which suppresses line
            // breaks so the value stays on one line. appendQueryParameter then percent-encodes
            // characters such as +, / and =.
            urlBuilder.appendQueryParameter(parameter,
                    Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
    }

    public String getWebViewProductListUrl(Context context) {
        final Uri.Builder urlBuilder = new Uri.Builder();
        // Scheme, host and configured path form the base. The authorization parameter, when added,
        // is the only query parameter.
        urlBuilder.scheme(getProtocol())
                .authority(getHost())
                .path(optionExtraWebViewProductListPath);
        addAuthorizationParameter(context, urlBuilder, webservice_key_authorization);
        return urlBuilder.toString();
    }

    public String getWebViewExternalPreconfigurationUrl(Context context, RenteroLibraryProduct product) {
        final Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme(getProtocol())
                .authority(getHost())
                .path(optionExtraWebViewExternalPreconfigurationPath);
        // Each query parameter is added only when its value exists, so absent fields are left out
        // rather than sent empty.
        if (product.getProductIdentifier() != null) {
            urlBuilder.appendQueryParameter("productIdentifier", product.getProductIdentifier());
        }
        if (product.getValidityBegin() > 0) {
            // Integer division by 1000: 1700000123456 becomes "1700000123". A zero or negative
            // value is not sent.
            urlBuilder.appendQueryParameter("validityBegin", Long.toString(product.getValidityBegin() / 1000L));
        }
        if (product.getStartLocation() != null) {
            urlBuilder.appendQueryParameter("startLocation", product.getStartLocation().getId());
        }
        if (product.getTariffZoneIdentifiers() != null && product.getTariffZoneIdentifiers().size() >= 1) {
            // Only the first tariff zone identifier is sent as viaZone; any further entries are
            // ignored.
            urlBuilder.appendQueryParameter("viaZone", product.getTariffZoneIdentifiers().get(0));
        }
        if (product.getDestinationLocation() != null) {
            urlBuilder.appendQueryParameter("destinationLocation", product.getDestinationLocation().getId());
        }

        // Appended last, after the product parameters.
        addAuthorizationParameter(context, urlBuilder, webservice_key_authorization);

        return urlBuilder.toString();
    }

    public String getWebViewPurchaseSuccessUrl() {
        final Uri.Builder urlBuilder = new Uri.Builder();
        // Scheme, host and path only, with no authorization parameter, unlike the product list and
        // preconfiguration URLs.
        urlBuilder.scheme(getProtocol())
                .authority(getHost())
                .path(optionExtraWebViewPurchaseSuccessPath);
        return urlBuilder.toString();
    }

    public String getWebViewPurchaseCancelUrl() {
        final Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme(getProtocol())
                .authority(getHost())
                .path(optionExtraWebViewPurchaseCancelPath);
        return urlBuilder.toString();
    }

    public String getWebViewLoginSuccessUrl() {
        final Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme(getProtocol())
                .authority(getHost())
                .path(optionExtraWebViewLoginSuccessPath);
        return urlBuilder.toString();
    }

    public URL getCustomerStorageUrl(String providerIdentifier) {
        // A null or empty identifier yields the customer/storages collection URL. Otherwise the
        // identifier is appended as one more path segment without encoding, for example
        // customer/storages/p1.
        if (providerIdentifier == null || "".equals(providerIdentifier)) {
            return getUrl(webservice_path_customer_storages);
        } else {
            return getUrl(webservice_path_customer_storages + "/" + providerIdentifier);
        }

    }

    public URL getCustomerDataUrl() {
        return getUrl(webservice_path_customer_data);
    }

    public String getDeviceIdentifier(Context context) {
        return DeviceId.getHashedDeviceId(context);
    }

    public String getAppLanguage(Context context) {
        // Falls back to "en" when no customer language is stored.
        return SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "en");
    }

    // Initializes Google Pay if it is available
    public void init(Context context) {
        final GooglePayAccessor accessor = GooglePayAccessor.getInstance();
        // Google Pay is initialised only when the availability status equals
        // ConnectionResult.SUCCESS; any other status skips initialisation without logging.
        if (accessor.isAvailable(context).getStatus() == ConnectionResult.SUCCESS) {
            accessor.init(context);
        }
    }

    @Override
    public String toString() {
        // Lists the configured fields. overriddenHost, overriddenRoute, mPort and
        // mobileServiceAPIVersion are not included, so the output shows the base host and route
        // rather than the values getHost() and getRoute() return.
        return "Backend{" +
                "webservice_protocol='" + webservice_protocol + '\'' +
                ", webservice_path_manifest='" + webservice_path_manifest + '\'' +
                ", webservice_path_product='" + webservice_path_product + '\'' +
                ", webservice_path_messages='" + webservice_path_messages + '\'' +
                ", webservice_path_login='" + webservice_path_login + '\'' +
                ", webservice_path_logout='" + webservice_path_logout + '\'' +
                ", webservice_path_claimTicket='" + webservice_path_claimTicket + '\'' +
                ", webservice_path_external_entitlement='" + webservice_path_external_entitlement + '\'' +
                ", webservice_external_entitlement_fields='" + webservice_external_entitlement_fields + '\'' +
                ", webservice_key_authorization='" + webservice_key_authorization + '\'' +
                ", androidOnly='" + androidOnly + '\'' +
                ", iosOnly='" + iosOnly + '\'' +
                ", vuIdentifier='" + vuIdentifier + '\'' +
                ", vuFullName='" + vuFullName + '\'' +
                ", identifier='" + identifier + '\'' +
                ", displayName='" + displayName + '\'' +
                ", backendType='" + backendType + '\'' +
                ", timezone='" + timezone + '\'' +
                ", productVoucherUrl='" + productVoucherUrl + '\'' +
                ", clientName='" + clientName + '\'' +
                ", applicationKey='" + applicationKey + '\'' +
                ", optionExtraWebviewRegistrationUrl='" + optionExtraWebviewRegistrationUrl + '\'' +
                ", optionExtraWebviewRegistrationDoneUrl='" + optionExtraWebviewRegistrationDoneUrl + '\'' +
                ", optionExtraWebviewForgotPasswordUrl='" + optionExtraWebviewForgotPasswordUrl + '\'' +
                ", optionExtraWebviewForgotPasswordDoneUrl='" + optionExtraWebviewForgotPasswordDoneUrl + '\'' +
                ", optionExtraWebviewRegistrationKeyUsername='" + optionExtraWebviewRegistrationKeyUsername + '\'' +
                ", serviceOptionsFilename='" + serviceOptionsFilename + '\'' +
                ", infoOptionsFilename='" + infoOptionsFilename + '\'' +
                ", ticketUserFilename='" + ticketUserFilename + '\'' +
                ", delayForPurchaseRetry=" + delayForPurchaseRetry +
                ", cartDeleteOffset=" + cartDeleteOffset +
                ", optionExtraTrackerEventPrefix='" + optionExtraTrackerEventPrefix + '\'' +
                ", eosConnectClientId='" + eosConnectClientId + '\'' +
                ", xixoTenant='" + xixoTenant + '\'' +
                ", xixoEnvironment='" + xixoEnvironment + '\'' +
                ", licenses=" + licenses +
                ", backendHost='" + backendHost + '\'' +
                ", backendRoute='" + backendRoute + '\'' +
                ", backendStaticRoute='" + backendStaticRoute + '\'' +
                ", appTheme='" + appTheme + '\'' +
                ", backendIsDefault=" + backendIsDefault +
                ", backendPosition='" + backendPosition + '\'' +
                ", optionExtraMatomoUrl='" + optionExtraMatomoUrl + '\'' +
                ", optionExtraMatomoSiteId='" + optionExtraMatomoSiteId + '\'' +
                ", optionExtraMatomoDispatchInterval='" + optionExtraMatomoDispatchInterval + '\'' +
                ", optionExtraMatomoEventPrefix='" + optionExtraMatomoEventPrefix + '\'' +
                ", bottomNavigationLayoutFile='" + bottomNavigationLayoutFile + '\'' +
                ", statusBarFile='" + statusBarFile + '\'' +
                ", statusBarFileDark='" + statusBarFileDark + '\'' +
                ", optionExternalProductServiceFallback='" + optionExternalProductServiceFallback + '\'' +
                '}';
    }
}
