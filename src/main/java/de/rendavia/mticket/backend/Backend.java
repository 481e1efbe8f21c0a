package de.rendavia.mticket.backend;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import de.rendavia.mticket.common.HashUtil;
import de.rendavia.mticket.util.AppUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Per-customer web service configuration: host, protocol, service URLs, user agent and feature
 * switches. Subclasses supply identity, default host and IDs. Feature switches default to false
 * and are overridden to enable a feature.
 */
public abstract class Backend {

    /**
     * Short app identifier.
     */
    public abstract String getAppName();

    /**
     * App Id.
     */
    public abstract String getPlatformId();

    /**
     * Sets the app Id.
     */
    public abstract void setPlatformId(String platformId);

    /**
     * Application version.
     */
    public abstract String getAppVersion();

    /**
     * API version that is understood by this client app.
     */
    public static String getApiVersion() {
        // This value is sent in the user agent and is part of the hashed upload file names.
        // Changing it changes every upload URL.
        return "2019.06";
    }

    /**
     * Base URL of the webservice.
     */
    public abstract String getBaseUrl();

    /**
     * HTTP user agent that is used for requests.
     */
    public final String getUserAgent(final Context context) {
        // Result shape: "<baseUrl>/<appVersion>/<apiVersion>/<appName> (<manufacturer> <device> -
        // '<model>'; Android; <release>, SDK: <sdkInt>)". The version comes from AppUtils for the
        // context, not from getAppVersion().
        StringBuilder sbUserAgent = new StringBuilder();
        sbUserAgent.append(getBaseUrl())
                .append("/")
                .append(AppUtils.getAppVersion(context))
                .append("/")
                .append(getApiVersion())
                .append("/")
                .append(getAppName())
                .append(" (");

        sbUserAgent.append(getDeviceInfo()).append("; ");
        sbUserAgent.append(getOsName()).append("; ");
        sbUserAgent.append(getOsVersion()).append(")");
        return sbUserAgent.toString();
    }

    /**
     * Device info to identify client app HTTP user agent when sending requests.
     */
    public static String getDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        // Gives "<manufacturer> <device> - '<model>'", with the model in single quotes.
        sb.append(Build.MANUFACTURER).append(" ");
        sb.append(Build.DEVICE).append(" ");
        sb.append("- '").append(Build.MODEL).append("'");
        return sb.toString();
    }

    /**
     * OS name to identify client app HTTP user agent when sending requests.
     */
    public static String getOsName() {
        return "Android";
    }

    /**
     * OS version to identify client app HTTP user agent when sending requests.
     */
    public static String getOsVersion() {

        // For example, release "10" on API level 29 gives "10, SDK: 29".
        return Build.VERSION.RELEASE + ", SDK: " + Build.VERSION.SDK_INT;
    }

    /**
     * Get empty String.
     */
    public static String getEmptyString() {
        return "";
    }

    /**
     * Prefix that is put before identifiers.
     */
    public static String getPrefix() {
        // Includes the trailing dot, so callers append the identifier directly.
        return "RenteRoMobileShop" + ".";
    }

    /**
     * Default URL protocol.
     */
    public final String getProtocol() {
        return protocol;
    }

    /**
     * Default URL host.
     */
    public abstract String getDefaultHost();

    /**
     * @see #getProtocol
     */
    private String protocol = "https";

    /**
     * @see #getHost
     */
    private String host;

    /**
     * Definitive URL host.
     */
    public final String getHost() {
        // A null or empty host falls back to getDefaultHost().
        return (host != null && !TextUtils.isEmpty(host)) ? host : getDefaultHost();
    }

    /**
     * @see #getManifestUrl
     */
    private String manifestFileName = "manifest";

    /**
     * @see #getProductUrl
     */
    private String productFileName = "product";

    /**
     * @see #getMessagesUrl
     */
    private String messagesFileName = "messages";

    /**
     * Create and return URL for the specified MobileShop service below "/index.php/mobileService/".
     *
     * @param serviceName name of the service
     * @return the URL or null if it could not be built
     */
    private URL buildUrl(final String serviceName) {
        URL url = null;

        try {
            String stringUrl = MessageFormat.format("/index.php/mobileService/{0}", serviceName);
            url = new URL(protocol, getHost(), stringUrl);
        } catch (MalformedURLException ex) {
            new StringBuilder("getUrl() failed for path \"").append(serviceName).append("\": ").append(ex.getMessage());
        }
        return url;
    }

    /**
     * Creates a hashed filename identifier from
     * [getBaseUrl()]|[getApiVersion()]|[filename].
     *
     * @param filename Filename to hash.
     * @return Hashed filename identifier String.
     */
    private String getSecureFileName(final String filename) {
        // The input is "<baseUrl>|<apiVersion>|<filename>". A change to any of the three gives a
        // different hashed file name and therefore a different upload URL.
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseUrl()).append("|")
                .append(getApiVersion()).append("|")
                .append(filename);
        return HashUtil.hash(sb.toString());
    }

    /**
     * Identifier of the default layout block
     */
    private String defaultLayoutBlock = "rentero_layoutblock_default";

    /**
     * Identifier of the default layout block without background
     */
    private String defaultLayoutBlockNoBg = "rentero_layoutblock_default_no_bg";

    /**
     * Returns the default layout block for this customer as an String.
     *
     * @return The default layout block.
     */
    public String getDefaultLayoutBlock() {
        return this.defaultLayoutBlock;
    }

    /**
     * Returns the default layout block without a bg image for this customer as an String.
     *
     * @return The default layout block.
     */
    public final String getDefaultLayoutBlockNoBg() {
        return this.defaultLayoutBlockNoBg;
    }

    /**
     * Returns the current client ID.
     */
    public abstract String getCustomerId();

    /**
     * Sets the ID of the client that is currently logged in.
     */
    public abstract void setCustomerId(String customerId);

    /**
     * Url for manifest file that contains and defines the customer architecture (general settings, product categories
     * and individual products).
     */
    public final URL getManifestUrl() {
        return buildUrl(manifestFileName);
    }

    /**
     * Upload url of the customer's manifest file for the given language.
     */
    public final URL getManifestUploadUrl(String language) {
        // Builds "<protocol>://<host>/uploads/mobile/<language>/<hashed manifest name>", or
        // returns null if the URL cannot be built. The language is inserted into the path exactly
        // as given.
        URL url = null;
        try {
            String secureFileName = getSecureFileName(manifestFileName);
            String stringUrl = MessageFormat.format("/uploads/mobile/{0}/{1}", language, secureFileName);
            url = new URL(protocol, getHost(), stringUrl);
        } catch (MalformedURLException ex) {
            new StringBuilder("getUrl() failed for path \"").append(manifestFileName).append("\": ").append(ex.getMessage());
        }
        return url;
    }

    /**
     * Url for product file that contains and defines the customer architecture (products).
     */
    public final URL getProductUrl() {
        return buildUrl(productFileName);
    }

    /**
     * Upload url of the customer's product file for the given language.
     */
    public final URL getProductUploadUrl(String language) {
        // Same scheme as the manifest upload URL, but hashed from the product file name.
        URL url = null;

        try {
            String secureFileName = getSecureFileName(productFileName);
            String stringUrl = MessageFormat.format("/uploads/mobile/{0}/{1}", language, secureFileName);
            url = new URL(protocol, getHost(), stringUrl);
        } catch (MalformedURLException ex) {
            new StringBuilder("getUrl() failed for path \"").append(manifestFileName).append("\": ").append(ex.getMessage());
        }
        return url;
    }

    /**
     * Upload url of the customer's messages file for the given language.
     */
    public final URL getMessagesUploadUrl(String language) {
        // Same scheme as the manifest upload URL, but hashed from the messages file name.
        URL url = null;

        try {
            String secureFileName = getSecureFileName(messagesFileName);
            String stringUrl = MessageFormat.format("/uploads/mobile/{0}/{1}", language, secureFileName);
            url = new URL(protocol, getHost(), stringUrl);
        } catch (MalformedURLException ex) {
            new StringBuilder("getUrl() failed for path \"").append(manifestFileName).append("\": ").append(ex.getMessage());
        }
        return url;
    }

    /**
     * @return definitive URL
     */
    public final URL getProductPresetsUrl() {
        return buildUrl("productPresets");
    }

    /**
     * @return definitive URL
     */
    public final URL getCartPriceUrl() {
        return buildUrl("cartPrice");
    }

    /**
     * @return definitive URL
     */
    public final URL getContingentUrl() {
        return buildUrl("contingent");
    }

    /**
     * @return definitive URL
     */
    public final URL getBuyUrl() {
        return buildUrl("buy");
    }

    /**
     * @return definitive URL
     */
    public final URL getSyncUrl() {
        return buildUrl("sync");
    }

    /**
     * @return definitive URL
     */
    public final URL getTicketUrl() {
        return buildUrl("ticket");
    }

    /**
     * @return definitive URL
     */
    public final URL getClaimTicketUrl() {
        return buildUrl("claimTicket");
    }

    /**
     * @return definitive URL
     */
    public final URL getLogUrl() {
        return buildUrl("log");
    }

    /**
     * @return definitive URL
     */
    public final URL getResourceListUrl() {
        return buildUrl("resource_list");
    }

    /**
     * @return definitive URL
     */
    public final URL getPaymentMethodListUrl() {
        return buildUrl("payment_method/list");
    }

    /**
     * @return definitive URL
     */
    public final URL getPaymentMethodEvalUrl() {
        return buildUrl("payment_method/eval");
    }

    /**
     * @return definitive URL
     */
    public final URL getPaymentMethodAddUrl() {
        return buildUrl("payment_method/add");
    }

    /**
     * @return definitive URL
     */
    public final URL getPaymentMethodRemoveUrl() {
        return buildUrl("payment_method/remove");
    }

    /**
     * @return definitive URL
     */
    public final URL getPaymentMethodSetDefaultUrl() {
        return buildUrl("payment_method/set_default");
    }

    /**
     * @return definitive URL
     */
    public final URL getCustomerFieldsUrl() {
        return buildUrl("customer/fields");
    }

    /**
     * @return definitive URL
     */
    public final URL getCustomerSaveUrl() {
        return buildUrl("customer/save");
    }

    /**
     * @return definitive URL
     */
    public final URL getCustomerCreditUrl() {
        return buildUrl("customer/credit");
    }

    /**
     * @return definitive URL
     */
    public final URL getPasswordResetUrl() {
        return buildUrl("customer/password/reset");
    }


    /**
     * @return definitive URL
     */
    public final URL getLoginCredentialsFieldsUrl() {
        return buildUrl("customer/login/credentials/fields");
    }

    /**
     * @return definitive URL
     */
    public final URL getLoginCredentialsSaveUrl() {
        return buildUrl("customer/login/credentials/save");
    }

    /**
     * @return definitive URL
     */
    public final URL getConfirmationEmailSendUrl() {
        return buildUrl("customer/confirmation/email/send");
    }

    /**
     * @return definitive URL
     */
    public final URL getExternalEntitlementFieldsUrl() {
        return buildUrl("customer/external_entitlement/fields");
    }

    /**
     * @return definitive URL
     */
    public final URL getExternalEntitlementLinkUrl() {
        return buildUrl("customer/external_entitlement/link");
    }

    /**
     * @return definitive URL
     */
    public final URL getAuthorizeUrl() {
        return buildUrl("connect/authorize");
    }

    /**
     * @return definitive URL
     */
    public final URL getAccessTokenUrl() {
        return buildUrl("connect/create_access_token");
    }

    /**
     * @return definitive URL
     */
    public final URL getConnectListUrl() {
        return buildUrl("connect/list");
    }

    /**
     * @return definitive URL
     */
    public final URL getRevokeUrl() {
        return buildUrl("connect/revoke");
    }

    /**
     * @return definitive URL
     */
    public final URL getExternalProductUrl() {
        return buildUrl("product/external");
    }

    /**
     * @return definitive URL
     */
    public final URL getRequestReceiptUrl() {
        return buildUrl("requestReceipt");
    }

    /**
     * Return the URL to the ReEntryFallbackPage
     */
    public final URL getReEntryFallbackUrl() {
        // This page sits under "/index.php/mobile/webViews/", not the mobileService path that
        // buildUrl adds, so it is built here directly.
        final String REENTRY_FALLBACK_URL_PATH = "/index.php/mobile/webViews/appReEntryFallback";

        URL url = null;
        try {
            url = new URL(protocol, getHost(), REENTRY_FALLBACK_URL_PATH);
        } catch (MalformedURLException ex) {
            new StringBuilder("new URL failed for path \"" + REENTRY_FALLBACK_URL_PATH + "\": ").append(ex.getMessage());
        }
        return url;
    }

    /**
     * URL of the messages service.
     */
    public final URL getMessagesUrl() {
        return buildUrl(messagesFileName);
    }

    /**
     * URL to log out a customer.
     */
    public final URL getLogoutUrl() {
        return buildUrl("logout");
    }

    /**
     * URL to log in a customer.
     */
    public final URL getLoginUrl() {
        return buildUrl("login");
    }

    /**
     * Config switch: Is payment supported?
     */
    public boolean isPaymentSupported() {
        // All feature switches return false here. A subclass overrides the ones its customer
        // supports.
        return false;
    }

    /**
     * Config switch: Is coupon supported?
     */
    public boolean isCouponSupported() {
        return false;
    }

    /**
     * Config switch: Is offline support enabled?
     */
    public boolean isOfflineSupported() {
        return false;
    }

    /**
     * Config switch: Is ticket switch supported?
     */
    public boolean isTicketSwitchSupported() {
        return false;
    }

    /**
     * Config switch: Is customer login supported?
     */
    public boolean isCustomerLoginSupported() {
        return false;
    }

    /**
     * Config switch: Is external entitlement supported?
     */
    public boolean isExternalEntitlementSupported() {
        return false;
    }

    /**
     * Config switch: Is contigent supported?
     */
    public boolean isContingentSupported() {
        return false;
    }

    /**
     * Config switch: Is cart supported?
     */
    public boolean isCartSupported() {
        return false;
    }

    /**
     * Config switch: Is sync supported?
     */
    public boolean isSyncSupported() {
        return false;
    }

    /**
     * Config switch: Is log supported?
     */
    public boolean isLogSupported() {
        return false;
    }

    /**
     * Config switch: Are resources supported?
     */
    public boolean isResourceListSupported() {
        return false;
    }

    /**
     * Config switch: Is receipt download supported?
     */
    public boolean isReceiptSupported() {
        return false;
    }

    /**
     * Config switch: Are printers supported?
     */
    public boolean isPrintSupported() {
        return false;
    }

    /**
     * Config switch: Are ticket refunds supported?
     */
    public boolean isRefundSupported() {
        return false;
    }

    /**
     * Config switch: Is ticket sharing supported?
     */
    public boolean isShareSupported() {
        return false;
    }

    /**
     * @see #isEnabled
     */
    private boolean enabled = true;

    public final boolean isEnabled() {
        return enabled;
    }

    //*******************************************************************
    //
    //  Backend Core settings
    //
    //*******************************************************************

    /**
     * Previously selected position in the drop down menu.
     */
    private int position = 0;

    /**
     * Sets selected position in drop down menu. This value is only kept in memory.
     *
     * @param position
     */
    public final void setPosition(int position) {
        this.position = position;
    }

    /**
     * Gets selected position in drop down menu. This value is only kept in memory.
     *
     * @return position
     */
    public final int getPosition() {
        return position;
    }

    //*******************************************************************
    //
    //  Helper getters
    //
    //*******************************************************************

    public long getStartDate() {
        // Parsed with the German locale in the device's default time zone, so the millisecond
        // value follows the device zone, not getDefaultTimeZone(). Returns 0 if parsing fails.
        long dateInMillis = 0;
        String dateString = "01.01.2017";
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        try {
            Date date = sdf.parse(dateString);
            dateInMillis = date.getTime();
        } catch (ParseException e) {
            // nothing
        }

        return dateInMillis;
    }

    public static TimeZone getDefaultTimeZone() {
        // A fixed zone that does not depend on the device setting.
        return TimeZone.getTimeZone("Europe/Berlin");
    }
}
