/*
 * Buys a ticket of a given type for a customer by posting the e-mail, password and ticket type to
 * the buy-ticket endpoint, then hands the listener either a redirect URL or an error. The caller
 * constructs the object and calls start(); the HTTP layer then calls onResponseReceived or
 * onAborted on it. During Xml.parse, the inner SAX handler records ErrorCode, ErrorText and
 * RedirectURL. onResponseReceived then decides by the error code alone whether to call onSuccess
 * with the URL or onFailure.
 */
package com.ixvatro.efa.ticketing.vbswebticketing.requests;

import android.net.Uri;
import android.util.Xml;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBSTicketingPurchaseRequest implements IHttpListener {

    private final String LOG_TAG = VBSTicketingPurchaseRequest.class.getSimpleName();
    /**
     * ticketType is sent as the Ticketart field; like the credentials, it is left out when null.
     */
    private final String email, password, ticketType;
    private final VBSTicketingPurchaseListener listener;

    public static final String URL_BUYTICKET = "https://www.ticketshop.example/shop/buyTicket.php";

    public static final int ERROR_OK = 0;
    public static final int ERROR_PARAMETER_MISSING = 2;


    public VBSTicketingPurchaseRequest(final String email, final String password, final String ticketType,
                                       final VBSTicketingPurchaseListener listener) {
        this.email = email;
        this.password = password;
        this.ticketType = ticketType;
        this.listener = listener;
    }

    private String getPostData() {
        String postData = "";
        if (email != null) {
            postData += ("Kunde=" + Uri.encode(email) + "&");
        }
        if (password != null) {
            postData += ("Passwort=" + Uri.encode(password) + "&");
        }
        if (ticketType != null) {
            postData += ("Ticketart=" + ticketType + "&");
        }
        if (postData.endsWith("&")) {
            postData = postData.substring(0, postData.length() - 1);
        }
        return postData;
    }

    @Override
    public void onAborted(HttpRequest request) {
        if (listener != null) {
            // The error code is the HTTP return code of the aborted request.
            listener.onFailure(request.getReturnCode(), "Purchase failed! Request aborted!");
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {

        VBSTicketingPurchaseResponseHandler handler = new VBSTicketingPurchaseResponseHandler();
        try {
            String responseAsString = request.getResponseAsString();
            MDVLogger.d(LOG_TAG, "parsing response " + responseAsString);
            Xml.parse(responseAsString, handler);
            // Only the error code is checked. A response with ErrorCode 0, or with no ErrorCode at
            // all, but without RedirectURL reaches onSuccess with a null URL.
            if (handler.getErrorCode() == ERROR_OK) {
                if (listener != null) {
                    listener.onSuccess(handler.getRedirectUrl());
                }
            } else {
                if (listener != null) {
                    listener.onFailure(handler.getErrorCode(), handler.getErrorText());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                // Read failures pass the HTTP return code, while parse failures below use the
                // fixed code -4.
                listener.onFailure(request.getReturnCode(), "Purchase failed! Response could not be read!");
            }
        } catch (SAXException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailure(-4, "Parsing error!");
            }
        }

    }

    @Override
    public void onContentUpdate(HttpRequest request) {
        // do nothing
    }

    class VBSTicketingPurchaseResponseHandler extends DefaultHandler {

        /**
         * Collects one element's text across several characters calls; it is cleared at each start
         * tag, so endElement sees only the latest element's text.
         */
        private String currentText = "";
        private String errorText;
        private int errorCode;
        private String redirectUrl;

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorText() {
            return errorText;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            currentText = "";
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            currentText += new String(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equalsIgnoreCase("ErrorCode")) {
                // Parsed from the raw element text, so "3" gives 3; if several ErrorCode elements
                // appear, the last one wins.
                errorCode = Integer.parseInt(currentText);
            } else if (qName.equalsIgnoreCase("ErrorText")) {
                errorText = currentText;
            } else if (qName.equalsIgnoreCase("RedirectURL")) {
                // The store parameter is added with '&', extending the query string returned by
                // the server.
                redirectUrl = currentText + "&___store=mobil";
            }
        }
    }

    public void start() {
        // the post data holds the password, so it is not logged
        MDVLogger.d(LOG_TAG, "Postdata: (credentials hidden)");
        // This object is the request's listener, so the outcome comes back through
        // onResponseReceived or onAborted, not from start().
        HttpPostRequest r = new HttpPostRequest(URL_BUYTICKET, getPostData(), this);
        r.start();
    }

    public interface VBSTicketingPurchaseListener {
        void onSuccess(final String redirectUrl);
        void onFailure(final int errorCode, final String errorMessage);
    }
}
