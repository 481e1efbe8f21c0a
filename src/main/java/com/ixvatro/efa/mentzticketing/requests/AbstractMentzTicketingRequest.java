package com.ixvatro.efa.mentzticketing.requests;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base class for the JSON encoded Mentz ticketing requests.
 * <p/>
 * Note: the Mentz ticketing error state is kept in httpStatusCode, which holds
 * either the http status code or a negative internal error code.
 */
public abstract class AbstractMentzTicketingRequest implements IHttpListener {

    /**
     * Callback pair through which every request reports exactly one outcome for a response, abort
     * or parse failure.
     */
    public interface MentzTicketingRequestListener {
        public abstract void onRequestFinished(AbstractMentzTicketingRequest ticketRequest);

        public abstract void onRequestFailed(AbstractMentzTicketingRequest ticketRequest);
    }

    protected MentzTicketingRequestListener listener;
    protected boolean isAborting;
    protected String mentzTicketingErrorMessage;
    protected int mentzTicketingErrorCode;
    protected final HashMap<String, String> requestHeaders = new HashMap<String, String>();

	/**
	 * Holds 200 only until a response or abort overwrites it; subclasses also write the negative
	 * internal codes, e.g. -4 after a parse failure.
	 */
	protected int httpStatusCode = 200;

    protected abstract String getLogTag();

    public void abort() {
		isAborting = true;
    }

    /**
     * The default maps every state to UNKNOWN; subclasses translate httpStatusCode into a specific
     * error type.
     */
    public MentzTicketingError createMentzTicketingError() {
        return new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
    }

    protected abstract String getURL();

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * @return Mentz ticketing error code
     */
    public int getMentzTicketingErrorCode() {
        return mentzTicketingErrorCode;
    }

    public String getMentzTicketingErrorMessage() {
        return mentzTicketingErrorMessage;
    }

    @Override
	/**
	 * child classes must call this method (or at least readDateHeader)
	 * in their onResponseReceived implementation!
	 */
    public void onResponseReceived(HttpRequest request) {
		// Stored before the subclass parses the body, because subclasses branch on this value and
		// log it.
		httpStatusCode = request.getReturnCode();

        readDateHeader(request);
    }

	protected void overrideHttpStatusCodes() {
		// subclasses can override this method if they need to
	}

	/**
	 * reads the date header from the http header and calculates
	 * the time difference between the server time and our local time.
	 *
	 * calculates the MentzTicketingManager.serverTimeDifference variable
	 *
	 * @param request the request whose response headers are read
	 */
	protected void readDateHeader(HttpRequest request) {
		String dateHeader = request.getConnectionHeader("Date");

		if (dateHeader != null) {
			try {
				MDVLogger.d("bla","Header:"+ dateHeader);

				SimpleDateFormat dateFormat;

				// EEE, dd MMM yyyy HH:mm:ss z
				String m = "EEE, dd MMM yyyy HH:mm:ss z";
				// Locale.US keeps the English day and month names of the header parseable whatever
				// the device locale is.
				dateFormat = new SimpleDateFormat(m, Locale.US);


				Date serverDate = dateFormat.parse(dateHeader);

				MDVLogger.d("bla","parseddate:"+ serverDate.toString());

				long serverTime = serverDate.getTime();
				long myTime = Calendar.getInstance().getTimeInMillis();

				// Positive when the local clock is ahead, e.g. local 12:00:10 against server
				// 12:00:00 gives 10000 ms.
				MentzTicketingManager.serverTimeDifference= myTime - serverTime;

				MDVLogger.d("bla", MentzTicketingManager.serverTimeDifference/1000 +"");
			}
			catch (Exception blaex) {
				// A header that fails to parse leaves the previous serverTimeDifference unchanged.
				blaex.printStackTrace();
			}
		}
	}

    /**
     * All helpers register this object as the IHttpListener, so the results arrive in
     * onResponseReceived or onAborted.
     */
    protected void requestHead(HashMap<String, String> headers) {
        HttpRequest.request(getURL(), headers, true, 1, this);
    }

    protected void requestGet(HashMap<String, String> headers) {
        HttpRequest.request(getURL(), headers, false, 1, this);
    }

    protected void requestPost(HashMap<String, String> headers, byte[] data, String contentType) {
        HttpPostRequest.request(getURL(), headers, data, contentType, 1, this);
    }

    /**
     * Implementations build their headers and body and start exactly one of the request helpers.
     */
    public abstract void request();
}
