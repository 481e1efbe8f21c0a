package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;

import java.util.ArrayList;

/**
 * Extends MdvCustomView and represents one provider in a provider list as single view. 
 *
 */
public class ProviderDisruptionView extends MdvCustomView
{
	private final int colorBold;
	private final int colorDiscreet;
	private final float fontSizeBold;
	private final float fontSizeDiscreet;
	private final Context context;
	
	private Provider provider = null;
	private ArrayList<Note> notes = null;
	
	private Paint textPaint;
	private Paint discreetPaint;
	
	/**
	 * Constructor.
	 * 
	 * @param context	The Android context.
	 * @param attributes The given attribute set.
	 */	
	public ProviderDisruptionView(Context context, AttributeSet attributes)
	{		
		super(context, attributes);
		
		this.context = context;

		// As in DisruptionView, the style attribute is a typed array: bold color, discreet color,
		// bold size, discreet size, with defaults red, 20 and 16.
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
	 * @param provider	The provider that should be represented by this view.
	 * @param notes		The list of disruptions related to this provider.
	 * @param style		The style to use for this view as resource id.
	 */
	public ProviderDisruptionView(Context context, Provider provider, ArrayList<Note> notes, int style)
	{
		super(context, null, style);
		
		this.context = context;
		this.provider = provider;
		this.notes = notes;

		TypedArray values = context.getResources().obtainTypedArray(style);
	
		colorBold = values.getColor(0, Color.RED);
		colorDiscreet = values.getColor(1, Color.RED);
		fontSizeBold = values.getDimension(2, 20);
		fontSizeDiscreet = values.getDimension(3, 16);
		values.recycle();

		 initPaint();
	}
	
	/**
	 * Draws a provider disruption and returns the y coordinate of the lower bound of the
	 * disruption. The provider name and disruption count wrap to fit into the given maxWidth. 
	 * 
	 * @param canvas		Canvas to draw the disruption onto. Can be null.
	 * @param maxWidth		The max width of the disruption. Lines wrap to not exceed it.
	 * @return				The y coordinate of the lower bound of the disruption.
	 */
	private int drawProviderDisruption(Canvas canvas, int maxWidth)
	{					
		int left = getPaddingLeft();
		int top = getPaddingTop();

		try
		{
			// Rows in both paints use the bold paint's row height.
			int singleLineHeight = (int) (-textPaint.ascent() + textPaint.descent());			
			ArrayList<String> providerLines = TextHelper.wrapText(provider.getName(), textPaint, maxWidth);		

			for(int i = 0; i < providerLines.size(); i++)
			{
				String l = providerLines.get(i);
				// top is a baseline, so it is advanced before each row is drawn.
				top += singleLineHeight;
				
				if (canvas != null)
					canvas.drawText(l, left, top, textPaint);		
			}
			
			// Only the size of the notes list is shown; a null list ends up in the catch below.
			ArrayList<String> notesLines = TextHelper.wrapText(notes.size() + " " + I18n.get("Disruptions"), 
																discreetPaint,
																maxWidth);

			for(int i = 0; i < notesLines.size(); i++)
			{
				String l = notesLines.get(i);
				top += singleLineHeight;
				
				if (canvas != null)
					canvas.drawText(l, left, top, discreetPaint);					
			}
			
			// Unlike DisruptionView, the bottom padding is added here; measureHeight adds 5 px
			// more.
			top += getPaddingBottom();
		}
		catch(Exception ex)
		{
			// On an exception the top reached so far is still returned as the height.
			MDVLogger.e("ProviderDisruptionView", ex.getMessage(), ex);
		}
		
		return top;
	}
	
	/**
	 * Returns the provider of this ProviderDisruptionView.
	 * 
	 * @return	The provider of this ProviderDisruptionView.
	 */
	public Provider getProvider()
	{
		return provider;
	}
	
	/**
	 * Initializes all paint objects with their configuration.
	 */
	private void initPaint()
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
			result = drawProviderDisruption(null, maxWidth) + 5;
			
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
			// The preferred width is the unwrapped provider name in the bold paint plus horizontal
			// padding.
			int size = (int) textPaint.measureText(provider.getName());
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

		// The clip's right edge serves as the wrap width.
		drawProviderDisruption(canvas, canvas.getClipBounds().right);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		try
		{
			int width = measureWidth(widthMeasureSpec);		
			// The height is measured against the resolved width so wrapping matches onDraw.
			int height = measureHeight(heightMeasureSpec, width);
					
			setMeasuredDimension(width, height);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Without a provider (inflated, not yet set) the view still takes the default size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}		
	}
		
	/**
	 * Sets the provider that is represented by this ProviderDisruptionView.
	 * 
	 * @param provider	The provider that is represented by this ProviderDisruptionView.
	 * @param notes		The list of disruptions related to this provider.
	 */
	public void setProvider(Provider provider, ArrayList<Note> notes)
	{
		// This neither redraws nor requests a layout; callers must do so when the name or note
		// count changes.
		this.provider = provider;  
		this.notes = notes;
	}
}
