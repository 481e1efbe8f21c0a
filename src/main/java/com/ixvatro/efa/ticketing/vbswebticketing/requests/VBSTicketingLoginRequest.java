/*
 * Checks a customer's e-mail and password by posting them form-encoded to the check-user endpoint,
 * and reports the outcome to a listener. After construction, start() sends the request with this
 * object as the HTTP listener, and the HTTP layer answers through onResponseReceived or onAborted.
 * While Xml.parse runs, the inner SAX handler gathers ErrorCode, ErrorText and LoginSuccessful. In
 * onResponseReceived, the combined verdict from isLoginSuccessful then picks onSuccess or
 * onFailure.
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

public class VBSTicketingLoginRequest implements IHttpListener {

    private final String LOG_TAG = VBSTicketingLoginRequest.class.getSimpleName();
    private final String email, password;
    private final VBSTicketingLoginListener listener;

    public static final String URL_CHECKUSER = "https://www.ticketshop.example/shop/checkUser.php";

    public static final int ERROR_OK = 0;
    public static final int ERROR_PARAMETER_WRONG = 1;
    public static final int ERROR_PARAMETER_MISSING = 2;


    public VBSTicketingLoginRequest(final String email, final String password, final VBSTicketingLoginListener listener) {
        this.email = email;
        this.password = password;
        this.listener = listener;
    }

    /**
     * Joins the non-null fields with '&', applying Uri.encode to each value; with two null
     * credentials the body is empty.
     */
    private String getPostData() {
        String postData = "";
        if (email != null) {
            postData += ("Kunde=" + Uri.encode(email) + "&");
        }
        if (password != null) {
            postData += ("Passwort=" + Uri.encode(password) + "&");
        }
        if (postData.endsWith("&")) {
            postData = postData.substring(0, postData.length() - 1);
        }
        return postData;
    }

    @Override
    public void onAborted(HttpRequest request) {
        if (listener != null) {
            // Passes the HTTP return code of the aborted request as the error code.
            listener.onFailure(request.getReturnCode(), "Login failed! Request aborted!");
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {

        VBSTicketingLoginResponseHandler handler = new VBSTicketingLoginResponseHandler();
        try {
            String responseAsString = request.getResponseAsString();
            MDVLogger.d(LOG_TAG, "parsing response " + responseAsString);
            Xml.parse(responseAsString, handler);
            // Success needs both the LoginSuccessful flag and a zero error code; otherwise the
            // listener gets the server's code and ErrorText, which stays null if that element was
            // absent.
            if (handler.isLoginSuccessful()) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onFailure(handler.getErrorCode(), handler.getErrorText());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                // On a read failure the listener gets the HTTP return code, while parse failures
                // below get -4.
                listener.onFailure(request.getReturnCode(), "Login failed! Response could not be read!");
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

    }

    class VBSTicketingLoginResponseHandler extends DefaultHandler {

        /**
         * Reset at each start tag and grown in characters, since one element's text can arrive in
         * several calls.
         */
        private String currentText = "";

        private String errorText;
        private int errorCode;
        /**
         * Stays false unless a LoginSuccessful element with the text "1" is seen.
         */
        private boolean isLoginSuccessful;


        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorText() {
            return errorText;
        }

        public boolean isLoginSuccessful() {
            // For example, LoginSuccessful "1" with ErrorCode 1 gives false, and onFailure
            // receives 1 and the ErrorText. A missing ErrorCode leaves errorCode at 0, so the flag
            // alone decides.
            return isLoginSuccessful && getErrorCode() == ERROR_OK;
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
                errorCode = Integer.parseInt(currentText);
            } else if (qName.equalsIgnoreCase("ErrorText")) {
                errorText = currentText;
            } else if (qName.equalsIgnoreCase("LoginSuccessful")) {
                // Only the exact text "1" counts; surrounding whitespace, as in " 1", yields
                // false.
                isLoginSuccessful = currentText.equals("1");
            }
        }
    }


    public void start() {
        // the post data holds the password, so it is not logged
        MDVLogger.d(LOG_TAG, "Postdata: (credentials hidden)");
        HttpPostRequest r = new HttpPostRequest(URL_CHECKUSER, getPostData(), this);
        r.start();
    }

    public interface VBSTicketingLoginListener {
        void onSuccess();
        void onFailure(final int errorCode, final String errorMessage);
    }
}
