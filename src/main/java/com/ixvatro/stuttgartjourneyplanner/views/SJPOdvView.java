/*
 * Extends OdvView's rendering after the base refresh. It hides an empty place line and shows a
 * routed distance in metres when a comparison Odv is set. When platform display is turned off, it
 * replaces the name with a favourite's own label or the name without platform.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.ui.views.odv.OdvView;

public class SJPOdvView extends OdvView {

	private TextView distanceText;
	/**
	 * Defaults to true, leaving the name exactly as the base view sets it.
	 */
	private boolean showPlatform = true;
	public Odv odvToCompare;
	
	public SJPOdvView(Context context) {
		super(context);
	}
	
	public SJPOdvView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SJPOdvView(Context context, int displayLayout) {
		super(context, displayLayout);
	}
	
	public SJPOdvView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void init(int displayLayout) {
		super.init(displayLayout);
		
		// Looked up by name at runtime, so a layout without this id leaves distanceText null and
		// the distance step is skipped.
		int viewResId = getResources().getIdentifier("odv_distance_text", "id", getContext().getPackageName());
		if(viewResId > 0) {
			distanceText = (TextView) findViewById(viewResId);
		}
	}

	@Override
	protected void refreshView() {
		super.refreshView();
		
		if (place != null && odv != null) {
			if (odv.getPlaceName() == null || odv.getPlaceName().length() == 0) {
				place.setVisibility(TextView.GONE);
			} else {
				place.setVisibility(TextView.VISIBLE);
				place.setText(odv.getPlaceName());
			}
		}
		
		// Distance appears only when odvToCompare is set and RoutedDistance exists, shown as e.g.
		// "350 m". Otherwise it is hidden.
		if (distanceText != null && odv!= null && odvToCompare!= null && odv.getAttributes().containsKey("RoutedDistance")) {
			distanceText.setText(odv.getAttributes().get("RoutedDistance") + " m");
			distanceText.setVisibility(TextView.VISIBLE);
		} else if (distanceText != null) {
			distanceText.setVisibility(TextView.GONE);
		}
		
		// Runs only after setShowPlatform(false).
		if (!showPlatform && name != null && odv != null) {
			name.setVisibility(TextView.VISIBLE);
			if (odv instanceof FavoriteOdv) {
				// A favourite's label is used only when it is non-empty and differs from the plain
				// name; otherwise it falls back to the platform-less name.
				if (((FavoriteOdv)odv).getLabel() != null && ((FavoriteOdv)odv).getLabel().length() > 0 && !((FavoriteOdv)odv).getLabel().equals(odv.getName())) {
					name.setText(((FavoriteOdv)odv).getLabel());
				} else {
					name.setText(odv.getNameWithoutPlatform());
					if (odv.getName() == null || odv.getName().length() == 0) {
						name.setVisibility(TextView.GONE);
					}
				}
			} else {
				name.setText(odv.getNameWithoutPlatform());
				if (odv.getName() == null || odv.getName().length() == 0) {
					name.setVisibility(TextView.GONE);
				}
			}
		}
	}
	
	/**
	 * Takes effect on the next refreshView, not immediately.
	 */
	public void setShowPlatform(boolean show){
		this.showPlatform = show;
	}
}
