/*
 * Draws a map tooltip on a Canvas as a rounded speech bubble whose tail points at a target point,
 * filled with wrapped header and description text or with a WebView. setHeader and setDescription
 * wrap their text to maxWidth and recompute the unscaled width and height. draw scales the bubble
 * by the current animation factor and paints the content once the grow or shrink animation has
 * ended, left to right or right to left according to the app-wide layout setting. Each animation
 * step happens in one draw call, which asks the parent view to redraw 15 ms later. Colours and
 * font sizes set later reach the Paint objects only through refresh.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class Tooltip  {
	/**
	 * Read once when the class loads, so a later change to the layout setting does not reach any
	 * tooltip.
	 */
	protected static boolean isRightToLeft = AppConfig.getInstance().Layout_RTL;
	/**
	 * Posts the delayed invalidate that drives each animation frame; a no-argument Handler is
	 * bound to the thread that creates the tooltip.
	 */
	protected final Handler animationHandler = new Handler();
	protected Paint backgroundPaint;
	protected Paint borderPaint;
	public    Paint descriptionPaint;
	private   Paint shadowPaint;

	protected int posY;
	protected int posX;
	protected View parent;
	/**
	 * Current bubble scale, moved by scaleStep on each draw until it reaches or passes
	 * animTargetScale.
	 */
	protected float animScale = 1f;
	protected float animTargetScale = 1f;
	protected int backgroundColor = Color.WHITE;
	protected int borderColor = Color.WHITE;
	protected Context                 context                  = null;
	protected ArrayList<String>       descriptionLines         = null;
	private   int                     fontColorDescription     = Color.GRAY;
	private   int                     fontColorHeader          = Color.BLACK;
	private   float                   fontSizeDescription      = 24;
	private   float                   fontSizeHeader           = 36;
	protected String                  header                   = null;
	protected ArrayList<String>       headerLines              = null;
	protected Paint                   headerPaint;
	/**
	 * -1 until the first size calculation; draw treats -1 in width or height as a request to
	 * compute the size first.
	 */
	protected int			          height		           = -1;
	private   String                  htmlString               = null;
	protected Bitmap                  infoIcon                 = null;
	protected TooltipListener         listener                 = null;
	/**
	 * Wrap width handed to TextHelper for both header and description lines.
	 */
	public int						  maxWidth				   = -1;
	private   Odv                     odv                      = null;
	protected int                     paddingRight             = 20;
    protected int                     paddingLeft              = 10;
    protected int                     paddingTop               = 5;
    protected int                     paddingBottom            = 20;
	protected int                     headerHeightPadding      = 0;
	protected int                     headerWidthPadding       = 0;
	/**
	 * Signed step per frame; a positive step grows towards the target and a negative one shrinks
	 * towards it.
	 */
	protected float                   scaleStep	               = 0.1f;
	protected Bitmap                  stopIcon	               = null;
	/**
	 * Scratch rectangle shared by all header lines and draw calls, so its content carries over
	 * from the last measurement.
	 */
	protected final Rect textBounds = new Rect();
	protected int 				      targetX = 0;
	protected int                     targetY = 0;
	private   WebView                 webView                  = null;
	protected int 				      width = -1;
	/**
	 * Read in draw through the synchronized accessor, so a value set from another thread is seen.
	 */
	private boolean printDescription = true;
	private boolean isHeaderSeparatorShown = true;
	
	public Tooltip(Context context, int maxWidth) {
		this.context = context;
		this.maxWidth = maxWidth;
		htmlString = "<html><body>$header<hr/>$content</body></html>";
		initPaint();
	}
	
	protected void  initWebView(Context activityContext) {
		webView = new WebView(activityContext);
		webView.setBackgroundColor(Color.BLUE);
		WebSettings settings = webView.getSettings();
		settings.setDefaultFixedFontSize(8);
	}

	
	/**
	 * Adds the description block to the size left by the header step: a fixed 20 px gap plus one
	 * line height per line, and widens the width to the longest line. With no lines nothing is
	 * added, not even the gap. E.g. three lines of 30 px add 20 + 90 = 110 to the height.
	 */
	protected void determineDescriptionDimensions() {
		if((descriptionLines!=null) && (descriptionLines.size()>0)) {
			final int spacer = 20; // Abstand zwischen Headerzeile und Description
			height = height + spacer;
			// Ascent is negative above the baseline, so negating it and adding descent gives the
			// full line height.
			final int lineHeight = (int)(-descriptionPaint.ascent() + descriptionPaint.descent());
			for (int i=0; i<descriptionLines.size(); i++) {
				String line = descriptionLines.get(i);
				int lineWidth = (int)descriptionPaint.measureText(line);
				if (lineWidth > width)
					width = lineWidth;
			}
			height = height + lineHeight*descriptionLines.size();
		}	
	}
	
	protected void determineHeaderDimensions() {
		if(headerLines!=null) {
			final int lineHeight = (int)(-headerPaint.ascent() + headerPaint.descent());
			for (int i=0; i<headerLines.size(); i++) {
				String line = headerLines.get(i);
				int lineWidth = (int)headerPaint.measureText(line);
				if (lineWidth > width)
					width = lineWidth+headerWidthPadding;
			}
			// Assigns rather than adds, so this step must run first, right after width and height
			// are zeroed.
			height = headerLines.size()*lineHeight+headerHeightPadding;
			
			if (infoIcon!=null) {
				// Leaves one and a half icon widths of room for each icon.
				width = (int)(width + (1.5*infoIcon.getWidth()));
			}
			
			if (stopIcon!=null) {
				width = (int)(width + (1.5*stopIcon.getWidth()));
				
				// A stop icon taller than a text line replaces one line height with its own; e.g.
				// two 40 px lines and a 50 px icon give 80 - 40 + 50 = 90.
				if (stopIcon.getHeight() > lineHeight)
					height = height - lineHeight + stopIcon.getHeight();
			}
		}
	}

	/**
	 * Recomputes the unscaled bubble size from scratch: header first, because that step assigns
	 * the height, then description, then right and bottom padding. Left and top padding are not
	 * counted in the size and only offset the content in draw.
	 */
	protected void determineRequiredDimensions() {
		height = 0;
		width = 0;
		determineHeaderDimensions();
		determineDescriptionDimensions();
		
		width+=paddingRight;
		height+=paddingBottom;
	}
	
	/**
	 * Stores posX and posY for hit testing in onClicked, draws the bubble, and either advances the
	 * animation by one step and returns, or settles the scale on its target and draws the content.
	 */
	public synchronized void draw(Canvas canvas, int posX, int posY) {

		if ((height==-1) || (width==-1))
			determineRequiredDimensions();
		
		this.posX = posX;
		this.posY = posY;
		// Size shrinks with animScale; e.g. a width of 200 at scale 0.4 gives an 80 px bubble
		// centred on posX, with its bottom edge 20 px above posY.
		final int tooltipWidth = (int)(width * animScale);
		final int tooltipHeight = (int)(height * animScale);
		final int leftEdge = posX-tooltipWidth/2;
		final int topEdge = posY-tooltipHeight-20;
		// Corner radius follows the ratio of current to target scale, so it reaches 10 px at the
		// end of a grow animation; with a target of 0 it is 10 times the current scale.
		final int cornerCircleRadius =  (int)(animTargetScale > 0 ? 10 * animScale /animTargetScale : 10 * animScale); 
		    
		// Traced clockwise from the top-left corner round to the bottom-right corner, then along
		// the bottom edge to two radii right of posX, out to the target point and back to two
		// radii left of posX to form the tail, then round the bottom-left corner and up the left
		// side.
		Path path = new Path();
		path.moveTo(leftEdge, topEdge+cornerCircleRadius);
		path.cubicTo(leftEdge, topEdge+cornerCircleRadius, leftEdge  , topEdge  , leftEdge+cornerCircleRadius, topEdge);
		path.lineTo(leftEdge + tooltipWidth-cornerCircleRadius, topEdge);
		path.cubicTo(leftEdge + tooltipWidth-cornerCircleRadius, topEdge, leftEdge + tooltipWidth  , topEdge  , leftEdge + tooltipWidth , topEdge+cornerCircleRadius);
		path.lineTo(leftEdge + tooltipWidth , topEdge + tooltipHeight-cornerCircleRadius);
		path.cubicTo(leftEdge + tooltipWidth, topEdge + tooltipHeight-cornerCircleRadius, leftEdge + tooltipWidth  , topEdge+tooltipHeight  , leftEdge + tooltipWidth-cornerCircleRadius, topEdge+tooltipHeight);
		path.lineTo(posX + cornerCircleRadius*2,topEdge + tooltipHeight);
		path.lineTo(targetX,targetY);
		path.lineTo(posX - cornerCircleRadius*2,topEdge + tooltipHeight);
		path.cubicTo(leftEdge+cornerCircleRadius, topEdge + tooltipHeight, leftEdge , topEdge + tooltipHeight  , leftEdge , topEdge + tooltipHeight-cornerCircleRadius);
		path.lineTo(leftEdge , topEdge+cornerCircleRadius);
		
		// Draw background
	    canvas.drawPath(path, backgroundPaint);
	    
	    // The outline is drawn over the fill, and only when initPaint has created a border paint.
	    if (borderPaint != null) {
	    	canvas.drawPath(path, borderPaint);
	    }
		
	    /*
	     * Check if animation stopped and start new one if required
	     */
	    if (	(scaleStep >  0) && (animScale <  animTargetScale) ||
	    		(scaleStep <  0) && (animScale >  animTargetScale) ) {
	    	// animation not finished yet
			animScale = animScale + scaleStep;
			// schedule next animation frame
			if (parent != null) {
				// During the animation each draw moves animScale one step and schedules an
				// invalidate 15 ms later, which calls draw again; without a parent view the next
				// step waits for some other redraw. The return skips the content for these frames.
				animationHandler.postDelayed(new Runnable(){
					@Override
					public void run(){
						parent.postInvalidate();
					}}, 15);
			}
			return;
	    }
	    // Animation is finished
		animScale = animTargetScale;
	    
	    /*
	     * draw content
	     */
		final int paddingStartX = leftEdge + paddingLeft;
		// Content is offset by the left and top padding from the bubble's top-left corner and uses
		// unscaled fonts, since it is drawn only after the animation has ended.
		final int paddingStartY = topEdge + paddingTop;
		// A set WebView replaces the header and description rendering entirely.
		if (webView!=null) {
			// draw web view content
			drawWebView(canvas,paddingStartX, paddingStartY);
		} else { // draw default tooltip
			//draw text
			int headerY;
			// Right-to-left text is anchored to the bubble's right edge, posX plus half the scaled
			// width.
			if (isRightToLeft) {
				headerY = drawHeaderRTL(canvas, this.posX+(tooltipWidth/2), paddingStartY);
			}
			else {
				headerY=drawHeader(canvas,paddingStartX,paddingStartY);
			}
			
			// Separator ein bischen runter
			if (isHeaderSeparatorShown) {
				// Last header baseline plus 5 gives the separator's y.
				headerY+=5;
				drawHeaderSeparator(canvas, paddingStartX, headerY);
			}
			else {
				headerY+=10;
			}
			// The description starts 10 px below the last header baseline with a separator and 15
			// px without; its first baseline is one line height lower still.
			headerY+=5;
			if (isRightToLeft && isPrintDescription()) drawDescriptionRTL(canvas, this.posX+(tooltipWidth/2), headerY);
			else if (isPrintDescription()) drawDescription(canvas,paddingStartX,headerY);
			}
	} // public void draw(Canvas canvas, int posX, int posY)
	
	
	/**
	 * Shifts the canvas so the WebView paints at the content origin, and restores it so later
	 * drawing is not shifted.
	 */
	private void drawWebView(Canvas canvas, int paddingStartX, int paddingStartY) {
		canvas.save();
		canvas.translate(paddingStartX, paddingStartY);
		webView.draw(canvas);
		canvas.restore();
	}

	/**
	 * draw descriptionText
	 */
	protected void drawDescription(Canvas parentCanvas, int posX, int posY) {
		if((descriptionLines!=null) && (descriptionLines.size()>0)) {
			final int lineHeight = (int)(-descriptionPaint.ascent() + descriptionPaint.descent());
			int currentY=posY;
			for (int i=0; i<descriptionLines.size(); i++) {
				currentY=currentY+lineHeight;
				String descriptionLine = descriptionLines.get(i);
				
				// if line starts with "_" then make text underline
				// if line starts with "#FFAABB" then make text color as Color.RGB (simple html)
				boolean resetFont = false;
            	// Markers can repeat in any order: each '_' turns on underline and is removed, and
            	// each '#' takes the next seven characters as a colour for Color.parseColor and
            	// removes them.
            	while (descriptionLine.startsWith("_") || descriptionLine.startsWith("#")) {
            		if (descriptionLine.startsWith("_")) {
            			descriptionPaint.setUnderlineText(true);
            			descriptionLine = descriptionLine.substring(1);
    				}
            		if (descriptionLine.startsWith("#")) {
            			try {
            				String colorString = descriptionLine.substring(0, 7);
							descriptionPaint.setColor(Color.parseColor(colorString));
						} catch (Exception error) {
							// no colored text match
						}
						// Up to 7 characters are removed even if the colour could not be parsed.
						descriptionLine = descriptionLine.substring(Math.min(7, descriptionLine.length())); // remove color value in line
					}
            		// Any marker makes the paint reset after this line, so the style never carries
            		// into the next line.
            		resetFont = true;
            	}
            	// A line equal to the localized additional-information string is drawn underlined
            	// in a fixed accent colour.
            	if (descriptionLine.equals(ContextProvider.getInstance().getContext().getString(R.string.additional_information))) {
            		descriptionPaint.setColor(Color.parseColor("#FD6500"));
				    descriptionPaint.setUnderlineText(true);
				    resetFont = true;
				}
            	
            	
				//draw description text
				parentCanvas.drawText(descriptionLine, 
						posX,
						currentY,
						descriptionPaint);
				
				// Restores the configured colour and turns underline off, because the one
				// descriptionPaint also measures and draws every other line.
				if (resetFont) {
					descriptionPaint.setColor(this.getFontColorDescription());
        			descriptionPaint.setUnderlineText(false);
				}
			}
		}
	}
	
	/**
	 * draw descriptionText right to left aligned
	 */
	protected void drawDescriptionRTL(Canvas parentCanvas, int posX, int posY) {
		if((descriptionLines!=null) && (descriptionLines.size()>0)) {
			final int lineHeight = (int)(-descriptionPaint.ascent() + descriptionPaint.descent());
			int currentY=posY;
			for (int i=0; i<descriptionLines.size(); i++) {
				currentY=currentY+lineHeight;
				String descriptionLine = descriptionLines.get(i);
				
				// if line starts with "_" then make text underline
				// if line starts with "#FFAABB" then make text color as hex color in FFAABB (simple html)
				boolean resetFont = false;
            	while (descriptionLine.startsWith("_") || descriptionLine.startsWith("#")) {
            		if (descriptionLine.startsWith("_")) {
            			descriptionPaint.setUnderlineText(true);
            			descriptionLine = descriptionLine.substring(1);
    				}
            		if (descriptionLine.startsWith("#")) {
            			try {
            				// Unlike the left-to-right path, the six characters after '#' are
            				// parsed as hex and made fully opaque by setting the alpha byte.
            				String colorString = descriptionLine.substring(1, 7);
							int c = Integer.parseInt(colorString, 16) | 0xFF000000;
							descriptionPaint.setColor(c);
						} catch (Exception error) {
							// no colored text match
						}
						descriptionLine = descriptionLine.substring(Math.min(7, descriptionLine.length())); // remove color value in line
					}
            		resetFont = true;
            	}
            	if (descriptionLine.equals(ContextProvider.getInstance().getContext().getString(R.string.additional_information))) {
            		descriptionPaint.setColor(Color.parseColor("#FD6500"));
				    descriptionPaint.setUnderlineText(true);
				    resetFont = true;
				}
            	
            	// Measured after marker styling, so each line ends 10 px left of the right anchor.
            	int textWidth = (int)descriptionPaint.measureText(descriptionLine);
            	int rtlPosX   = posX-10-textWidth;
            	
				//draw description text
				parentCanvas.drawText(descriptionLine, 
						rtlPosX,
						currentY,
						descriptionPaint);
				
				if (resetFont) {
					descriptionPaint.setColor(this.getFontColorDescription());
        			descriptionPaint.setUnderlineText(false);
				}
			}
		}
	}
	
	/**
	 * Draws the optional stop icon at the top-left, the header lines to its right and the optional
	 * info icon near the right edge; returns the baseline of the last header line, or yPos when
	 * there are no lines.
	 */
	protected int drawHeader(Canvas parentCanvas, int xPos, int yPos){
		final int iconWidthTolaranz = 10;

		if (this.stopIcon != null) {
			parentCanvas.drawBitmap(stopIcon, xPos, yPos, headerPaint);
			// Text starts 1.3 icon widths to the right of the stop icon.
			xPos = xPos + (int)(1.3*stopIcon.getWidth());
		}
		int currentY = yPos;
		if(headerLines!=null) {
			final int lineHeight = (int)(-headerPaint.ascent() + headerPaint.descent());
			for (int i=0; i<headerLines.size(); i++) {
				currentY=currentY+lineHeight;
				
				int currentX=xPos;
				if (stopIcon != null) {
					// With a stop icon, each line is shifted by the vertical centre of its own
					// text bounds, which is negative for text above the baseline, lifting it
					// towards the icon.
					headerPaint.getTextBounds(headerLines.get(i), 0, headerLines.get(i).length(), textBounds);
				}
				parentCanvas.drawText(headerLines.get(i), 
						currentX,
						currentY+textBounds.exactCenterY(),
						headerPaint);
			}
		}
		if (infoIcon!=null) {
			// The x position uses xPos after any stop-icon shift, then steps back from the
			// unscaled width by 1.5 icon widths and a 10 px margin.
			parentCanvas.drawBitmap(infoIcon, xPos+width-(int)(1.5*infoIcon.getWidth())-iconWidthTolaranz, yPos, headerPaint);
		}
		return currentY;
	}
	
	/**
	 * Right-aligns each header line so it ends 10 px left of posX; no icons are drawn here.
	 * Returns the last baseline, or posY when there are no lines.
	 */
	protected int drawHeaderRTL(Canvas parentCanvas, int posX, int posY) {
		int currentY=posY;
		if(headerLines!=null) {
			final int lineHeight = (int)(-headerPaint.ascent() + headerPaint.descent());
			
			for (int i=0; i<headerLines.size(); i++) {
				currentY=currentY+lineHeight;
				int textWidth = (int)headerPaint.measureText(headerLines.get(i));
            	int rtlPosX   = posX-10-textWidth;
				parentCanvas.drawText(headerLines.get(i), 
						rtlPosX,
						currentY,
						headerPaint);
			}
		}
		return currentY;
	}

	protected void drawHeaderSeparator(Canvas parentCanvas, int xPos, int yPos) {
		// The line runs from xPos across the unscaled width less 20 px, in the header paint.
		parentCanvas.drawLine(xPos, yPos, xPos+width-20, yPos, headerPaint);
	}
	
	public int getFontColorDescription() {
		return fontColorDescription;
	}

	public int getFontColorHeader() {
		return fontColorHeader;
	}

	public float getFontSizeDescription() {
		return fontSizeDescription;
	}

	public float getFontSizeHeader() {
		return fontSizeHeader;
	}

	public String getHeader() {
		return header;
	}

	public int getHeight() {
		return height;
	}

	public TooltipListener getListener() {
		return listener;
	}

	public Odv getOdv() {
		return odv;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}
	/**
	 * Sets the start scale, target and signed step, then asks for a redraw so draw begins
	 * stepping; draw keeps stepping only while scaleStep moves animScale towards the target.
	 */
	public void initAnimation(float start, float end, float step) {
		this.animScale = start;
		this.animTargetScale = end;
		this.scaleStep = step;
		if (parent != null) parent.postInvalidate();
	}

	/**
	 * Builds fresh paints from the current colour and size fields; runs from the constructor and
	 * from refresh, so the colour and size setters take effect only then. The background gets a
	 * soft shadow, and a border paint is created only when borderColor is not white.
	 */
	protected void initPaint() {
		headerPaint = new Paint();
		headerPaint.setAntiAlias(true);
		headerPaint.setColor(fontColorHeader);
        headerPaint.setTextSize(fontSizeHeader);
        
        descriptionPaint = new Paint();
        descriptionPaint.setAntiAlias(true);
        descriptionPaint.setColor(fontColorDescription);
        descriptionPaint.setTextSize(fontSizeDescription);
        
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeWidth(5);
       
        backgroundPaint.setShadowLayer(5, 0, 0, 0x88000000);
        
        if (borderColor != Color.WHITE) {
        	borderPaint = new Paint();
        	borderPaint.setAntiAlias(true);
        	borderPaint.setColor(borderColor);
        	borderPaint.setStrokeWidth(6.0f);
        	borderPaint.setStyle(Paint.Style.STROKE);
        }
    }

	/**
	 * Hit box spans the unscaled width centred on posX and the unscaled height upward from posY,
	 * both from the last draw; e.g. width 200, height 100, posX 300, posY 500 cover x 200..400 and
	 * y 400..500.
	 */
	protected boolean isClicked(int x, int y) {
		if (	(posX-width/2 <= x) && (x <= posX+width/2) && 
				(posY-height  <= y) && (y <= posY) )
		return true;
		else return false;
	}
	
	public boolean onClicked(int x, int y) {
		// A hit returns true even with no listener, so the caller can still consume the touch.
		if (!isClicked(x,y)) 	return false;
		
		// throw event because we are clicked
		if (listener != null) 	listener.onTooltipClicked(this);
		return true;
	} // public boolean onClicked(int x, int y)
	
	/**
	 * Rebuilds the paints, rewraps the stored header and description with them and recomputes the
	 * size; changed fonts, colours or maxWidth show up only after this.
	 */
	public void refresh() {
		initPaint();
		setHeader(header);
		setDescription(text);
		if (parent != null) parent.postInvalidate();
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}
	
	
	/**
	 * Raw description text, kept so refresh can wrap it again.
	 */
	private String text;
	public void setDescription(String text) {
		this.text = text;
		if (text==null) descriptionLines = null;
		else {
			descriptionLines = TextHelper.wrapText(text, descriptionPaint,maxWidth,false);
		}
		// Either setter recomputes the whole size from both line lists, so setHeader and
		// setDescription can be called in any order.
		determineRequiredDimensions();
	}

	public void setFontColorDescription(int fontColorDescription) {
		this.fontColorDescription = fontColorDescription;
	}

	public void setFontColorHeader(int fontColorHeader) {
		this.fontColorHeader = fontColorHeader;
	}

	public void setFontSizeDescription(float fontSize) {
		this.fontSizeDescription = fontSize;
	}

	public void setFontSizeHeader(float fontSizeHeader) {
		this.fontSizeHeader = fontSizeHeader;
	}

	public void setHeader(String header) {
		this.header = header;
		
		if (header==null) headerLines = null;
		else headerLines = TextHelper.wrapText(header,headerPaint,maxWidth);

		determineRequiredDimensions();
	}
	
	public void setHeaderSeparatorShown(boolean flag){
		this.isHeaderSeparatorShown = flag;
	}

	public void setInfoIcon(Bitmap infoIcon) {
		this.infoIcon = infoIcon;
	}

	public void setListener(TooltipListener listener) {
		this.listener = listener;
	}

	public void setOdv(Odv odv) {
		this.odv = odv;
	}
	
	public void setHeaderWidthPadding(int i){
		headerWidthPadding = i;
	}

	public void setHeaderHeightPadding(int i){
		headerHeightPadding = i;
	}
	
	/**
	 * Left and top padding are read on every draw, while right and bottom only enter the size at
	 * the next recomputation, such as setHeader, setDescription or refresh.
	 */
	public void setPaddingLeft(int i)	{ paddingLeft   = i; }
	public void setPaddingTop(int i)    { paddingTop    = i; }
	public void setPaddingRight(int i)  { paddingRight  = i; }
	public void setPaddingBottom(int i) { paddingBottom = i; }

	public void setPadding(int i) {
		paddingLeft   = i;
		paddingTop    = i;
		paddingRight  = i;
		paddingBottom = i;
	} // public void setPadding(int i)

	public void setStopIcon(Bitmap iconBitmap) {
		this.stopIcon=iconBitmap;
	}
	
	/**
	 * Tail tip in canvas coordinates, independent of where the bubble itself is drawn.
	 */
	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}
	
	/**
	 * Grows from 0 to full size in steps of 0.2, about five frames, redrawing v for each one.
	 */
	public void startMaximize(View v) {
		parent = v;
		initAnimation(0.0f  , 1.0f, 0.2f);
	}
	
	/**
	 * Shrinks from full size towards 0 in steps of 0.2, drawing the bubble at each step.
	 */
	public void startMinimize(View v) {
		parent = v;
		initAnimation(1.0f, 0.0f,-0.2f);
	}

	public synchronized boolean isPrintDescription() {
		return printDescription;
	}

	public synchronized void setPrintDescription(boolean printDescription) {
		this.printDescription = printDescription;
	}

	public WebView getWebView() { return webView; }
	public void setWebView(WebView webView) { this.webView = webView; }

	/**
	 * Hook run before the tooltip is hidden; empty here.
	 */
	public void aboutToHide() {}

} // public class Tooltip
