/*
 * Sends one byte payload over a fresh socket and reads back a reply that ends with a zero byte.
 * run opens the connection, writes the data, gathers the reply through readResponse and hands it
 * to the listener, or calls onTcpAborted when the host is unknown or an I/O error occurs. The
 * streams and socket are closed afterwards in every case. The payload must be set, by constructor
 * or setData, before run is called.
 */
package com.ixvatro.common.tcp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.util.ByteArrayBuffer;

public class TcpRequest implements Runnable {
	private final String targetHostname;
	private final int targetPort;
	private byte[] data;
	private String lastError;

	private ITcpListener listener = null;
	
	public TcpRequest(String targetHostname, int targetPort) {
		super();
		this.targetHostname = targetHostname; 
		this.targetPort = targetPort; 
	}
	
	public TcpRequest(String targetHostname, int targetPort, byte[] data) {
		super();
		this.targetHostname = targetHostname; 
		this.targetPort = targetPort; 
		this.data = data;
	}

	public ITcpListener getListener() {
		return listener;
	}

	/**
	 * Reads 512-byte chunks until a chunk ends with a zero byte or the stream ends, and drops the
	 * terminator. Only the last byte of each chunk is checked. Returns null if a read fails.
	 * Example: chunks "ab" then "cd\0" yield "abcd".
	 */
	protected byte[] readResponse(InputStream inputStream) {

		int read = 0;
		byte[] buffer = new byte[512];
		
		ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(40 * 1024);

		while (read >= 0) {
			try {
				read = inputStream.read(buffer);
				if (read > 0) {
					if (buffer[read-1] == 0) {
						// A trailing zero byte marks the end of the response.
						byteArrayBuffer.append(buffer, 0, read - 1);
						// A negative read count ends the loop, the same as end of stream.
						read = -1;
						continue;
					}
					byteArrayBuffer.append(buffer, 0, read);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return byteArrayBuffer.toByteArray();
	}
	
	public void run() {

		Socket collabServer = null;
		InputStream inFromServer = null;
		OutputStream outToServer = null;

		try {
			collabServer = new Socket(this.targetHostname, this.targetPort);
			inFromServer = collabServer.getInputStream();
			outToServer = collabServer.getOutputStream();

			// Write to server
			outToServer.write(data);

			// Receive server reply, buffered version.
			byte[] resultBytes = readResponse(inFromServer);
			// resultBytes is null when a read failed, and it is passed on to the listener as it
			// is.
			if (listener != null) {
				listener.onTcpResponseReceived(this, resultBytes);
			}
		} catch (UnknownHostException e) {
			lastError = "Unknown hostname '" + targetHostname + "'.";
			Log.e("TCP", lastError);
			e.printStackTrace();
			if (listener != null) {
				listener.onTcpAborted(this);
			}
		} catch (IOException e) {
			Log.e("TCP", "IO expection: " + e.toString());
			e.printStackTrace();
			if (listener != null) {
				listener.onTcpAborted(this);
			}
		} finally {
			// Make sure streams and socket are closed.
			try {
				if (inFromServer != null)
					inFromServer.close();
			} catch (IOException e) {
			}

			try {
				if (outToServer != null)
					outToServer.close();
			} catch (IOException e) {
			}
			
			try {
				if (collabServer != null)
					collabServer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}

	public void setListener(ITcpListener listener) {
		this.listener = listener;
	}

}
