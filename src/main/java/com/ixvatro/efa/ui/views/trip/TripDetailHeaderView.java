/*
 * Supplies the line badge for a trip view. The override builds an ImageWithNameView whose icon
 * comes from ImageHelper, keyed on the partial trip's line name, network, mode and sub-mode. Its
 * label is the abbreviated line name, drawn in the shared text colour. The four constructors only
 * forward to TripView.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.ui.views.ImageWithNameView;

public class TripDetailHeaderView extends TripView{

	public TripDetailHeaderView(Context context) {
		super(context);
	}

	public TripDetailHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TripDetailHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TripDetailHeaderView(Context context, int defStyle) {
		super(context, defStyle);
	}

	@Override
	public ImageWithNameView getImageWithNameView(Context context, PartialTrip pt) {
		String lineNameShort = TripView.getLineNameAbbreviated(pt);
		ImageWithNameView lineView = new ImageWithNameView(context);
		lineView.setTextColor(context.getResources().getColor(R.color.image_with_name_text_color));
		// pt.getLine() is dereferenced to read its network, so a partial trip without a line
		// object fails here.
		lineView.setLine(ImageHelper.getLineIcon(context, pt.getLineName(), pt.getLine().getNet(), pt.getMot(), pt.getSubMot()), lineNameShort);
		return lineView;
	}
}
