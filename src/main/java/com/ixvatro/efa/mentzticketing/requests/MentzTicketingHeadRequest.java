/*
 * Sends a HEAD request with no extra headers to the product-list address, so the response headers
 * can be read without a body. onAborted stores the return code and passes the request to
 * readDateHeader without notifying the listener. onResponseReceived only delegates to the
 * superclass.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;

public class MentzTicketingHeadRequest extends AbstractMentzTicketingRequest {

	public MentzTicketingHeadRequest(MentzTicketingRequestListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String getLogTag() {
		return "MentzTicketingHeadRequest";
	}
	
	@Override
	protected String getURL() {
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/listproducts";
	}
	
	@Override
	public void request() {
		super.requestHead(null);
	}

	@Override
	public void onAborted(HttpRequest httpRequest) {
		httpStatusCode = httpRequest.getReturnCode();
		readDateHeader(httpRequest);
	}

	@Override
	public void onContentUpdate(HttpRequest httpRequest) {
	}

	@Override
	public void onResponseReceived(HttpRequest httpRequest) {
		super.onResponseReceived(httpRequest);
	}
}
