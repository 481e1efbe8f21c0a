package com.ixvatro.common.tcp;

import java.io.InputStream;

/**
 * Receives the answers to the messages sent over a LongPollTcpConnection.
 */
public interface ILongPollTcpListener {
	/**
	 * Reads the answer to message from the connection's stream.
	 *
	 * @return 0 when the answer is handled completely, 2 when it is handled and the message is to
	 *         be queued again, any other value to send the message again
	 */
	public int onTcpMessageReceived(TcpMessage message, InputStream inputStream);

	/**
	 * @param message the message that could not be sent, or null when the connection failed
	 */
	public void onTcpAborted(TcpMessage message);
}
