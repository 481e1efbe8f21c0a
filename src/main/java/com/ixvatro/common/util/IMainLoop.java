package com.ixvatro.common.util;

import com.ixvatro.common.util.MainLoop.HeartbeatListener;

/**
 * Periodic heartbeat that calls its listeners one after another.
 */
public interface IMainLoop {
	public void addListener(HeartbeatListener hl);

	public void removeListener(HeartbeatListener hl);

	public void setPeriod(long period);
}
