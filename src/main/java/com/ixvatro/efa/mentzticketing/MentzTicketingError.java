package com.ixvatro.efa.mentzticketing;

import com.ixvatro.common.i18n.I18n;

/**
 * Error with a type and the process it happened in. The process stays UNDEFINED until setProcess
 * is called.
 */
public class MentzTicketingError {

    private Process process;
    private final ErrorType errorType;

    public MentzTicketingError(ErrorType errorType) {
        this.errorType = errorType;
        this.process = Process.UNDEFINED;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Lookup goes from most to least specific: first "MentzTicketing.Error.<Process>.<ErrorType>",
     * then "MentzTicketing.Error.<ErrorType>", then the bare enum name. For example, PURCHASE with
     * NO_NETWORK first tries "MentzTicketing.Error.PURCHASE.NO_NETWORK".
     */
    public String getMessage() {
        if ( I18n.has("MentzTicketing.Error."+process.toString()+"."+errorType.toString())) {
            return I18n.get("MentzTicketing.Error."+process.toString()+"."+errorType.toString());
        } else if ( I18n.has("MentzTicketing.Error."+errorType.toString())) {
            return I18n.get("MentzTicketing.Error." + errorType.toString());
        } else {
            return errorType.toString();
        }
    }

    /**
     * Constant names are part of the translation keys, so renaming one changes which text is
     * found.
     */
    public enum ErrorType {
        /** authorization problems */
        AUTHORIZATION,
        /** no network connection */
        NO_NETWORK,
        /** parser problems */
        PARSER,
        /** server not available */
        SERVER_NOTAVAILABLE,
        /** ticket saving problems */
        TICKET_SAVING,
        /** token saving problems */
        TOKEN_SAVING,
        /** unknown error */
        UNKNOWN}

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public enum Process {
        /** change payment method */
        CHANGEPAYMENTMETHOD,
        /** buy credit */
        BUYCREDIT,
        /** get user credit */
        GETUSERCREDIT,
        /** get user data */
        GETUSERDATA,
        /** list orders */
        LISTORDERS,
        /** list products */
        LISTPRODUCTS,
        /** purchase */
        PURCHASE,
        /** sign in */
        SIGNIN,
        /** use credit */
        USECREDIT,
        /** undefined process */
        UNDEFINED
    }
}
