package com.ixvatro.common.commands;

import com.ixvatro.common.ui.views.OverlayView;

/**
 * Receives what happens in an overlay view: a request to close it, a command, a change of state.
 */
public interface OverlayActionListener {
	public void onCloseOverlay(OverlayView overlay);

	public void onCommandTriggered(OverlayView overlay, Command command);

	public void onOverlayStateChanged(OverlayView overlay);
}
