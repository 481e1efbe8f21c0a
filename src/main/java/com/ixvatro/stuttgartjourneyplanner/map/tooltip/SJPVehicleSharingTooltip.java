/*
 * Renders a map tooltip for a vehicle-sharing location, either a docking station or a single
 * free-floating vehicle, and turns taps on its booking buttons into links opened in another app.
 * The same layout code runs in two modes. With a null canvas it only measures, collecting row
 * heights and widths into determinedWidth and determinedHeight. With a real canvas it draws the
 * same rows at the same offsets, so the measured size matches what is painted. Each description
 * pass clears and refills clickableItems with button rectangles, and onClicked tests taps against
 * whichever pass ran last. The header pairs a provider name from the app configuration with the
 * given header text beside a scaled icon.
 */
package com.ixvatro.stuttgartjourneyplanner.map.tooltip;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Tooltip subclass whose description section is laid out by hand in pixels; the header lines,
 * icons, paints and padding fields it uses are inherited from Tooltip.
 */
public class SJPVehicleSharingTooltip extends Tooltip {
	
	/**
	 * Data behind the tooltip; its coordinate details pick the station or free-floating layout and
	 * supply the provider id used for colours, labels and state switches.
	 */
	private Odv vehicleSharingObject;

	/**
	 * Horizontal gap in pixels between a row's label and its value when row width is measured;
	 * each booking button is also padded by six of them (6 × 20 = 120 px).
	 */
	protected int tab = 20;
	/**
	 * Vertical gap in pixels added below each separator line before the next row.
	 */
	protected int yOffset = 15;
	/**
	 * Set by the measuring pass: the widest row plus left and right padding, raised to the current
	 * width if smaller, and only ever increased across passes.
	 */
	protected int determinedWidth;
	/**
	 * Set by the measuring pass to the final running y offset of the description, bottom padding
	 * included; determineDescriptionDimensions adds it to height.
	 */
	protected int determinedHeight;

	/**
	 * Bold paint for section titles such as the vehicle classes and location headings.
	 */
	private Paint descriptionPaintBold;
	/**
	 * Paint for availability count rows; its colour is replaced with the provider's colour
	 * resource when one exists.
	 */
	private Paint descriptionPaintColored;
	/**
	 * White paint for the labels drawn on top of filled booking buttons.
	 */
	private Paint descriptionPaintWhite;
	
	/**
	 * Tappable button rectangles from the latest description pass; a measuring pass at (0,0) fills
	 * it too, so a following drawing pass must replace those boxes with ones at the real position.
	 */
	private ArrayList<BoundingBox> clickableItems = new ArrayList<BoundingBox>();
	
	/**
	 * Provider id to state name passed to SJPStateManager when a booking button is tapped;
	 * providers missing from the map cause no state change.
	 */
	private HashMap<String, String> stateIdentifier = new HashMap<>();

	/**
	 * Stores the sharing object, hands its icon to the base as the header icon and fills
	 * stateIdentifier; vehicleSharingObject must be non-null since getIcon() is called on it
	 * directly.
	 */
	public SJPVehicleSharingTooltip(Context context, Odv vehicleSharingObject, int maxWidth) {
		super(context, maxWidth);
		this.vehicleSharingObject = vehicleSharingObject;
		this.setStopIcon(vehicleSharingObject.getIcon());
		
		// provider id -> state to switch to when the provider's booking is opened
		stateIdentifier.put("1001", "Sharing.app.nextbike");
		stateIdentifier.put("1002", "Sharing.app.callabbike");
		stateIdentifier.put("1003", "Sharing.app.stella");
		stateIdentifier.put("1004", "Sharing.app.car2go");
		stateIdentifier.put("1005", "Sharing.app.flinkster");
		stateIdentifier.put("1006", "Sharing.app.stadtmobil");
		stateIdentifier.put("1007", "Sharing.app.tier");
	}

	@Override
	protected void determineDescriptionDimensions() {
		if(isRightToLeft)
			this.drawDescriptionRTL(null, 0, 0);
		else
			this.drawDescription(null, 0, 0);
		height += determinedHeight;
		width = maxWidth;
	}
	
	@Override
	protected void determineHeaderDimensions() {
		if (headerLines != null) {
			int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint
					.descent());
			for (int i = 0; i < headerLines.size(); i++) {
				String currentLine = headerLines.get(i);
				int currentLineLength = (int) headerPaint
						.measureText(currentLine);

				if (currentLineLength > width)
					width = currentLineLength + headerWidthPadding;
			}
			// height is assigned here rather than added to, so the header size replaces any
			// earlier height.
			height = headerLineHeight * headerLines.size() + headerHeightPadding;
            // set dimensions of header icon
            if (stopIcon != null) {
                // Icon edge is 1.5 times the header ascent, the same rule drawHeader and setHeader
                // use; with ascent −30 the icon becomes 45 px square and adds 67 px of width.
                int ICONS_SIZE = (int) (-headerPaint.ascent() * 1.5);
                if (stopIcon.getWidth() != ICONS_SIZE) {
                    stopIcon = Bitmap.createScaledBitmap(stopIcon, ICONS_SIZE,
                            ICONS_SIZE, false);
                }
                width = (int) (width + stopIcon.getWidth() * 1.5);

                // A tall icon sets the minimum header height.
                if (stopIcon.getHeight() > height)
                    height = stopIcon.getHeight();
            }
		}
	}

	@Override
	public synchronized void draw(Canvas c, int left, int bottom) {
		int headerLineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint
		.descent());

		super.draw(c, left, (int)(bottom - headerLineHeight * 1.5));
	}

	@Override
	protected void drawDescription(Canvas c, int x, int top) {

		try {
			if (vehicleSharingObject == null) {
				return;
			}

			if (vehicleSharingObject.getCoordInfoDetails() != null) {
				// The colour resource is looked up by name from the provider id; getIdentifier
				// returns 0 when none exists, and the paint then keeps its previous colour.
				int type = context.getResources().getIdentifier("live_map_vehicle_sharing_" + vehicleSharingObject.getCoordInfoDetails().providerID, "color", context.getPackageName());
				if (type > 0)
					descriptionPaintColored.setColor(context.getResources().getColor(type));
			}

			// Cleared before layout so the list holds only the buttons this pass adds; repeated
			// passes would otherwise pile up stale rectangles.
			clickableItems.clear();
			
			if ("STATION".equals(vehicleSharingObject.getCoordInfoDetails().type)) {
				drawDescriptionVehicleStation(c, x, top);
			} else if ("FREEFLOATER".equals(vehicleSharingObject.getCoordInfoDetails().type)) {
				drawDescriptionFloatingVehicle(c, x, top);
			}

		} catch (Exception e) {
			MDVLogger.e("SJPVehicleSharingTooltip", e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Lays out a station as stacked sections, each opened by a separator line: availability
	 * counts, vehicle classes and address, then booking buttons. top is a running baseline that
	 * each row advances by lineHeight before drawing, and lineWidths collects row widths for the
	 * measuring branch at the end.
	 */
	private void drawDescriptionVehicleStation(Canvas c, int x, int top) {
		// Starts 30 px above the given top; the first section then advances a line height before
		// its separator.
		top -= 30;
        ArrayList<Integer> lineWidths = new ArrayList<>();
        int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
		
		Odv.VehicleSharingStation station = vehicleSharingObject.getCoordInfoDetails().station;
		
		// The generic count section appears when either count map is present and the provider is
		// not 1002; provider 1002 gets its own fixed two-row section further down.
		if((vehicleSharingObject.getCoordInfoDetails().station.freeVehicles != null || vehicleSharingObject.getCoordInfoDetails().station.emptySlots != null) && !"1002".equals(vehicleSharingObject.getCoordInfoDetails().providerID)) {

			top += lineHeight;
			if (c != null)
				c.drawLine(x, top, x + width - paddingRight - paddingLeft, top, descriptionPaint);
			top += yOffset;
			
			if(station.freeVehicles != null){
				// -1 marks a vehicle type absent from the map, so only types the map contains get
				// a row; a stored count of 0 still produces a row.
				int freeBikes = -1;
				if(station.freeVehicles.containsKey("bike")){
					freeBikes = station.freeVehicles.get("bike");
				}
				
				int freeEBikes = -1;
				if(station.freeVehicles.containsKey("eBike")){
					freeEBikes = station.freeVehicles.get("eBike");
				}
				
				int freeCars = -1;
				if(station.freeVehicles.containsKey("car")){
					freeCars = station.freeVehicles.get("car");
				}
				
				// Each row draws the label at x and the count right-aligned to the content edge.
				// With width 600, both paddings 20 and a count measuring 30 px, the count starts
				// at x + 530. The recorded width is label + tab + count, the narrowest row that
				// keeps the two apart.
				if(freeBikes != -1){
					top += lineHeight;
                    int line = (int) (descriptionPaintColored.measureText(context.getResources().getString(R.string.vehicle_sharing_available_bikes)) + tab
                            + descriptionPaintColored.measureText("" + freeBikes));
					if(c != null){
						c.drawText(context.getResources().getString(R.string.vehicle_sharing_available_bikes), x, top, descriptionPaintColored);
						c.drawText("" + freeBikes, x + width - paddingRight - (int) descriptionPaintColored.measureText("" + freeBikes) - paddingLeft, top, descriptionPaintColored);
					}
					lineWidths.add(line);
				}
				
				if(freeEBikes != -1){
					top += lineHeight;
                    int line = (int) (descriptionPaintColored.measureText(context.getResources().getString(R.string.vehicle_sharing_available_ebikes)) + tab
                            + descriptionPaintColored.measureText("" + freeEBikes));
					if(c != null){
						c.drawText(context.getResources().getString(R.string.vehicle_sharing_available_ebikes), x, top, descriptionPaintColored);
						c.drawText("" + freeEBikes, x + width - paddingRight - (int) descriptionPaintColored.measureText("" + freeEBikes) - paddingLeft, top, descriptionPaintColored);
					}
					lineWidths.add(line);
				}
				
				if(freeCars != -1){
					top += lineHeight;
                    int line = (int) (descriptionPaintColored.measureText(context.getResources().getString(R.string.vehicle_sharing_available_cars)) + tab
                            + descriptionPaintColored.measureText("" + freeCars));
					if(c != null){
						c.drawText(context.getResources().getString(R.string.vehicle_sharing_available_cars), x, top, descriptionPaintColored);
						c.drawText("" + freeCars, x + width - paddingRight - (int) descriptionPaintColored.measureText("" + freeCars) - paddingLeft, top, descriptionPaintColored);
					}
					lineWidths.add(line);
				}
			}
			
			// Free slot rows follow the same -1 rule and layout as the vehicle rows above.
			if(station.emptySlots != null){
				int freeBikeSlots = -1;
				if(station.emptySlots.containsKey("bike")){
					freeBikeSlots = station.emptySlots.get("bike");
				}
				
				int freeEBikeSlots = -1;
				if(station.emptySlots.containsKey("eBike")){
					freeEBikeSlots = station.emptySlots.get("eBike");
				}
				
				int freeCarSlots = -1;
				if(station.emptySlots.containsKey("car")){
					freeCarSlots = station.emptySlots.get("car");
				}
				
				if(freeBikeSlots != -1) {
					top += lineHeight;
                    int line = (int) (descriptionPaintColored.measureText(context.getResources().getString(R.string.vehicle_sharing_free_bike_slots)) + tab
                            + descriptionPaintColored.measureText("" + freeBikeSlots));
					if(c != null){
						c.drawText(context.getResources().getString(R.string.vehicle_sharing_free_bike_slots), x, top, descriptionPaintColored);
						c.drawText("" + freeBikeSlots, x + width - paddingRight - (int) descriptionPaintColored.measureText("" + freeBikeSlots) - paddingLeft, top, descriptionPaintColored);
					}
					lineWidths.add(line);
				}
				
				if(freeEBikeSlots != -1){
					top += lineHeight;
                    int line = (int) (descriptionPaintColored.measureText(context.getResources().getString(R.string.vehicle_sharing_free_ebike_slots)) + tab
                            + descriptionPaintColored.measureText("" + freeEBikeSlots));
					if(c != null){
						c.drawText(context.getResources().getString(R.string.vehicle_sharing_free_ebike_slots), x, top, descriptionPaintColored);
						c.drawText("" + freeEBikeSlots, x + width - paddingRight - (int) descriptionPaintColored.measureText("" + freeEBikeSlots) - paddingLeft, top, descriptionPaintColored);
					}
					lineWidths.add(line);
				}
				
				if(freeCarSlots != -1){
					top += lineHeight;
                    int line = (int) (descriptionPaintColored.measureText(context.getResources().getString(R.string.vehicle_sharing_free_car_slots)) + tab
                            + descriptionPaintColored.measureText("" + freeCarSlots));
					if(c != null){
						c.drawText(context.getResources().getString(R.string.vehicle_sharing_free_car_slots), x, top, descriptionPaintColored);
						c.drawText("" + freeCarSlots, x + width - paddingRight - (int) descriptionPaintColored.measureText("" + freeCarSlots) - paddingLeft, top, descriptionPaintColored);
					}
					lineWidths.add(line);
				}

			}
		}

		
		// Provider 1002 shows both the bike and the e-bike row, defaulting each count to 0 when
		// its key or the whole freeVehicles map is missing.
		if ("1002".equals(vehicleSharingObject.getCoordInfoDetails().providerID)) {

			top += lineHeight;
			if (c != null)
				c.drawLine(x, top, x + width - paddingRight - paddingLeft, top, descriptionPaint);
			top += yOffset;
			
			int freeBikes = 0;
			int freeEBikes = 0;
			
			if(station.freeVehicles != null) {
				if (station.freeVehicles.containsKey("bike")) {
					freeBikes = station.freeVehicles.get("bike");
				}

				if (station.freeVehicles.containsKey("eBike")) {
					freeEBikes = station.freeVehicles.get("eBike");
				}
			}
				
			top += lineHeight;
            int line = (int) (descriptionPaintColored.measureText(context.getResources().getString(R.string.vehicle_sharing_available_bikes)) + tab
                    + descriptionPaintColored.measureText("" + freeBikes));
			if(c != null){
				c.drawText(context.getResources().getString(R.string.vehicle_sharing_available_bikes), x, top, descriptionPaintColored);
				c.drawText("" + freeBikes, x + width - paddingRight - (int) descriptionPaintColored.measureText("" + freeBikes) - paddingLeft, top, descriptionPaintColored);
			}
			lineWidths.add(line);
			
			top += lineHeight;
            int line2 = (int) (descriptionPaintColored.measureText(context.getResources().getString(R.string.vehicle_sharing_available_ebikes)) + tab
                    + descriptionPaintColored.measureText("" + freeEBikes));
			if(c != null){
				c.drawText(context.getResources().getString(R.string.vehicle_sharing_available_ebikes), x, top, descriptionPaintColored);
				c.drawText("" + freeEBikes, x + width - paddingRight - (int) descriptionPaintColored.measureText("" + freeEBikes) - paddingLeft, top, descriptionPaintColored);
			}
			lineWidths.add(line2);
				
		}
		
		// Translated vehicle class labels joined by ", "; stays empty when no vehicle has a
		// non-empty class.
		String strVehicleClasses = "";

		
		if(station.vehicles != null && station.vehicles.size() != 0) {

		    // Classes are upper-cased before translation and compared as translated labels, so
		    // "car" and "CAR" yield one entry, and two classes that translate to the same label
		    // also collapse into one.
		    for(Odv.Vehicle vehicle : station.vehicles){
				// Duplicates are detected by comparing against the labels already listed.
				if(vehicle.vehicleClass != null && !"".equals(vehicle.vehicleClass) && !Arrays.asList(strVehicleClasses.split(", ")).contains(I18n.getVehicleClass(vehicle.vehicleClass.toUpperCase()))){
					if(!"".equals(strVehicleClasses))
						strVehicleClasses += ", ";
					strVehicleClasses += I18n.getVehicleClass(vehicle.vehicleClass.toUpperCase());
				}
			}
		}
		
		
		// The section and its separator appear when there is at least one class label or an
		// address.
		if(!"".equals(strVehicleClasses) || station.address != null){
			
			top += lineHeight;
			if(c != null)
				c.drawLine(x, top, x + width - paddingRight - paddingLeft, top, descriptionPaint);
			top += yOffset;
			
			if(!"".equals(strVehicleClasses)) {

				top += lineHeight;
                int line = (int) descriptionPaintBold.measureText(context.getResources().getString(R.string.vehicle_sharing_vehicle_classes));
				if (c != null)
					c.drawText(context.getResources().getString(R.string.vehicle_sharing_vehicle_classes), x, top, descriptionPaintBold);
				lineWidths.add(line);
				
				// The class list is wrapped to maxWidth with one row per wrapped line, and an
				// extra line of space follows it.
				ArrayList<String> lines = TextHelper.wrapText(strVehicleClasses, descriptionPaint, maxWidth);
				for (String l : lines) {
					top += lineHeight;
                    int line2 = (int) descriptionPaint.measureText(l);
					if (c != null)
						c.drawText(l, x, top , descriptionPaint);
					lineWidths.add(line2);
				}
				
				top += lineHeight;
			}
			
			if(station.address != null){
				top += lineHeight;
                int line = (int) descriptionPaintBold.measureText(context.getResources().getString(R.string.vehicle_sharing_tooltip_location));
				if (c != null) {
					c.drawText(context.getResources().getString(R.string.vehicle_sharing_tooltip_location), x, top, descriptionPaintBold);
				}
				lineWidths.add(line);

				String addressString = vehicleSharingObject.getCoordInfoDetails().station.address;
				// Each comma-separated part of the address starts its own row and is further
				// wrapped to maxWidth; rows are trimmed to drop the space that followed the comma.
				String[] addressStringWithLineBrakes = addressString.split(",");
				for(String s : addressStringWithLineBrakes){
					ArrayList<String> lines = TextHelper.wrapText(s, descriptionPaint, maxWidth);
					for (String l : lines) {
                        int line2 = (int) descriptionPaint.measureText(l.trim());
						top += lineHeight;
						if (c != null) {
							c.drawText(l.trim(), x, top, descriptionPaint);
						}
						lineWidths.add(line2);
					}
				}
			}
		}

		
		// Chooses which vehicles' deep links drive the booking buttons. For providers other than
		// 1002 the first vehicle with a deep link is taken. For 1002 the loop looks for the first
		// linked non-Pedelec vehicle and the first linked Pedelec one, stopping once both are
		// found, so up to two buttons can appear.
		Odv.Vehicle shortestWaytimeForReserve = null;
		Odv.Vehicle shortestWaytimeForForeveloReserve = null;
		if(station.vehicles != null && station.vehicles.size() != 0) {
			for (Odv.Vehicle vehicle : station.vehicles) {
				if (vehicle.deepLink == null)
					continue;

				if (!"1002".equals(vehicleSharingObject.getCoordInfoDetails().providerID)) {
					shortestWaytimeForReserve = vehicle;
					break;
				}

				if (shortestWaytimeForReserve != null && shortestWaytimeForForeveloReserve != null)
					break;

				if (shortestWaytimeForReserve == null && !"Pedelec".equalsIgnoreCase(vehicle.categoryName)) {
					shortestWaytimeForReserve = vehicle;
				} else if (shortestWaytimeForForeveloReserve == null && "Pedelec".equalsIgnoreCase(vehicle.categoryName)) {
					shortestWaytimeForForeveloReserve = vehicle;
				}
			}

			// When only a Pedelec vehicle was found it moves into the main slot so a single button
			// remains. With no linked vehicle at all the first vehicle is used; it has no deep
			// link, so a button then appears only through PROVIDER_URL, and not for provider 1002.
			if (shortestWaytimeForReserve == null) {
				if (shortestWaytimeForForeveloReserve != null) {
					shortestWaytimeForReserve = shortestWaytimeForForeveloReserve;
					shortestWaytimeForForeveloReserve = null;
				} else
					shortestWaytimeForReserve = station.vehicles.get(0);
			}
		}
		
		// Buttons appear when the chosen vehicle has a deep link, or when a PROVIDER_URL attribute
		// exists and the provider is not 1002; the chosen vehicle may then be null, and the tap
		// falls back to PROVIDER_URL.
		if((shortestWaytimeForReserve != null && shortestWaytimeForReserve.deepLink != null) || (vehicleSharingObject.getAttributes().containsKey("PROVIDER_URL") && !"1002".equals(vehicleSharingObject.getCoordInfoDetails().providerID))) {
			
			top += lineHeight;
			if(c != null)
				c.drawLine(x, top, x + width - paddingRight - paddingLeft, top, descriptionPaint);
			top += yOffset;
			
			// Half a line of space above each button; generateButtonForReserve returns the
			// button's bottom edge, which becomes the new top.
			top += lineHeight / 2;
			top = generateButtonForReserve(shortestWaytimeForReserve, c, x, top, lineHeight, lineWidths);
			
			if(shortestWaytimeForForeveloReserve != null){
				top += yOffset + lineHeight / 2;
				top = generateButtonForReserve(shortestWaytimeForForeveloReserve, c, x, top, lineHeight, lineWidths);
			}
		}
		
		// Half a line plus paddingBottom below the last section; in the measuring pass this final
		// top becomes the description height.
		top += lineHeight / 2;
		top += paddingBottom;
		
		// Measuring branch: the widest recorded row plus both paddings can raise determinedWidth,
		// for example rows of 180, 260 and 210 px with paddings of 20 give 300. The drawing pass
		// leaves both determined values untouched.
		if (c == null) {
			int maxLineWidth = 0;
			
			for(Integer i : lineWidths){
				if(i> maxLineWidth){
					maxLineWidth = i;
				}
			}
			
			maxLineWidth += paddingLeft + paddingRight;

			if (maxLineWidth > determinedWidth){
				determinedWidth = maxLineWidth;
			}
			
			if (width > determinedWidth){
				determinedWidth = width;
			}
			
			determinedHeight = top;
			return;
		}
	}

	
	/**
	 * Lays out one filled booking button centred in the content width and registers its rectangle
	 * in clickableItems. It records the button width in lineWidths and returns the button's bottom
	 * edge. bookVehicle may be null; when tapped, its deep link is opened if present, otherwise
	 * the PROVIDER_URL attribute.
	 */
	private int generateButtonForReserve(final Odv.Vehicle bookVehicle, Canvas c, int x, final int top, int lineHeight, ArrayList<Integer> lineWidths ) {
		int tabRightEdgeTop = top;

		Paint tabPaint = new Paint();
		tabPaint.setStyle(Paint.Style.FILL);
		// The fill colour comes from the provider's colour resource when one exists, otherwise
		// red.
		int type = context.getResources().getIdentifier("live_map_vehicle_sharing_" + vehicleSharingObject.getCoordInfoDetails().providerID, "color", context.getPackageName());
		if(type>0)
			tabPaint.setColor(context.getResources().getColor(type));
		else
			tabPaint.setColor(Color.RED);

		String reserveText = context.getResources().getString(R.string.vehicle_sharing_book);
		// Provider 1002 buttons name the vehicle kind: the Pedelec string for a vehicle whose
		// category is "pedelec" in any case, and the bike string for any other. Other providers
		// use the generic book label.
		if(bookVehicle != null && "1002".equals(vehicleSharingObject.getCoordInfoDetails().providerID)){
			if("pedelec".equalsIgnoreCase(bookVehicle.categoryName))
				reserveText = context.getResources().getString(R.string.vehicle_sharing_pedelec);
			else
				reserveText = context.getResources().getString(R.string.vehicle_sharing_book_bike);
		}
		
		// Width is the label width plus 6 × tab, and height is a fixed 110 px. With width 600,
		// paddings of 20 and a 140 px label, the button is 260 px wide and its left edge lands at
		// x + (560 − 260) / 2 = x + 150.
		int tabWidth = (int) (descriptionPaintWhite.measureText(reserveText) + tab * 6);
		int tabHeight = (110);

		int startLeftPoint = x + (width - paddingRight - paddingLeft - tabWidth)/2;
		int rightEdge = startLeftPoint + tabWidth;
		int leftEdge = startLeftPoint;
		tabRightEdgeTop = top + tabHeight;

		RectF tabRect = new RectF(leftEdge, top, rightEdge, tabRightEdgeTop);

		// The anonymous box captures bookVehicle, so each button opens its own vehicle's link even
		// when two are shown.
		clickableItems.add(new BoundingBox(tabRect) {
			public void onClick(Context context) {

				// Switches the app state first, for providers listed in stateIdentifier, then
				// opens the link.
				if(stateIdentifier.containsKey(vehicleSharingObject.getCoordInfoDetails().providerID)){
					SJPStateManager.getInstance().changeToState(stateIdentifier.get(vehicleSharingObject.getCoordInfoDetails().providerID));
				}

				String url = null;
				if(bookVehicle != null && bookVehicle.deepLink != null)
					url = bookVehicle.deepLink;
				else
					url = vehicleSharingObject.getAttributes().get("PROVIDER_URL");
				
				// ACTION_VIEW lets whichever installed app handles the link open it; only
				// ActivityNotFoundException leads to the fallback dialog here.
				Intent viewSharingProviderApp = new Intent(Intent.ACTION_VIEW);
				viewSharingProviderApp.setData(Uri.parse(url));
				
				try {
					context.startActivity(viewSharingProviderApp);
				} catch (ActivityNotFoundException e) {
					// no app can open the link: offer the store page or the provider's website
					if(vehicleSharingObject.getAttributes().containsKey("PROVIDER_URL") && vehicleSharingObject.getAttributes().containsKey("PROVIDER_APP")){

						// Without both PROVIDER_URL and PROVIDER_APP no dialog is built and the
						// failed tap has no visible effect.
						AlertDialog alertDialog = new AlertDialog.Builder(context)
								.setMessage(context.getResources().getString(R.string.vehicle_sharing_tooltip_app_not_installed))
								.setPositiveButton(context.getResources().getString(R.string.vehicle_sharing_tooltip_open_app_in_store), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String url = vehicleSharingObject.getAttributes().get("PROVIDER_APP");
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(url));
										// Failures opening the store page or the website are
										// swallowed, and the dialog is dismissed either way.
										try {
											context.startActivity(i);
										}
										catch(Exception e) {
										}
										dialog.dismiss();
									}
								})
								.setNegativeButton(context.getResources().getString(R.string.vehicle_sharing_tooltip_open_provider_url), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String url = vehicleSharingObject.getAttributes().get("PROVIDER_URL");
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(url));
										try {
											context.startActivity(i);
										}
										catch(Exception e) {
										}
										dialog.dismiss();
									}
								}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
				   		  		})
								.create();
						alertDialog.show();

					}
				}
			}
		});
		
		if (c != null) {
			c.drawRect(tabRect, tabPaint);
		}

		// The label is centred on the same content width as the button; its baseline sits (110 −
		// lineHeight / 2) / 2 above the button bottom, for example 45 px for a 40 px line height.
		int textLeft = x + (int)((width - paddingRight - paddingLeft - descriptionPaintWhite.measureText(reserveText))/2);
		int textBottom = tabRightEdgeTop - ((tabHeight -  lineHeight / 2) / 2);

		if (c != null) {
			c.drawText(reserveText, textLeft, textBottom , descriptionPaintWhite);
		}
		// The button width counts as a row, so the measured tooltip is at least as wide as the
		// button plus padding.
		lineWidths.add(tabWidth);
		return tabRightEdgeTop;
	}
	
	/**
	 * Lays out one free-floating vehicle: an optional state section with fuel level and interior
	 * state, an optional address section, then a single booking button. It uses the same
	 * running-top scheme and measuring branch as the station layout.
	 */
	private void drawDescriptionFloatingVehicle(Canvas c, int x, int top) {
		top -= 30;
		ArrayList<Integer> lineWidths = new ArrayList<Integer>();
		int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

		// A fuelLevel of -1 means no fuel row; the section appears when there is a fuel level or
		// an interior state.
		if(vehicleSharingObject.getCoordInfoDetails().vehicle.fuelLevel != -1 || vehicleSharingObject.getCoordInfoDetails().vehicle.interiorState != null) {
			top += lineHeight;
			if(c != null)
				c.drawLine(x, top, x + width - paddingRight - paddingLeft, top, descriptionPaint);
			// The first baseline is advanced together with the gap, so in this layout rows advance
			// top after they are drawn rather than before.
			top += yOffset + lineHeight;
			
			if(vehicleSharingObject.getCoordInfoDetails().vehicle.fuelLevel != -1){
				String fuel = context.getResources().getString(R.string.vehicle_fuel_Level);
				String fuel2 = vehicleSharingObject.getCoordInfoDetails().vehicle.fuelLevel + "%";
				// The measured width joins label and value with one space instead of the tab gap
				// used elsewhere; a level of 80 is shown as "80%" right-aligned.
				int line = (int) descriptionPaint.measureText(fuel + " "  + fuel2);
				if (c != null) {
					c.drawText(fuel, x, top, descriptionPaint);
					c.drawText(fuel2, x + width - paddingRight - paddingLeft - descriptionPaint.measureText(fuel2), top, descriptionPaint);
				}
				lineWidths.add(line);
				top += lineHeight;
				
			}

			if (vehicleSharingObject.getCoordInfoDetails().vehicle.interiorState != null) {

				// The interior state is upper-cased and translated before display; top is not
				// advanced after this row.
				String state = I18n.getVehicleState(vehicleSharingObject.getCoordInfoDetails().vehicle.interiorState.toUpperCase());
                int line = (int) (descriptionPaint.measureText(context.getResources().getString(R.string.vehicle_interior_state)) + tab + descriptionPaint.measureText(state));
				if(c != null){
					c.drawText(context.getResources().getString(R.string.vehicle_interior_state), x, top, descriptionPaint);
					c.drawText(state, x + width - paddingRight - (int) descriptionPaint.measureText(state) - paddingLeft, top, descriptionPaint);
				}
				lineWidths.add(line);
			}
		}
		
		if (vehicleSharingObject.getCoordInfoDetails().vehicle.address != null) {
			top += lineHeight;
			if(c != null)
				c.drawLine(x, top, x + width - paddingRight - paddingLeft, top, descriptionPaint);
			top += yOffset + lineHeight;
			
			int line = (int) descriptionPaintBold.measureText(context.getResources().getString(R.string.vehicle_sharing_tooltip_location));
			if (c != null) {
				c.drawText(context.getResources().getString(R.string.vehicle_sharing_tooltip_location), x, top, descriptionPaintBold);
			}
			lineWidths.add(line);
			
			String addressString = vehicleSharingObject.getCoordInfoDetails().vehicle.address;
			String[] addressStringWithLineBrakes = addressString.split(",");
			for (String s : addressStringWithLineBrakes) {
				ArrayList<String> lines = TextHelper.wrapText(s, descriptionPaint, maxWidth);
				for (String l : lines) {
					int line2 = (int) descriptionPaint.measureText(l.trim());
					top += lineHeight;
					if (c != null) {
						c.drawText(l.trim(), x, top, descriptionPaint);
					}
					lineWidths.add(line2);
				}
			}

			// A trailing line leaves room below the address before the button separator.
			top += lineHeight;
		}
		
		// The button shows when the vehicle has a deep link or a PROVIDER_URL attribute exists.
		// Unlike stations, there is no provider exception and the label is the generic book
		// string.
		if(vehicleSharingObject.getCoordInfoDetails().vehicle.deepLink != null || vehicleSharingObject.getAttributes().containsKey("PROVIDER_URL")) {
			// The extra line is added only when the interior row was drawn last without advancing
			// top, so the separator does not cross that text.
			if (vehicleSharingObject.getCoordInfoDetails().vehicle.address == null && vehicleSharingObject.getCoordInfoDetails().vehicle.interiorState != null)
				top += lineHeight;
			
			if(c != null)
				c.drawLine(x, top, x + width - paddingRight - paddingLeft, top, descriptionPaint);
			top += yOffset;
			
			top += lineHeight / 2;
			
			// Button geometry, colour and text placement match generateButtonForReserve.
			int tabRightEdgeTop = top;
			Paint tabPaint = new Paint();
			tabPaint.setStyle(Paint.Style.FILL);
			int type = context.getResources().getIdentifier("live_map_vehicle_sharing_" + vehicleSharingObject.getCoordInfoDetails().providerID, "color", context.getPackageName());
			if(type>0)
				tabPaint.setColor(context.getResources().getColor(type));
			else
				tabPaint.setColor(Color.RED);

			int tabWidth = (int) (descriptionPaintWhite.measureText(context.getResources().getString(R.string.vehicle_sharing_book)) + tab * 6);
			int tabHeight = (110);
			int startLeftPoint = x + (width - paddingRight - paddingLeft - tabWidth)/2;
			int rightEdge = startLeftPoint + tabWidth;
			int leftEdge = startLeftPoint;
			tabRightEdgeTop = top + tabHeight;
			RectF tabRect = new RectF(leftEdge, top, rightEdge, tabRightEdgeTop);

			clickableItems.add(new BoundingBox(tabRect) {
				public void onClick(Context context) {
					if(stateIdentifier.containsKey(vehicleSharingObject.getCoordInfoDetails().providerID)){
						SJPStateManager.getInstance().changeToState(stateIdentifier.get(vehicleSharingObject.getCoordInfoDetails().providerID));
					}

					// The vehicle's deep link is preferred, with PROVIDER_URL as fallback; here
					// any exception from startActivity leads to the store-or-website dialog.
					String url = vehicleSharingObject.getCoordInfoDetails().vehicle.deepLink;
					
					if(url == null){
						url = vehicleSharingObject.getAttributes().get("PROVIDER_URL");
					}
					
					Intent viewSharingProviderApp = new Intent(Intent.ACTION_VIEW);
					viewSharingProviderApp.setData(Uri.parse(url));
					
					try {
						context.startActivity(viewSharingProviderApp);
					} catch (Exception e) {
						// no app can open the link: offer the store page or the provider's website
						if(vehicleSharingObject.getAttributes().containsKey("PROVIDER_URL") && vehicleSharingObject.getAttributes().containsKey("PROVIDER_APP")){
							AlertDialog alertDialog = new AlertDialog.Builder(context)
									.setMessage(context.getResources().getString(R.string.vehicle_sharing_tooltip_app_not_installed))
									.setPositiveButton(context.getResources().getString(R.string.vehicle_sharing_tooltip_open_app_in_store), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											String url = vehicleSharingObject.getAttributes().get("PROVIDER_APP");
											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setData(Uri.parse(url));
											try {
												context.startActivity(i);
											}
											catch(Exception e) {
											}
											dialog.dismiss();
										}
									})
									.setNegativeButton(context.getResources().getString(R.string.vehicle_sharing_tooltip_open_provider_url), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											String url = vehicleSharingObject.getAttributes().get("PROVIDER_URL");
											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setData(Uri.parse(url));
											try {
												context.startActivity(i);
											}
											catch(Exception e) {
											}
											dialog.dismiss();
										}
									}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									})
									.create();
							alertDialog.show();
						}
					}
				}
			});

			if (c != null) {
				c.drawRect(tabRect, tabPaint);
			}

			int textLeft = x + (int)((width - paddingRight - paddingLeft - descriptionPaintWhite.measureText(context.getResources().getString(R.string.vehicle_sharing_book)))/2);
			int textBottom = tabRightEdgeTop - ((tabHeight -  lineHeight / 2) / 2);

			if (c != null) {
				c.drawText(context.getResources().getString(R.string.vehicle_sharing_book), textLeft, textBottom , descriptionPaintWhite);
			}

			lineWidths.add(tabWidth);
		}
		
		// Same measuring rule as the station layout: widest row plus paddings, at least the
		// current width, and the final top as height.
		top += lineHeight / 2;
		top += paddingBottom;
		
		if (c == null) {
			int maxLineWidth = 0;
			
			for(int i : lineWidths){
				if(i> maxLineWidth){
					maxLineWidth = i;
				}
			}
			
			maxLineWidth += paddingLeft + paddingRight;

			if (maxLineWidth > determinedWidth){
				determinedWidth = maxLineWidth;
			}
			
			if (width > determinedWidth){
				determinedWidth = width;
			}
			
			determinedHeight = top;
			return;
		}
	}
	
	@Override
	protected int drawHeader(Canvas c, int left, int top) {
		top = top + 15;
		
		int padding = 10;
		// The first line's step is ascent minus half the descent: with ascent −30 and descent 8
		// that is 26 px.
		int headerLineHeight = (int) (-headerPaint.ascent() - headerPaint
				.descent() / 2);
		int ICONS_SIZE = -1;
		int textLeft = left;
		if (stopIcon != null) {
            ICONS_SIZE = (int) (-headerPaint.ascent() * 1.5);
            if (stopIcon.getWidth() != ICONS_SIZE)
                stopIcon = Bitmap
                        .createScaledBitmap(stopIcon, ICONS_SIZE, ICONS_SIZE, false);
            // Text starts 1.3 icon widths right of left, for example 58 px for a 45 px icon.
            textLeft += (int) (stopIcon.getWidth() * 1.3);
        }

        // header lines are drawn right of the icon
        int textTop = top;
        if (headerLines != null && headerLines.size() != 0) {
			// Centres the first line against the icon: with a 45 px icon and a 26 px step the text
			// block moves down 9 px.
			if (stopIcon != null)
				textTop += (stopIcon.getHeight() - headerLineHeight) / 2;
			for (int i = 0; i < headerLines.size(); i++) {
				headerPaint.getTextBounds(headerLines.get(i), 0,
						headerLines.get(i).length(), textBounds);
				// The first line steps by headerLineHeight; later lines step by their measured
				// text bounds plus 10 px, so spacing follows each line's own glyphs.
				if (i == 0)
					textTop += headerLineHeight;
				else
					textTop += textBounds.height() + padding;
				c.drawText(headerLines.get(i), textLeft, textTop, headerPaint);
			}
		}

        if (stopIcon != null) {
            // The icon top is centred on the text block: with top 15, a final textTop of 75 and a
            // 45 px icon, diff = 75 − (60 + 45) / 2 = 23.
            int diff = textTop - (textTop - top + ICONS_SIZE) / 2;
            c.drawBitmap(stopIcon, left, diff, headerPaint);
        }

        // The info icon sits 1.5 of its widths plus 10 px in from the right edge, at the header
        // top.
        if (infoIcon != null)
            c.drawBitmap(infoIcon, left + width
                    - (int) (infoIcon.getWidth() * 1.5) - padding, top,
                    headerPaint);

        return textTop + 15;
	}
	
	@Override
	protected void initPaint() {
		super.initPaint();

		headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		headerPaint.setColor(Color.parseColor("#4B4B4B"));
		setFontColorDescription(Color.parseColor("#4D4D4D"));
		
		descriptionPaintBold = new Paint();
		descriptionPaintBold.setTextSize( getFontSizeDescription());
		descriptionPaintBold.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));;
		descriptionPaintBold.setColor(Color.parseColor("#4B4B4B"));
		
		descriptionPaintColored = new Paint();
		descriptionPaintColored.setAntiAlias(true);
		descriptionPaintColored.setColor(Color.RED);
		descriptionPaintColored.setTextSize(getFontSizeDescription());

		descriptionPaintWhite = new Paint();
		descriptionPaintWhite.setAntiAlias(true);
		descriptionPaintWhite.setColor(Color.WHITE);
		descriptionPaintWhite.setTextSize(getFontSizeDescription());
	}
	
	@Override
	public boolean onClicked(int x, int y) {
		for (BoundingBox r : clickableItems) {
			if (r.rectF.contains(x, y)) {
				r.onClick(context);
				if (listener != null)
					listener.onTooltipClicked(this);
				return false;
			}
		}
		return super.onClicked(x, y);
	}
	
	/**
	 * A tappable rectangle with a no-op action; each booking button overrides onClick in an
	 * anonymous subclass.
	 */
	private class BoundingBox {
		public RectF rectF;

		public BoundingBox(RectF rectF) {
			this.rectF = rectF;
		}

		public void onClick(Context context) {
		}
	}
	
	@Override
	public void setTarget(int x, int y) {
		int headerLineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint
		.descent());
		
		if(getOdv() != null && getOdv().getIcon() != null) {
			targetY  = (int) (y - (headerLineHeight * 1.5));
		}

		this.targetX = x;
	}
	
	@Override
	public void setHeader(String header) {
		this.header = header;

		String second = null;

		if (vehicleSharingObject.getCoordInfoDetails() != null
				&& AppConfig.getInstance().ModeSharing != null
				&& AppConfig.getInstance().ModeSharing
						.containsKey(vehicleSharingObject
								.getCoordInfoDetails().providerID)) {
			second = AppConfig.getInstance().ModeSharing
					.get(vehicleSharingObject.getCoordInfoDetails().providerID).getKey();
		}

		if (header == null && second == null) {
			headerLines = null;
		} else {
			headerLines = new ArrayList<String>();
			// set dimensions of header icon
			if (stopIcon != null) {
				// Scales the icon first so its final width is known before the text is wrapped.
				int ICONS_SIZE = (int) (-headerPaint.ascent() * 1.5);
				if (stopIcon.getWidth() != ICONS_SIZE) {
					stopIcon = Bitmap.createScaledBitmap(stopIcon, ICONS_SIZE,
							ICONS_SIZE, false);
				}

				if (second != null) {
					headerLines.addAll(TextHelper.wrapText(second,
							headerPaint, maxWidth
									- (stopIcon != null ? stopIcon.getWidth()
											+ tab : 0)));
				}
				if (header != null) {
					headerLines.addAll(TextHelper.wrapText(header,
							headerPaint, maxWidth
									- (stopIcon != null ? stopIcon.getWidth()
											+ tab : 0)));
				}
			} else {
				// In this branch stopIcon is null, so the full maxWidth is used for wrapping.
				if (second != null) {
					headerLines.addAll(TextHelper.wrapText(second,
							headerPaint, maxWidth
									- (stopIcon != null ? stopIcon.getWidth()
											+ tab : 0)));
				}
				if (header != null) {
					headerLines.addAll(TextHelper.wrapText(header,
							headerPaint, maxWidth
									- (stopIcon != null ? stopIcon.getWidth()
											+ tab : 0)));
				}
			}
		}

		determineRequiredDimensions();
	}	
	
}
