package de.rendavia.mticket.model.log;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.KeyValueParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Model for the server side logging.
 */
public class LogMessage {

    /* LOG PORTAL CONSTANTS */

    private static transient SimpleDateFormat mDateFormat;

    /**
     * The log message id
     */
    private transient Integer message_id;

    /**
     * Key identifier of backend, the Log Message belongs to
     */
    private transient String backend_key;

    /**
     * Error count
     */
    private transient int errorcount;

    /**
     * Retry date
     */
    private transient long retrydate;

    /**
     * Message identifier
     */
    private String message_code;

    /**
     * Message content
     */
    private String message;

    /**
     * Log date
     */
    private String date;

    /**
     * Additional parameters
     */
    private List<KeyValueParam> params;

    /*
     * initialize the static fields
     */
    static {
        // The US locale keeps the digits and pattern stable whatever the device locale. This one
        // formatter is shared by all instances.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /**
     * Constructs an empty LogMessage with the current backendkey and the date
     */
    public LogMessage() {

        // Stamps the current time and the active backend's key, so an active backend must exist.
        this.params = new ArrayList<KeyValueParam>();
        errorcount = 0;

        // set the current date
        this.setDate(new Date());

        // set the key of the current backend
        this.setBackendKey(BackendManager.getActiveBackend().getKey());
    }

    /**
     * Constructs a LogMessage
     *
     * @param date
     *            date of log
     * @param messageCode
     *            message code / group
     * @param message
     *            the message you want to transmit
     * @param params
     *            additional parameters in key value format
     */
    public LogMessage(String date, String messageCode, String message, Collection<KeyValueParam> params) {

        // Does not call this(), so no backend key is set and the date stays null if the given
        // string fails to parse. A null params collection throws from addAll.
        this.params = new ArrayList<KeyValueParam>();
        errorcount = 0;
        this.setDate(date);
        this.setMessageCode(messageCode);
        this.setMessage(message);
        this.addParmas(params);
        this.addDeviceParams();
    }

    /**
     * Constructs a LogMessage with one additional parameter
     *
     * @param messageCode
     *            message code / group
     * @param message
     *            the short message you want to transmit
     * @param param
     *            additional parameter in key value format
     */
    public LogMessage(String messageCode, String message, KeyValueParam param) {
        // this() first sets the date and backend key. Device params are appended after the
        // caller's param.
        this();
        this.setMessageCode(messageCode);
        this.setMessage(message);
        this.addParam(param);
        this.addDeviceParams();
    }
    /**
     * Constructs a LogMessage with additional parameters
     *
     * @param messageCode
     *            message code/group
     * @param message
     *            the short message you want to transmit
     * @param params
     *            additional parameters in key value format
     */
    public LogMessage(String messageCode, String message, Collection<KeyValueParam> params) {
        // Same order as the single-param form. A null collection throws from addAll.
        this();
        this.setMessageCode(messageCode);
        this.setMessage(message);
        this.addParmas(params);
        this.addDeviceParams();
    }

    /**
     * has an server message id?
     *
     * @return boolean
     */
    public boolean hasMessageId() {
        return this.message_id != null;
    }

    /**
     *
     * @return the message id
     */
    public Integer getMessageId() {
        return this.message_id;
    }

    /**
     *
     * @return the backendkey
     */
    public String getBackendKey() {
        return this.backend_key;
    }

    /**
     * @param backendKey
     *            the backend key to set
     */
    public void setBackendKey(String backendKey) {
        this.backend_key = backendKey;
    }

    /**
     * @param messageId
     *            the message_id to set
     */
    public void setMessageId(Integer messageId) {
        message_id = messageId;
    }

    /**
     * @return the messageCode
     */
    public String getMessageCode() {
        return message_code;
    }

    /**
     * @param messageCode
     *            the messageCode to set
     */
    public void setMessageCode(String messageCode) {
        this.message_code = messageCode;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(String message) {

        // Caps the text at 1,000,000 characters. The message must not be null, since its length is
        // read first.
        if (message.length() > 1000000) {
            message = message.substring(0, 1000000);
        }

        this.message = message;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return date;
    }

    /**
     * @param date
     *            the date to set
     */
    public void setDate(Long date) {
        // The value is epoch milliseconds, and a null Long cannot be unboxed.
        synchronized (mDateFormat) {
            this.date = mDateFormat.format(new Date(date));
        }
    }

    /**
     * @param date
     *            the date to set
     */
    public void setDate(Date date) {
        synchronized (mDateFormat) {
            this.date = mDateFormat.format(date);
        }
    }

    /**
     * @param date
     *            the date to set
     */
    public void setDate(String date) {

        try {
            // Parsing only validates: the given string is stored unchanged. On failure the
            // previous date stays and the error is only logged.
            synchronized (mDateFormat) {
                mDateFormat.parse(date);
            }
            this.date = date;

        } catch (ParseException e) {
            LogCat.e(getClass().getSimpleName(), e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Add an extra parameter
     *
     * @param param
     *            K, V pair
     */
    public void addParam(KeyValueParam param) {
        this.params.add(param);
    }

    /**
     * Add an list of extra parameter
     *
     * @param params
     *            List of K, V pair
     * @return boolean
     */
    public boolean addParmas(Collection<KeyValueParam> params) {
        // Appends without removing duplicates.
        return this.params.addAll(params);
    }

    /**
     * Remove an element from addition informations
     *
     * @param param
     *            the param to remove
     * @return boolean
     *
     */
    public boolean removeParam(KeyValueParam param) {
        return this.params.remove(param);
    }

    /**
     * Get the parameters
     *
     * @return the params
     */
    public List<KeyValueParam> getParams() {
        return this.params;
    }

    /**
     * Set the parameter
     *
     * @param params
     *            the params to set
     */
    public void setParams(List<KeyValueParam> params) {
        // Replaces the list by reference, so later adds go into the caller's list, and a null list
        // makes every add method throw.
        this.params = params;
    }

    /**
     * Clear all parameters
     */
    public void clearParams() {
        this.params.clear();
    }

    /**
     * Add device parameters to the current log message
     */
    public void addDeviceParams() {

        // Device params are appended, not replaced, so each call adds five more entries.
        String paramManufacturer = "device_manufacturer";
        String paramModel = "device_model";
        String paramOs = "device_os";
        String paramOsBuild = "device_os_build";
        String paramDevice = "device";

        // "device" joins manufacturer and model with a single space.
        this.params.add(new KeyValueParam(paramDevice, DeviceUtils.getManufacturer() + " " + DeviceUtils.getModel(true)));
        this.params.add(new KeyValueParam(paramManufacturer, DeviceUtils.getManufacturer()));
        this.params.add(new KeyValueParam(paramModel, DeviceUtils.getModel(true)));
        this.params.add(new KeyValueParam(paramOs, DeviceUtils.getAndroidVersion(true)));
        this.params.add(new KeyValueParam(paramOsBuild, DeviceUtils.getBuildNumber()));
    }

    /**
     * @return the errorcount
     */
    public int getErrorcount() {
        return errorcount;
    }

    /**
     * @param errorcount
     *            the errorcount to set
     */
    public void setErrorcount(int errorcount) {
        this.errorcount = errorcount;
    }

    /**
     * @return the retrydate
     */
    public long getRetrydate() {
        return retrydate;
    }

    /**
     * @param retrydate
     *            the retrydate to set
     */
    public void setRetrydate(long retrydate) {
        this.retrydate = retrydate;
    }

}
