/*
 * Holds the elevation profile figures for one path (heights, climb and descent totals, incline
 * percentages, length and image size), along with the profile URLs and, optionally, the rendered
 * profile and axis bitmaps. Values arrive through the setters or through fillFromAttributes, which
 * reads a string map such as the one ElevationRequestResponseHandler collects. toAttributes writes
 * the same figures back into a map under matching keys. The bitmaps sit inside SerializableBitmap
 * wrappers, and copy gives a second object with the same field values.
 */
package com.ixvatro.efa.http.elevation;

import android.graphics.Bitmap;

import com.ixvatro.common.ui.SerializableBitmap;
import com.ixvatro.common.util.AppConfig;

import java.io.Serializable;
import java.util.HashMap;

/** Elevation data of one path */
public class ElevationData implements Serializable
{
	/** Data */
	private static final long serialVersionUID = 4847363403097189462L;
	
	/**
	 * Package-private, like the other unmarked fields, so ElevationResponseCreator in this package
	 * reads it directly. The response handler sets it from the ur element, and neither
	 * toAttributes nor fillFromAttributes carries it.
	 */
	String elevationUrl = null;					// URL, on which the image of an elevation is located
    /**
     * Only set and read through its accessors and copied by copy; neither attribute map includes
     * it.
     */
    String imageCookie;
	/**
	 * Starts at -1, or at Double.MAX_VALUE when the AppConfig flag is true; fillFromAttributes
	 * replaces it only if TotalUpwardMeters is present and non-empty.
	 */
	double totalUpwardMeters = -1;				// Meters upward of the elevation
	/**
	 * Starts at -1 with no configured alternative and keeps that value when the attribute is
	 * absent or empty.
	 */
	double totalDownwardMeters = -1;			// Meters downward of the elevation
	/**
	 * This and the other doubles below default to 0.0, so an absent attribute reads as zero, not
	 * as -1.
	 */
	double maxHeightMeters;											// max Height of the path
	double minHeightMeters;											// min Height of the path
	double maxInclinePercent;
	double maxDeclinePercent;
	double origHeightMeter;
	double destHeightMeter;
	double totalInclineMeter;
	double totalDeclineMeters;
	/**
	 * The pixel sizes default to 0 and are parsed with Integer.parseInt, so an attribute text such
	 * as 345.0 throws NumberFormatException.
	 */
	int pixelWidth;
	int pixelHeight;
	/**
	 * Filled from whichever of TripDistance, TotalDistance and Length is read last in
	 * fillFromAttributes; toAttributes writes it only under Length.
	 */
	double length;
	/**
	 * Carried under the attribute key AddYAxisImage in both directions.
	 */
	String ddYAxisImage;
	/**
	 * Carried under the attribute key SmallElevationFile in both directions.
	 */
	String smallElevationUrl;
	/**
	 * Created on first use by its setter; the getter returns null while it is still null.
	 */
	private SerializableBitmap elevationImage = null;				// image of the elevation
	private SerializableBitmap elevationAxis  = null;				// image of the elevation axis
	
	/** Constructor */
	public ElevationData()
	{
		// If configured, start with the maximum upward meters until elevation data is available
		if (AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation == true)
			totalUpwardMeters = Double.MAX_VALUE;
	}
	
	/** Constructor for copy */
	private ElevationData(ElevationData org)
	{
		// The copy takes no AppConfig default, only the values of org; strings and numbers copy as
		// values.
		imageCookie = org.imageCookie;
		elevationUrl = org.elevationUrl;
		ddYAxisImage = org.ddYAxisImage;
		smallElevationUrl = org.smallElevationUrl;
		pixelWidth = org.pixelWidth;
		pixelHeight = org.pixelHeight;
		length = org.length;
		totalUpwardMeters = org.totalUpwardMeters;
		totalDownwardMeters = org.totalDownwardMeters;
		maxHeightMeters = org.maxHeightMeters;
		minHeightMeters = org.minHeightMeters;
		origHeightMeter = org.origHeightMeter;
		destHeightMeter = org.destHeightMeter;
		totalInclineMeter = org.totalInclineMeter;
		totalDeclineMeters = org.totalDeclineMeters;
		maxInclinePercent = org.maxInclinePercent;
		maxDeclinePercent = org.maxDeclinePercent;
		// Both bitmap wrappers are the same instances as in org. A later setter call on either
		// object passes the bitmap to setBitmap on that shared wrapper, so the change shows in
		// both.
		elevationImage = org.elevationImage;
		elevationAxis = org.elevationAxis;
	}
	
	/** Get the elevation data as attributes */
	public HashMap<String, String> toAttributes()
	{
		// Numbers become text by concatenation, so doubles appear as, for example, 250.0, and the
		// -1 start value appears as -1.0.
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("pixelWidth", "" + getPixelWidth());
		result.put("pixelHeight", "" + getPixelHeight());
		result.put("Length", "" + getLength());
		result.put("TotalUpwardMeters", "" + getTotalUpwardMeters());
		result.put("TotalDownwardMeters", "" + getTotalDownwardMeters());
		result.put("MaxHeightMeters", "" + getMaxHeightMeters());
		result.put("MinHeightMeters", "" + getMinHeightMeters());
		result.put("MaxInclinePercent", "" + getMaxInclinePercent());
		result.put("MaxDeclinePercent", "" + getMaxDeclinePercent());
		result.put("OrigHeightMeter", "" + getOrigHeightMeter());
		result.put("DestHeightMeter", "" + getDestHeightMeter());
		result.put("TotalInclineMeter", "" + getTotalInclineMeter());
		result.put("TotalDeclineMeters", "" + getTotalDeclineMeters());
		// Concatenating with an empty string turns a null field into the text null.
		result.put("AddYAxisImage", "" + getDdYAxisImage());
		result.put("SmallElevationFile", "" + getSmallElevationUrl());
		
		return result;
	}
	
	/** Fill the elevation data from attributes */
	public void fillFromAttributes(HashMap<String, String> attributes)
	{
		// Null check
		if (attributes == null)
			return;
		
		// Fill the private variables
		if (attributes.containsKey("pixelWidth") == true && attributes.get("pixelWidth").length() > 0)
			setPixelWidth(Integer.parseInt(attributes.get("pixelWidth")));
		
		// Each key is applied only when present and non-empty, so a missing key leaves the field
		// as it was. A non-numeric value makes the parse throw, and the keys after it are not
		// read.
		if (attributes.containsKey("pixelHeight") == true && attributes.get("pixelHeight").length() > 0)
			setPixelHeight(Integer.parseInt(attributes.get("pixelHeight")));
		
		// Each of the three length keys that is found overwrites the one before. With TripDistance
		// 12.5 and Length 13.0 both present, length ends as 13.0.
		if (attributes.containsKey("TripDistance") == true && attributes.get("TripDistance").length() > 0)
			setLength(Double.parseDouble(attributes.get("TripDistance")));
		
		if (attributes.containsKey("TotalDistance") == true && attributes.get("TotalDistance").length() > 0)
			setLength(Double.parseDouble(attributes.get("TotalDistance")));
		
		if (attributes.containsKey("Length") == true && attributes.get("Length").length() > 0)
			setLength(Double.parseDouble(attributes.get("Length")));
		
		if (attributes.containsKey("TotalUpwardMeters") == true && attributes.get("TotalUpwardMeters").length() > 0)
			setTotalUpwardMeters(Double.parseDouble(attributes.get("TotalUpwardMeters")));
		
		if (attributes.containsKey("TotalDownwardMeters")  == true && attributes.get("TotalDownwardMeters").length() > 0)
			setTotalDownwardMeters(Double.parseDouble(attributes.get("TotalDownwardMeters")));
		
		if (attributes.containsKey("MaxHeightMeters") == true && attributes.get("MaxHeightMeters").length() > 0)
			setMaxHeightMeters(Double.parseDouble(attributes.get("MaxHeightMeters")));
		
		if (attributes.containsKey("MinHeightMeters") == true && attributes.get("MinHeightMeters").length() > 0)
			setMinHeightMeters(Double.parseDouble(attributes.get("MinHeightMeters")));
		
		if (attributes.containsKey("MaxInclinePercent")  == true && attributes.get("MaxInclinePercent").length() > 0)
			setMaxInclinePercent(Double.parseDouble(attributes.get("MaxInclinePercent")));
		
		if (attributes.containsKey("MaxDeclinePercent")  == true && attributes.get("MaxDeclinePercent").length() > 0)
			setMaxDeclinePercent(Double.parseDouble(attributes.get("MaxDeclinePercent")));
		
		if (attributes.containsKey("OrigHeightMeter")  == true && attributes.get("OrigHeightMeter").length() > 0)
			setOrigHeightMeter(Double.parseDouble(attributes.get("OrigHeightMeter")));
		
		if (attributes.containsKey("DestHeightMeter")  == true && attributes.get("DestHeightMeter").length() > 0)
			setDestHeightMeter(Double.parseDouble(attributes.get("DestHeightMeter")));
		
		if (attributes.containsKey("TotalInclineMeter")  == true && attributes.get("TotalInclineMeter").length() > 0)
			setTotalInclineMeter(Double.parseDouble(attributes.get("TotalInclineMeter")));
		
		if (attributes.containsKey("TotalDeclineMeters")  == true && attributes.get("TotalDeclineMeters").length() > 0)
			setTotalDeclineMeters(Double.parseDouble(attributes.get("TotalDeclineMeters")));
		
		// The string keys are copied as text, without parsing, after the same presence and
		// non-empty check.
		if (attributes.containsKey("AddYAxisImage"))
			if (attributes.get("AddYAxisImage").length() > 0)
				setDdYAxisImage(attributes.get("AddYAxisImage"));
		
		if (attributes.containsKey("SmallElevationFile"))
			if (attributes.get("SmallElevationFile").length() > 0)
				setSmallElevationUrl(attributes.get("SmallElevationFile"));
	}
	
	// Getter and Setter
	public String getDdYAxisImage() {
		return ddYAxisImage;
	}

	public double getDestHeightMeter() {
		return destHeightMeter;
	}

	/**
	 * Returns null when no axis bitmap was ever set, otherwise whatever the wrapper holds.
	 */
	public Bitmap getElevationAxis() {
		if (elevationAxis == null)
			return null;
		return elevationAxis.getBitmap();
	}

	public Bitmap getElevationImage() {
		if (elevationImage == null)
			return null;
		return elevationImage.getBitmap();
	}

	public String getImageCookie() {
		return imageCookie;
	}

	public String getElevationUrl() {
		return elevationUrl;
	}

	public double getLength() {
		return length;
	}

	public double getMaxDeclinePercent() {
		return maxDeclinePercent;
	}

	public double getMaxHeightMeters() {
		return maxHeightMeters;
	}

	public double getMaxInclinePercent() {
		return maxInclinePercent;
	}

	public double getMinHeightMeters() {
		return minHeightMeters;
	}

	public double getOrigHeightMeter() {
		return origHeightMeter;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public String getSmallElevationUrl() {
		return smallElevationUrl;
	}

	public double getTotalDeclineMeters() {
		return totalDeclineMeters;
	}

	public double getTotalDownwardMeters() {
		return totalDownwardMeters;
	}

	public double getTotalInclineMeter() {
		return totalInclineMeter;
	}

	public double getTotalUpwardMeters() {
		return totalUpwardMeters;
	}

	public void setImageCookie(String imageCookie) {
		this.imageCookie = imageCookie;
	}

	public void setDdYAxisImage(String ddYAxisImage) {
		this.ddYAxisImage = ddYAxisImage;
	}

	public void setDestHeightMeter(double destHeightMeter) {
		this.destHeightMeter = destHeightMeter;
	}

	/**
	 * Creates the wrapper on first use and afterwards reuses it for each new bitmap.
	 */
	public void setElevationAxis(Bitmap elevationAxis) {
		if (this.elevationAxis == null)
			this.elevationAxis = new SerializableBitmap();
		this.elevationAxis.setBitmap(elevationAxis);
	}

	public void setElevationImage(Bitmap elevationImage) {
		if (this.elevationImage == null)
			this.elevationImage = new SerializableBitmap();
		this.elevationImage.setBitmap(elevationImage);
	}

	public void setElevationUrl(String elevationUrl) {
		this.elevationUrl = elevationUrl;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public void setMaxDeclinePercent(double maxDeclinePercent) {
		this.maxDeclinePercent = maxDeclinePercent;
	}

	public void setMaxHeightMeters(double maxHeightMeter) {
		this.maxHeightMeters = maxHeightMeter;
	}

	public void setMaxInclinePercent(double maxInclinePercent) {
		this.maxInclinePercent = maxInclinePercent;
	}

	public void setMinHeightMeters(double minHeightMeter) {
		this.minHeightMeters = minHeightMeter;
	}

	public void setOrigHeightMeter(double origHeightMeter) {
		this.origHeightMeter = origHeightMeter;
	}

	public void setPixelHeight(int pixelHeight) {
		this.pixelHeight = pixelHeight;
	}

	public void setPixelWidth(int pixelWidth) {
		this.pixelWidth = pixelWidth;
	}

	public void setSmallElevationUrl(String smallElevationUrl) {
		this.smallElevationUrl = smallElevationUrl;
	}

	public void setTotalDeclineMeters(double totalDeclineMeters) {
		this.totalDeclineMeters = totalDeclineMeters;
	}

	public void setTotalDownwardMeters(double totalDownwardMeters) {
		this.totalDownwardMeters = totalDownwardMeters;
	}

	public void setTotalInclineMeter(double totalInclineMeter) {
		this.totalInclineMeter = totalInclineMeter;
	}

	public void setTotalUpwardMeters(double totalUpwardMeters) {
		this.totalUpwardMeters = totalUpwardMeters;
	}
	
	/** Get a copy of this object */
	public ElevationData copy()
	{
		return new ElevationData(this);
	}
}
