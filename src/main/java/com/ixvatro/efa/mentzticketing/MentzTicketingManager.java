/*
 * Runs a user's session with a ticketing server. Sign-in stores an encrypted token in app
 * preferences. User data and the product catalog are fetched through request objects, and their
 * results are passed on to registered IMentzTicketingListener instances. The catalog and user data
 * sit in static fields that every instance shares. Several methods block the caller on a monitor
 * until a request callback calls notify or a timeout passes. Purchased tickets are encrypted and
 * written as one file per ticket into a directory built from the customer id, which is why those
 * methods load user data first and need a non-null context.
 */
package com.ixvatro.efa.mentzticketing;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.NaturalOrderUtil;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingUserData;
import com.ixvatro.efa.mentzticketing.requests.AbstractMentzTicketingRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingAddToCartRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingBuyUserCreditRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingCreateOrderRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingGetUserCreditRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingGetUserDataRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingHeadRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingListOrdersRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingListProductsRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingSignInRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingUseUserCreditRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Receives the results of the requests it starts with itself as listener (sign-in, product list,
 * orders, credit charge and credit use) and dispatches them by request type. Blocking lookups, the
 * catalog load in convertOrderToProductData and the multi-step purchase use anonymous listeners
 * instead.
 */
public class MentzTicketingManager implements AbstractMentzTicketingRequest.MentzTicketingRequestListener {

    private static final String LOG_TAG = "MentzTicketingManager";

    /**
     * Static monitor shared by getUserCredits and its callbacks. The caller waits on it and the
     * callback notifies it, so both sides must synchronize on this same object.
     */
    private static Object userCreditsLock = new Object();
    /**
     * Every notification loop walks this list; addMentzTicketingListener keeps one entry per
     * listener, so each event reaches a listener once.
     */
    private List<IMentzTicketingListener> listeners = Collections.synchronizedList(new ArrayList<IMentzTicketingListener>());

    /**
     * Shared by all instances and null until a product list has loaded. Category keys keep the
     * order in which categories first appear in the server's list.
     */
    private static LinkedHashMap<MentzTicketingProductCategory,List<MentzTicketingParentProduct>> productsByCategory;
    /**
     * Cached user data shared by all instances; signOut and resetUserData clear it.
     */
    private static MentzTicketingUserData userData;
    /**
     * Subtracted from the local clock in nowTimeStamp, so a positive value means the device clock
     * is ahead of the server clock.
     */
    public static long serverTimeDifference;

    /**
     * Needed to resolve the files directory for ticket storage. After destroy it is null, and
     * loadPurchasedTicket then returns null through its catch block.
     */
    private Context context;

    /**
     * Returns a new formatter on every call because SimpleDateFormat keeps mutable parse state and
     * must not be shared across threads. The UTC zone means "2000-01-02 03:04:05" is read as
     * 03:04:05 UTC.
     */
    public static SimpleDateFormat getTicketingSystemDateTimeFormat(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Date-only counterpart of the date-time format, also fixed to UTC.
     */
    public static SimpleDateFormat getTicketingSystemDateFormat(){
        SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Same as the two-argument constructor with isInitial set to true, which forces a fresh
     * user-data download when signed in.
     */
    public MentzTicketingManager(final Context context) {
        this(context, true);
    }

    /**
     * The work runs on a new thread because getUserData can block for up to three seconds. The
     * calendar download starts only after the user-data step has returned.
     */
    public MentzTicketingManager(final Context context, final boolean isInitial) {
        MDVLogger.d(LOG_TAG, "new MentzTicketingManager");
        this.context = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // isInitial becomes forceRefresh. If the user is not signed in, nothing is
                // requested and the call returns at once.
                getUserData(isInitial);
                MentzTicketingDateTypeHelper.getInstance(context).downloadAndLoadCalendarFile();
            }
        }).start();
    }

    /**
     * The contains check stops a second registration of the same listener, which would otherwise
     * receive every event twice.
     */
    public void addMentzTicketingListener(IMentzTicketingListener listener){
        if (!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /**
     * Only drops the context; listeners and the static caches stay as they are.
     */
    public void destroy() {
        context = null;
    }

    /**
     * Marks each trip ticket whose uid equals a catalog SKU as purchasable and attaches product
     * data with prefilled custom options. The catalog must have been loaded first: iterating a
     * null productsByCategory throws NullPointerException.
     */
    public void syncTripTickets(Trip trip){
        // Indexes every child product by SKU. If two children share a SKU, the one visited last
        // wins.
        Map<String,MentzTicketingChildProduct> relevants = new HashMap<String,MentzTicketingChildProduct>();
        for (Map.Entry<MentzTicketingProductCategory,List<MentzTicketingParentProduct>> c:productsByCategory.entrySet()){
            for (MentzTicketingParentProduct p:c.getValue()){
                for (MentzTicketingChildProduct cp:p.getChildProducts()){
                    relevants.put(cp.getSku(), cp);
                }
            }
        }

        // Tickets with no matching SKU are left unchanged; their purchasable flag is not cleared.
        for (Ticket t:trip.getTickets()){
            if (relevants.containsKey(t.getUid())){
                t.setPurchasable(true);
                MentzTicketingChildProduct tp = relevants.get(t.getUid());
                MentzTicketExtension pe = new MentzTicketExtension();
                MentzTicketingProductData pd = new MentzTicketingProductData();
                pe.setProductData(pd);
                t.setTicketExtension(pe);
                pd.setChildProduct(tp);
                // Values are keyed by option object; options that end up with no value are never
                // added to this map.
                Map<MentzTicketingCustomOption,String> pco = new HashMap<MentzTicketingCustomOption, String>();
                List<MentzTicketingCustomOption> sco = new ArrayList<MentzTicketingCustomOption>();
                // Parent-level required options come first, then the child's own. Both are
                // gathered into one list so each is resolved by the same name checks.
                sco.addAll(tp.getParentProduct().getRequiredCustomOptions());
                sco.addAll(tp.getRequiredCustomOptions());

                for (MentzTicketingCustomOption co:sco){
                    String value = null;
                    // Option names match case-insensitively. The value joins three stop fields
                    // with '#', for example place "Town", name "Main St" and id "42" give
                    // "Town#Main St#42".
                    if (co.getName().equalsIgnoreCase("originStop")){
                        value = trip.getFirstPublicTransportStop().getPlaceName()
                                    +"#"+trip.getFirstPublicTransportStop().getNameWithoutPlatform()
                                    +"#"+trip.getFirstPublicTransportStop().getID();
                    } else if (co.getName().equalsIgnoreCase("zoneFrom") && trip.getTariffZones().size()>0){
                        // Sorts a copy so the trip's own zone collection keeps its order. zoneFrom
                        // takes the first zone in NaturalOrderUtil order, and the size check above
                        // keeps get(0) from running on an empty list.
                        List<String> tz = new ArrayList<String>(trip.getTariffZones());
                        Collections.sort(tz, new Comparator<String>() {
                            @Override
                            public int compare(String z1, String z2) {
                                return NaturalOrderUtil.compare(z1,z2);
                            }
                        });
                        value = tz.get(0);
                    } else if (co.getName().equalsIgnoreCase("zoneTo") && trip.getTariffZones().size()>0){
                        List<String> tz = new ArrayList<String>(trip.getTariffZones());
                        Collections.sort(tz, new Comparator<String>() {
                            @Override
                            public int compare(String z1, String z2) {
                                return NaturalOrderUtil.compare(z1,z2);
                            }
                        });
                        // zoneTo takes the last zone in the same order. With a single zone,
                        // zoneFrom and zoneTo are equal.
                        value = tz.get(tz.size()-1);
                    } else if (co.getName().equalsIgnoreCase("validFrom")){
                        // validity options get no value here
                    } else if (co.getName().equalsIgnoreCase("validUntil")){
                        // validity options get no value here
                    }
                    // A null value covers validFrom, validUntil, unknown names and trips with no
                    // zones; such options are simply absent from the map.
                    if (value != null){
                        pco.put(co,value);
                    }
                }
                pd.setCustomOptions(pco);
            }
        }
    }

    /**
     * Builds product data for a purchased order by SKU lookup. If the catalog is not loaded, it
     * starts a product-list request and waits up to ten seconds on this instance's monitor for the
     * callback. It returns null when the catalog still could not be loaded or the SKU is unknown.
     */
    public MentzTicketingProductData convertOrderToProductData(MentzTicketingPurchasedTicket t){
        synchronized (this) {
            if (productsByCategory == null) {
                loadProductList(false, new AbstractMentzTicketingRequest.MentzTicketingRequestListener() {
                    @Override
                    public void onRequestFailed(AbstractMentzTicketingRequest request) {
                        // The callback can only enter this block because wait() in the caller has
                        // released the monitor; notify then wakes the waiting caller.
                        synchronized (MentzTicketingManager.this) {
                            MentzTicketingManager.this.notify();
                        }
                    }

                    @Override
                    public void onRequestFinished(AbstractMentzTicketingRequest request) {
                        synchronized (MentzTicketingManager.this) {
                            // Stores the catalog directly without calling the registered
                            // listeners, unlike the onRequestFinished path of the manager.
                            productsByCategory = categorizeProducts(((MentzTicketingListProductsRequest) request).getProducts());
                            MentzTicketingManager.this.notify();

                        }
                    }
                });
                try {
                    // The timed wait returns after ten seconds even without notify; the null check
                    // below then decides the outcome.
                    wait(10000);
                } catch (InterruptedException e) {
                    MDVLogger.w(LOG_TAG, "listproducts - Timeout", e);
                }
            }
        }
        // Runs outside the monitor. The catalog may still be null after a failed request or a
        // timeout.
        if (productsByCategory != null) {
            Map<String, MentzTicketingChildProduct> relevants = new HashMap<String, MentzTicketingChildProduct>();
            for (Map.Entry<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> c : productsByCategory.entrySet()) {
                for (MentzTicketingParentProduct p : c.getValue()) {
                    for (MentzTicketingChildProduct cp : p.getChildProducts()) {
                        relevants.put(cp.getSku(), cp);
                    }
                }
            }
            if (relevants.containsKey(t.getSku())) {
                MentzTicketingChildProduct tp = relevants.get(t.getSku());
                MentzTicketingProductData pd = new MentzTicketingProductData();
                pd.setChildProduct(tp);
                Map<MentzTicketingCustomOption, String> pco = new HashMap<MentzTicketingCustomOption, String>();
                // Copies the order's option values into a new map, so later changes to the product
                // data's map do not alter the purchased ticket.
                pco.putAll(t.getCustomOptions());
                pd.setCustomOptions(pco);
                return pd;
            }
        }
        return null;
    }

    /**
     * Reverses the encryption in onRequestFinished. The AES key is the 32-byte SHA-256 digest of
     * the stored sign-in timestamp string, so a changed timestamp preference makes the token
     * unreadable. Returns an empty string when signed out or when decoding or decryption fails.
     */
    public String getToken(){
        if (!isSignedIn()){
            return "";
        }
        byte[] rawbytes = null;
        try{
            MessageDigest salt = MessageDigest.getInstance("SHA-256");
            salt.update(ProfileManager.getInstance().getAppPreference("mentzticketing_token_timestamp").getBytes());
            SecretKeySpec sKeySpec = new SecretKeySpec(salt.digest(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
            rawbytes = cipher.doFinal(Base64.decode(ProfileManager.getInstance().getAppPreference("mentzticketing_token"),Base64.DEFAULT));
        } catch (Exception e){
            MDVLogger.d(LOG_TAG, "decryption error");
        }

        // rawbytes stays null whenever an exception was caught above, so callers get an empty
        // token rather than an exception.
        if (rawbytes == null){
            return "";
        }
        return new String(rawbytes);
    }

    /**
     * Fetches the credit balances and blocks the caller up to three seconds for the answer. The
     * returned map stays empty after a failure or timeout. An authorization error also signs the
     * user out and is reported to every listener.
     */
    public Map<String,Integer> getUserCredits(){
        final Map<String,Integer> credits = new HashMap<String, Integer>();
        synchronized (userCreditsLock) {
            // The token is read once, when the request is built. If the user is signed out, that
            // is an empty string.
            MentzTicketingGetUserCreditRequest r = new MentzTicketingGetUserCreditRequest(new AbstractMentzTicketingRequest.MentzTicketingRequestListener() {
                @Override
                public void onRequestFailed(AbstractMentzTicketingRequest request) {
                    synchronized (userCreditsLock) {

                        MDVLogger.d(LOG_TAG, "GetUserCredit - error while loading");
                        MentzTicketingError error = request.createMentzTicketingError();
                        if (error.getErrorType() == MentzTicketingError.ErrorType.AUTHORIZATION) {
                            signOut();
                        }
                        for (IMentzTicketingListener l : listeners) {
                            l.onTicketingError(error);
                        }
                        userCreditsLock.notify();
                    }
                }

                @Override
                public void onRequestFinished(AbstractMentzTicketingRequest request) {
                    synchronized (userCreditsLock) {
                        MDVLogger.d(LOG_TAG, "GetUserCredit - user credits loaded");
                        MentzTicketingGetUserCreditRequest r = (MentzTicketingGetUserCreditRequest) request;
                        // Fills the map the caller will return. Writes after the timeout has
                        // passed still land in the same map object.
                        credits.putAll(r.getUserCredit());
                        userCreditsLock.notify();
                    }
                }
            },getToken());
            r.request();
            try {
                // Releases userCreditsLock while waiting so that either callback can take it and
                // call notify.
                userCreditsLock.wait(3000);
            } catch (InterruptedException e) {
                MDVLogger.w(LOG_TAG, "GetUserCredit - Timeout",e);
            }

            MDVLogger.d(LOG_TAG,"GetUserCredit - !=null ->"+(userData != null));
        }
        return credits;
    }


    /**
     * Returns cached user data unless the user is signed in and either a refresh is forced or
     * nothing is cached. In that case it requests the data and waits up to three seconds on this
     * instance's monitor. When signed out it returns whatever is cached, which is null after
     * signOut.
     */
    public MentzTicketingUserData getUserData(boolean forceRefresh){
        MDVLogger.d(LOG_TAG,"GetUserData");
        if (isSignedIn() && (forceRefresh || userData == null)){
            MDVLogger.d(LOG_TAG,"GetUserData - Needs to be loaded");
            synchronized (this){
                MentzTicketingGetUserDataRequest r = new MentzTicketingGetUserDataRequest(getToken(),new AbstractMentzTicketingRequest.MentzTicketingRequestListener() {
                    @Override
                    public void onRequestFailed(AbstractMentzTicketingRequest request) {
                        synchronized (MentzTicketingManager.this) {
                            MDVLogger.d(LOG_TAG,"GetUserData - error while loading");
                            MentzTicketingError error = request.createMentzTicketingError();
                            if (error.getErrorType() == MentzTicketingError.ErrorType.AUTHORIZATION) {
                                signOut();
                            }
                            for (IMentzTicketingListener l : listeners) {
                                l.onTicketingError(error);
                            }
                            MentzTicketingManager.this.notify();
                        }
                    }

                    @Override
                    public void onRequestFinished(AbstractMentzTicketingRequest request) {
                        synchronized (MentzTicketingManager.this) {
                            MDVLogger.d(LOG_TAG,"GetUserData - userdata loaded");
                            MentzTicketingGetUserDataRequest r = (MentzTicketingGetUserDataRequest) request;
                            userData = r.getUserData();
                            // Persists the customer id; every ticket-file method reads it from
                            // preferences to find the per-customer directory.
                            ProfileManager.getInstance().setAppPreference("mentzticketing_customerid",userData.getCustomerId());

                            MentzTicketingManager.this.notify();
                        }
                    }
                });
                r.request();
                try {
                    // Waits on the same monitor the callbacks notify; the wait releases it so they
                    // can run.
                    MentzTicketingManager.this.wait(3000);
                } catch (InterruptedException e) {
                    MDVLogger.w(LOG_TAG, "GetUserData - Timeout",e);
                }
                MDVLogger.d(LOG_TAG,"GetUserData - !=null ->"+(userData != null));
            }
        }
        return userData;
    }

    /**
     * Clears both the cached data and the stored customer id, then reloads. The call blocks up to
     * three seconds when signed in.
     */
    public void resetUserData(){
        userData = null;
        ProfileManager.getInstance().removeAppPreference("mentzticketing_customerid");
        getUserData(true);
    }

    /**
     * Estimates server time by removing the stored clock offset. For example, a local clock of
     * 1000 ms with an offset of 200 gives 800.
     */
    public static long nowTimeStamp(){
        return System.currentTimeMillis() - serverTimeDifference;
    }

    /**
     * Checks only that both preferences exist, not that the token decrypts. A failed token save
     * leaves just the timestamp, which reads as signed out.
     */
    public boolean isSignedIn(){
        return ProfileManager.getInstance().hasAppPreference("mentzticketing_token_timestamp") && ProfileManager.getInstance().hasAppPreference("mentzticketing_token");
    }

    /**
     * The outcome arrives in this manager's onRequestFinished or onRequestFailed.
     */
    public void signIn(String username, String password){
        new MentzTicketingSignInRequest(this, username, password).request();
    }

    /**
     * After the token preferences are removed, getToken returns an empty string. Ticket files on
     * disk are not touched.
     */
    public void signOut(){
        ProfileManager.getInstance().removeAppPreference("mentzticketing_token_timestamp");
        ProfileManager.getInstance().removeAppPreference("mentzticketing_token");
        userData = null;
        ProfileManager.getInstance().removeAppPreference("mentzticketing_customerid");
        for (IMentzTicketingListener l:listeners){
            l.onSignOut();
        }
    }

    public void removeMentzTicketingListener(IMentzTicketingListener listener){
        listeners.remove(listener);
    }

    /**
     * An authorization error signs the user out for every request except sign-in itself, so
     * rejected credentials do not clear an existing session. The error then goes to all listeners.
     */
    @Override
    public void onRequestFailed(AbstractMentzTicketingRequest request) {
        MentzTicketingError error = request.createMentzTicketingError();
        if ((!(request instanceof MentzTicketingSignInRequest) && (error.getErrorType() == MentzTicketingError.ErrorType.AUTHORIZATION))){
            signOut();
        }
        for (IMentzTicketingListener l:listeners){
            l.onTicketingError(error);
        }

        request.getHttpStatusCode();
    }

    /**
     * Dispatches on the concrete request type; a type with no branch here is silently ignored.
     */
    @Override
    public void onRequestFinished(AbstractMentzTicketingRequest request) {
        if (request instanceof MentzTicketingSignInRequest){
            MentzTicketingSignInRequest r = (MentzTicketingSignInRequest)request;
            String token = r.getToken();
            // A null or empty token leaves the session unchanged, and no listener is called.
            if (token != null && token.length()>0){
                // The timestamp must be stored before encryption because the key is derived from
                // the stored preference, the same value getToken reads back.
                ProfileManager.getInstance().setAppPreference("mentzticketing_token_timestamp",String.valueOf(DateTimeHelper.now()));
                String encryptedToken = null;
                try{
                    MessageDigest salt = MessageDigest.getInstance("SHA-256");
                    salt.update(ProfileManager.getInstance().getAppPreference("mentzticketing_token_timestamp").getBytes());
                    SecretKeySpec sKeySpec = new SecretKeySpec(salt.digest(), "AES");
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);
                    encryptedToken = Base64.encodeToString(cipher.doFinal(token.getBytes()), Base64.DEFAULT);
                    ProfileManager.getInstance().setAppPreference("mentzticketing_token", encryptedToken);
                } catch (Exception e){
                    MDVLogger.e(LOG_TAG, "encryption error",e);
                    MDVLogger.d(LOG_TAG,"encryption error");

                    for (IMentzTicketingListener l:listeners){
                        l.onTicketingError(new MentzTicketingError(MentzTicketingError.ErrorType.TOKEN_SAVING));
                    }
                    // Stops before onSignIn. The timestamp preference remains without a token, so
                    // isSignedIn stays false.
                    return;
                }
                // Blocks this callback up to three seconds so that user data and the customer id
                // are usually available before listeners hear about the sign-in.
                getUserData(false);
                for (IMentzTicketingListener l:listeners){
                    l.onSignIn(r.getUsername());
                }
            }
        } else if (request instanceof MentzTicketingListProductsRequest){
            MentzTicketingListProductsRequest r = (MentzTicketingListProductsRequest)request;
            List<MentzTicketingParentProduct> products = r.getProducts();
            // An empty product list keeps any earlier catalog, and listeners are not notified.
            if (products.size() != 0){
                productsByCategory = categorizeProducts(products);
                for (IMentzTicketingListener l:listeners){
                    l.onProductListLoaded(productsByCategory);
                }
            }
        } else if (request instanceof MentzTicketingListOrdersRequest){
            MentzTicketingListOrdersRequest r = (MentzTicketingListOrdersRequest)request;
            List<MentzTicketingPurchasedTicket> orders = r.getOrders();
            for (IMentzTicketingListener l:listeners){
                l.onOrderListLoaded(orders);
            }
        } else if (request instanceof MentzTicketingBuyUserCreditRequest){
            for (IMentzTicketingListener l:listeners){
                l.onCreditCharged();
            }
        } else if (request instanceof MentzTicketingUseUserCreditRequest){
            MentzTicketingUseUserCreditRequest r = (MentzTicketingUseUserCreditRequest)request;
            try{
                // Tickets are written to disk before completion is reported. A write error is
                // reported as TICKET_SAVING, and onPurchaseCompleted is skipped.
                savePurchasedTickets(r.getPurchasedTickets());
            } catch (Exception e){
                MDVLogger.d(LOG_TAG,"saving error:\n"+e.getMessage());
                for (IMentzTicketingListener l:listeners){
                    l.onTicketingError(new MentzTicketingError(MentzTicketingError.ErrorType.TICKET_SAVING));
                }
                return;
            }
            for (IMentzTicketingListener l:listeners){
                l.onPurchaseCompleted();
            }
        }

    }

    /**
     * Reads one stored ticket whose file name is the given value, the ticket id that
     * savePurchasedTickets uses as the file name. It returns null for a null argument, a missing
     * customer id or file, or any read or decryption error.
     */
    public MentzTicketingPurchasedTicket loadPurchasedTicket(String leg){
        if (leg == null){
            return null;
        }
        File customerDirectory = null;
        try{
            // Ensures the customer id preference has been filled before it is read on the next
            // line.
            getUserData(false);
            String customerid = ProfileManager.getInstance().getAppPreference("mentzticketing_customerid",null);
            if (customerid == null){
                MDVLogger.d(LOG_TAG,"No customerId available. Cannot load!");
                throw new IllegalArgumentException("No customerId available!");
            }
            // Every ticket method builds the directory with this exact string concatenation.
            // Changing it in one place would make existing files unreachable from the others.
            customerDirectory = new File(context.getFilesDir()+":7469636b657473:"+customerid);
            if (!customerDirectory.exists()){
                customerDirectory.mkdirs();
            }
        } catch (Exception e){
            MDVLogger.d(LOG_TAG,"file error");
            MDVLogger.w(LOG_TAG,"file error", e);
            return null;
        }
        File f;
        FileInputStream fis = null;
        try {
            f = new File(customerDirectory, leg);
            if (!f.exists()){
                return null;
            }
            fis = new FileInputStream(f);
            // Takes available() as the file size and reads the whole file in one call.
            byte[] tmp = new byte[fis.available()];
            fis.read(tmp);
            fis.close();
            MentzTicketingPurchasedTicket t = decryptPurchasedTicket(tmp);
            return t;
        } catch (Exception e){
            MDVLogger.d(LOG_TAG, "file error");
            MDVLogger.w(LOG_TAG,"file error", e);
        } finally {
            if (fis != null){
                try {
                    fis.close();
                } catch (IOException e){
                    // ignored, the stream is no longer needed
                }
            }
        }
        return null;
    }

    /**
     * The key is the SHA-256 digest of the "installid" preference, so files can only be decrypted
     * while that preference is unchanged. It returns null on any crypto error; otherwise the
     * plaintext is parsed as a JSON object.
     */
    private MentzTicketingPurchasedTicket decryptPurchasedTicket(byte[] rawbytes){
        try{
            MessageDigest salt = MessageDigest.getInstance("SHA-256");
            salt.update(ProfileManager.getInstance().getAppPreference("installid").getBytes("UTF-8"));
            SecretKeySpec sKeySpec = new SecretKeySpec(salt.digest(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
            rawbytes = cipher.doFinal(rawbytes);
        } catch (Exception e){
            MDVLogger.d(LOG_TAG, "decryption error");
            MDVLogger.w(LOG_TAG,"decryption error",e);
            return null;
        }
        JsonParser parser = new JsonParser();
        return MentzTicketingPurchasedTicket.fromJson(parser.parse(new String(rawbytes)).getAsJsonObject());
    }

    /**
     * Throws IllegalArgumentException when no customer id is known and returns an empty list when
     * the directory does not exist. A file that cannot be read or decrypted adds a null entry
     * rather than being skipped.
     */
    public List<MentzTicketingPurchasedTicket> getPurchasedTickets() throws IllegalArgumentException {
        List<MentzTicketingPurchasedTicket> tickets = new ArrayList<MentzTicketingPurchasedTicket>();
        //Retrieve the customer id
        getUserData(false);
        String customerid = ProfileManager.getInstance().getAppPreference("mentzticketing_customerid",null);
        if (customerid == null){
            throw new IllegalArgumentException("No customerId available!");
        }
        File tickedDir = new File(context.getFilesDir()+":7469636b657473:"+customerid);
        if (!tickedDir.exists()){
            return  tickets;
        }
        for (File f:tickedDir.listFiles()){
            byte[] rawbytes = null;
            FileInputStream fis = null;
            try{
                fis = new FileInputStream(f);
                rawbytes = new byte[fis.available()];
                fis.read(rawbytes);
            } catch (Exception e){
                MDVLogger.d(LOG_TAG, "Error while loading ticket:"+e.getMessage());
            } finally {
                if (fis != null){
                    try {
                        fis.close();
                    } catch (IOException e) {

                    }
                }
            }
            // rawbytes is null when reading failed. Decryption then fails inside
            // decryptPurchasedTicket's try block, and null is returned.
            MentzTicketingPurchasedTicket t = decryptPurchasedTicket(rawbytes);
            tickets.add(t);
        }
        return tickets;
    }

    /**
     * Writes each ticket encrypted to a file named by its ticket id, replacing any file with that
     * name. If any step throws, files written during this call are deleted and the exception is
     * rethrown, so callers see all or none of the new files.
     */
    private void savePurchasedTickets(List<MentzTicketingPurchasedTicket> tickets) throws Exception {
        List<File> files = new ArrayList<File>();
        try{
            /* save them locally */
            for (MentzTicketingPurchasedTicket t:tickets){
                MessageDigest salt = MessageDigest.getInstance("SHA-256");
                salt.update(ProfileManager.getInstance().getAppPreference("installid").getBytes("UTF-8"));
                SecretKeySpec sKeySpec = new SecretKeySpec(salt.digest(), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);

                //Retrieve the customer id
                getUserData(false);
                String customerid = ProfileManager.getInstance().getAppPreference("mentzticketing_customerid",null);
                if (customerid == null){
                    throw new IllegalArgumentException("No customerId available!");
                }
                File customerDirectory = new File(context.getFilesDir()+":7469636b657473:"+customerid);
                if (!customerDirectory.exists()){
                    customerDirectory.mkdirs();
                }
                File f = new File(customerDirectory, t.getTicketID());
                FileOutputStream fos = null;
                try{
                    fos = new FileOutputStream(f);
                    // The JSON is encoded with the platform charset, matching the new
                    // String(rawbytes) used when decrypting.
                    fos.write(cipher.doFinal(t.toJson().getBytes()));
                } catch (Exception e){
                    throw e;
                } finally {
                    if (fos != null){
                        fos.close();
                    }
                }
                files.add(f);
            }
        } catch (Exception e){
            MDVLogger.d(LOG_TAG, "Error! rolling back...");
            for (File f:files){
                try{
                    f.delete();
                } catch (Exception e2){

                }
            }
            throw e;
        }
    }

    /**
     * Groups parent products by category in list order. For example, products A(cat1), B(cat2),
     * C(cat1) give cat1=[A, C] and cat2=[B].
     */
    private LinkedHashMap<MentzTicketingProductCategory,List<MentzTicketingParentProduct>> categorizeProducts(List<MentzTicketingParentProduct> pp){
        LinkedHashMap<MentzTicketingProductCategory,List<MentzTicketingParentProduct>> products = new LinkedHashMap<MentzTicketingProductCategory, List<MentzTicketingParentProduct>>();
        for(MentzTicketingParentProduct p:pp){
            if (!products.containsKey(p.getCategory())){
                products.put(p.getCategory(),new ArrayList<MentzTicketingParentProduct>());
            }
            products.get(p.getCategory()).add(p);
        }
        return products;
    }

    /**
     * When a catalog is cached and no reload is forced, listeners are notified at once on the
     * caller's thread. Otherwise they hear through onRequestFinished once the request succeeds
     * with a non-empty list.
     */
    public void loadProductList(boolean forceReload){
        if (productsByCategory == null || forceReload){
            new MentzTicketingListProductsRequest(this).request();
        } else {
            for (IMentzTicketingListener l:listeners){
                l.onProductListLoaded(productsByCategory);
            }
        }
    }

    /**
     * Does nothing when a catalog exists and no reload is forced, so the listener is never called.
     * Callers that wait for it must check for null first.
     */
    private void loadProductList(boolean forceReload, AbstractMentzTicketingRequest.MentzTicketingRequestListener listener){
        if (productsByCategory == null || forceReload){
            new MentzTicketingListProductsRequest(listener).request();
        }
    }


    /**
     * Success reaches the onCreditCharged branch of onRequestFinished.
     */
    public void chargeCredits(MentzTicketingShoppingCartItem item){
        new MentzTicketingBuyUserCreditRequest(this, getToken(), item).request();
    }

    /**
     * Success saves the returned tickets and then reports onPurchaseCompleted.
     */
    public void purchaseCreditTicket(MentzTicketingShoppingCartItem i){
        new MentzTicketingUseUserCreditRequest(this,getToken(), i).request();
    }



    /**
     * Buys the items one at a time and removes each from the caller's list. Each item goes through
     * add-to-cart, saving its tickets locally, creating the order, and then recursion on the
     * shortened list. An empty list reports onPurchaseCompleted, which also ends the chain after
     * the last item.
     */
    public void purchaseTickets(final List<MentzTicketingShoppingCartItem> cartItems){
        if (cartItems.size() == 0){
            for (IMentzTicketingListener l:listeners){
                l.onPurchaseCompleted();
            }
            return;
        }
        MentzTicketingShoppingCartItem i = cartItems.remove(0);
        new MentzTicketingAddToCartRequest(new AbstractMentzTicketingRequest.MentzTicketingRequestListener() {

            // Each recursion step gets a new listener, so this list holds only the current item's
            // saved tickets, to be deleted if order creation fails.
            private List<MentzTicketingPurchasedTicket> savedTickets = new ArrayList<MentzTicketingPurchasedTicket>();

            @Override
            public void onRequestFailed(AbstractMentzTicketingRequest request) {
                MentzTicketingError error = request.createMentzTicketingError();
                if (request instanceof MentzTicketingCreateOrderRequest){
                    //delete locally saved tickets
                    deletePurchasedTickets(savedTickets);
                }
                for (IMentzTicketingListener l:listeners){
                    l.onTicketingError(error);
                }
            }

            @Override
            public void onRequestFinished(AbstractMentzTicketingRequest request) {
                if (request instanceof MentzTicketingAddToCartRequest){
                    MentzTicketingAddToCartRequest r = (MentzTicketingAddToCartRequest)request;
                    try{
                        // Tickets are recorded in savedTickets only after the whole save
                        // succeeded; a failed save has already rolled its files back.
                        savePurchasedTickets(r.getPurchasedTickets());
                        savedTickets.addAll(r.getPurchasedTickets());
                        // Passes this same listener, so the create-order result comes back here
                        // and can reach savedTickets.
                        new MentzTicketingCreateOrderRequest(this,getToken()).request();
                    } catch (Exception e){
                        MDVLogger.d(LOG_TAG,"saving error:\n"+e.getMessage());
                        for (IMentzTicketingListener l:listeners){
                            l.onTicketingError(new MentzTicketingError(MentzTicketingError.ErrorType.TICKET_SAVING));
                        }
                    }
                } else if (request instanceof MentzTicketingCreateOrderRequest){
                    //Successfully added a item to the order
                    savedTickets.clear();
                    MentzTicketingCreateOrderRequest r = (MentzTicketingCreateOrderRequest)request;
                    // Continues with the remaining items; cartItems has already lost the item just
                    // processed.
                    purchaseTickets(cartItems);
                }
            }
        },getToken(), Arrays.asList(i)).request();
    }

    /**
     * Deletes the given tickets' files from the customer directory. Without a customer id it only
     * logs a warning, and missing files are skipped.
     */
    private void deletePurchasedTickets(List<MentzTicketingPurchasedTicket> tickets){
        getUserData(false);
        String customerid = ProfileManager.getInstance().getAppPreference("mentzticketing_customerid",null);
        if (customerid == null){
            MDVLogger.w(LOG_TAG,"No customerId available. cannot delete!");
            return;
        }
        File ticketDir = new File(context.getFilesDir()+":7469636b657473:"+customerid);
        if (ticketDir.exists()){
            for (MentzTicketingPurchasedTicket t:tickets){
                File f = new File(ticketDir, t.getTicketID());
                if (f.exists()){
                    f.delete();
                }
            }
        }
    }

    /**
     * The order list reaches listeners through onOrderListLoaded.
     */
    public void loadOrderList(){
        new MentzTicketingListOrdersRequest(this, getToken()).request();
    }

    /**
     * The response is handled by this manager as a request listener.
     */
    public void syncServerTime(){
        new MentzTicketingHeadRequest(this).request();
    }

}
