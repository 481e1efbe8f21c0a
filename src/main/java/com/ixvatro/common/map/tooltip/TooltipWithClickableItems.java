/*
 * Draws a rounded speech-bubble tooltip whose pointer runs down to targetX, targetY, holding
 * wrapped header lines, an optional close icon at the header's right, a divider, and a vertical
 * stack of items separated by lines. Its size comes from determineRequiredDimensions, which
 * setHeader calls and which draw calls when width or height is still -1. draw grows or shrinks the
 * bubble by scaleStep per frame, posting a redraw every 15 ms, and draws the content only once the
 * target scale is reached. On that final pass draw records posX, posY, headerTop and headerBottom,
 * which onClicked then uses for hit testing. A click on the close icon is consumed; a click on an
 * item records it as selected and notifies the listener.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;

import com.ixvatro.common.R;
import com.ixvatro.common.util.TextHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * TooltipWithClickableItems
 *
 *	Draws a Tooltip with ListItems, which can be clicked
 *
 *
 */


public class TooltipWithClickableItems extends NavigationTooltip{
	/* Close Click */
	Bitmap closeBitmap = null;
	/**
	 * Vertical band of the header as last drawn, -1 until draw reaches its content stage;
	 * onClicked checks a click's y against it to detect the close icon.
	 */
	int headerBottom = -1;
	int headerTop = -1;
	
	
	/* Items */
	List<TooltipItem> items = new ArrayList<TooltipItem>();
	public TooltipWithClickableItems(Context context, int targetViewHeightInPixels,boolean subTooltip) {
		super(context, targetViewHeightInPixels, subTooltip);

		/*
		 * Load Image
		 */
		closeBitmap =  BitmapFactory.decodeResource(context.getResources(), R.drawable.close_tooltip);
	}


	/**
	 * Frees the icon bitmap and nulls it, so later setHeader calls use the superclass wrapping and
	 * later size calculations reserve no icon space.
	 */
	@Override
	public void aboutToHide() {
		if(closeBitmap!=null){
			closeBitmap.recycle();
			closeBitmap = null;
		}
	}
	
	/**
	 * Sets descriptionPaint on every item in the list, including ones added earlier, so all items
	 * measure and draw with the same paint.
	 */
	public void addTooltipItems(List<TooltipItem> items_){
		items.addAll(items_);
		for(TooltipItem item : items){
			item.setPaint(descriptionPaint);
		}
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see com.ixvatro.common.map.tooltip.Tooltip#determineRequiredDimensions()
	 */
	@Override
	protected void determineRequiredDimensions() {
		// The icon width is added to each header line's width, so the widest line plus the icon
		// sets the bubble width.
		int spaceForIcon= 0;
		width = 0;
		height = 0;
		if(closeBitmap!=null){
			spaceForIcon=closeBitmap.getWidth();
		}

		if (headerLines != null) {
			// Line height from the font metrics: ascent is negative, so negating it gives the
			// height above the baseline.
			int textHeight = (int)(-headerPaint.ascent() + headerPaint.descent());
			for (int i = 0; i < headerLines.size(); ++i) {
				String line = headerLines.get(i);
				int textWidth = (int)headerPaint.measureText(line)+spaceForIcon;
				if (textWidth > width) {
					width = textWidth;
				}
			}

			height = textHeight * headerLines.size();
		}
		for(TooltipItem item : items){
			height+=item.getHeight() ;
			if(item.getWidth()>width){
				width =item.getWidth();
			}
		}
		// Adds a 5-pixel gap between neighbouring items, e.g. three items add 10; with no items
		// this term is -5.
		height+=(items.size()-1)*5;
		// 20 pixels of padding on each axis; draw indents the content by 10 from the left edge.
		width+=20;
		height+=20;
	}



	@Override
	public void draw(Canvas canvas, int posX_, int posY_) {

		if (height == -1 || width == -1) {
			determineRequiredDimensions();
		}
		this.posX = posX_;
		this.posY = posY_;

		// Scaled size during the show or hide animation; the bubble is centred on posX and its
		// bottom sits 20 pixels above posY, leaving room for the pointer.
		int w = (int) (width * animScale);
		int h = (int) (height * animScale);
		int startX = posX - w / 2;
		int startY = posY - h;
		startY -= 20;
		// The corner radius of 10 scales with progress toward the target, e.g. animScale 0.5 with
		// target 1 gives r = 5.
		int r = (int) (animTargetScale > 0 ? 10 * (animScale / animTargetScale) : 10 * animScale);

		final Path path = new Path();

		// Traces the outline clockwise from the top-left, using cubic curves for the corners;
		// along the bottom edge it detours to targetX, targetY and back, forming the pointer.
		path.moveTo(startX, startY + r);
		path.cubicTo(startX, startY + r, startX, startY, startX + r, startY);
		path.lineTo(startX + w - r, startY);
		path.cubicTo(startX + w - r, startY, startX + w, startY, startX + w,
				startY + r);
		path.lineTo(startX + w, startY + h - r);
		path.cubicTo(startX + w, startY + h - r, startX + w, startY + h, startX
				+ w - r, startY + h);
		path.lineTo(startX + w / 2, startY + h);
		path.lineTo(targetX, targetY);
		path.lineTo(startX + w / 2 - r, startY + h);
		path.lineTo(startX + r, startY + h);
		path.cubicTo(startX + r, startY + h, startX, startY + h, startX, startY
				+ h - r);
		path.lineTo(startX, startY + r);

		canvas.drawPath(path, backgroundPaint);

		// While the scale is still short of the target in scaleStep's direction, advance one step
		// and schedule an invalidate in 15 ms; the content is not drawn on these frames.
		if (scaleStep > 0 && animScale < animTargetScale || scaleStep < 0
				&& animScale > animTargetScale) {
			animScale += scaleStep;
			if (parent != null) {
				animationHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						parent.postInvalidate();
					}
				}, 15);
			}

		} else {
			// Snaps to the exact target so an overshooting last step does not remain.
			animScale = animTargetScale;

			startX += 10;
			// 15 pixels above the bubble's bottom-aligned body (startY was moved up by 20 above)
			startY += 5;
			headerTop=startY;

			if (headerLines != null) {
				int textHeight = (int)(-headerPaint.ascent() + headerPaint.descent());
				for (int i = 0; i < headerLines.size(); ++i) {
					// Advances before drawing because drawText's y is the baseline.
					startY += textHeight;
					if (Tooltip.isRightToLeft) {
						canvas.drawText(headerLines.get(i), startX + width
								- 10, startY, headerPaint);
					} else {
						canvas.drawText(headerLines.get(i), startX,
								startY, headerPaint);
					}
				}
				/* draw close button */
				if(closeBitmap!=null){
					canvas.drawBitmap(closeBitmap, startX+width-closeBitmap.getWidth()-10, headerTop, headerPaint);
				}

				// The divider sits 5 pixels below the last baseline, and its y becomes the lower
				// bound of the close-button hit band.
				headerBottom = startY + 5;
				canvas.drawLine(startX, headerBottom, startX + width-20, headerBottom, headerPaint);

				startY+=10;

			}

			for(int i=0;i<items.size();i++){
				TooltipItem item = items.get(i);
				// Each item draws itself from the given top and returns the y where the next
				// content begins; dividers go between items, not after the last one.
				startY =item.draw(canvas, startX, startY);
				if(i<items.size()-1){
					canvas.drawLine(startX, startY, startX + width -20, startY, headerPaint);
				}
			}




		}

	}

	/**
	 * The last item hit in onClicked; it stays set until another item is clicked.
	 */
	TooltipItem selectedItem = null;
	
	@Override
	public boolean onClicked(int x, int y) {
		// The hit box uses the unscaled size, centred on posX, from the body's top down to posY.
		if(posX-width/2<=x&&x<=posX+width/2&&posY-height-20<=y&&posY>=y){
			// A click in the header band within the right-most icon width of the unscaled box is
			// consumed, without selecting an item or calling the listener.
			if(closeBitmap!=null&&y>= headerTop&&y<=headerBottom){
				if(x>posX-width/2+width-closeBitmap.getWidth()){
					return true;
				}
			}
			
			// The first item that accepts the click wins; a TooltipItemClickListener also receives
			// the item and its index before the general callback.
			for(TooltipItem item : items){
				if(item.onClicked(x, y)){
					selectedItem = item;
					if(listener!=null){
						if(listener instanceof TooltipItemClickListener){
							((TooltipItemClickListener)listener).onTooltipItemClicked(this, item, items.indexOf(item));
						}
						listener.onTooltipClicked(this);
					}
					return true;
				}
			}
		}
		return false;
	}

	public TooltipItem getSelectedItem() {
		return selectedItem;
	}
	

	@Override
	public void setHeader(String header) {
		if(closeBitmap==null){
			super.setHeader(header);
		}else{
			this.header = header;

			if (header == null) {
				this.headerLines = null;
			} else {
				// Wraps to maxWidth minus the icon width so no line runs under the close button.
				this.headerLines = TextHelper.wrapText(header, this.headerPaint,
						maxWidth-closeBitmap.getWidth());
			}

			// Recomputes the size so the next draw fits the new header.
			this.determineRequiredDimensions();
		}
	}

	
}
