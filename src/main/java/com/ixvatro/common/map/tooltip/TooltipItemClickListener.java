package com.ixvatro.common.map.tooltip;

/**
 * A TooltipListener that is also told which item of a tooltip with clickable items was tapped.
 */
public interface TooltipItemClickListener {
	public void onTooltipItemClicked(TooltipWithClickableItems tooltip, TooltipItem item, int index);
}
