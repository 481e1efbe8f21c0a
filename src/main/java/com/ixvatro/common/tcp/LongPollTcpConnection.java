package com.ixvatro.common.tcp;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.log.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * A single background thread holds one socket and sends queued messages one at a time. When the
 * queue is empty, it blocks reading single bytes until the server closes the connection or the
 * input is shut down.
 */
public class LongPollTcpConnection implements Runnable {

	public static final int ERROR_OK = 0;
	public static final int ERROR_UNKNOWN_HOST = 1;
	public static final int ERROR_IO_EXCEPTION = 2;

	public static interface DebugListener {
		public void onShutdownStream();
		public void onClose();
		public void onConnected();
	}
	
	public DebugListener debugListener = null;

	private static final String TAG = "TCP";
	
	private boolean isAlive;
	private boolean isConnected;
	private boolean isPaused = false;

	private long lastTimeAlive;

	private int lastErrorCode = ERROR_OK;

	private String lastError;

	private Thread myThread;

	private final String targetHostname;

	private final int targetPort;

	private InputStream inputStream;

	private OutputStream outputStream;

	private Socket socket;

	private ILongPollTcpListener listener = null;

	/**
	 * Only the connection thread takes messages from this list. Other threads enqueue into
	 * newMessages, which is merged under the lock in addQueuedMessages.
	 */
	private final ArrayList<TcpMessage> messages = new ArrayList<TcpMessage>();
	
	private final ArrayList<TcpMessage> newMessages = new ArrayList<TcpMessage>();
	
	private ByteArrayBuffer readBuffer;
	
	private Runnable onConnectionLost = null;

	/**
	 * This counts sockets opened minus sockets closed. It is only logged.
	 */
	private int openConnections = 0;

	public LongPollTcpConnection(String targetHostname, int targetPort) {
		this.targetHostname = targetHostname;
		this.targetPort = targetPort;
	}
	
	/**
	 * Duplicates (same listener instance and same data text) are skipped. Try-once messages go to
	 * the front. Each data array must hold at least one byte and gets a trailing zero if it lacks
	 * one, e.g. {0x41,0x42} becomes {0x41,0x42,0x00}. Any exception thrown here leaves the loop in
	 * run and ends the thread.
	 */
	private synchronized void addQueuedMessages() {
		for (int i=0; i<newMessages.size(); i++) {
			TcpMessage message = newMessages.get(i);

			// Check if listener exists..
			if (message.getListener() == null) {
				throw new IllegalArgumentException("Listener may not be null");
			}
			
			// dont insert duplicates
			boolean foundIdentical = false;
			for (int a=0; a<messages.size(); a++) {
				if (messages.get(a).equals(message)) {
					foundIdentical = true;
					break;
				}
			}
			if (foundIdentical) continue;
			
			
			// Check if last byte is 0. If not, add a byte so it is.
			if (message.data[message.data.length - 1] != 0) {
				// copy data
				byte[] newData = new byte[message.data.length + 1];
				System.arraycopy(message.data, 0, newData, 0, message.data.length);
				// add \0 at end
				newData[message.data.length] = 0;
				// set data
				message.setData(newData);
			}

			if (!messages.contains(message)) {
				// Message is not already enlisted: add it to list of messages to send.
				if (message.getPriority() == TcpMessage.PRIORITY_TRY_ONCE) {
					// Add at first position to send it first.
					messages.add(0, message);
				} else {
					// Send later...
					messages.add(message);
				}
			}
		}
		// Clear list
		newMessages.clear();
	}
	
	/**
	 * Checks whether a message of the given type is waiting to be sent.
	 * @param type Message type to look for.
	 * @return <code>true</code> if such a message is queued.
	 */
	public synchronized boolean isMessageInQueue(String type) {
		for (TcpMessage message : newMessages) {
			if (message.getType() != null && message.getType().equals(type)) return true;
		}
		for (TcpMessage message : messages) {
			if (message.getType() != null && message.getType().equals(type)) return true;
		}
		return false;
	}

	public long getLastTimeAlive() {
		return lastTimeAlive;
	}

	public ILongPollTcpListener getListener() {
		return listener;
	}
	
	public Runnable getOnConnectionLost() {
		return onConnectionLost;
	}

	public int getReadBufferLength() {
		return readBuffer != null ? readBuffer.length() : -1;
	}

	/**
	 * Interrupt listening on the current long poll response. This must be done
	 * to send a new request. Starts the connection thread if it is not alive.
	 */
	public void interruptListening() {
		MDVLogger.d(TAG, "Interrupting...");
		FileLogger.logToFile("TCP Interrupting...");
		// shutdownInput makes the blocking single-byte read in run return -1. The loop then
		// reconnects and picks up the new message.
		if (!isAlive()) {
			start();
		} else {
			try {
				if (socket != null) {
					if (debugListener != null) debugListener.onShutdownStream();
					socket.shutdownInput();
				}
			} catch (Exception e) {
				MDVLogger.i(TAG, e.toString());
			}
		}
		// This forces openConnection on the next pass, which closes the old socket first.
		isConnected = false;
	}

	public boolean isAlive() {
		return isAlive;
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * @return <code>true</code> if a connection could be established,
	 *         <code>false</code> otherwise. Examine lastError and lastErrorCode
	 *         if false has been returned.
	 */
	protected boolean openConnection() {
		// Make sure, possible open socket is closed.
		try {
			if (socket != null) {
				openConnections--;
				socket.close();
				MDVLogger.d(TAG, "Disconnected");
				FileLogger.logToFile("TCP Disconnected");
				if (debugListener != null) debugListener.onClose();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			socket = null;
		}

		boolean success = false;
		int tries = 0;
		// The connection is tried up to three times, 100 ms apart. An unknown host sets tries to
		// 3, so there is one pause and no retry.
		while (!success && tries < 3) {
			try {
				socket = new Socket(targetHostname, targetPort);
				socket.setTcpNoDelay(true);
				this.inputStream = socket.getInputStream();
				this.outputStream = socket.getOutputStream();
				success = true;
				openConnections++;
				MDVLogger.d(TAG, "Successfully connected to '"
						+ targetHostname + ":" + targetPort + "'");
				FileLogger.logToFile("TCP successfully connected to '"
						+ targetHostname + ":" + targetPort + "'");
			} catch (UnknownHostException e) {
				lastError = "Unknown hostname '" + targetHostname + "'.";
				lastErrorCode = ERROR_UNKNOWN_HOST;
				tries = 3;
			} catch (IOException e) {
				lastError = "IO exception: " + e.toString();
				lastErrorCode = ERROR_IO_EXCEPTION;
			}

			// sleep if socket couldn't be created, but not too long.
			if (!success) {
				tries++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// no problem if interrupted.
				}
			}
		}

		// Error handling if necessary
		if (!success) {
			MDVLogger.e(TAG, lastError);
			FileLogger.logToFile("TCP Error " + lastError);
			if (listener != null) {
				// null is passed because the failure is not tied to any single message.
				listener.onTcpAborted(null);
			}
		} else {
			if (debugListener != null) debugListener.onConnected();
		}		
		return success;
	}

	/** Pause thread. */
	public void pause() {
		isPaused = true;
	}

	/**
	 * Removes all messages in queue.
	 */
	public synchronized void removeAllMessages() {
		messages.clear();
	}
	
	private synchronized void removeCurrentMessage(TcpMessage currentMsg) {
		messages.remove(currentMsg);		
		MDVLogger.d(TAG, "Handled " + currentMsg.getType() + ": "
				+ new String(currentMsg.data));
	}


	/** Resume a paused thread. */
	public void resume() {
		isPaused = false;
	}

	public void run() {
		// State is reset so a run after stop begins without a socket.
		socket = null;
		inputStream = null;
		outputStream = null;
		isConnected = false;

		byte[] tempReadBytes = new byte[1];

		isAlive = true;
		try {
			while (isAlive) {
				MDVLogger.v(TAG, "Possible open connections: "
						+ openConnections);
				lastTimeAlive = System.currentTimeMillis();

				// Busy-wait while the thread is paused.
				while (isPaused) {
				}
				
				if (!isConnected) {
					isConnected = openConnection();
				}
				
				// always try to add new messages even if there is no connection.
				addQueuedMessages();
				
				if (isConnected) {
					// already connected (or has successfully reconnected)

					if (messages.size() > 0) {
						TcpMessage currentMsg;

						// Search for messages that should get sent immediately.
						int msgPos = 0;
						// The head of the list is the default. The first try-once message takes
						// precedence; addQueuedMessages already puts those at the front.
						synchronized (this) {
							if (messages.isEmpty()) continue;
							currentMsg = messages.get(msgPos);
							for (int i = 0; i < messages.size(); i++) {
								TcpMessage aMsg = messages.get(i);
								// A priority message was found: send it!
								if (aMsg.getPriority() == TcpMessage.PRIORITY_TRY_ONCE) {
									currentMsg = aMsg;
									break;
								}
							}
						}

						String leadingMsgSequence = new String(currentMsg.data,
								0, currentMsg.data.length <= 100 ? currentMsg.data.length : 100);
						MDVLogger.d(TAG, "Sending "
								+ currentMsg.getType() + ": "
								+ leadingMsgSequence);
						boolean sent;
						try {
							outputStream.write(currentMsg.data);
							outputStream.flush();
							FileLogger.logToFile("MESSAGE SENT: " + currentMsg.toString());
							if (currentMsg.getListener() != null) {
								if (inputStream == null) {
									// No stream to read the response from: treat as failure.
									sent = false;
								} else {
									int contReceiving = currentMsg.getListener()
											.onTcpMessageReceived(currentMsg,
													inputStream);
									// Listener result: 0 means done; 2 means handled and queued
									// again; any other value keeps the message in place, so it is
									// sent again on the next pass.
									if (contReceiving == 0) {
										// Response handled completely
										removeCurrentMessage(currentMsg);
									} else if (contReceiving == 2) {
										// Handled, but has to be sent again
										removeCurrentMessage(currentMsg);
										// If both queues are now empty, sendMessage calls
										// interruptListening. That shuts input and forces a
										// reconnect before the message is resent.
										sendMessage(currentMsg);
									}
									sent = true;
								}
							} else {
								// Got no listener.. remove it finally
								removeCurrentMessage(currentMsg);
								sent = true;
							}
						} catch (IOException e) {
							e.printStackTrace();
							sent = false;
						}
						// A failed send drops the connection. A try-once message is aborted and
						// removed. A secured-delivery message stays queued and is retried after
						// reconnecting and a 1 s pause.
						if (!sent) {
							isConnected = false;
							if (currentMsg.getPriority() == TcpMessage.PRIORITY_TRY_ONCE) {
								currentMsg.getListener().onTcpAborted(
										currentMsg);
								removeCurrentMessage(currentMsg);
							}

							// Sleep => Let's not try sending this instantly
							// again.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								// Don't fret if thread gets interrupted..
							}
						}
					} else {
						
						int tempRead;
						try {
							// This blocks until a byte arrives, the server closes, or
							// interruptListening shuts input. Bytes received while idle are
							// discarded.
							tempRead = inputStream.read(tempReadBytes);
						} catch (IOException e) {
							tempRead = -1;
						}
						if (tempRead == -1) {
							MDVLogger.d(TAG, "Long poll interrupted!");
							FileLogger.logToFile("TCP Long poll interrupted!");
							isConnected = false;
							// Notify listener
							if (onConnectionLost != null) {
								onConnectionLost.run();
							}
						}

					}
				} else {
					MDVLogger.e(
							TAG,
							"No connection could be established with '"
									+ targetHostname + ":" + targetPort
									+ "' at the moment.");
					FileLogger.logToFile("TCP No connection could be established with '"
							+ targetHostname + ":" + targetPort + "' at the moment.");
					// Connect is disturbed... try again in 10 seconds

					int sleeptime = 10000;
					// But abort a leading priority message right away instead.
					if (messages.size() > 0) {
						TcpMessage msg = messages.get(0);
						if (msg.getPriority() == TcpMessage.PRIORITY_TRY_ONCE) {
							msg.getListener().onTcpAborted(msg);
							removeCurrentMessage(msg);
							sleeptime = 0;
						}
					}
					
					// Sleep until next retry
					if (sleeptime > 0) {
						try {
							Thread.sleep(sleeptime);
						} catch (InterruptedException e) {
							// Don't fret if thread gets interrupted..
						}
					}
					
				}

			}
		} catch (Exception e) {

		}

		// close input stream
		if (inputStream != null) {
			// Cleanup runs once the loop ends, either through stop or through any exception.
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
		}
		
		// Close socket
		if (socket != null) {
			try {
				openConnections--;
				socket.close();
			} catch (IOException e) {
			} finally {
				socket = null;
			}
		}

		isAlive = false;

	}

	/**
	 * Adds a message to the queue of this connection. If the queue is empty,
	 * listening is interrupted so the message gets sent as soon as possible.
	 * 
	 * @param message Message to send.
	 */
	public synchronized void sendMessage(TcpMessage message) {
		if (message == null) {
			return;
		}

		// Check if listener exists..
		if (message.getListener() == null) {
			throw new IllegalArgumentException("Listener may not be null");
		}

		// Nothing queued: the thread is probably blocked on the long poll, so interrupt it.
		if (messages.size() == 0 && newMessages.size() == 0) {
			interruptListening();
		}
		
		newMessages.add(message);

		String leadingMsgSequence = new String(message.data, 0, message.data.length <= 100 ? message.data.length : 100);

	}

	public void setOnConnectionLost(Runnable onConnectionLost) {
		this.onConnectionLost = onConnectionLost;
	}

	public void setListener(ILongPollTcpListener listener) {
		this.listener = listener;
	}

	public synchronized void start() {
		// Starting always clears a pause. A new thread is created only while isAlive is false.
		isPaused = false;
		if (!isAlive) {
			isAlive = true;
			myThread = new Thread(this);
			myThread.start();
		}
	}

	/**
	 * Stop repeating requests. All queued messages are aborted and removed.
	 */
	public synchronized void stop() {
		// run notices this after its current write or sleep returns; shutting the input ends a
		// blocking read at once.
		isAlive = false;
		try {
			if (socket != null) {
				socket.shutdownInput();
			}
		} catch (Exception e) {
			MDVLogger.i(TAG, e.toString());
		}
		// Listeners are told about messages in the send list only. newMessages is cleared without
		// any callbacks.
		for (TcpMessage message : messages) {
			if (message.getListener() != null) {
				message.getListener().onTcpAborted(message);
			}
		}
		messages.clear();
		newMessages.clear();
	}

}
