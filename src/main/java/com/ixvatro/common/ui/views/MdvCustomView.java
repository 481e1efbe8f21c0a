package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 *  This class is meant to be inherited by custom views within the application. In addition to valid instance of a regular type 
 *  of view, it adds another functions which are helpful within our application. 
 */
public abstract class MdvCustomView extends View{

	/** The color which will be drawn over the view as soon as it is touched */
	private final int backgroundColorWhileBeingTouched = 0x44888888; 
	
	/** This attribute is set when the user touches the viewport of an element. */
	private boolean isTouched; 
	
	/**
	 *  Setting this attribute to true will cause this view to behave similar to android default views, 
	 *  i.e. not to change the background when touched.
	 */
	private boolean defaultAndroidTouchBehaviour = false;
	
	public MdvCustomView(Context context) { 
		super(context);
	}

	public MdvCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MdvCustomView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	/**
	 * Draws the given text at the given position. If the text does not fit in the available space (maxWidth), it will not be drawn. 
	 * 
	 * @param canvas - see {@link Canvas}
	 * @param text - the text which should be displayed
	 * @param p - see {@link Paint}
	 * @param x - x position on the canvas from where the text should be drawn
	 * @param y - y position on the canvas where from where the text should be drawn
	 * @param maxWidth - the maximum allowed width to which the text can extend
	 * @return true if the text could be drawn. False if it was too long.
	 */
	protected boolean drawLine(Canvas canvas, String text, Paint p,
			int x, int y, int maxWidth) {
		return drawLine(canvas, text, p, x, y, maxWidth, false);
	}


	/**
	 *  Draws the given text at the given position. If the text does not fit in the available space (maxWidth), it will not be drawn. 
	 * 
	 * @param canvas 	: see {@link Canvas}
	 * @param text: the text which should be displayed
	 * @param p : {@link Paint}
	 * @param x : x position on the canvas from where the text should be drawn
	 * @param y : y position on the canvas where from where the text should be drawn
	 * @param maxWidth : the maximum allowed width to which the text can extend
	 * @param forceDraw : Set to true, if you want the text to be drawn even if it exceeds the max text width of the canvas.
	 * @return true if the text could be drawn. False if it was too long.
	 */
	protected boolean drawLine(Canvas canvas, String text, Paint p, int x,
			int y, int maxWidth, boolean forceDraw) {

		// The measured width is truncated to whole pixels.
		int width = (int) p.measureText(text);
	    // maxWidth is compared with x plus the width, so it acts as the right edge. For example, x
	    // 10 with width 90 fits when maxWidth is 100.
	    if((width + x > maxWidth) && !forceDraw){
	    	return false;
	    }else{

	    	// With a null canvas this only reports whether the text would fit.
	    	if(canvas != null){
	    		canvas.drawText(text, x, y, p);
	    	}

	    	return true;
	    }
	}
	

	/**
	 * @return the defaultAndroidTouchBehaviour
	 */
	public boolean isDefaultAndroidTouchBehaviour() {
		return defaultAndroidTouchBehaviour;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		if(isTouched){
			// The translucent grey is drawn over the content drawn by super.
			canvas.drawColor(backgroundColorWhileBeingTouched);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(defaultAndroidTouchBehaviour) {
			return super.onTouchEvent(event);
		}
	     
		// Only down and move keep the highlight; up, cancel and all other actions clear it.
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
			isTouched = true;
		}else{
			isTouched = false;
		}
		
		postInvalidate();
		
	    super.onTouchEvent(event);
	    
	    // Always returns true, so this view keeps receiving the rest of the gesture after the down
	    // event.
	    return true;
	}

	/**
	 * @param defaultAndroidTouchBehaviour the defaultAndroidTouchBehaviour to set
	 */
	public void setDefaultAndroidTouchBehaviour(
			boolean defaultAndroidTouchBehaviour) {
		this.defaultAndroidTouchBehaviour = defaultAndroidTouchBehaviour;
	}
}
