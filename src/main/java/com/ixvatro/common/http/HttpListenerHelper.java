package com.ixvatro.common.http;

/**
 * IHttpListener that ignores every callback, so a caller overrides only the ones it needs.
 */
public abstract class HttpListenerHelper implements IHttpListener {
	@Override
	public void onResponseReceived(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}
}
