/*
 * Holds one outgoing payload together with the listener that handles its reply, an optional type
 * tag and a delivery priority.
 */
package com.ixvatro.common.tcp;

public class TcpMessage {
	
	public static final int PRIORITY_TRY_ONCE = 1;
	public static final int PRIORITY_SECURED_DELIVERY = 2;
	
	private ILongPollTcpListener listener;
	public byte[] data;
	
	private String type = null;
	
	/**
	 * New messages get secured delivery unless setPriority changes it.
	 */
	private int priority = PRIORITY_SECURED_DELIVERY;
	
	public TcpMessage(ILongPollTcpListener listener) {
		this.listener = listener;
	}
	
	public TcpMessage(ILongPollTcpListener listener, String type) {
		this.listener = listener;
		this.type = type;
	}
	
	/**
	 * Two messages are equal when they share the same listener instance and their data decodes to
	 * the same string; type and priority play no part, so messages that differ only in type count
	 * as duplicates.
	 */
	@Override
	public boolean equals(Object object) {
		TcpMessage msg = (TcpMessage) object;
		// Compare listener and data.
		// Type is optional and shall be ignored.
		if (msg.getListener() != this.getListener()) return false;
		String msgString = new String(msg.data);
		String thisString = new String(this.data);
		if (!msgString.equals(thisString)) return false;
		return true;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public ILongPollTcpListener getListener() {
		return listener;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public String getType() {
		return type;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public void setListener(ILongPollTcpListener listener) {
		this.listener = listener;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	@Override
	public String toString() {
		return new String(data);
	}
	
}
