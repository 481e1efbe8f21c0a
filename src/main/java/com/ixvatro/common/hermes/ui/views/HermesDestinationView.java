/*
 * Shows the trip's final destination step as a text label. When expanded, it also shows a
 * thumbs-up image, an arrival header and a single close button that reports the end of navigation
 * to the controller observer. init builds the label once, and each setExpanded call rebuilds the
 * container's contents around that same label.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ui.UIHelper;

public class HermesDestinationView extends HermesBasicView {
	
	private TextView destinationView;
	
	@Override
	protected void init() {
		super.init();
		destinationView = new TextView(getContext());
		
		RelativeLayout.LayoutParams destinationViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		destinationView.setLayoutParams(destinationViewLayoutParams);
		// The label starts as the arrival text; the header title is set separately to the
		// destination string below.
		destinationView.setText(R.string.trip_arrival);
		destinationView.setTextColor(textColor);
		destinationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
		destinationView.setGravity(Gravity.CENTER_VERTICAL);
		destinationView.setPadding(viewPadding, 0,viewPadding, 0);
		
		if (HermesBasicView.HERMES_DEBUGGING_ENABLED) {
			destinationView.setBackgroundColor(Color.CYAN);
		}
		
		containerLayout.setGravity(Gravity.CENTER_VERTICAL);
		containerLayout.addView(destinationView);
		
		setHeader(getContext().getString(R.string.destination));
	}
	
	public HermesDestinationView(Context context, HermesTripEvent hermesTripEvent) {
		super(context,hermesTripEvent);
	}
	
	protected void addManualConfirmation() {
		if (isExpanded()) {
			// The label is blanked and the no button is cleared, so the close button is the only
			// action this step offers.
			getManualConfirmationView().setLabel("");
			getManualConfirmationView().setNoButton(null, null);
			
			OnClickListener yesListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getHermesControllerObserver() != null) {
						// Passes true here, while the quit entry in the enter-vehicle dialog
						// passes false for the same callback.
						getHermesControllerObserver().onUserAbortsNavigation(true);
					}
					
				}
			};
			getManualConfirmationView().setYesButton(I18n.get("Close"), yesListener);
		}
	}
	
	
	/**
	 * Empty because the destination step has no countdown, so the call at the end of setExpanded
	 * does nothing in this class.
	 */
	@Override
	public void timerUpdate(long now) {
	}
	
	@Override
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
		
		// addView throws if destinationView still has a parent, so this relies on
		// removeCurrentViews having detached it.
		removeCurrentViews();
		containerLayout.addView(destinationView);
		
		if (expanded) {
			RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// 50 dp is converted using the display density; at density 2.0 this gives 100 px on
			// each side.
			int imagePadding = UIHelper.convertDpToPixelAsInt(50, getContext());
			
			ImageView smileyView = new ImageView(getContext());
			smileyView.setLayoutParams(imageLayoutParams);
			smileyView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
			smileyView.setImageResource(R.drawable.thumbs_up);
			containerLayout.addView(smileyView);
			
			String arrived = getResources().getString(R.string.trip_arrival);
			// Empty strings are not null, so configureHeader clears the detail text and calls
			// setEventIcon(""), which looks up "_big" and clears the icon if no such resource
			// exists.
			eventHeader.configureHeader(arrived, "", "");
			
			addManualConfirmation();
			
		}
		
		timerUpdate(System.currentTimeMillis());
		requestLayout();
		
	}
	
	
}
