package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;

/**
 * Extends MdvCustomView and represents one disruption in a line as single view. 
 *
 */
public class DisruptionView extends MdvCustomView
{
	private final float fontSizeDiscreet;
	private final float fontSizeBold;
	private final int colorBold;
	private final int colorDiscreet;
	private final Context context;
	private Note note;
	private Paint textPaint;
	private Paint discreetPaint;
	private float touchX;
	private float touchY;
	private boolean isMinimized = true;
	private boolean wasMoved = false;
	
	/**
	 * Constructor.
	 * 
	 * @param context	The Android context.
	 * @param attributes The given attribute set.
	 */	
	public DisruptionView(Context context, AttributeSet attributes)
	{		
		super(context, attributes);
		
		this.context = context;

		// The style attribute is used as the id of a typed array. Indices 0 to 3 are the bold
		// color, the discreet color, the bold size and the discreet size, falling back to red, 20
		// and 16.
		int style = attributes.getStyleAttribute();
		
		TypedArray values = context.getResources().obtainTypedArray(style);
	
		colorBold = values.getColor(0, Color.RED);
		colorDiscreet = values.getColor(1, Color.RED);
		fontSizeBold = values.getDimension(2, 20);
		fontSizeDiscreet = values.getDimension(3, 16);
		values.recycle();
		
		 initPaint();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context	The Android context.
	 * @param note		The note that should be represented as DisruptionView.
	 * @param style		The style to use for this disruption as resource id.
	 */
	public DisruptionView(Context context, Note note, int style)
	{
		super(context, null, style);
		
		this.context = context;

		TypedArray values = context.getResources().obtainTypedArray(style);
	
		colorBold = values.getColor(0, Color.RED);
		colorDiscreet = values.getColor(1, Color.RED);
		fontSizeBold = values.getDimension(2, 20);
		fontSizeDiscreet = values.getDimension(3, 16);
		values.recycle();

		this.note = note;
		
		 initPaint();
	}
	
	/**
	 * Draws a disruption and returns the y coordinate of the lower bound of the
	 * disruption. The lines and note text wrap to fit into the given maxWidth. 
	 * 
	 * @param canvas		Canvas to draw the disruption onto. Can be null.
	 * @param maxWidth		The max width of the disruption. Lines wrap to not exceed it.
	 * @return				The y coordinate of the lower bound of the disruption.
	 */
	private int drawDisruption(Canvas canvas, int maxWidth)
	{					
		int left = getPaddingLeft();
		int top = getPaddingTop();

		try
		{
			// One row height, taken from the bold paint, is used for rows drawn with both paints.
			int singleLineHeight = (int) (-textPaint.ascent() + textPaint.descent());			
			// top holds the text baseline, so the first row's baseline sits one row height below
			// the top padding.
			top += singleLineHeight;
			
			ArrayList<String> printedLines = new ArrayList<String>();
			
			int xOffset = 0;
			
			for(int i = 0; i < note.getConcernedLines().size(); i++)
			{
				Line l = note.getConcernedLines().get(i);
									
				// Lines without a name are skipped, and a name already printed is not drawn again.
				if(!(l.getName() == null || printedLines.contains(l.getName())))
				{					
					int size = (int) discreetPaint.measureText(l.getName());					
					 
					Bitmap lineBitmap = ImageHelper.getLineIcon(getContext(), l.getName(), null, l.getMotType(), l.getSubMot());
					
					int lineBitmapWidth;					
					if (lineBitmap != null)
						lineBitmapWidth = lineBitmap.getWidth();
					else
						lineBitmapWidth = -5;
						
					// Test if we need to start a new line.
					if((xOffset + lineBitmapWidth + 5 + size) > maxWidth)
					{
						// Only wrap if icon and name fit into an empty line.
						int reservedWidth = lineBitmapWidth + 5;
						
						// If icon and name would not fit even on an empty row, the entry stays on
						// the current row and runs past maxWidth.
						if((reservedWidth + size) <= maxWidth)
						{
							xOffset = 0;
							top += singleLineHeight;
						}
					}
										
					if (lineBitmap != null)
					{						
						if (canvas != null)
							canvas.drawBitmap(lineBitmap, left + xOffset, (int)(top - singleLineHeight - (lineBitmap.getHeight() - singleLineHeight)/2 + textPaint.descent()), textPaint);
						
						xOffset += lineBitmap.getWidth() + 5;
					}
	
					if (canvas != null)
						canvas.drawText(l.getName(), left + xOffset, top, discreetPaint);
					
					// 10 px separate consecutive line entries.
					xOffset += size + 10;
					printedLines.add(l.getName());
				}
			}			
			
			String header;
			
			if(isMinimized)
			{
				// The header is cut to 50 characters when minimized or 80 when expanded, only if
				// there is body text, e.g. a 60-character header becomes 50 characters plus
				// "(...)".
				if(note.getText() != null && note.getText().length() > 0 && note.getHeader().length() > 50)
					header = note.getHeader().substring(0, 50) + "(...)";					
				else
					header = note.getHeader();
			}
			else
			{
				if(note.getText() != null && note.getText().length() > 0 && note.getHeader().length() > 80)
					header = note.getHeader().substring(0, 80) + "(...)";					
				else
					header = note.getHeader();
			}		

			// The header continues on the row holding the line entries; from its second row on,
			// xOffset is reset to the left edge.
			ArrayList<String> headerLines = TextHelper.wrapText(header, textPaint, (maxWidth - left) - xOffset, maxWidth);
			
			for(int i = 0; i < headerLines.size(); i++)
			{
				if (canvas != null)
					canvas.drawText(headerLines.get(i), left + xOffset, top, textPaint);
				
				// top is not advanced after the last row, so the returned bound is the last
				// baseline plus the trailing 10 px.
				if(i < headerLines.size()-1)
				{
					top += singleLineHeight;
					xOffset = 0;
				}			
			}
			
			if(!isMinimized)
			{							
				top += singleLineHeight;
			
				// The body is only drawn when expanded, and HTML markup is turned into plain text
				// before wrapping.
				ArrayList<String> disruptionLines = TextHelper.wrapText(Html.fromHtml(note.getText()).toString(), 
																		discreetPaint,
																		maxWidth - left, 
																		maxWidth);
				
				for(int i = 0; i < disruptionLines.size(); i++)
				{
					if (canvas != null)
						canvas.drawText(disruptionLines.get(i), left, top, discreetPaint);
	
					if(i < disruptionLines.size()-1)
						top += singleLineHeight;					
				}
			}
			
			top += 10;
		}
		catch(Exception ex)
		{
			MDVLogger.e("DisruptionView", ex.getMessage(), ex);
		}
		
		return top;
	}
	
	/**
	 * Returns the note of this DisruptionView.
	 * 
	 * @return	The note of this DisruptionView.
	 */
	public Note getNote()
	{
		return note;
	}
	
	/**
	 * Initializes all paint objects with their configuration.
	 */
	protected void initPaint()
	{
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(colorBold);
		textPaint.setTextSize(fontSizeBold);
		
		discreetPaint = new Paint();
		discreetPaint.setAntiAlias(true);
		discreetPaint.setColor(colorDiscreet);
		discreetPaint.setTextSize(fontSizeDiscreet);
	}
	
	/**
	 * Returns true, if the disruption should be printed minimized.
	 * 
	 * @return	True, if the disruption should be printed minimized.
	 */
	public boolean isMinimized()
	{
		return isMinimized;
	}
	
	/**
	 * Measures (computes) height of this view using the passed in measure spec. 
	 * 
	 * @param measureSpec  	The measure spec to use to compute the height of this view.
	 * @param maxWidth		The maximum width of the disruption.
	 * @return        The computed height of this view.
	 */
	private int measureHeight(int measureSpec, int maxWidth)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told how big to be
			result = specSize;
		}
		else
		{
			// The height comes from a dry run of the drawing code plus 5 px.
			result = drawDisruption(null, maxWidth) + 5;
			
			if (specMode == MeasureSpec.AT_MOST)
			{
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Measures (computes) width of this view using the passed in measure spec.
	 * 
	 * @param measureSpec   The measure spec to use to compute the width of this view.
	 * @return        The computed width of this view.
	 */
	private int measureWidth(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told how big to be
			result = specSize;
		}
		else
		{
			// The preferred width is the unwrapped header in the bold paint plus horizontal
			// padding.
			int size = (int) textPaint.measureText(note.getHeader());
			result = size + getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST)
			{
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{			
		super.onDraw(canvas);
		
		// The clip's right edge is used as the wrap width.
		drawDisruption(canvas, canvas.getClipBounds().right);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		try
		{
			int width = measureWidth(widthMeasureSpec);		
			// The height is measured with the resolved width so wrapping matches what onDraw
			// produces.
			int height = measureHeight(heightMeasureSpec, width);
					
			setMeasuredDimension(width, height);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A tap toggles minimized state; a move of more than 20 px on either axis since
		// ACTION_DOWN cancels the toggle.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchX = event.getX();
			touchY = event.getY();
			wasMoved = false;
		}
		
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			if(!wasMoved)
			{
				isMinimized = !isMinimized;

				// The toggle changes the height, so both a redraw and a new layout are needed.
				postInvalidate();						
				requestLayout();
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if((Math.abs(touchX - event.getX()) > 20) || (Math.abs(touchY - event.getY()) > 20))
				wasMoved = true;
		}
		
		// super is still called so the click listener set by the adapter fires.
		return super.onTouchEvent(event);
	}	
		
	/**
	 * If true, then this this disruption view will be printed minimized (only the header with
	 * disruption type and concerned lines is visible).
	 * 
	 * @param minimized If true, then this this disruption view will be printed minimized.
	 */
	public void setMinimized(boolean minimized)
	{
		// This neither redraws nor relayouts; callers must do that.
		this.isMinimized = minimized;
	}
	
	/**
	 * Sets the note that should be represented as DisruptionView.
	 * 
	 * @param note The note that should be represented as DisruptionView.
	 */
	public void setNote(Note note)
	{
		// No layout is requested here; DisruptionListAdapter calls requestLayout after this.
		this.note = note;
	}

}
