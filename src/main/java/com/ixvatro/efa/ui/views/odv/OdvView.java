/*
 * Displays one stop or favorite: init inflates a layout into this frame and looks up optional
 * child views by resource name, and setOdv stores the entry and calls refreshView to fill them.
 * Child views missing from the layout stay null and are skipped, so the same class serves odv_view
 * and favorite_odv_view. For favorites, a touch near the star edge goes to the
 * ToggleFavoriteListener instead of the normal click handling.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;

public class OdvView extends FrameLayout {
	protected TextView name;
	protected TextView place;
	
	private TextView fullName;
	private ImageView icon;
	private ImageView star;
	private Bitmap emptyFavoriteImage;
	private Bitmap filledFavoriteImage;
	
	/**
	 * Null until setOdv runs; refreshView does nothing while it is null.
	 */
	protected Odv odv = null;
	
	private ToggleFavoriteListener toggleFavoriteListener = null;
	/**
	 * Kept across setOdv(Odv) calls, so a recycled view keeps the last flag passed to the
	 * two-argument setOdv.
	 */
	private Boolean isDefaultStopIcon = false;
	
	public OdvView(Context context) {
		super(context);
		init(R.layout.odv_view);
	}
	
	public OdvView(Context context, int layoutId) {
		super(context);
		init(layoutId);
	}

	public OdvView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.odv_view);
	}

	public OdvView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.odv_view);
	}

	public Odv getOdv() {
		return odv;
	}

	public void init(int layoutId) {
		// Clears earlier children so calling init again swaps the layout instead of stacking two.
		removeAllViews();
		addView(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null));
		
		int id = getResources().getIdentifier("odv_name", "id", getContext().getPackageName());
	    if (id > 0) {
	    	name = (TextView) findViewById(id);
	    }
	    
	    id = getResources().getIdentifier("odv_full_name", "id", getContext().getPackageName());
	    if (id > 0) {
	    	fullName = (TextView) findViewById(id);
	    }
	    
	    id = getResources().getIdentifier("odv_place", "id", getContext().getPackageName());
	    if (id > 0) {
	    	place = (TextView) findViewById(id);
	    }
	    
	    id = getResources().getIdentifier("odv_type_icon", "id", getContext().getPackageName());
	    if (id > 0)
	    	icon = (ImageView) findViewById(id);
	    
		id = getResources().getIdentifier("odv_star", "id", getContext().getPackageName());
		if (id > 0) {
			star = (ImageView) findViewById(id);
		}
		
		// Star bitmaps are loaded once here; onTouchEvent uses the filled one's width to size the
		// touch zone.
		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "star_empty");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "star_filled");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The star zone is the left strip of bitmap width in RTL, otherwise the right strip of
		// bitmap width plus 30 pixels; e.g. a width of 400 and a 48-pixel star give any x above
		// 322.
		if ((odv instanceof FavoriteOdv) && ( 
				((AppConfig.getInstance().Layout_RTL) && (event.getX() < filledFavoriteImage.getWidth())) || 
						((!AppConfig.getInstance().Layout_RTL) && (event.getX() > (getWidth() - filledFavoriteImage.getWidth() - 30))))) {
			// With a listener set, only ACTION_DOWN toggles and the rest of the gesture is
			// swallowed, so one touch toggles once; without a listener, events fall through to the
			// normal handling.
			if ((event.getAction() != MotionEvent.ACTION_DOWN) && (toggleFavoriteListener != null))
				return true;
			
			FavoriteOdv fvo = (FavoriteOdv) odv;
			
			if (toggleFavoriteListener != null) {
				// Passes the state before any change; this method does not call refreshView, so
				// the star bitmap updates only when setOdv runs again.
				toggleFavoriteListener.onStateToggled(this, fvo.isPinned());
				postInvalidate();
				return true;
			}
		}
		
		return super.onTouchEvent(event);
	}		

	protected void refreshView() {
		if (odv == null)
			return;
		
		// A favorite label counts only when it is non-empty and differs from the name.
		boolean hasLabel = ((odv instanceof FavoriteOdv) && (((FavoriteOdv) odv).getLabel() != null) && 
							(((FavoriteOdv) odv).getLabel().length() > 0) && 
							(!((FavoriteOdv) odv).getLabel().equals(odv.getName())));
		
		if (name != null) {
			name.setVisibility(View.VISIBLE);

			// With a label, name shows the label and place shows the full name instead of the
			// place name.
			if (hasLabel) {
				name.setText(((FavoriteOdv) odv).getLabel());
			} else {			
				name.setText(odv.getName());
				if ((odv.getName() == null) || (odv.getName().length() == 0))
					name.setVisibility(View.GONE);
			}
		}
		
		if (fullName != null) {
			fullName.setVisibility(View.VISIBLE);
			fullName.setText(odv.getFullName());
			if ((odv.getFullName() == null) || (odv.getFullName().length() == 0))
				fullName.setVisibility(View.GONE);
		}			
					
		if (place != null) {
			if (hasLabel) {
				place.setVisibility(View.VISIBLE);
				place.setText(odv.getFullName());
			} else {
				// The place is hidden when it is empty or just repeats the stop name.
				if ((odv.getPlaceName() == null) || (odv.getPlaceName().length() == 0) || (odv.getPlaceName().equals(odv.getName()))) {
					place.setVisibility(View.GONE);
				} else {
					place.setVisibility(View.VISIBLE);
					place.setText(odv.getPlaceName());
				}
			}
		}
		
		if (icon != null) {
			Bitmap bm = null;
			// Icon priority: the major mode bitmap when the config enables it and getMajorMot is
			// not -1, then the entry's own icon, then the stop bitmap if requested, else a bitmap
			// named by the type; e.g. major mode 3 tries odv_mot_3, then mot3.
			if ((AppConfig.getInstance().Odv_UseMajorMOTForIcon) && (odv.getMajorMot() != -1)) {
				bm = ImageHelper.getBitmap(getContext(), "odv_mot_" + odv.getMajorMot());
				if (bm == null)
					bm = ImageHelper.getBitmap(getContext(), "mot" + odv.getMajorMot());				
			}	else if (odv.getIcon() != null) {
				bm = odv.getIcon();
			} else if (isDefaultStopIcon) {
				bm = ImageHelper.getBitmap(getContext(), "stop");
			} else {			
				bm = ImageHelper.getBitmap(getContext(), odv.getType());
			}
			icon.setImageBitmap(bm);
		}
		
		if (star != null) {
			// The star is shown only for favorites, and its bitmap and content description follow
			// isPinned on every refresh.
			if (odv instanceof FavoriteOdv) {
				star.setVisibility(View.VISIBLE);
				if(((FavoriteOdv) odv).isPinned()) {
					star.setImageBitmap(filledFavoriteImage);
					star.setContentDescription(getResources().getString(R.string.remove_connection_from_favorites));
				} else {
					star.setImageBitmap(emptyFavoriteImage);
					star.setContentDescription(getResources().getString(R.string.add_odv_to_favorites));
				}
				star.setFocusable(true);
			} else {
				star.setVisibility(View.GONE);
			}
		}		
	}
	
	public void setOdv(Odv objectForView) {
		this.odv = objectForView;
		refreshView();
	}

	public void setOdv(Odv objectForView, boolean isDefaultStopIcon) {
		this.odv = objectForView;
		this.isDefaultStopIcon = isDefaultStopIcon;
		refreshView();		
	}
	
	public void setToggleFavoriteListener(ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}

	/**
	 * onStateToggled receives the pin state at the time of the tap; onLongPressed is raised by
	 * FavoriteOdvListAdapter's gesture detector.
	 */
	public interface ToggleFavoriteListener {
		void onStateToggled(OdvView odvView, boolean isPinned);

        void onLongPressed(OdvView odvView);		
	}

}
