package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.efa.basic.Odv;

import java.util.HashMap;

/**
 * This layer contains various types of Tiles,
 * reyeives them from a TileServer, caches the tiles and
 * shows them on the Map
 *
 */
public class TiledLayer extends RotatableLayer
{	
	/**
	 * Tileset Manager of the layer which is used to retrieve and display tiles
	 */
	protected final TileManager tileManager;
	
	/**
	 * Width of canvas to draw on
	 */
	protected int layerWidth;
	
	/**
	 * Height of canvas to draw on
	 */
	protected int layerHeight;
	
	/**
	 * Width of the view
	 */
	protected int viewWidth;
	
	/**
	 * Height of the view
	 */
	protected int viewHeight;
	
	/**
	 * Current zoomlevel of the layer
	 */
	protected int currentZoomlevel = 0;
	
	/**
	 * Enables the fading in of tiles
	 */
	protected boolean fadeInEffectEnabled = true;
	
	/**
	 * Actual center of the layer
	 */
	protected final Odv center;
	
	/**
	 * Paint instance used to draw tiles. This instance exists to avoid the object creation in method drawLayer
	 */
	protected final Paint paint = new Paint();
	
	/**
	 * OffeX of the tileset in pixels
	 */
	private int pixelOriginOffsetX;
	
	/**
	 * OffsetY of the tileset in pixels
	 */
	private int pixelOriginOffsetY;
	
	/**
	 * Value which is added to zoomlevel param of tiles for server requests
	 */
	private int zoomOffset = 0;
	
	/**
	 * Previously used zoomLevel after a zoomlevel change
	 */
	protected int previousZoomlevel = -1;
	
	/**
	 * Area of tiles which will currently be displayed.
	 * This is highly flexible as it counts to the Android view coordinate system.
	 * Values grow from the upper left corner.
	 */
	private final Rect tileArea = new Rect();
	
	/**
	 * Helper rectangle always used during drawing of the tiles
	 * Defines the destination area of the actual tile (relativ to view's upper left corner)
	 */
	private final Rect tileDestRect = new Rect(0, 0,1,1);
	
	/**
	 * Helper rectangle always used during drawing of the tiles
	 * Defines the source area of the actual tile (starts always with 0,0)
	 */
	private final Rect tileSourceRect = new Rect(0,0,1,1);
	
	/**
	 * Saves the time when the last draw happened with timestamp (used for fade in effect)
	 */
	private long timeStampLastDraw;
	
	/**
	 * Saves the alpha for each displayed tile. Used for fadeIn effect.
	 */
	private final HashMap<String, Integer> tileAlphas = new HashMap<String, Integer>();
	
	/**
	 * Matrix which is re-used in each onDraw call
	 */
	private Matrix canvasMatrix;

	/**
	 * Reference to the parent view 
	 */
	private final View parentView;

	/**
	 * Value if changed tiles are present
	 */
	private boolean alphaNeedsRepainting;
	
	/**
	 * Defines the map type including options so that two 
	 * TiledLayers can displayed the same maps, but 
	 * e.g. different amount of detail.
	 * 
	 * The map type which can be any String is used most importantly
	 * to cache tiles. Tiles with different map types are never equal.
	 */
	private String mapType;
	
	/**
	 * Returns a set of rectangular coordinates of tiles which are 
	 * seen from a specific view port.
	 * Top, left, bottom and right values are set equal to the 
	 * numbers of the corner tiles of from the given view port.
	 * @param rAreaCoords Rect with coordinates which will be updated (supplied for speedup)
	 * @param center Center of the view port
	 * @param viewPortWidth Width of the view port
	 * @param viewPortHeight Height of view of the view port
	 * @param zoom Zoomlevel of the view port
	 */
	public static void calculateDisplayedTiles(Rect rAreaCoords, Odv center, int viewPortWidth, int viewPortHeight, MapConfiguration.ZoomlevelConfiguration zoom)
	{
		//convert view port size from pixels to world coordinate units		
		
		double realWidthBasic = viewPortWidth / zoom.getPixelToWorldFactorX();
		// Converts the view port to world units and finds the tiles under its corners. With center
		// X 1000, a real width of 300, realOffsetX 0 and a real tile width of 100, the corners are
		// 850 and 1150, giving tile columns 8 to 11.
		double realHeightBasic = viewPortHeight / zoom.getPixelToWorldFactorY();
		
		//get corresponding world coordinates of the view port extent 
		double relativePointLowerLeftX = center.getCoordX() - realWidthBasic / 2.0;
		double relativePointLowerLeftY = center.getCoordY() - realHeightBasic / 2.0;
		double relativePointUpperRightX = center.getCoordX() + realWidthBasic / 2.0;
		double relativePointUpperRightY = center.getCoordY() + realHeightBasic / 2.0;
		
		//now calculate the corresponding tile coordinates from these full world coordinates
		int tileNumberLowerLeftX = (int) ((relativePointLowerLeftX - zoom.realOffsetX) / zoom.getRealTileWidth());

		// The cast truncates toward zero, and indices are clamped to the valid range 0 to
		// numberOfTiles - 1.
		if (tileNumberLowerLeftX < 0)
			tileNumberLowerLeftX = 0;
		
		int tileNumberUpperRightX = (int) ((relativePointUpperRightX - zoom.realOffsetX) / zoom.getRealTileWidth());
		if (tileNumberUpperRightX >= zoom.numberOfTilesX)
			tileNumberUpperRightX = zoom.numberOfTilesX -1;
		
		int tileNumberLowerLeftY = (int) ((relativePointLowerLeftY - zoom.realOffsetY) / zoom.getRealTileHeight());
		if (tileNumberLowerLeftY < 0)
			tileNumberLowerLeftY = 0;
		
		int tileNumberUpperRightY = (int) ((relativePointUpperRightY - zoom.realOffsetY) / zoom.getRealTileHeight());
		if (tileNumberUpperRightY >= zoom.numberOfTilesY)
			tileNumberUpperRightY = zoom.numberOfTilesY -1;
		
		//store them in the result
		rAreaCoords.left = tileNumberLowerLeftX;
		rAreaCoords.right = tileNumberUpperRightX;
		// top gets the smaller Y tile number and bottom the larger. Both ends are inclusive, so
		// drawLayer counts bottom - top + 1 rows.
		rAreaCoords.top =  tileNumberLowerLeftY;
		rAreaCoords.bottom = tileNumberUpperRightY;
	}
	
	/**
	 * @param host TileServer Host
	 * @param path Path (HTTP) to tiles in world coordinates covered by this layer
	 * @param demo Flag if demo content is served (TRUE) or if real tiles are polled from server (FALSE)
	 * @param tileCache ICache used to store incoming tiles before serving them to the TileManager
	 */
	public TiledLayer(Context context, View parentView, MapConfiguration config, String host, String path, boolean demo, ICache tileCache, boolean fadeInEffectEnabled)
	{
		super(config);
		
		this.parentView = parentView;
		
		tileManager = new TileManager(context, host, path, this, demo, tileCache);
		center = new Odv();
		this.fadeInEffectEnabled = fadeInEffectEnabled;
		mapType = ""; // logical TiledLayer default mapType string
		
	}
	
	/**
	 * @param host TileServer Host
	 * @param path Path (HTTP) to tiles in world coordinates covered by this layer
	 * @param demo Flag if demo content is served (TRUE) or if real tiles are polled from server (FALSE)
	 * @param mapType An identifier for the map type of the layer
	 * @param switchHostNames Flag passed on to the TileManager
	 */
	public TiledLayer(Context context, View parentView, MapConfiguration config, String host, String path, boolean demo, String mapType, boolean fadeInEffectEnabled, boolean switchHostNames)
	{
		super(config);
		
		this.mapType = mapType;
		this.parentView = parentView;
			
		// The map type goes to the TileManager as well. Tiles of different map types are cached
		// separately.
		tileManager = new TileManager(context, host, path, this, demo, mapType, switchHostNames);
		center = new Odv();
		this.fadeInEffectEnabled = fadeInEffectEnabled;
	}
	
	
	/**
	 * @param host TileServer Host
	 * @param path Path (HTTP) to tiles in world coordinates covered by this layer
	 * @param demo Flag if demo content is served (TRUE) or if real tiles are polled from server (FALSE)
	 */
	public TiledLayer(Context context, View parentView, MapConfiguration config, String host, String path, boolean demo, String mapType, boolean fadeInEffectEnabled)
	{	   	
    	// switchHostNames defaults to true.
    	this(context, parentView,config,host,path, demo, mapType,fadeInEffectEnabled,true);
	}

	/**
	 * @param host TileServer Host
	 * @param path Path (HTTP) to tiles in world coordinates covered by this layer
	 */
	public TiledLayer(Context context, View parentView, MapConfiguration config, String host, String path, boolean demo)
	{	   	
    	// Delegates with the given demo flag, map type "map" and fade-in off.
    	this(context, parentView, config, host, path,demo, "map", false);
	}
	
	
	/**
	 * Draws the layer on a canvas
	 * Draws ALL tiles fo currently set zoomlevel
	 * @param canvas Canvas object to draw the layer on
	 */
	@Override
	public synchronized void drawLayer(Canvas canvas)
	{
		// Nothing is drawn without a canvas, a config and a configuration for the current
		// zoomlevel.
		if (canvas == null || config == null)
			return;	
		
		// get zoom for currently shown zoomlevel
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(currentZoomlevel);
		
		if (zoom == null)
			return;
		
		// previousZoomlevel stays set from the zoomlevel change until the first draw after it.
		if (previousZoomlevel >= 0)
		{
			previousZoomlevel = -1;
		}
		
		// Set again below by any tile that is still fading in.
		alphaNeedsRepainting = false;
		
		
			
			// Paired with restore below, so the rotation and scale matrix does not carry over to
			// later drawing on the same canvas.
			canvas.save();
			
			//update the properties matrix
			updateCanvasMatrix(canvas, viewHeight, rotationCenterX, rotationCenterY, getRotation(), zoomCenterX, zoomCenterY);
			canvas.setMatrix(canvasMatrix);
			
			// Cleared before drawing, so a tile that is still fading can request another repaint
			// at the end.
			setNeedsRepaint(false);
			
			//calculate number of tiles to be displayed
			int tileNumberX = tileArea.right - tileArea.left + 1;
			// tileArea holds inclusive tile indices, hence the + 1.
			int tileNumberY = tileArea.bottom - tileArea.top + 1;
			
			//init source and destination rectangles
			tileSourceRect.left = 0;
			tileSourceRect.right = zoom.tilePixelWidth;
			tileSourceRect.top = 0;
			tileSourceRect.bottom = zoom.tilePixelHeight;			
				
			tileDestRect.left = 0;
			tileDestRect.right = zoom.tilePixelWidth;
			tileDestRect.top = 0;
			tileDestRect.bottom = zoom.tilePixelHeight;
				
			//retrieve each tile in a double loop and display it
			{	
				// Screen position of the tileArea's first tile: view center plus the offset
				// computed in updateViewport. With viewWidth 480 and an offset of -300 this is
				// -60, so column 1 starts at 196 for 256-pixel tiles.
				int pixelZeroPointX = viewWidth / 2 + pixelOriginOffsetX;
				int pixelZeroPointY = viewHeight / 2 + pixelOriginOffsetY;
						
				for (int countX = 0; countX < tileNumberX; countX++)
				{
					for (int countY = 0; countY < tileNumberY; countY++)
					{
						// zoomOffset changes only the tile key, not the geometry. The key is
						// "row_column_zoom", e.g. top 3, left 5, countX 1 and zoom 12 give
						// "3_6_12".
						int actualZoomlevel = currentZoomlevel + zoomOffset;					
	
						//get the actual tile number
						String tileNumber = tileArea.top + countY + "_" +  (tileArea.left + countX)+ "_" + actualZoomlevel;
										
						//get screen location						
						tileDestRect.left = countX * zoom.tilePixelWidth + pixelZeroPointX;
						tileDestRect.right = tileDestRect.left + zoom.tilePixelWidth;
						tileDestRect.top  =  countY * zoom.tilePixelHeight + pixelZeroPointY;
						tileDestRect.bottom = tileDestRect.top + zoom.tilePixelHeight;
											
						// The preview is always drawn fully opaque.
						int alphaBeforeDrawing = 255;

						paint.setAlpha(alphaBeforeDrawing);
						
						// draw first the preview (lower resolution), then the full-sized, high-resolution tile
						// (only do preview, if supported)
						Bitmap preview = tileManager.getTilePreview(tileNumber);
						if (preview != null)
						{
							// The source rect takes the preview's own size, so a lower-resolution
							// bitmap is scaled to the full tile area.
							tileSourceRect.right = preview.getWidth();
							tileSourceRect.bottom = preview.getHeight();

							//catch failures while drawing, e.g. of a recycled bitmap
							try
							{
								canvas.drawBitmap(preview, tileSourceRect, tileDestRect, paint);
							}
							catch (RuntimeException e)
							{
								MDVLogger.e("TiledLayer", "Oops, drawing of preview failed: " + tileNumber);
							}
						}
						
						
						//only draw tiles after loading them via HTTP
						Bitmap currentTile = tileManager.getTileAsynchronously(tileNumber, false);
							
						// A tile that is not loaded yet gets alpha 0, so it fades in again once it
						// arrives.
						if (currentTile != null)
						{
									
							// calculate dimension of tile to be drawn
							// important for non-quadratic tile views
							tileSourceRect.right = currentTile.getWidth();
							tileSourceRect.bottom = currentTile.getHeight();
									
							// Fading happens only without a preview. Over a preview the tile is
							// drawn opaque at once.
							if(fadeInEffectEnabled && preview == null)
							{								
								if(tileAlphas.containsKey(tileNumber))
									alphaBeforeDrawing = tileAlphas.get(tileNumber);
								else
									alphaBeforeDrawing = 0;
							
								if(alphaBeforeDrawing < 255)
								{
									// Alpha rises by one per millisecond since the last draw. For
									// example, 100 plus 40 ms gives 140, and a full fade takes
									// about 255 ms.
									int alpha = (int) (alphaBeforeDrawing + (System.currentTimeMillis() - this.timeStampLastDraw));
								
									if(alpha > 255)
										alpha = 255;
								
									alphaBeforeDrawing = alpha;
									tileAlphas.put(tileNumber,alphaBeforeDrawing);
									
									//tile is not shown fully -> update layer later on
									this.alphaNeedsRepainting = true;
								}	
							}
							
							paint.setAlpha(alphaBeforeDrawing);
							
							// Once a tile is fully opaque, or fading is off, its preview is
							// released and 255 is stored, so later draws skip the fade.
							if (!fadeInEffectEnabled || alphaBeforeDrawing >= 255)
							{							
								tileManager.clearPreview(tileNumber);
								
								paint.setAlpha(255);
								
								tileAlphas.put(tileNumber,255);
							}							
							
							//catch failures while drawing, e.g. of a recycled bitmap
							try
							{
								canvas.drawBitmap(currentTile, tileSourceRect, tileDestRect, paint);
							}
							catch (RuntimeException e)
							{
								MDVLogger.e("TiledLayer", "Oops, drawing of bitmap failed: " + tileNumber);
							}
						}
						else
						{
							//set alpha to cero before drawing
							tileAlphas.put(tileNumber,0);
						}					
					}
				}				
						
			}
			
			canvas.restore();
			
			// Taken after drawing; it is the basis for the next alpha step.
			this.timeStampLastDraw = System.currentTimeMillis();
			
			//update if needed
			if(this.alphaNeedsRepainting)
				setNeedsRepaint(true);
		
	}
		
	/**
	 * Returns actual center of the layer
	 * ATTENTION: object returned is NOT immutable -> take great care when changing the object!!!
	 * @return Actual center of the layer
	 */
	@Override
	public Odv getCenter()
	{
		return center;
	}
		
	/**
	 * Returns the config of the layer
	 * @return Config of the tile server belonging to this layer
	 */
	public MapConfiguration getConfig()
	{
		return config;
	}
	
	/* (non-Javadoc)
	 * @see com.ixvatro.common.map.layer.Layer#getHeight()
	 */
	@Override
	public int getHeight()
	{
		return layerHeight;
	}
			
	/**
	 * Returns the map type which identifies the maptype of this layer
	 * @return
	 */
	public String getMapType()
	{
		return mapType;
	}
	
	@Override
	public int getWidth()
	{
		return layerWidth;
	}
	
	@Override
	void onNewMapConfig()
	{

	}
	
	@Override
	public void onHeartbeat(long tickDiff)
	{
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		//do nothing
		return false;
	}
	
	/**
	 * Empties the cache of the tile manager so that it must poll all tiles again from the server
	 */
	public void removeCaches()
	{
		//clear cache
		tileManager.removeCaches();
	}
	
	/**
	 * Deactivates the TileManager
	 */
	@Override
	public void reset()
	{
		tileManager.reset();
	}
	
	/**
	 * Saves the app´s context in the tileManager
	 * @param context
	 */
	public void setAppContext(Context context)
	{
		if(tileManager != null)
			tileManager.setContext(context);
	}
	
	/**
	 * Forces a repainting for this layer when local elements like 
	 * sub layers change their display state
	 */
	@Override
	public void setNeedsRepaint()
	{
		setNeedsRepaint(true);
	}
	
	/**
	 * Sets the rotation angle of the layer and updates the viewport
	 * @param anAngle Rotation angle
	 */
	@Override
	public void setRotation(float anAngle)
	{
		super.setRotation(anAngle);
		updateViewport(getCenter(), currentZoomlevel);
	}
	
	@Override
	public void setSize(int width, int height)
	{		
		super.setSize(width, height);
		
		viewWidth = width;
		viewHeight = height;
		
		// Immediately replaced by the diagonal, so a rotated layer still covers the view corners.
		// For 480 by 800 this gives 932 by 932.
		layerWidth = width;
		layerHeight = height;
		
		//calculate the diag of the screen to be used when turning is on
		layerWidth = layerHeight = (int) Math.sqrt((width * width) + (height * height));	

		// The tile area depends on the size, so it is recalculated here.
		updateViewport(center, currentZoomlevel);
		
		MDVLogger.v("TiledLayer", "Setting draw area to size " + layerWidth + "x" + layerHeight);
	}
	
	/**
	 * Sets the var used by the TileManager to modify the zoomlevel number of a tile ID
	 * @param offset
	 */
	public void setZoomOffset(int offset)
	{
		this.zoomOffset = offset;
	}
	
	public int getZoomOffset() {
		return this.zoomOffset;
	}
	
	@Override
	public void drawTooltips(Canvas canvas)
	{
	}
	
	@Override
	protected double getFactorX()
	{
		return 0;
	}
	
	@Override
	protected double getFactorY()
	{
		return 0;
	}
	
	@Override
	public void setMoving(boolean moving)
	{
		//do nothing when movement starts
	}
	
	
	//creates the canvas matrix used for rotating and scaling the tiles
    protected void updateCanvasMatrix(Canvas canvas, int viewHeight,
    		int rotationCenterX, int rotationCenterY, float azimuth,
    		int zoomCenterX, int zoomCenterY)
    {
            // Starts from the canvas's current matrix, so transformations already applied to the
            // canvas are kept.
            canvasMatrix = canvas.getMatrix();
    		
            float[] values = new float[9];
            canvasMatrix.getValues(values);
            
            int heighDiff = 0;
            
            //get the height diff needed when there is a perspecive
            if(values[Matrix.MTRANS_Y] != 0.0f)
            {
            	// Applied only when the canvas matrix has a Y translation. With a canvas height of
            	// 1000, a Y translation of 150 and viewHeight 800, the result is 150 - 50 = 100.
            	float canvasHeight = canvas.getHeight();
            	float yValue = values[Matrix.MTRANS_Y];
            	heighDiff = (int) (yValue - (int) (canvasHeight-yValue-viewHeight));
            }
            
    		//do the job 
            canvasMatrix.preTranslate(-rotationCenterX, -(rotationCenterY + heighDiff));
    	    // Rotates by the negated azimuth about the rotation center, shifted by heighDiff.
    	    canvasMatrix.postRotate(-azimuth);
    	    canvasMatrix.postTranslate(rotationCenterX, rotationCenterY + heighDiff);
    	    // A scaleFactor of -1 means no scaling is applied.
    	    if(scaleFactor != -1.0)
    	    {
            	canvasMatrix.preTranslate(-zoomCenterX, -(zoomCenterY + heighDiff));
    	    	canvasMatrix.postScale(scaleFactor, scaleFactor);
    	    	canvasMatrix.postTranslate(zoomCenterX, zoomCenterY + heighDiff);
    	    }
    }
	
	@Override
	public synchronized void updateViewport(Odv center, int zoomlevel)
	{
		if (config == null)
		{
			MDVLogger.d("TiledLayer", "config == null");
			return;
		}
			
		// Calls with a null center or a negative zoomlevel are ignored.
		if (center == null || zoomlevel < 0)
			return;
		
		// Compared before currentZoomlevel is overwritten below.
		boolean zoomlevelChanged = currentZoomlevel != zoomlevel; 
		
		// get configuration of the new zoomlevel
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
		
		if (zoom == null)
		{
			MDVLogger.d("TiledLayer", "zoom == null for zoomlevel " + zoomlevel);
			return;
		}
	
		//init values
		int layerWidthBasic = (getRotation() == 0.0) ? viewScreenWidth : getWidth();
		int layerHeightBasic = (getRotation() == 0.0) ? viewScreenHeight : getHeight();
		
		// calculate new area of tiles
		calculateDisplayedTiles(tileArea, center, layerWidthBasic, layerHeightBasic, zoom);
		
		
		
		if (zoomlevelChanged)
		{
			//new zoomlevel change used area has to be cleared
			tileAlphas.clear();
			
			// update tile manager
			MapConfiguration.ZoomlevelConfiguration currentZoom = config.getZoomlevel(currentZoomlevel);
			// currentZoomlevel still holds the old level here, so previews are built from the old
			// tiles for the new level.
			tileManager.generateTilePreviews(center, currentZoom, zoom, getRotation(), layerWidthBasic, layerHeightBasic);
			
			//clear request queue on zoomlevel change
			RequestManager.getInstance().clearQueue();
			// Tile requests queued for the old zoomlevel are dropped.
			tileManager.clearQueue();
			previousZoomlevel = currentZoomlevel;
		}
		
		// store zoom center
		this.center.setCoords(center.getCoordX(), center.getCoordY());		
		
		// store actual zoomlevel
		currentZoomlevel = zoomlevel;
		
		// move pixel zeropoint from center by half of tile view height/width plus pixel origin
		// note, that the widthConverstion is only based on width
		// this assumes that the conversions for width and height are equal
		double zeroPointX = tileArea.left * zoom.getRealTileWidth() + zoom.realOffsetX;
		// World coordinates of the corner of the first displayed tile.
		double zeroPointY = tileArea.top * zoom.getRealTileHeight() + zoom.realOffsetY;			
		// Pixels per world unit. For example, 4 tiles of 256 pixels over a real width of 2048 give
		// 0.5.
		double widthConversion = zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
		
		// get total offset from center in pixels
		int totalOffsetX = (int) ((zeroPointX - this.center.getCoordX()) * widthConversion);
		// The Y offset also uses the width conversion, which assumes both axes scale alike. A zero
		// point 200 units before the center at 0.5 gives -100 pixels.
		int totalOffsetY = (int) ((zeroPointY - this.center.getCoordY()) * widthConversion);
		int diffOffsetX = totalOffsetX - pixelOriginOffsetX;
		int diffOffsetY = totalOffsetY - pixelOriginOffsetY;
		
		
		// discard, if the offset has not actually be changed
		if (diffOffsetX != 0)
		{
			pixelOriginOffsetX = totalOffsetX;				
		}
		if (diffOffsetY != 0)
		{
			pixelOriginOffsetY = totalOffsetY;	
		}
		
		// Every viewport update marks the layer for repainting, even when neither offset changed.
		this.setNeedsRepaint();		
		
	}
}
