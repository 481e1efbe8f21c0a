package com.ixvatro.common.http;

/**
 * An IHttpListener that is also told when a request is repeated after an abort.
 */
public interface IHttpStateListener extends IHttpListener {
	public void onRetry(HttpRequest request, int retry, int maxRetries);
}
