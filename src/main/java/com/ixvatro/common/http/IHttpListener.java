package com.ixvatro.common.http;

/**
 * Receives the outcome of an HttpRequest: the response, an abort, or a partial content update.
 */
public interface IHttpListener {
	public void onResponseReceived(HttpRequest request);

	public void onAborted(HttpRequest request);

	public void onContentUpdate(HttpRequest request);
}
