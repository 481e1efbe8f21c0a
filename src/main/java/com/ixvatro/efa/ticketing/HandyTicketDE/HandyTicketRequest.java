/*
 * Builds an XML service request, posts it and routes the reply back to a listener supplied by the
 * caller. A subclass overrides generateRequest and first calls the base version. The base version
 * builds the mserviceRequest envelope and keeps references to its root, its single process node,
 * the ident alias and scode nodes, and the data node. The subclass then calls setAuthentication
 * and adds its own elements under getData. start serializes that tree in the instance charset and
 * posts it with this object as the HTTP listener; the callbacks parse the reply with the
 * subclass's handler and forward success or failure to the outer listener, recording an error text
 * and return code on failure.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.util.Base64;
import android.util.Xml;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.HandyTicketDEDefaultHandler;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class HandyTicketRequest extends HttpPostRequest implements IHttpListener {
	
	protected HandyTicketDESettings settings;
	
	public HandyTicketRequest(HandyTicketDESettings settings) {
	    this.settings = settings;
	}
	
	public HandyTicketRequest(HandyTicketDESettings settings, IHttpListener callback) {
		this.settings = settings;
		this.setHttpListener(callback);
	}
	
	public final static int AUTHENTIFICATION_TYPE_NONE = 0;
	public final static int AUTHENTIFICATION_TYPE_PLAIN = 1;
	public final static int AUTHENTIFICATION_TYPE_MD5 = 2;
	public final static int ERROR_AUTHENTIFICATION_FAILED = 999;

	/**
	 * Static, so one value is shared by every request; it is written into the lang attribute of
	 * each process node.
	 */
	public static String currentLanguage = "en";

	/* request details*/
	private XmlElement alias, ident, scode, data = null;
	private XmlElement root = null;
	private XmlElement process = null;
	
	/**
	 * The same charset is used to create elements, to serialize them and to turn the XML into the
	 * bytes that get Base64-encoded.
	 */
	private String encoding = "ISO-8859-2";
	
	public abstract HandyTicketDEDefaultHandler getResponseHandler();
	
	/**
	 * Subclasses are supposed to override generateRequest rather than start.
	 */
	@Override
	public void start() {
		// generateRequest dispatches to the subclass, so the tree here already holds the
		// credentials and the payload.
		XmlElement request = generateRequest();
		final String encoding = this.encoding;
		String data = XmlElement.getXmlString(request, encoding);
		
		String transferData = data;
		// The request is posted only when this flag is set; otherwise it is only logged and no
		// listener callback fires.
		if (HandyTicketDE.EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY) {
			// the post data carries the user's credentials, so it is not logged
			MDVLogger.d("HandyTicketDE", "Posting request");
			// The XML becomes bytes in the charset it was serialized with, then is Base64-encoded
			// without line breaks; this object is the listener, so the callbacks below see the raw
			// response first.
			HttpPostRequest.request(AppConfig.getInstance().HandyTicketDEBaseURL, Base64.encode(transferData.getBytes(Charset.forName(encoding)), Base64.NO_WRAP), null, this);
		} else {
			MDVLogger.v("HandyTicketDE", "Would fire request");
		}
	}
	
	/**
	 * Fills the ident and process nodes that generateRequest created; before that, process is null
	 * and the call does nothing, so the base generateRequest must run first. The password hash is
	 * written only when authType is above NONE and the hash is non-null: MD5 with a PIN sets the
	 * scode content, while NONE still writes type 0 but leaves the content unset.
	 */
	protected void setAuthentication(String user, int authType, String passwordHash, String processAct) {
		
		if (process == null) {
			return;
		}
		
		alias.setContent(user);
		scode.setAttribute("type", "" + authType);
		if (authType > AUTHENTIFICATION_TYPE_NONE && passwordHash != null) {
			scode.setContent(passwordHash);
		}
		
		process.setAttribute("act", processAct);
		process.setAttribute("id", "proc01");
		process.setAttribute("lang", currentLanguage);
	}
	
	/**
	 * Generates the request envelope; subclasses add their content below process->data.
	 */
	public XmlElement generateRequest() {
		
		XmlElement portal = null;
		// Built with the default pattern, so triggerTime follows the device locale's default
		// date-time format.
		SimpleDateFormat dateFormatter = new SimpleDateFormat();
		XmlElement processes = null;

        // Each call builds a fresh tree and overwrites the stored references, so calling it again
        // discards earlier authentication and payload.
        root = new XmlElement("mserviceRequest",encoding);
        root.setAttribute("responseEncoding", encoding);
        root.setAttribute("version",settings.getVersion());

        portal = new XmlElement("portal",encoding);
        root.addChild(portal);
        portal.setAttribute("version",settings.getPortalVersion());
        portal.setAttribute("name", "handyPortal");
        portal.setAttribute("triggerTime", dateFormatter.format(new Date(DateTimeHelper.now())));

        processes = new XmlElement("processes",encoding);
        root.addChild(processes);

        process = new XmlElement("process",encoding);
       
        ident = new XmlElement("ident",encoding);
        alias = new XmlElement("alias",encoding);
        ident.addChild(alias);
        
        scode = new XmlElement("scode",encoding);
        ident.addChild(scode);
        process.addChild(ident);

        data = new XmlElement("data",encoding);
        process.addChild(data);

        processes.addChild(process);

		return root;
	}
	
	protected XmlElement getData() {
		return this.data;
	}
	
	/**
	 * Text of the last failure, set by onAborted or onResponseReceived; it stays null until one of
	 * them sets it.
	 */
	String error = null;
	
	public String getError() {
		return this.error;
	}
	
	protected XmlElement getRoot() {
		return this.root;
	}
	
	/**
	 * Nothing is recorded when no listener is set. The description comes from the inner request's
	 * error for its return code and is kept only if present, so an earlier text survives
	 * otherwise. The return code is copied so that the listener sees this wrapper carrying the
	 * inner status.
	 */
	@Override
	public void onAborted(HttpRequest request) {
		if (getHttpListener() != null) {
			MDVHttpRequestError error = request.getError(request.getReturnCode());
			if (error != null && error.getDescription() != null) {
				this.error = error.getDescription();
			} 
			this.setReturnCode(request.getReturnCode());
			getHttpListener().onAborted(this);
		}
		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		if (getHttpListener() != null) {
			getHttpListener().onContentUpdate(this);
		}
		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
	    
		HandyTicketDEDefaultHandler handler = getResponseHandler();
		
		try {
            // The response is decoded in the same fixed charset and fed to the subclass's SAX
            // handler, which fills its own fields or its target ticket during parsing.
            String responseStr = request.getResponseAsString("ISO-8859-2");
            MDVLogger.d("HandyTicketDE", "Parsing response: " + responseStr);
			Xml.parse(responseStr, handler);
		} catch (Exception e) {
			
			// Any exception, including a SAXException thrown by a handler, becomes a localized
			// parse error with return code -4 and an abort.
			this.error = I18n.get("Error_Parsing.Description");
			this.setReturnCode(-4);
			
			if (getHttpListener() != null) {
				getHttpListener().onAborted(this); 
			}
			return;
		}
		
		// With no listener, the parsed data stays in the handler and nothing is signalled.
		if (getHttpListener() == null) {
			return;
		}
		
		//XXX: check for errors
		if (handler.getErrorCode() != -1) {
			//mark request as failed...
			this.setReturnCode(handler.getErrorCode());
			this.error = handler.getError();
			getHttpListener().onAborted(this);
			
		} else {
			// Only a handler error code of -1 counts as success; any other code aborts with the
			// handler's code and message.
			getHttpListener().onResponseReceived(this);
		}
		
	}

}
