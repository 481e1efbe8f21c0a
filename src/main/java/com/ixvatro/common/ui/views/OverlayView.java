package com.ixvatro.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.commands.OverlayActionListener;

/**
 * A view that an OverlayController stacks in its overlay. It is told when it comes to the front or
 * goes to the background, shows its label in the breadcrumbs and reports to its
 * OverlayActionListener.
 */
public abstract class OverlayView extends FrameLayout {
	private OverlayActionListener overlayListener = null;

	public OverlayView(Context context) {
		super(context);
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return the name of the view in the overlay's breadcrumbs
	 */
	public abstract String getLabel();

	/**
	 * @return a new view showing the label, for the overlay's breadcrumbs
	 */
	public TextView getBreadcrumbView() {
		TextView breadcrumb = new TextView(getContext());
		breadcrumb.setText(getLabel());
		return breadcrumb;
	}

	public OverlayActionListener getOverlayListener() {
		return overlayListener;
	}

	public void setOverlayListener(OverlayActionListener overlayListener) {
		this.overlayListener = overlayListener;
	}

	/**
	 * Called when the view becomes the top of the overlay.
	 */
	public void onComingToFront() {
	}

	/**
	 * Called when the view leaves the top of the overlay.
	 */
	public void onGoingInBackground() {
	}
}
