/*
 * Builds a vertical column of level selectors for a map and reports the chosen level to a
 * listener. setRange either lays out one button per level, highest on top, or the map-aware
 * overload switches to a compact "+", label, "-" stack when the full column would not fit above
 * the map's bottom text. Every level change rebuilds the children through setLevel, which reruns
 * the range setup with the stored minLevel and maxLevel, so a range must be set before a level
 * change redraws anything.
 */
package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.hermes.ui.views.HermesBasicView;

public class MapLevelControls extends LinearLayout {

	public interface MapLevelControlListener {
		public void onLevelChanged(int level);
	}
	
	/**
	 * Bound to the main looper, so work posted from any thread runs where views may be touched.
	 */
	Handler uiThreadHandler = new Handler(Looper.getMainLooper());
	
	private MapLevelControlListener listener = null;
	private int minLevel;
	private int maxLevel;
	private int level;

	public MapLevelControls(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public MapLevelControls(Context context, AttributeSet attrs) {
        super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
    }

	public MapLevelControlListener getListener() {
		return listener;
	}

	/**
	 * Rebuilds the buttons so the dimmed highlight moves to the new level; while minLevel equals
	 * maxLevel, as before any range is set (both 0), only the field changes.
	 */
	public void setLevel(int level) {
		this.level = level;
		
		if (minLevel != maxLevel)
			setRange(minLevel, maxLevel);
	}


	/**
	 * Rebuilds through the map-aware setRange, so the layout may switch between full and compact
	 * form.
	 */
	public void setLevel(int level, org.osmdroid.views.MapView mapView) {
		this.level = level;

		if (minLevel != maxLevel)
			setRange(minLevel, maxLevel, mapView);
	}

	public void setListener(MapLevelControlListener listener) {
		this.listener = listener;
	}

	public void setRange(int min, int max) {
		removeAllViews();
		
		minLevel = min;
		maxLevel = max;
		
		// Counts down so the highest level is the top child; min 0 and max 3 give 3, 2, 1, EG.
		for (int level = maxLevel; level >= min; level--) {
			Button button = new Button(getContext());
			button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			button.setGravity(Gravity.CENTER_HORIZONTAL);
			button.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			String levelText = ""+level;
			if (level == 0)
				levelText = "EG";
			
			button.setText(levelText);
			// The button for the stored current level is drawn at half opacity to mark the
			// selection.
			if (this.level == level) {
				button.setAlpha(0.5f);
			} else {
				button.setAlpha(1.0f);
			}
			
			final int currentLevel = level;
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Updates and redraws before notifying, so the listener sees the control
					// already showing the new level.
					setLevel(currentLevel);
					
					if (listener != null)
						listener.onLevelChanged(currentLevel);
				}
			});
			
			addView(button);
		}
	}
	
	/**
	 * Does nothing for a null mapView. If the free height is strictly greater than the full stack,
	 * the full list is built: 800 against 6 buttons of 96 (576) gives the full list, while 10
	 * buttons (960) give the compact form.
	 */
	public void setRange(int min, int max, org.osmdroid.views.MapView mapView) {
		if (mapView == null)
			return;
		
		int mapHeight = mapView.getHeight() - HermesBasicView.measuredBottomTextHeight;
		int buttonsHeight = totalLevelButtonsHeight(min, max);
		
		final int min2 = min;
		final int max2 = max;
		final int mapHeight2 = mapHeight;
		final int buttonsHeight2 = buttonsHeight;
		final org.osmdroid.views.MapView mapView2 = mapView;
		
		// Views must change on the main thread; from other threads the decision is posted there,
		// using heights measured on the calling thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (mapHeight > buttonsHeight) {
				setRange(min, max);
			} else {
				setRangeCompact(min, max, mapView);
			}
		} else {
			uiThreadHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mapHeight2 > buttonsHeight2) {
						setRange(min2, max2);
					} else {
						setRangeCompact(min2, max2, mapView2);
					}
				}
			});
		}	
	}
	
	/**
	 * The "+" and "-" handlers check against the min and max captured here and then rebuild this
	 * layout through setLevel; the listener receives the already updated level.
	 */
	public void setRangeCompact(final int min, final int max, final org.osmdroid.views.MapView mapView) {
		removeAllViews();
		
		this.minLevel = min;
		this.maxLevel = max;
		
		// Button for Level+1
		
		Button button = new Button(getContext());
		button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		button.setGravity(Gravity.CENTER_HORIZONTAL);
		
		String levelText = "+";
			
		button.setText(levelText);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (level+1 <= max) {
					setLevel(level + 1, mapView);
					
					if (listener != null)
						listener.onLevelChanged(level);
				}
			}
		});
		
		addView(button);
		
		// TextView for current level
		
		TextView view = new TextView(getContext());
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		levelText = "" + level;
		if (level == 0)
			levelText = "EG";
		view.setText(levelText);
		view.setTypeface(null, Typeface.BOLD);
		view.setTextColor(Color.BLACK);
		
		addView(view);
		
		// Button for Level-1
		
		button = new Button(getContext());
		button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		button.setGravity(Gravity.CENTER_HORIZONTAL);
		
		levelText = "-";
			
		button.setText(levelText);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (level-1 >= min) {
					setLevel(level - 1, mapView);
					
					if (listener != null)
						listener.onLevelChanged(level);
				}
			}
		});
		
		addView(button);
	}

	/**
	 * Measures one unattached button with unspecified limits and multiplies by the level count;
	 * min -1 and max 3 give 5 times its height.
	 */
	public int totalLevelButtonsHeight(int min, int max) {
		Button button = new Button(getContext());
		button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		button.setGravity(Gravity.CENTER_HORIZONTAL);
		button.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		return ((max - min)+1) * button.getMeasuredHeight();
	}
	
}
