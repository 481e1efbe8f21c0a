package com.ixvatro.common.tcp;

/**
 * Receives the outcome of a TcpRequest.
 */
public interface ITcpListener {
	/**
	 * @param response the bytes read, or null when reading failed part-way
	 */
	public void onTcpResponseReceived(TcpRequest request, byte[] response);

	public void onTcpAborted(TcpRequest request);
}
