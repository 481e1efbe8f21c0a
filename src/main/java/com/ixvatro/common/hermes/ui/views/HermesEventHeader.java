/*
 * Compound header inflated from a layout with a label, a detail text and an icon. The expanded
 * flag decides the label's text size, whether it may wrap, and whether icons load in their "_big"
 * or "_small" variant. headerHeight caches the height measured at the first layout after each
 * reset, with -1 meaning not yet measured. setExpanded resets it, and setHeaderHeight can override
 * it.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;

public class HermesEventHeader extends RelativeLayout {
	
	
	private TextView eventDesc;
	
	private TextView detailText;
	
	private ImageView eventIcon;
	
	private String iconName;
	
	private float headerHeight = -1;
	
	/**
	 * Starts expanded, so icons set before any setExpanded call load their "_big" variant.
	 */
	private boolean isExpanded = true;
	
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.hermes_basic_event_header, this, true);
		eventDesc = (TextView)findViewById(R.id.event_label);
		detailText = (TextView)findViewById(R.id.event_destination_time);
		eventIcon = (ImageView)findViewById(R.id.event_icon);
	}
	
	public HermesEventHeader(Context context) {
		super(context);
		init(getContext());
		
		
	}
	
	public HermesEventHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(getContext());
		
	}
	
	public HermesEventHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void configureHeader(String pDefaultText, String pDetailText, String iconName) {
		// Null arguments leave the current values in place; the view null checks cover a layout
		// without these ids.
		if (pDefaultText != null && eventDesc != null) eventDesc.setText(pDefaultText);
		if (pDetailText != null && detailText != null) detailText.setText(pDetailText);
		if (eventIcon != null && iconName != null) setEventIcon(iconName);
	}
	
	/**
	 * Same as the String overload, but also requests a layout because styled text may change the
	 * header's size.
	 */
	public void configureHeader(Spanned pDefaultText, String pDetailText, String iconName) {
		if (pDefaultText != null && eventDesc != null) eventDesc.setText(pDefaultText);
		if (pDetailText != null && detailText != null) detailText.setText(pDetailText);
		if (eventIcon != null && iconName != null) setEventIcon(iconName);
		requestLayout();
	}
	
	
	
	public void setDetailText(String detailText) {
		if (this.detailText != null) this.detailText.setText(detailText);
	}
	
	public boolean isExpanded() {
		return isExpanded;
	}
	
	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
		// The header is hidden while its text and icon change, then its earlier visibility is
		// restored.
		int previousVisibility = this.getVisibility();
		this.setVisibility(View.INVISIBLE);
		// Reloads the icon so its size variant follows the new state. If no icon was ever set,
		// iconName is null and the lookup name becomes "null_big" or "null_small", which clears
		// the icon when no such resource exists.
		if (eventIcon != null) setEventIcon(iconName);
		
		if (isExpanded) {
			if (eventDesc != null) {
				float textSizeBig = getContext().getResources().getDimension(R.dimen.hermes_event_header_text_size_big);
				eventDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBig);
				eventDesc.setSingleLine(false);
				eventDesc.invalidate();
			}
		}
		else {
			if (eventDesc != null) {
				float textSizeSmall = getContext().getResources().getDimension(R.dimen.hermes_event_header_text_size_small);
				eventDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
				eventDesc.setSingleLine(true);
				eventDesc.invalidate();
			}
		}
		this.setVisibility(previousVisibility);
		// Forces onLayout to measure the height again, since the text size has changed.
		headerHeight = -1;
		invalidate();
	}
	
	/**
	 * Dereferences eventIcon without a check, so callers must make sure it exists, as
	 * configureHeader and setExpanded do.
	 */
	public void setEventIcon(String iconName) {
		this.iconName = iconName;
		String size = "small";
		if (isExpanded) size = "big";
		
		
		// Tries a bitmap first, then a drawable resource id; an id of 0 is treated as not found
		// and clears the image. For example, "bus" while expanded looks up "bus_big".
		Bitmap image = ImageHelper.getBitmap(getContext(), iconName+"_"+size );
		if (image != null) {
			eventIcon.setImageBitmap(image);
		}
		else {
			int id = ImageHelper.getDrawableId(getContext(), iconName+"_"+size);
			if (id != 0) {
				eventIcon.setImageResource(id);
			}
			else eventIcon.setImageDrawable(null);
		}
	}
	
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		
		// Records the height only once per reset, so later layouts keep the first measured value
		// until setExpanded or setHeaderHeight changes it.
		if (headerHeight == -1) headerHeight = getHeight();
		
	}
	
	public float getHeaderHeight() {
		return headerHeight;
	}
	
	public void setHeaderHeight(float pHeaderHeight) {
		this.headerHeight = pHeaderHeight;
	}
	
}
