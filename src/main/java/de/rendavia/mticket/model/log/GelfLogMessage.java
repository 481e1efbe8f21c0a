package de.rendavia.mticket.model.log;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.helper.DeviceId;
import de.rendavia.mticket.helper.ManifestMetaDataKey;
import de.rendavia.mticket.helper.ManifestMetaDataSourceKt;
import de.rendavia.mticket.model.KeyValueParam;

/**
 * Log message in the "gelf" group. Level, text and client details all travel as key-value params.
 */
public class GelfLogMessage extends LogMessage {

    /**
     * public enum with shortcuts for log level
     */
    public enum LogLevel {
        LEVEL_EMERGENCY("emergency"),
        LEVEL_ALERT("alert"),
        LEVEL_CRITICAL("critical"),
        LEVEL_ERROR("error"),
        LEVEL_WARNING("warning"),
        LEVEL_NOTICE("notice"),
        LEVEL_INFO("info"),
        LEVEL_DEBUG("debug");
        private String level;

        private LogLevel(String level) {
            this.level = level;
        }

        @Override
        public String toString() {
            return this.level;
        }
    }

    /* GELF CONSTANTS */

    private static final String MESSAGE_CODE;

    private static final String KEY_LOG_LEVEL = "level";
    private static final String KEY_SHORT_MESSAGE = "short_message";
    private static final String KEY_COMPACT_MESSAGE = "compact_message";

    private static final String KEY_COMPONENT = "Component";
    private static final String KEY_RELEASE_VERSION = "Release-Version";
    private static final String KEY_USER_AGENT = "User-Agent";
    private static final String KEY_DEVICE_IDENTIFIER = "Device-Identifier";
    private static final String KEY_REVISION = "Revision";


    /* initialize the static fields */
    static {
        MESSAGE_CODE = "gelf";
    }

    /**
      * Constructs a LogMessage with log level and short message for the group
      * gelf
      *
      * @param level
      *            the log level
      * @param message
      *            the short message you want to transmit
      * @param context
      *            the context, needed to get user agent and device identifier
      */
    public GelfLogMessage(LogLevel level, String message, Context context) {
        // super() sets the date and backend key but adds no device params, so they are appended
        // here explicitly.
        super();
        this.setMessageCode(MESSAGE_CODE);
        this.setLogLevel(level);
        this.setShortMessage(message);
        this.addDeviceParams();
        this.addUserAgent(context);
    }

    public GelfLogMessage() {
        super();
    }

    /**
     * Sets the log level shortcut for server side logging
     *
     * @param level
     *            one of the LogLevel enum
     */
    public void setLogLevel(GelfLogMessage.LogLevel level) {

        // A null level adds no level param at all rather than a placeholder.
        if (level == null) {
            return;
        }

        this.addParam(new KeyValueParam(KEY_LOG_LEVEL, level.toString()));
    }

    /**
     * Sets the short message for server side logging
     *
     * @param msg
     *            short log message as string
     */
    public void setShortMessage(String msg) {
        // Both keys get the same prefixed text. Each call appends new params, so calling twice
        // leaves duplicate entries.
        this.addParam(new KeyValueParam(KEY_SHORT_MESSAGE, "MobileShop Android: " + msg));
        this.addParam(new KeyValueParam(KEY_COMPACT_MESSAGE, "MobileShop Android: " + msg));
    }

    public void addUserAgent(Context context) {
        // Requires an active backend. Its mobile service API version is reported as the release
        // version.
        Backend backend = BackendManager.getActiveBackend();

        this.addParam(new KeyValueParam(KEY_COMPONENT, "MobileShop Android"));
        this.addParam(new KeyValueParam(KEY_RELEASE_VERSION, backend.getMobileServiceAPIVersion()));
        this.addParam(new KeyValueParam(KEY_USER_AGENT, backend.getUserAgent(context)));
        this.addParam(new KeyValueParam(KEY_DEVICE_IDENTIFIER, DeviceId.getHashedDeviceId(context)));
        // Joins two manifest values with " - ", for example "1234 - abc123" for revision 1234 and
        // commit hash abc123.
        this.addParam(new KeyValueParam(KEY_REVISION, ManifestMetaDataSourceKt.getMetaData(context, ManifestMetaDataKey.REVISION) + " - " +
                ManifestMetaDataSourceKt.getMetaData(context, ManifestMetaDataKey.COMMIT_HASH)));
    }

}
