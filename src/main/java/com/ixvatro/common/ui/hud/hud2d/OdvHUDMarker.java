/*
 * Draws one stop of the kind Odv as a 2D head-up marker in one of five placements: pinned to the
 * left, right, top or bottom edge, or floating at its screen position. Each placement works the
 * same way. It takes the distance from the base class's current Odv to this marker's Odv, picks a
 * text size from that distance, builds a name-and-distance label, and stacks the edge bitmap, the
 * optional icon and the label. Only the on-screen placement sets a touch area, since every edge
 * placement clears it, and handleTouch tests against whatever the last draw left.
 */
package com.ixvatro.common.ui.hud.hud2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.util.Log;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

public class OdvHUDMarker extends HUDMarker {
	private Odv odv;
	/**
	 * Optional per-stop image drawn between the edge bitmap and the label; every draw method skips
	 * it when null.
	 */
	private Bitmap icon;
	
	protected Paint backPaint;
	protected Paint borderPaint;
	/**
	 * Used only for the on-screen label, at 24 px, larger than either edge label size.
	 */
	protected Paint normalPaint;
	/**
	 * Edge labels use this 22 px size when the stop is 400 m away or less, and smallestPaint
	 * beyond that.
	 */
	protected Paint smallerPaint;
	protected Paint smallestPaint;
	
	public OdvHUDMarker(Odv odv) {
		super();
		this.odv = odv;
		initPaints();
	}
	
	/**
	 * Called once from the constructor. Every paint centers text horizontally, so each drawText x
	 * value in this class is the label's center, not its left edge.
	 */
	protected void initPaints() {
		this.backPaint = new Paint();
		this.backPaint.setStyle(Style.FILL);
		this.backPaint.setColor(Color.GRAY);
		this.backPaint.setAlpha(128);
		this.backPaint.setTextAlign(Align.CENTER);
		this.backPaint.setAntiAlias(true);
		this.backPaint.setTextSize(16);
		
		this.borderPaint = new Paint();
		this.borderPaint.setStyle(Style.STROKE);
		this.borderPaint.setColor(Color.WHITE);
		this.borderPaint.setTextAlign(Align.CENTER);
		this.borderPaint.setAntiAlias(true);
		this.borderPaint.setTextSize(16);

		this.normalPaint = new Paint();
		this.normalPaint.setStyle(Style.FILL);
		this.normalPaint.setColor(Color.WHITE);
		this.normalPaint.setTextAlign(Align.CENTER);
		this.normalPaint.setAntiAlias(true);
		this.normalPaint.setShadowLayer(2, 1, 1, Color.BLACK);
		this.normalPaint.setTextSize(24);
		
		this.smallerPaint = new Paint();
		this.smallerPaint.setStyle(Style.FILL);
		this.smallerPaint.setColor(Color.WHITE);
		this.smallerPaint.setTextAlign(Align.CENTER);
		this.smallerPaint.setAntiAlias(true);
		this.smallerPaint.setShadowLayer(2, 1, 1, Color.BLACK);
		this.smallerPaint.setTextSize(22);

		this.smallestPaint = new Paint();
		this.smallestPaint.setStyle(Style.FILL);
		this.smallestPaint.setColor(Color.WHITE);
		this.smallestPaint.setTextAlign(Align.CENTER);
		this.smallestPaint.setAntiAlias(true);
		this.smallestPaint.setShadowLayer(2, 1, 1, Color.BLACK);
		this.smallestPaint.setTextSize(20);
	}

	@Override
	public void drawLeftMarker(Canvas canvas, double yaw) {
		int height=0;
		int textHeight=0;
		int textX=0;
		int iconX=0;

		// Clears the touch area first, so a marker that has moved to an edge can no longer be
		// touched at the rectangle left by its last on-screen draw.
		getClickableArea().set(0,0,0,0);

		if(super.getCurrentOdv()!=null && getOdv()!=null) {
			//distance
			int distance=super.getCurrentOdv().distanceTo(getOdv());
			
			Paint paint=this.smallerPaint;
			// Example: 250 m keeps the 22 px paint, while 650 m switches to the 20 px one.
			if(distance>400) {
				paint=this.smallestPaint;
			}

			//build shortened label with distance
			String shortName="";
			// Names longer than five characters are cut to four plus "...", so "Marktplatz"
			// becomes "Mark...", while a five-character name stays whole.
			if(odv.getName().length()>5) {
				shortName=odv.getName().substring(0,4)+"...";
			} else {
				shortName=odv.getName();
			}

			String text = "";
			// Integer division truncates, so 2700 m shows "2km", while exactly 1000 m still shows
			// "1000m".
			if(distance>1000) {
				text=shortName+"("+distance/1000+"km)";
			} else {
				text=shortName+"("+distance+"m)";
			}

			//measure text
			textHeight = (int)(-paint.ascent() + paint.descent());
			int textWidth= (int)paint.measureText(text);
			
			// Maps |yaw| from half the horizontal field of view (y = 0) up to 180 degrees minus that
			// half (y = canvas height), the range in which HUD2D draws side markers.
			height = (int)((Math.abs(yaw) - (HUD2D.FIELD_OF_VIEW_X/2f)) * canvas.getHeight() / (180.0-HUD2D.FIELD_OF_VIEW_X));
			// Keeps the edge bitmap plus a 10 px margin above the bottom: with a 480 px canvas and
			// a 40 px bitmap, height is capped at 430. Without a bitmap only the margin applies.
			if(height>canvas.getHeight()-(HUDMarker.markerLeft!=null?HUDMarker.markerLeft.getHeight():0)-10) {
				height=canvas.getHeight()-(HUDMarker.markerLeft!=null?HUDMarker.markerLeft.getHeight():0)-10;
			}
			if(markerLeft!=null) {
				canvas.drawBitmap(markerLeft, 0, height, paint);
				// Bitmap, icon and label are laid out left to right, and textX and iconX
				// accumulate the widths already used.
				textX+=HUDMarker.markerLeft.getWidth();
				iconX+=HUDMarker.markerLeft.getWidth();
			}
			if(icon!=null) {
				canvas.drawBitmap(icon, iconX, height, paint);
				textX+=icon.getWidth();
			}
			// Because the paint centers text, x is the used width plus half the label width plus
			// 5, which puts the label's left edge 5 px right of the icon.
			canvas.drawText(text, textX+textWidth/2+5, height+textHeight, paint);

		}
	}

	@Override
	public void drawRightMarker(Canvas canvas, double yaw) {
		int height=0;
		int textHeight=0;
		int textX=0;
		int iconX=0;
		
		getClickableArea().set(0,0,0,0);

		if(super.getCurrentOdv()!=null && getOdv()!=null) {
			//distance
			int distance=super.getCurrentOdv().distanceTo(getOdv());

			Paint paint=this.smallerPaint;
			if(distance>400) {
				paint=this.smallestPaint;
			}

			//build shortened label with distance
			String shortName="";
			if(odv.getName().length()>5) {
				shortName=odv.getName().substring(0,4)+"...";
			} else {
				shortName=odv.getName();
			}

			String text = "";
			if(distance>1000) {
				text=shortName+"("+distance/1000+"km)";
			} else {
				text=shortName+"("+distance+"m)";
			}

			//measure text
			textHeight = (int)(-paint.ascent() + paint.descent());
			int textWidth= (int)paint.measureText(text);
			
			// Same vertical mapping and clamp as the left marker, but using the right edge
			// bitmap's height.
			height = (int)((Math.abs(yaw) - (HUD2D.FIELD_OF_VIEW_X/2f)) * canvas.getHeight() / (180.0-HUD2D.FIELD_OF_VIEW_X));
			if(height>canvas.getHeight()-(HUDMarker.markerRight!=null?HUDMarker.markerRight.getHeight():0)-10) {
				height=canvas.getHeight()-(HUDMarker.markerRight!=null?HUDMarker.markerRight.getHeight():0)-10;
			}
			if(markerRight!=null) {
				// Mirrors the left layout with offsets measured from the right edge, so the bitmap
				// sits flush right and the icon sits to its left.
				canvas.drawBitmap(markerRight, canvas.getWidth()-markerRight.getWidth(), height, paint);
				textX+=HUDMarker.markerRight.getWidth();
				iconX+=HUDMarker.markerRight.getWidth();
			}
			if(icon!=null) {
				canvas.drawBitmap(icon, canvas.getWidth()-iconX-icon.getWidth(), height, paint);
				textX+=icon.getWidth();
			}
			// The label's center lies the used width plus half its width plus 5 px in from the
			// right edge, so its right edge ends 5 px short of the icon.
			canvas.drawText(text, canvas.getWidth()-textX-textWidth/2-5, height+textHeight, paint);
			
		}
	}

	@Override
	public void drawUpMarker(Canvas canvas, int x) {
		int height=0;
		int textHeight=0;
		
		getClickableArea().set(0,0,0,0);

		if(super.getCurrentOdv()!=null && getOdv()!=null) {
			//distance
			int distance=super.getCurrentOdv().distanceTo(getOdv());

			Paint paint=this.smallerPaint;
			if(distance>400) {
				paint=this.smallestPaint;
			}

			//build label with distance
			String text = odv.getName()+(distance>1000?" ("+distance/1000+"km)":" ("+distance+"m)");
			
			// x is the horizontal offset from the canvas center, positive to the right; for
			// example, an 800 px canvas with x = -100 gives a column at 300.
			int pointX=canvas.getWidth()/2+x;

			//draw marker, icon and text from the top down
			textHeight= (int)(-paint.ascent() + paint.descent());
			// Marker, icon and label are stacked downward from y = 0, and height holds the bottom
			// of what has been drawn so far.
			if(markerUp!=null) {
				canvas.drawBitmap(markerUp, pointX-markerUp.getWidth()/2, 0, paint);
				height+=HUDMarker.markerUp.getHeight();
			}
			if(icon!=null) {
				canvas.drawBitmap(icon, pointX-icon.getWidth()/2, height, paint);
				height+=icon.getHeight();
			}
			// The baseline sits one text height below the stack, so the label's top touches the
			// icon or marker.
			canvas.drawText(text, pointX, height+textHeight, paint);
			
		}
	}
	
	@Override
	public void drawDownMarker(Canvas canvas, int x) {
		int height=0;
		getClickableArea().set(0,0,0,0);

		if(super.getCurrentOdv()!=null && getOdv()!=null) {
			//distance
			int distance=super.getCurrentOdv().distanceTo(getOdv());

			Paint paint=this.smallerPaint;
			if(distance>400) {
				paint=this.smallestPaint;
			}

			//build label with distance
			String text = odv.getName()+(distance>1000?" ("+distance/1000+"km)":" ("+distance+"m)");

			//draw marker, icon and text from the bottom up
			if(markerDown!=null) {
				// Here x is subtracted from the center, so the same offset moves this marker the
				// opposite way from drawUpMarker.
				canvas.drawBitmap(markerDown, (canvas.getWidth()-markerDown.getWidth())/2-x, canvas.getHeight()-markerDown.getHeight(), paint);
				// Stacked upward from the bottom edge, where height is how much of the bottom is
				// already used.
				height+=HUDMarker.markerDown.getHeight();
			}
			if(icon!=null) {
				canvas.drawBitmap(icon, (canvas.getWidth()-icon.getWidth())/2-x, canvas.getHeight()-height-icon.getHeight(), paint);
				height+=icon.getHeight();
			}
			// The baseline is placed at the top of the stack, so the label rests on the icon, or
			// on the bottom edge when nothing was drawn.
			canvas.drawText(text, canvas.getWidth()/2-x, canvas.getHeight()-height, paint);
						
		}
	}

	
	@Override
	public void drawOnscreenMarker(Canvas canvas, int x) {
		if(super.getCurrentOdv()!=null && getOdv()!=null) {
			//distance
			int distance=super.getCurrentOdv().distanceTo(getOdv());

			Paint paint=this.normalPaint;
			int textHeight=0;
			String text = odv.getName()+(distance>1000?" ("+distance/1000+"km)":" ("+distance+"m)");
			
			int textWidth= (int)paint.measureText(text);
			textHeight= (int)(-paint.ascent() + paint.descent());
			
			//calculate position
			int pan = (int)(90-GlobalDataManager.getInstance().getRoll());
			int panY = (int)(canvas.getHeight() / HUD2D.FIELD_OF_VIEW_Y * pan);
			// The offset is negated unless pitch exceeds 90 in magnitude, so the label moves the
			// other way once the device is turned past that point.
			if(!(Math.abs(GlobalDataManager.getInstance().getPitch()) > 90)){
				panY=-panY;
			}
			canvas.drawText(text, canvas.getWidth()/2+x, canvas.getHeight()/2+panY, paint);
			if(icon!=null) {
				// The icon's top sits one text height, plus the left edge bitmap's height when
				// that bitmap is loaded, above the label's baseline.
				canvas.drawBitmap(icon, canvas.getWidth()/2+x-icon.getWidth()/2, canvas.getHeight()/2+panY-textHeight-(markerLeft!=null?markerLeft.getHeight():0), paint);
			} else if(markerLeft!=null && markerRight!=null){
				canvas.drawBitmap(markerLeft, canvas.getWidth()/2+x-markerLeft.getWidth(), canvas.getHeight()/2+panY-textHeight-markerLeft.getHeight(), paint);
				canvas.drawBitmap(markerRight, canvas.getWidth()/2+x, canvas.getHeight()/2+panY-textHeight-markerLeft.getHeight(), paint);
			}
			
			// The touch area is the label box padded by 15 px on every side. Example: an 800 px
			// canvas, a 200 px label and x = 0 give left 285 and right 515.
			getClickableArea().set((canvas.getWidth()-textWidth)/2+x-15, canvas.getHeight()/2+panY-textHeight-15, (canvas.getWidth()+textWidth)/2+x+15, canvas.getHeight()/2+panY+15);
		
		}
	}

	@Override
	public Odv getOdv() {
		return this.odv;
	}
	
	public void setOdv(Odv odv) {
		this.odv=odv;
	}
	
	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	
	@Override
	public boolean handleTouch(int x, int y) {
		// Only logs the touch, and returns false whether or not the point is inside.
		if(getClickableArea().contains(x, y)) {
			Log.d("HUDMarker", getOdv().getName()+" has been touched!");
		}
		return false;
	}

}
