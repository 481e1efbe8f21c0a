/*
 * Shows a map header bar by inflating a fixed layout into itself and keeping references to its GPS
 * status icon, its label and the two resize icons. It exposes these views through getters and
 * setters. setStatus decides which resize icons are visible for the map's open state, and
 * setMinMaxIcon swaps their images. Every constructor runs init, so the child views are looked up
 * before any other method can use them.
 */
package com.ixvatro.common.map.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;

public class MapBarView extends OverlayView 
{

// --------------------------------------------------------------------------------------------	
// inner classes
// --------------------------------------------------------------------------------------------	

	public enum MapStatus {
		/**
		 * Each state sets icon visibility in setStatus: CLOSED shows only the max icon, HALF shows
		 * both icons, and FULL shows only the min icon.
		 */
		CLOSED, HALF, FULL
	}

// --------------------------------------------------------------------------------------------	
// local attributes
// --------------------------------------------------------------------------------------------	

	private ImageView gpsStatusIcon;
	private TextView text;
	private ImageView minIcon;
	private ImageView maxIcon;
	/**
	 * Starts as CLOSED, but the icons keep the visibility the layout gives them until setStatus is
	 * first called, because only setStatus changes visibility.
	 */
	private MapStatus status = MapStatus.CLOSED;
	
// --------------------------------------------------------------------------------------------	
// constructor 
// --------------------------------------------------------------------------------------------	

	public MapBarView(Context context)
	{
		super(context);
		init(R.layout.map_bar_view);
	}
	
	public MapBarView(Context context, AttributeSet as)
	{
		super(context, as);
		init(R.layout.map_bar_view);
	}

	public MapBarView(Context context, AttributeSet as, int defStyle)
	{
		super(context, as, defStyle);
		init(R.layout.map_bar_view);
	}
	
// --------------------------------------------------------------------------------------------	
// public interface
// --------------------------------------------------------------------------------------------	

	public ImageView getGpsStatusIcon()
	{
		return gpsStatusIcon;
	}
	
	@Override
	public String getLabel()
	{
		return I18n.get("MapBar");
	}
	
	public ImageView getMaxIcon()
	{
		return maxIcon;
	}
	
	public ImageView getMinIcon()
	{
		return minIcon;
	}
	
	/**
	 * Replacing a reference does not add the given view to the bar; later calls to setStatus or
	 * setMinMaxIcon act on the given view, not on the inflated one.
	 */
	public void setGpsStatusIcon(ImageView gpsStatusIcon)
	{
		this.gpsStatusIcon = gpsStatusIcon;
	}

	public void setMaxIcon(ImageView maxIcon)
	{
		this.maxIcon = maxIcon;
	}

	public void setMinIcon(ImageView minIcon)
	{
		this.minIcon = minIcon;
	}

	/**
	 * Both icon fields must be non-null; after init they are only set if the layout contains the
	 * min and max icon ids.
	 */
	public void setMinMaxIcon(int minIconId, int maxIconId)
	{
		minIcon.setImageResource(minIconId);
		maxIcon.setImageResource(maxIconId);
	}
	
	public void setStatus(MapStatus status)
	{
		this.status = status;
		if(status == MapStatus.CLOSED)
		{
			minIcon.setVisibility(View.GONE);
			maxIcon.setVisibility(View.VISIBLE);
		}
		else if(this.status == MapStatus.HALF)
		{
			minIcon.setVisibility(View.VISIBLE);
			maxIcon.setVisibility(View.VISIBLE);
		}
		else if(this.status == MapStatus.FULL)
		{
			minIcon.setVisibility(View.VISIBLE);
			maxIcon.setVisibility(View.GONE);
		}
	}

	public void setText(String text)
	{
		this.text.setText(text);
	}

// --------------------------------------------------------------------------------------------	
// local functions
// --------------------------------------------------------------------------------------------	

	private void init(int layout)
	{
		// Fills the parent's width and takes only the height its content needs; the params are
		// FrameLayout params.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated without a parent, so addView attaches it. The findViewById lookups
		// below search this bar's subtree and only find the children after that call.
		View v = vi.inflate(layout, null);
		addView(v);
		gpsStatusIcon = (ImageView)findViewById(R.id.map_bar_gps_icon);
		text = (TextView)findViewById(R.id.map_bar_label);
		minIcon = (ImageView)findViewById(R.id.map_bar_min_icon);
		maxIcon = (ImageView)findViewById(R.id.map_bar_max_icon);
	}

}
