/*
 * Installed as a thread's uncaught-exception handler, it turns the crash into an error-level
 * GelfLogMessage and stores it through LogMessageRepositoryWrapper. uncaughtException runs the
 * work on a helper thread and waits a bounded time. The Throwable overload builds the short and
 * long texts, and the String overload builds, dates and stores the message.
 */
package de.rendavia.ticketkauf.exceptionhandler;

import android.content.Context;

import de.rendavia.mticket.common.LogMessageRepositoryWrapper;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.model.log.GelfLogMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Exception handler for eos - direct http logging to graylog
 */
public class EosDirectHTTPExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = EosDirectHTTPExceptionHandler.class.getSimpleName();

    private Context mContext;

    public EosDirectHTTPExceptionHandler(Context context) {
        mContext = context;
    }

    @Override
    public void uncaughtException(Thread t, final Throwable e) {
        try {
            Thread thread = new Thread(() -> logToGraylog(e));
            thread.start();
            // Blocks the crashing thread for at most 10000 ms so the insert can finish; if it
            // takes longer, uncaughtException returns without waiting further.
            thread.join(10000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void logToGraylog(Throwable e) {
        if (e instanceof AuthRequiredException) {
            return;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stacktrace = "Exception: " + sw.toString();
        // The short text is the simple class name plus the message; a null message appears as the
        // text "null", e.g. "IllegalStateException: null".
        logToGraylog(e.getClass().getSimpleName() + ": " + e.getMessage(), stacktrace);
    }

    private void logToGraylog(String message_short, String message) {
        GelfLogMessage logMessage = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_ERROR, message_short, mContext);
        Date date = new Date();
        logMessage.setDate(date);
        logMessage.setMessage(message);

        LogMessageRepositoryWrapper repository = new LogMessageRepositoryWrapper(mContext);
        repository.insertLogMessage(logMessage);
    }
}
