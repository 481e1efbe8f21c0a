/*
 * Exception for the offline journey planner that turns known kernel error messages into error keys
 * for lookup. The constructor matches the message exactly against the predefined texts and stores
 * the matching key.
 */
package com.ixvatro.offline;

import com.ixvatro.offline.data.DataManager;

/**
 * Exception class
 */
public class MobileOfflineJPException extends Exception {
    // Predefined JP exceptions

    public static final  String ERROR_DATA_FORMAT_INVALID = "The data has an invalid format (Expecting data version " + DataManager.DATA_VERSION + ")";

    public static final  String ERROR_DATE_INVALID = "Date is not valid for the JP data";

    public static final  String ERROR_LINE_DOES_NOT_OPERATE_ON_DAY = "The line does not operate on the given day";

    public static final  String ERROR_ORIGIN_DESTINATION_IDENTICAL = "Origin and destination are identical";

    public static final  String ERROR_TOO_MANY_POSSIBLE_PATHS = "There are too many possible paths from origin to destination";


    //Property

    private String errorKey;

    //Getter

    public String getErrorKey() {
        return errorKey;
    }

    //Constructor

    /**
     * main constructor
     *
     * @param message the message that is 'put through' to super
     */
    public MobileOfflineJPException(String message) {
        super(message);
        // Kernel messages arrive with the "Internal kernel error: " prefix, so the data-format
        // text must also match the current DataManager.DATA_VERSION exactly.
        if (message.equals("Internal kernel error: " + ERROR_DATA_FORMAT_INVALID)) {
            errorKey = "Kernel.Error.DateFormatInvalid";
        } else if (message.equals("Internal kernel error: " + ERROR_DATE_INVALID)) {
            errorKey = "Kernel.Error.DateInvalid";
        } else if (message.equals("Internal kernel error: " + ERROR_LINE_DOES_NOT_OPERATE_ON_DAY)) {
            errorKey = "Kernel.Error.LineDoesNotOperateOnDay";
        } else if (message.equals("Internal kernel error: " + ERROR_TOO_MANY_POSSIBLE_PATHS)) {
            errorKey = "Kernel.Error.TooManyPaths";
        } else if (message.equals(ERROR_ORIGIN_DESTINATION_IDENTICAL)) {
            errorKey = "Kernel.Error.OriginDestinationIdentical";
        } else {
            // An unrecognised message becomes its own key, so getErrorKey is never null for a
            // non-null message. A null message throws at the first equals call.
            errorKey = message;
        }
    }
}
