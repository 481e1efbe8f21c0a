/*
 * Loads a tiled map's zoom-level table from an http or https URL or from an asset file. It parses
 * the table either as XML, through the SAX callbacks, or as JavaScript-style text, by string
 * scanning, into a TreeMap keyed by level index. Network results arrive in onResponseReceived or
 * onAborted, which retry once and then fall back to the copy cached in app preferences under the
 * URL. Each parsed level is stored, made current and used to widen the min and max range.
 * tileScaleFactor must be set before loading, because it is applied only while parsing.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles the loading and parsing of MDV xml configuration
 * of a map layer.
 * 
 */
public class MapConfiguration extends DefaultHandler implements IHttpListener {
	
	public static final String TYPE_MAP = "map";
	public static final String TYPE_SATELLITE = "sat";
	public static final String TYPE_HYBRID = "hyb";
	public static final String TYPE_NETPLAN = "netplan";
	
	/**
	 * Geometry of one zoom level: tile size in pixels, size of the tile grid, and the real extent
	 * and offset the grid covers.
	 */
	public class ZoomlevelConfiguration {
		
		public int tilePixelWidth;
		public int tilePixelHeight;
		public int numberOfTilesX;
		public int numberOfTilesY;
		public double realOffsetX;
		public double realOffsetY;
		public double realWidth;
		public double realHeight;
		public int zoomlevelIndex;
		public double scale;
		
		public ZoomlevelConfiguration() {	
		}

		/**
		 * Pixels per real unit across the level: the int product is formed first and then divided
		 * as double, e.g. 256 × 4 / 10000.0 = 0.1024. A realWidth of 0 yields Infinity or NaN
		 * rather than an exception.
		 */
		public double getPixelToWorldFactorX() {
			return tilePixelWidth * numberOfTilesX / realWidth;
		}
		
		public double getPixelToWorldFactorY() {
			return tilePixelHeight * numberOfTilesY / realHeight;
		}
		
		public double getRealTileHeight() {
			return realHeight / numberOfTilesY;
		}
		
		public double getRealTileWidth() {
			return realWidth / numberOfTilesX;
		}

		@Override
		public String toString() {
			return "ZoomlevelConfiguration [numberOfTilesX=" + numberOfTilesX
					+ ", numberOfTilesY=" + numberOfTilesY + ", realHeight="
					+ realHeight + ", realOffsetX=" + realOffsetX
					+ ", realOffsetY=" + realOffsetY + ", realWidth="
					+ realWidth + ", tilePixelHeight=" + tilePixelHeight
					+ ", tilePixelWidth=" + tilePixelWidth + ", zoomlevelIndex="
					+ zoomlevelIndex + ", scale=" + scale + "]";
		}
	}
	
	/**
	 * With a limit of 1, a failed request is retried once before the cache is used; only
	 * resetRetryCount sets retries back to 0.
	 */
	private final int maxRetryCount = 1;
	private int retries = 0;
	
	private long timestamp;
	// The level added last; the getRealOffset* and getTilePixel* getters answer from it.
	private ZoomlevelConfiguration currentZoomlevel;
	private final String url;
	
	/**
	 * Multiplies tileSizeX and tileSizeY during parsing, truncated to int, e.g. 256 × 1.5 = 384;
	 * levels already parsed keep their sizes when it changes.
	 */
	private float tileScaleFactor = 1;
	
	/**
	 * Sorted by index, so lastKey is the highest stored level; a repeated index replaces the
	 * earlier entry.
	 */
	private final TreeMap<Integer, ZoomlevelConfiguration> zoomlevels = new TreeMap<Integer, ZoomlevelConfiguration>();
	private Runnable onConfigLoaded;
	/**
	 * maxZoomlevel starts at 0 and so never goes negative; minZoomlevel starts at
	 * Integer.MAX_VALUE, so the first stored level always sets it.
	 */
	private int maxZoomlevel = 0;
	private int minZoomlevel = Integer.MAX_VALUE;
	private boolean hasStartedLoading = false;
	private Context context;
	
	// Used to check if the config has changed compared to the cache
	private boolean hasChanged = false;

	public MapConfiguration() {
		url = AppConfig.getInstance().Map_Layer1_ConfigFile;
		onConfigLoaded = null;
	}

	public MapConfiguration(String url, Runnable onConfigLoaded) {
		this.url = url;
		this.onConfigLoaded = onConfigLoaded;
	}

	public void addZoomlevelConfig(int index, ZoomlevelConfiguration zl) {
		zoomlevels.put(index, zl);
		currentZoomlevel = zl;

		if (index > maxZoomlevel)
			maxZoomlevel = index;
		if (index < minZoomlevel) {
			setMinZoomlevel(index);
		}

	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		if (onConfigLoaded != null)
			onConfigLoaded.run();

		Log.d("MapConfig", "Map configuration finished loading.");
	}

	public int getMaxZoomlevel() {
		return maxZoomlevel;
	}

	public int getNumberOfZoomlevels() {
		return zoomlevels.size();
	}

	public Runnable getOnConfigLoaded() {
		return onConfigLoaded;
	}

	/**
	 * These four getters read the level stored last, so at least one level must be stored first;
	 * before that currentZoomlevel is null.
	 */
	public double getRealOffsetX() {
		return currentZoomlevel.realOffsetX;
	}

	public double getRealOffsetY() {
		return currentZoomlevel.realOffsetY;
	}

	public int getTilePixelHeight() {
		return currentZoomlevel.tilePixelHeight;
	}

	public int getTilePixelWidth() {
		return currentZoomlevel.tilePixelWidth;
	}

	public float getTileScaleFactor() {
		return tileScaleFactor;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public ZoomlevelConfiguration getZoomlevel(int index) {
		return zoomlevels.get(index);
	}

	public TreeMap<Integer, ZoomlevelConfiguration> getZoomlevels() {
		return zoomlevels;
	}

	public String getUrl() {
		return url;
	}

	public boolean hasStartedLoading() {
		return hasStartedLoading;
	}

	public boolean isHasChanged() {
		return hasChanged;
	}

	public boolean isValid() {
		return zoomlevels != null && zoomlevels.size() > 0;
	}

	/**
	 * Parses the preference stored under the URL, as XML when the URL ends with "xml" and as
	 * JavaScript otherwise; any exception, such as no cached entry, is printed and swallowed.
	 */
	public void loadMapConfigFromCache() {
		// Try to load the file from cache
		String ccXML = ProfileManager.getInstance(context).getAppPreference(url);
		try {
			// Start parsing the xml
			if (url != null && url.endsWith("xml")) {
				Xml.parse(ccXML, this);
			} 
			// JavaScript file
			else {
				// Parse the JavaScript config
				parseJavaScriptConfig(ccXML);

				if (AppConfig.getInstance().Map_Configuration_Virtual_ZoomLevel_Max != -1)
					addVirtualZoomConfigurations();
			}
		} catch (Exception e) {
			// File probably doesn't exist in cache, do nothing
			e.printStackTrace();
		}
	}

	@Override
	public void onAborted(HttpRequest req) {
		Log.e("TiledLayerConfiguration", "failed to load map layer configuration from: " + url + " retries: " + retries + " maxRetryCount "
				+ maxRetryCount);
		try {
			Thread.sleep(retries * 500);
		} catch (InterruptedException e) {
		}

		if (retries < maxRetryCount) {
			retries++;
			startLoading(context);
		}
		// Couldn't load the file from the url -> try cache
		else {
			loadMapConfigFromCache();
		}
	}

	@Override
	public void onContentUpdate(HttpRequest req) {
	}

	@Override
	public void onResponseReceived(HttpRequest req) {
		try {
			final byte[] bytes = HttpRequest.readStreamToArray(req.getInputStream());
			if (bytes == null) {
				MDVLogger.e("MapConfiguration", "Map configuraiton could not be parsed!");
				loadMapConfigFromCache();
				return;
			}
			
			String responseString = new String(bytes);

			// remove comment lines from JavaScript files!
			if (!url.endsWith("xml")) {
				// Lines whose trimmed text starts with // are blanked and all lines are joined
				// without a separator, e.g. "a\n// b\nc" becomes "ac"; a comment after code on the
				// same line stays.
				String[] splited = responseString.split("\\r?\\n");
				for (int i = 0; i < splited.length; i++) {
					if (splited[i].trim().startsWith("//")) {
						splited[i] = "";
					}
				}

				StringBuilder fin = new StringBuilder();
				for (String s : splited) {
					fin.append(s);
				}
				responseString = fin.toString();
			}

			// Prepare for comparison
			String preparedResponse = responseString.replaceAll("\r", "").replaceAll("\n", "");
			// Get the currently saved cache config
			String cacheXML = ProfileManager.getInstance(context).getAppPreference(url);

			// Line endings are stripped on both sides, so they alone never count as a change; with
			// no cached copy, as on first load, hasChanged stays false and no tiles are cleared.
			if (cacheXML != null) {
				String preparedCache = cacheXML.replaceAll("\r", "").replaceAll("\n", "");

				if (!preparedResponse.equals(preparedCache)) {
					hasChanged = true;
					TileManager.clearMapTileCache();
				}
			}

			// Start parsing the xml
			if (url.endsWith("xml")) {
				Xml.parse(preparedResponse, MapConfiguration.this);
				// Save the xml to the cache
				ProfileManager.getInstance(context).setAppPreference(url, preparedResponse);
			} 
			// JavaScript file
			else {
				// Parse the JavaScript config
				parseJavaScriptConfig(preparedResponse);

				if (AppConfig.getInstance().Map_Configuration_Virtual_ZoomLevel_Max != -1)
					addVirtualZoomConfigurations();

				// Save the JavaScript config to the cache
				ProfileManager.getInstance(context).setAppPreference(url, preparedResponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
			loadMapConfigFromCache();

		}
	}

	/**
	 * For each MDVMapConfigZoomLevel token it reads the index and scale, then eight keys in a
	 * fixed order. Each key is searched from where the previous one was found, so keys must follow
	 * their token in this order. A missing key makes indexOf return -1 and substring throw, which
	 * ends the parse for the caller to catch. The callback runs even when no token exists.
	 */
	protected void parseJavaScriptConfig(String javaScriptConfig) {
		// Start by getting the index of the first zoom level entry
		int temp = 0;
		int start = 0;
		do {
			// Find token for zoom level configuration
			temp = javaScriptConfig.indexOf("MDVMapConfigZoomLevel", start);
			if (temp == -1)
				break;
			
			ZoomlevelConfiguration tmpZlConfig = new ZoomlevelConfiguration();
			// Parse the given values for the current key (and create the according zoom level config)
			// Get index
			tmpZlConfig.zoomlevelIndex = zoomlevelIndex(javaScriptConfig, temp);
			// Get scale
			tmpZlConfig.scale = zoomlevelScale(javaScriptConfig, temp);
			// Get tilePixelWidth
			start = javaScriptConfig.indexOf("tileSizeX", temp);
			tmpZlConfig.tilePixelWidth = (int) (Integer.parseInt(valueOfKey(javaScriptConfig, start)) * tileScaleFactor);
			// Get tilePixelHeight
			start = javaScriptConfig.indexOf("tileSizeY", start);
			tmpZlConfig.tilePixelHeight = (int) (Integer.parseInt(valueOfKey(javaScriptConfig, start)) * tileScaleFactor);
			// Get numberOfTilesX
			start = javaScriptConfig.indexOf("numberOfTilesX", start);
			tmpZlConfig.numberOfTilesX = Integer.parseInt(valueOfKey(javaScriptConfig, start));
			// Get numberOfTilesY
			start = javaScriptConfig.indexOf("numberOfTilesY", start);
			tmpZlConfig.numberOfTilesY = Integer.parseInt(valueOfKey(javaScriptConfig, start));
			// Get realOffsetX
			start = javaScriptConfig.indexOf("realOffsetX", start);
			tmpZlConfig.realOffsetX = Double.parseDouble(valueOfKey(javaScriptConfig, start));
			// Get realOffsetY
			start = javaScriptConfig.indexOf("realOffsetY", start);
			tmpZlConfig.realOffsetY = Double.parseDouble(valueOfKey(javaScriptConfig, start));
			// Get realWidth
			start = javaScriptConfig.indexOf("realWidth", start);
			tmpZlConfig.realWidth = Double.parseDouble(valueOfKey(javaScriptConfig, start));
			// Get realHeight
			start = javaScriptConfig.indexOf("realHeight", start);
			tmpZlConfig.realHeight = Double.parseDouble(valueOfKey(javaScriptConfig, start));
			
			// Save the parsed zoom level config
			zoomlevels.put(tmpZlConfig.zoomlevelIndex, tmpZlConfig);
			currentZoomlevel = tmpZlConfig;
			// Update maximal zoomlevel, if necessary
			if (tmpZlConfig.zoomlevelIndex > maxZoomlevel)
				maxZoomlevel = tmpZlConfig.zoomlevelIndex;
			if (tmpZlConfig.zoomlevelIndex < minZoomlevel)
				setMinZoomlevel(tmpZlConfig.zoomlevelIndex);
			
		} while (!(start == -1));
		
		if (onConfigLoaded != null)
			onConfigLoaded.run();
	}

	public void resetRetryCount() {
		retries = 0;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHasChanged(boolean b) {
		hasChanged = b;
	}

	public void setOnConfigLoaded(Runnable onConfigLoaded) {
		this.onConfigLoaded = onConfigLoaded;
	}

	public void setTileScaleFactor(float f) {
		tileScaleFactor = f;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (localName.equals("zoomLevel")) {
			try {
				ZoomlevelConfiguration zl = new ZoomlevelConfiguration();
				zl.zoomlevelIndex = Integer.parseInt(attributes.getValue("level"));
				zl.tilePixelWidth = (int) (Integer
						.parseInt(attributes.getValue("tileSizeX")) * tileScaleFactor);
				zl.tilePixelHeight = (int) (Integer
						.parseInt(attributes.getValue("tileSizeY")) * tileScaleFactor);
				zl.numberOfTilesX = Integer.parseInt(attributes
						.getValue("numberOfTilesX"));
				zl.numberOfTilesY = Integer.parseInt(attributes
						.getValue("numberOfTilesY"));
				zl.realOffsetX = Double.parseDouble(attributes
						.getValue("realOffsetX"));
				zl.realOffsetY = Double.parseDouble(attributes
						.getValue("realOffsetY"));
				zl.realWidth = Double.parseDouble(attributes
						.getValue("realWidth"));
				zl.realHeight = Double.parseDouble(attributes
						.getValue("realHeight"));
				
				zoomlevels.put(zl.zoomlevelIndex, zl);
				currentZoomlevel = zl;
				if (zl.zoomlevelIndex > maxZoomlevel)
					maxZoomlevel = zl.zoomlevelIndex;
				if (zl.zoomlevelIndex < minZoomlevel)
					setMinZoomlevel(zl.zoomlevelIndex);
			} catch (Exception e) {
				Log.e("TiledLayerConfiguration", "Config file is malformed!");
			}
		}
	}

	/**
	 * http and https URLs are requested with this object as listener, so results come through
	 * onResponseReceived or onAborted. Any other URL is read from the assets and always parsed as
	 * XML on the calling thread; with a null context such a URL loads nothing.
	 */
	public void startLoading(Context context) {
		this.context = context;
		// the configuration file is stored online
		if (url.startsWith("http:") || url.startsWith("https:")) {
			HttpRequest.request(url, false, this);
		}
		// the configuration file is stored in the assets
		else if (context != null) {
			String fileContent = TextHelper.readAssetTextFile(this.context, url);
			try {
				Xml.parse(new ByteArrayInputStream(fileContent.getBytes("UTF-8")),
						Xml.Encoding.UTF_8, MapConfiguration.this);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		hasStartedLoading = true;
	}
	
	// --- Methods for JavaScript config parsing ---

	// Returns the value of a JavaScript config key
	public String valueOfKey(String text, int index) {
		// Cuts from the key to the next ")", splits on commas and returns the second part without
		// quotes or spaces, e.g. tileSizeX", "256") gives 256. Fewer than two parts throws
		// ArrayIndexOutOfBoundsException.
		String warnings = text.substring(index, text.indexOf(")", index));
		String[] splited = warnings.split(",");
		String value = splited[1].replace("\"", "");
		value = value.replace("'", "");
		value = value.trim();
		return value;
	}

	// Returns the index of a JavaScript config zoom level
	public int zoomlevelIndex(String text, int index) {
		// Keeps only digits and dots between the token and the first ")", e.g.
		// MDVMapConfigZoomLevel(12) gives 12; a dot in that text makes Integer.valueOf throw.
		String warnings = text.substring(index, text.indexOf(")", index));
		warnings = warnings.replaceAll("[^0-9.]", "");
		warnings = warnings.trim();
		return Integer.valueOf(warnings);
	}

	// Returns the scale of a JavaScript config zoom level
	public double zoomlevelScale(String text, int index) {
		// Reads the second bracketed value: from the first ")" to the next one, cut at "(" and
		// reduced to digits and dots, e.g. (12)x(0.25) gives 0.25; digits before that "(" are
		// dropped.
		int tmp = text.indexOf(")", index);
		String warnings = text.substring(tmp, text.indexOf(")", tmp + 1));
		warnings = warnings.substring(warnings.indexOf("("));
		warnings = warnings.replaceAll("[^0-9.]", "");
		warnings = warnings.trim();
		return Double.valueOf(warnings);
	}

	public int getMinZoomlevel() {
		return minZoomlevel;
	}

	public void setMinZoomlevel(int minZoomlevel) {
		this.minZoomlevel = minZoomlevel;
	}

	// Computes missing virtual zoom level config and adds
	// them to the zoom level configs
	public void addVirtualZoomConfigurations() {
		// Each new level copies the one below with half its scale and twice its tiles per axis
		// over the same real extent, so real tile width halves, e.g. 4 tiles of 2500 become 8 of
		// 1250. Only the map grows; max, min and current level keep their values. An empty map
		// makes lastKey throw NoSuchElementException.
		ZoomlevelConfiguration config = null;

		int i = zoomlevels.lastKey().intValue() + 1;
		while (i <= AppConfig.getInstance().Map_Configuration_Virtual_ZoomLevel_Max) {
			// Each virtual level halves the scale and doubles the tile count of the previous one
			config = new ZoomlevelConfiguration();
			config.zoomlevelIndex = i;
			config.scale = zoomlevels.get(i - 1).scale / 2;
			config.numberOfTilesX = zoomlevels.get(i - 1).numberOfTilesX * 2;
			config.numberOfTilesY = zoomlevels.get(i - 1).numberOfTilesY * 2;
			config.realWidth = zoomlevels.get(i - 1).realWidth;
			config.realHeight = zoomlevels.get(i - 1).realHeight;
			config.realOffsetX = zoomlevels.get(i - 1).realOffsetX;
			config.realOffsetY = zoomlevels.get(i - 1).realOffsetY;
			config.tilePixelHeight = zoomlevels.get(i - 1).tilePixelHeight;
			config.tilePixelWidth = zoomlevels.get(i - 1).tilePixelWidth;

			zoomlevels.put(config.zoomlevelIndex, config);

			i++;
		}
	}

}
