package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.mticket.model.KeyValueParam;
import de.rendavia.mticket.model.log.LogMessage;

/**
 * Reports errors of a purchase's ticket to the server's log: the messages are stored and sent
 * by the log worker.
 */
public final class LogReporter {

    /** Message code of errors that arise while a ticket is shown. */
    public static final String MESSAGE_CODE_TICKET = "ticket";

    private LogReporter() {
    }

    public static LogMessage createLogMessage(final String purchaseId, final String message) {
        return new LogMessage(MESSAGE_CODE_TICKET, message, new KeyValueParam("purchase_id", purchaseId));
    }

    public static void send(final Context context, final LogMessage logMessage) {
        new LogMessageRepositoryWrapper(context).insertLogMessage(logMessage);
    }
}
