package com.ixvatro.common.map.tooltip;

/**
 * Told when a map tooltip opens and when the user taps it.
 */
public interface TooltipListener {
	public void onTooltipOpened(Tooltip tooltip);

	public void onTooltipClicked(Tooltip tooltip);
}
