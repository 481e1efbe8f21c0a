/*
 * Draws and measures the tooltip for a parking object on the map, and loads that object's details
 * in the background. The constructor and requestParkObjects start a ParkObjectRequest, and
 * onResponseReceived marks it finished and calls refresh. drawDescription runs in two modes: with
 * a null canvas it only measures and stores determinedWidth and determinedHeight, and with a real
 * canvas it draws the same layout. Each pass also rebuilds the list of clickable link areas, which
 * onClicked later hit-tests against touch coordinates. drawHeader picks a parking icon from the
 * current occupancy and lays out the header lines beside it.
 */
package com.ixvatro.stuttgartjourneyplanner.map.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.map.tooltip.ParkingObjectTooltip;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.parking.ParkObjectRequest;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.PdfViewerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adds several things to the base parking tooltip: a fixed set of detail sections (places,
 * occupancy, charge times, fees, links), a bold paint for values, and tap areas for the two link
 * rows. The layout depends on the attribute map of parkingObject, so the same object always gives
 * the same set of rows.
 */
public class SJPParkingObjectTooltip extends ParkingObjectTooltip {

    /**
     * Horizontal gap in pixels that is added after a label before its value, both in the
     * place-count width sums and in the width of the fee label column.
     */
    protected int tab = 20;
    /**
     * Vertical spacing in pixels that is added above and below each separator line between
     * description sections.
     */
    protected int yOffset = 15;
    /**
     * Bold paint for values and section titles; it uses the same text size as descriptionPaint, so
     * the two can share one row height.
     */
    public Paint descriptionPaintBold;

    /**
     * Tap areas for the link rows from the latest drawDescription pass; the list is cleared at the
     * start of every pass, so it only ever holds the links of the current layout.
     */
    private List<BoundingBox> items = new ArrayList<BoundingBox>();
    /**
     * Set by onResponseReceived; it decides whether the "please wait" row is shown when the object
     * has none of the displayable attributes yet.
     */
    private boolean requestFinished = false;

    /**
     * The icon of the parking object becomes the first header icon; drawHeader may swap it for an
     * occupancy icon when realtime data is present.
     */
    public SJPParkingObjectTooltip(Context context, Odv parkingObject, int listPosition) {
        super(context, parkingObject, listPosition);
        setStopIcon(parkingObject.getIcon());
    }

    /**
     * Builds the bold paint after the base paints exist, because it copies the description font
     * size, and it switches the header paint to bold as well. All three paints get fixed colours
     * here, and the colour given to setFontColorDescription is the one that drawDescription
     * restores after drawing link rows.
     */
    @Override
    protected void initPaint(){
        super.initPaint();
        descriptionPaintBold = new Paint();
        descriptionPaintBold.setTextSize(getFontSizeDescription());
        Typeface boldTypeFace = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        descriptionPaintBold.setTypeface(boldTypeFace);
        descriptionPaintBold.setColor(Color.parseColor("#4B4B4B"));
        headerPaint.setTypeface(boldTypeFace);
        headerPaint.setColor(Color.parseColor("#4B4B4B"));
        setFontColorDescription(Color.parseColor("#4D4D4D"));
    }

    /**
     * Asks for every detail group of the parking object (static info, fares, business hours,
     * profiles and realtime) by setting each flag to "1". The tooltip passes itself into the
     * request, and onResponseReceived then marks the load as finished.
     */
    @Override
    protected void requestParkObjects(){

        ParkObjectRequest request = new ParkObjectRequest(getParkingObject(), this);
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("parkObjInfo", "1");
        params.put("parkObjInfoStatic", "1");
        params.put("parkObjInfoFares", "1");
        params.put("parkObjInfoBusinessHours", "1");
        params.put("parkObjInfoProfiles", "1");
        params.put("parkObjInfoRealtime", "1");
        // Coordinates come back in the format named by the object's map name, and coordinate lists
        // come back as strings.
        params.put("coordOutputFormat", getParkingObject().getMapName());
        params.put("coordListOutputFormat", "STRING");
        request.setAdditionalParameters(params);
        request.setDoNotOverrideCoords(true);
        request.start();
    }

    /**
     * Lays out the description block from top downwards. When canvas is null, nothing is drawn and
     * the method records the widest row and the final y as the tooltip size. When canvas is
     * non-null, it draws the same rows and returns before changing the size. Because both passes
     * walk the same code, a new row has to be added to both the y advance and xEndPositions, or
     * drawing and measuring will disagree.
     */
    protected void drawDescription(Canvas canvas, int left, int top) {

        // Link areas are rebuilt on every pass, so the boxes always match the positions of the
        // latest layout.
        items.clear();
        try {

            // Starts 30 pixels above top, so the first section's y += lastRowHeight puts the first
            // baseline close to the header.
            int y = top - 30;
            List<Integer> xEndPositions = new ArrayList<Integer>();
            // Line height is ascent plus descent of the description paint; every row, wrapped line
            // and half-row gap below is a multiple of it.
            int lastRowHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
            int xEndPosition=0;

            // Any one of these attributes means there is content to show; uid only counts when it
            // is non-empty. If none is present, the object is still loading or has no details, and
            // the else branch can show a waiting text.
            if (parkingObject.getAttributes().containsKey("NumberOfCarParkingPlaces")
                    || parkingObject.getAttributes().containsKey("occupancy")
                    || parkingObject.getAttributes().containsKey("chargeTimes")
                    || parkingObject.getAttributes().containsKey("cy")
                    || parkingObject.getAttributes().containsKey("cd")
                    || parkingObject.getAttributes().containsKey("cw")
                    || parkingObject.getAttributes().containsKey("cm")
                    || parkingObject.getAttributes().containsKey("chy")
                    || parkingObject.getAttributes().containsKey("stopPdf")
                    || ( parkingObject.getAttributes().containsKey("uid") && !"".equals(parkingObject.getAttributes().get("uid")))){
                // One row of space before the first section, which keeps the first baseline below
                // the starting point.
                y += lastRowHeight;
                // The place-count section needs the total number of places; without it, the
                // free-place and disabled-access rows are skipped entirely.
                if(parkingObject.getAttributes().containsKey("NumberOfCarParkingPlaces")){

                    //Darstellung der Stellplätze und freien Plätze
                    if (canvas != null) {
                        canvas.drawLine(left, y, left + (width- paddingLeft-paddingRight), y, descriptionPaint);
                    }
                    y += yOffset;
                    y += lastRowHeight;

                    String freePlacesString = "";

                    // The free count comes from PARKING_RT_FREE first. Only when that is missing
                    // and RealtimeAvailable is "1" does it fall back to the realtime info of the
                    // coordinate details. An empty result means that only the total is shown.
                    if(parkingObject.getAttributes().containsKey("PARKING_RT_FREE")){
                        freePlacesString = parkingObject.getAttributes().get("PARKING_RT_FREE");
                    }else if(parkingObject.getAttributes().containsKey("RealtimeAvailable")
                            && "1".equals(parkingObject.getAttributes().get("RealtimeAvailable"))){
                        freePlacesString = "" + parkingObject.getCoordInfoDetails().realTimeInfo.freePlaces;
                    }
                    String numberOfPlaces = parkingObject.getAttributes().get("NumberOfCarParkingPlaces");

                    // The measured width is label plus tab plus bold value plus the "of N" suffix;
                    // it only feeds the width calculation, while the drawn values are
                    // right-aligned.
                    if(!"".equals(freePlacesString)){

                        int textLengthFree = (int) (descriptionPaint.measureText(context.getResources().getString(R.string.parking_free_places) + tab)
                                + descriptionPaintBold.measureText(freePlacesString + " ")
                                + descriptionPaint.measureText(context.getResources().getString(R.string.parking_of) + " " + numberOfPlaces));

                        if (canvas != null) {
                            canvas.drawText(context.getResources().getString(R.string.parking_free_places), left, y, descriptionPaint);
                            // Right-aligns the value: x = left + width - paddingRight -
                            // paddingLeft - measured text. For example, with left 10, width 300,
                            // paddings 10 each and "45 of 200" measuring 80, the text starts at x
                            // = 210, so the "of" part ends flush at the same right edge.
                            canvas.drawText(freePlacesString, (this.width + left) - paddingRight - (int) descriptionPaint.measureText(freePlacesString + " " + context.getResources().getString(R.string.parking_of) + " " + numberOfPlaces) - this.paddingLeft, y, descriptionPaintBold);
                            canvas.drawText(context.getResources().getString(R.string.parking_of) + " " + numberOfPlaces, (this.width + left) - paddingRight - (int) descriptionPaint.measureText(context.getResources().getString(R.string.parking_of) + " " + numberOfPlaces) - this.paddingLeft, y, descriptionPaint);
                        }

                        xEndPositions.add(textLengthFree);
                    }else{
                        //Oder nur Anzahl der Stellplätze
                        int textLength = (int) (descriptionPaint.measureText(context.getResources().getString(R.string.parking_places)) + tab
                                + descriptionPaint.measureText(numberOfPlaces));

                        // Total-only row: the label sits at left and the bold count is
                        // right-aligned in the same way as the free-place row.
                        if (canvas != null) {
                            canvas.drawText(context.getResources().getString(R.string.parking_places), left, y, descriptionPaint);
                            canvas.drawText(numberOfPlaces, (this.width + left) - paddingRight - (int) descriptionPaint.measureText(numberOfPlaces) - this.paddingLeft, y, descriptionPaintBold);
                        }

                        xEndPositions.add(textLength);
                    }

                    //Behindertenparkplätze
                    y += lastRowHeight;
                    // The disabled-access row advances y only when it is drawn; the y +=
                    // lastRowHeight just before it is applied in either case.
                    if (parkingObject.getAttributes().containsKey("free_places_dp")) {
                        int textLengthFree = (int) (descriptionPaint.measureText(context.getResources().getString(R.string.parking_free_places_with_disability_access))
                                + descriptionPaintBold.measureText(parkingObject.getAttributes().get("free_places_dp")));

                        if (canvas != null) {
                            canvas.drawText(context.getResources().getString(R.string.parking_free_places_with_disability_access), left, y, descriptionPaint);
                            canvas.drawText(parkingObject.getAttributes().get("free_places_dp"), (this.width + left) - paddingRight - (int) descriptionPaintBold.measureText(parkingObject.getAttributes().get("free_places_dp")) - this.paddingLeft, y, descriptionPaintBold);
                        }
                        xEndPositions.add(textLengthFree);
                        y += lastRowHeight;
                    }

                }

                //Gebühren
                if ((parkingObject.getAttributes().containsKey("chargeTimes")
                        || parkingObject.getAttributes().containsKey("cd")
                        || parkingObject.getAttributes().containsKey("cw")
                        || parkingObject.getAttributes().containsKey("cm")
                        || parkingObject.getAttributes().containsKey("chy")
                        || parkingObject.getAttributes().containsKey("cy"))){

                        // Fee-related attributes get a separator line, drawn half a row above the
                        // current y with yOffset of space on each side, even if only charge times
                        // and no fee values exist.
                        y += yOffset;
                        if (canvas != null) {
                            canvas.drawLine(left, y - lastRowHeight / 2, left + this.width- paddingRight*2, y - lastRowHeight / 2, descriptionPaint);
                        }
                        y += yOffset;
                        y += lastRowHeight / 2;
                }

                //Belegung
                if (parkingObject.getAttributes().containsKey("occupancy")) {
                    // Occupancy uses two rows: a bold title and the raw attribute value followed
                    // by " %", then an extra half row of spacing.
                    int occTextLength = (int) descriptionPaintBold.measureText(context.getResources().getString(R.string.parking_occupancy));

                    if (canvas != null) {
                        canvas.drawText(context.getResources().getString(R.string.parking_occupancy), left, y, descriptionPaintBold);
                    }
                    xEndPositions.add(occTextLength);

                    y += lastRowHeight;
                    int valueTextLength = (int)descriptionPaint.measureText(parkingObject.getAttributes().get("occupancy") + " %");
                    if (canvas != null) {
                        canvas.drawText(parkingObject.getAttributes().get("occupancy") + " %", left, y, descriptionPaint);
                    }
                    xEndPositions.add(valueTextLength);

                    y += lastRowHeight;
                    y += lastRowHeight / 2;
                }

                //Gebührenrelevante Uhrzeiten
                if (parkingObject.getAttributes().containsKey("chargeTimes")) {
                    // Charge times get a bold title, and then the text is either drawn on one row
                    // or wrapped to the width that is left inside the padding.
                    int chrTimeTitleTextLength = (int) descriptionPaintBold.measureText(context.getResources().getString(R.string.parking_chargeable_hours_title));

                    if (canvas != null) {
                        canvas.drawText(context.getResources().getString(R.string.parking_chargeable_hours_title), left, y, descriptionPaintBold);
                    }
                    xEndPositions.add(chrTimeTitleTextLength);

                    y += lastRowHeight;
                    int chrTimeTextLength = (int)descriptionPaint.measureText(parkingObject.getAttributes().get("chargeTimes"));

                    // The wrap check uses maxWidth, not the current width, so the tooltip can grow
                    // up to maxWidth before text is broken into rows.
                    if(chrTimeTextLength > maxWidth - paddingLeft - paddingRight){

                        List<String> textRows = TextHelper.wrapText(parkingObject.getAttributes().get("chargeTimes"), descriptionPaint, maxWidth - paddingLeft - paddingRight);

                        // The widest row is picked by character count, not by pixel width, and its
                        // bold measurement becomes this section's width entry.
                        String longest = textRows.get(0);
                        for(String str : textRows) {
                            if(str.length() > longest.length())
                                longest = str;
                        }

                        for(String str : textRows)
                        {
                            if (canvas != null) {
                                canvas.drawText(str, left, y, descriptionPaint);
                            }
                            y += lastRowHeight;
                        }

                        // Undoes the last per-row advance, because the shared y += lastRowHeight
                        // after this if/else would otherwise add one row too many after wrapped
                        // text.
                        y -= lastRowHeight;
                        chrTimeTextLength = (int)descriptionPaintBold.measureText(longest);
                        xEndPositions.add(chrTimeTextLength);
                    }else{

                        if (canvas != null) {
                            canvas.drawText(parkingObject.getAttributes().get("chargeTimes"), left, y, descriptionPaint);
                        }

                        xEndPositions.add(chrTimeTextLength);
                    }


                    y += lastRowHeight;
                    y += lastRowHeight / 2;
                }

                //Parkgebühren
                if (parkingObject.getAttributes().containsKey("cd") || parkingObject.getAttributes().containsKey("cw")
                        || parkingObject.getAttributes().containsKey("cm") || parkingObject.getAttributes().containsKey("chy") || parkingObject.getAttributes().containsKey("cy")) {

                    // Fee values form a second column whose x offset is the widest fee label plus
                    // tab, counting only the labels whose attribute is present. For example, if
                    // only "cd" and "cm" exist and their labels measure 40 and 60 with tab 20,
                    // every fee value starts at left + 80.
                    float longestTextColumn1 = 0;
                    if(descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_day)) + tab > longestTextColumn1
                            && parkingObject.getAttributes().containsKey("cd")){
                        longestTextColumn1 = descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_day)) + tab;
                    }
                    if(descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_week)) + tab > longestTextColumn1
                            && parkingObject.getAttributes().containsKey("cw")){
                        longestTextColumn1 = descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_week)) + tab;
                    }
                    if(descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_month)) + tab > longestTextColumn1
                            && parkingObject.getAttributes().containsKey("cm")){
                        longestTextColumn1= descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_month)) + tab;
                    }
                    if(descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_halfyear)) + tab > longestTextColumn1
                            && parkingObject.getAttributes().containsKey("chy")){
                        longestTextColumn1 = descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_halfyear)) + tab;
                    }
                    if(descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_year)) + tab > longestTextColumn1
                            && parkingObject.getAttributes().containsKey("cy")){
                        longestTextColumn1 = descriptionPaint.measureText(context.getResources().getString(R.string.parking_fees_year)) + tab;
                    }

                    // A bold fees title comes first, and then one row per present fee attribute in
                    // the fixed order cd, cw, cm, chy, cy, each paired with its day, week, month,
                    // half-year or year label.
                    int feeTitleLength = (int) descriptionPaintBold.measureText(context.getResources().getString(R.string.parking_fees));
                    if (canvas != null) {
                        canvas.drawText(context.getResources().getString(R.string.parking_fees), left, y, descriptionPaintBold);
                    }
                    xEndPositions.add(feeTitleLength);

                    y += lastRowHeight;
                    if (parkingObject.getAttributes().containsKey("cd")) {
                        // The HTML entity "&euro;" in the attribute value is turned into the euro
                        // sign before it is measured, so the widths match the drawn text.
                        String text = parkingObject.getAttribute("cd").replace("&euro;", "€");
                        int totalTextLength = (int) (descriptionPaintBold.measureText(text) + longestTextColumn1);
                        // When label column plus value would be wider than maxWidth minus padding,
                        // the value is wrapped to the width that remains to the right of the label
                        // column.
                        if (totalTextLength > maxWidth - paddingLeft - paddingRight) {

                            List<String> textRows = TextHelper.wrapText(text, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - longestTextColumn1));

                            String longest = textRows.get(0);
                            for(String str : textRows) {
                                if(str.length() > longest.length())
                                    longest = str;
                            }

                            for (String str : textRows) {
                                if (canvas != null) {
                                    // The label is drawn only beside the first wrapped row; the
                                    // other rows carry just the continued value in the value
                                    // column.
                                    if(textRows.indexOf(str) == 0){
                                        canvas.drawText(context.getResources().getString(R.string.parking_fees_day), left, y, descriptionPaint);
                                    }
                                    canvas.drawText(str, left + longestTextColumn1, y, descriptionPaintBold);
                                }
                                y += lastRowHeight;
                            }
                            // The width entry for a wrapped fee is its row with the most
                            // characters plus the label column width.
                            totalTextLength = (int) (descriptionPaintBold.measureText(longest) + longestTextColumn1);
                            xEndPositions.add(totalTextLength);
                        } else {
                            if (canvas != null) {
                                canvas.drawText(context.getResources().getString(R.string.parking_fees_day), left, y, descriptionPaint);
                                canvas.drawText(text, left + longestTextColumn1, y, descriptionPaintBold);
                            }

                            xEndPositions.add(totalTextLength);
                            y += lastRowHeight;
                        }
                    }
                    // The weekly, monthly, half-year and yearly fee rows below repeat the daily
                    // pattern exactly, so any change in layout has to be made in all five blocks.
                    if (parkingObject.getAttributes().containsKey("cw")) {
                        String text = parkingObject.getAttribute("cw").replace("&euro;", "€");
                        int totalTextLength = (int) (descriptionPaintBold.measureText(text) + longestTextColumn1);
                        if (totalTextLength > maxWidth - paddingLeft - paddingRight) {
                            List<String> textRows = TextHelper.wrapText(text, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - longestTextColumn1));

                            String longest = textRows.get(0);
                            for(String str : textRows) {
                                if(str.length() > longest.length())
                                    longest = str;
                            }

                            for (String str : textRows) {
                                if (canvas != null) {
                                    if(textRows.indexOf(str) == 0){
                                        canvas.drawText(context.getResources().getString(R.string.parking_fees_week), left, y, descriptionPaint);
                                    }
                                    canvas.drawText(str, left + longestTextColumn1, y, descriptionPaintBold);
                                }
                                y += lastRowHeight;
                            }
                            totalTextLength = (int) (descriptionPaintBold.measureText(longest) + longestTextColumn1);
                            xEndPositions.add(totalTextLength);
                        } else {
                            if (canvas != null) {
                                canvas.drawText(context.getResources().getString(R.string.parking_fees_week), left, y, descriptionPaint);
                                canvas.drawText(text, left + longestTextColumn1, y, descriptionPaintBold);
                            }

                            xEndPositions.add(totalTextLength);
                            y += lastRowHeight;
                        }
                    }
                    if (parkingObject.getAttributes().containsKey("cm")) {
                        String text = parkingObject.getAttribute("cm").replace("&euro;", "€");
                        int totalTextLength = (int) (descriptionPaintBold.measureText(text) + longestTextColumn1);
                        if (totalTextLength > maxWidth - paddingLeft - paddingRight) {

                            List<String> textRows = TextHelper.wrapText(text, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - longestTextColumn1));

                            String longest = textRows.get(0);
                            for(String str : textRows) {
                                if(str.length() > longest.length())
                                    longest = str;
                            }

                            for (String str : textRows) {
                                if (canvas != null) {
                                    if(textRows.indexOf(str) == 0){
                                        canvas.drawText(context.getResources().getString(R.string.parking_fees_month), left, y, descriptionPaint);
                                    }
                                    canvas.drawText(str, left + longestTextColumn1, y, descriptionPaintBold);
                                }
                                y += lastRowHeight;
                            }
                            totalTextLength = (int) (descriptionPaintBold.measureText(longest) + longestTextColumn1);
                            xEndPositions.add(totalTextLength);
                        } else {
                            if (canvas != null) {
                                canvas.drawText(context.getResources().getString(R.string.parking_fees_month), left, y, descriptionPaint);
                                canvas.drawText(text, left + longestTextColumn1, y, descriptionPaintBold);
                            }

                            xEndPositions.add(totalTextLength);
                            y += lastRowHeight;
                        }
                    }
                    if (parkingObject.getAttributes().containsKey("chy")) {
                        String text = parkingObject.getAttribute("chy").replace("&euro;", "€");
                        int totalTextLength = (int) (descriptionPaintBold.measureText(text) + longestTextColumn1);
                        if (totalTextLength > maxWidth - paddingLeft - paddingRight) {

                            List<String> textRows = TextHelper.wrapText(text, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - longestTextColumn1));

                            String longest = textRows.get(0);
                            for(String str : textRows) {
                                if(str.length() > longest.length())
                                    longest = str;
                            }

                            for (String str : textRows) {
                                if (canvas != null) {
                                    if(textRows.indexOf(str) == 0){
                                        canvas.drawText(context.getResources().getString(R.string.parking_fees_halfyear), left, y, descriptionPaint);
                                    }
                                    canvas.drawText(str, left + longestTextColumn1, y, descriptionPaintBold);
                                }
                                y += lastRowHeight;
                            }
                            totalTextLength = (int) (descriptionPaintBold.measureText(longest) + longestTextColumn1);
                            xEndPositions.add(totalTextLength);
                        } else {
                            if (canvas != null) {
                                canvas.drawText(context.getResources().getString(R.string.parking_fees_halfyear), left, y, descriptionPaint);
                                canvas.drawText(text, left + longestTextColumn1, y, descriptionPaintBold);
                            }

                            xEndPositions.add(totalTextLength);
                            y += lastRowHeight;
                        }
                    }
                    if (parkingObject.getAttributes().containsKey("cy")) {
                        String text = parkingObject.getAttribute("cy").replace("&euro;", "€");
                        int totalTextLength = (int) (descriptionPaintBold.measureText(text) + longestTextColumn1);
                        if (totalTextLength > maxWidth - paddingLeft - paddingRight) {

                            List<String> textRows = TextHelper.wrapText(text, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - longestTextColumn1));

                            String longest = textRows.get(0);
                            for(String str : textRows) {
                                if(str.length() > longest.length())
                                    longest = str;
                            }

                            for (String str : textRows) {
                                if (canvas != null) {
                                    if(textRows.indexOf(str) == 0){
                                        canvas.drawText(context.getResources().getString(R.string.parking_fees_year), left, y, descriptionPaint);
                                    }
                                    canvas.drawText(str, left + longestTextColumn1, y, descriptionPaintBold);
                                }
                                y += lastRowHeight;
                            }
                            totalTextLength = (int) (descriptionPaintBold.measureText(longest) + longestTextColumn1);
                            xEndPositions.add(totalTextLength);
                        } else {
                            if (canvas != null) {
                                canvas.drawText(context.getResources().getString(R.string.parking_fees_year), left, y, descriptionPaint);
                                canvas.drawText(text, left + longestTextColumn1, y, descriptionPaintBold);
                            }

                            xEndPositions.add(totalTextLength);
                            y += lastRowHeight;
                        }
                    }
                }

                // Link rows get their own separator, and descriptionPaint is switched to a link
                // style (a fixed colour plus underline) for both links. It is reset once both are
                // drawn.
                if(parkingObject.getAttributes().containsKey("stopPdf")
                        || ( parkingObject.getAttributes().containsKey("uid") && !"".equals(parkingObject.getAttributes().get("uid")))){

                    y += yOffset;
                    if (canvas != null) {
                        canvas.drawLine(left, y - lastRowHeight/2, left + this.width - paddingLeft - paddingRight, y - lastRowHeight/2, descriptionPaint);
                    }
                    y += yOffset;
                    y += lastRowHeight/2;

                    descriptionPaint.setColor(Color.parseColor("#FD6500"));
                    descriptionPaint.setUnderlineText(true);
                }

                if(parkingObject.getAttributes().containsKey("stopPdf")){
                    int textLengthStopAreaPlan = (int) descriptionPaint.measureText(context.getResources().getString(R.string.parking_stop_map));

                    if (canvas != null) {
                        canvas.drawText(context.getResources().getString(R.string.parking_stop_map), left, y, descriptionPaint);
                    }

                    // The tap area spans the measured link text horizontally and one row height
                    // above the baseline vertically; the BoundingBox constructor then pads it.
                    BoundingBox boundingBox = new BoundingBox(left,
                            left + descriptionPaint.measureText(context.getResources().getString(R.string.parking_stop_map)),
                            y - lastRowHeight, y){

                        @Override
                        public void onClick(Context context) {
                            if(context instanceof Activity){

                                String stopPdfUrl = parkingObject.getAttributes().get("stopPdf");
                                String stopPdfUrlAbsolute = stopPdfUrl;

                                // Relative PDF paths get the literal prefix "vvs\" added. Paths
                                // that already start with "vvs" are passed on as they are in the
                                // "Url" argument of the PDF viewer fragment.
                                if(!stopPdfUrl.startsWith("vvs")){
                                    stopPdfUrlAbsolute = "vvs\\" + parkingObject.getAttributes().get("stopPdf");
                                }

                                PdfViewerFragment fragment = new PdfViewerFragment();
                                Bundle args = new Bundle();
                                args.putString("MapType", "STOP_MAP");
                                args.putString("Url", stopPdfUrlAbsolute);
                                args.putString("FileName",parkingObject.getNameWithoutPlatform());
                                fragment.setArguments(args);
                                ((StuttgartJourneyPlannerMainActivity)context).addFragment(fragment);
                            }
                        }
                    };
                    items.add(boundingBox);

                    xEndPositions.add(textLengthStopAreaPlan);
                    y += lastRowHeight;
                }

                // Adds a 10-pixel gap between the stop-map link and the further-information link,
                // but only when both of them are shown.
                y = parkingObject.getAttributes().containsKey("stopPdf") && parkingObject.getAttributes().containsKey("uid") &&  !"".equals(parkingObject.getAttributes().get("uid")) ? y + 10 : y;

                if(parkingObject.getAttributes().containsKey("uid") && !"".equals(parkingObject.getAttributes().get("uid"))){

                    String text = context.getResources().getString(R.string.parking_further_information);
                    int textLengthFurtherInformation = (int) descriptionPaint.measureText(text);

                    if (canvas != null) {
                        canvas.drawText(text, left, y, descriptionPaint);
                    }

                    BoundingBox boundingBox = new BoundingBox(left,
                            left + descriptionPaint.measureText(text),
                            y - lastRowHeight, y){

                        @Override
                        public void onClick(Context context){
                            //open webpage/app in browser
                            String furtherInformationUrlTemplate = StuttgartJourneyPlannerAppConfig.getInstance().ParkAndRide_FurtherInformationUrl_Template;
                            // The link is built by replacing the text "UID" in the configured URL
                            // template with the object's uid attribute, and it is then opened with
                            // an ACTION_VIEW intent.
                            String url = furtherInformationUrlTemplate.replace("UID", parkingObject.getAttributes().get("uid"));
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(browserIntent);
                        }
                    };
                    items.add(boundingBox);

                    xEndPositions.add(textLengthFurtherInformation);
                    y += lastRowHeight;
                }

                // Restores the normal description colour and removes the underline, so that later
                // passes and other rows are not drawn in link style.
                descriptionPaint.setColor(getFontColorDescription());
                descriptionPaint.setUnderlineText(false);
            } else if (!requestFinished) {
                //Daten werden noch geladen
                String pleaseWaitText = context.getResources().getString(R.string.please_wait_with_dots);
                int textLengthPleaseWait = (int) descriptionPaint.measureText(pleaseWaitText);
                y += lastRowHeight;

                if (canvas != null) {
                    canvas.drawText(pleaseWaitText, left, y, descriptionPaint);
                }

                xEndPositions.add(textLengthPleaseWait);
            }

            // A header with more than one line gets one extra row of height below the description.
            if(headerLines.size() > 1){
                y += lastRowHeight;
            }
            y += paddingBottom;

            // xEndPosition is still 0 here, so adding it keeps xEndPositions non-empty even when
            // no row was added.
            xEndPositions.add(xEndPosition);
            // The drawing pass stops here; the size fields are only updated by the measuring pass,
            // where canvas is null.
            if (canvas != null) {
                return;
            }

            // The widest row plus the horizontal padding is the content width.
            int textWidth = 0;
            for (Integer val : xEndPositions)
            {
                if (val > textWidth)
                    textWidth = val;
            }

            //add padding to width
            textWidth += this.paddingLeft + this.paddingRight;

            // determinedWidth can only grow: it takes the largest of its previous value, the
            // content width and the current width.
            if (textWidth > determinedWidth)
                determinedWidth = textWidth;

            if (this.width > determinedWidth) {
                determinedWidth = this.width;
            }

            // The height is the final y, so it includes the top offset passed in, as well as any
            // wrapped rows and the bottom padding.
            determinedHeight = y;
        }catch (Exception e){
            // Any exception while laying out is logged, and the method ends without setting the
            // size for this pass.
            MDVLogger.e("SJPParkingObjectTooltip", e.getLocalizedMessage(), e);
        }
    }

    /**
     * A clickable rectangle in tooltip coordinates. The base onClick does nothing, and each link
     * row supplies its action through an anonymous subclass.
     */
    private class BoundingBox
    {
        public double xLeft, yTop;
        public double xRight, yBottom;

        /**
         * Grows the rectangle by 10 pixels on every side, so a tap slightly outside the text still
         * hits the link.
         */
        public BoundingBox(double xLeft, double xRight, double yTop, double yBottom) {
            this.xLeft = xLeft - 10;
            this.xRight = xRight + 10;
            this.yTop = yTop -10;
            this.yBottom = yBottom + 10;
        }

        public void onClick(Context context){

        }
    }

    /**
     * Checks the link areas in the order they were added, and the first one that contains the
     * point (with strict bounds) runs its action and notifies the listener. Points outside every
     * link fall through to the base tooltip's click handling.
     */
    public boolean onClicked(int x, int y){
        for(BoundingBox boundingBox : items){
            if(x > boundingBox.xLeft && x < boundingBox.xRight && y > boundingBox.yTop && y < boundingBox.yBottom){
                boundingBox.onClick(context);
                if (this.listener != null) {
                    this.listener.onTooltipClicked(this);
                }
                // A hit on a link returns false here instead of going to the base handling.
                return false;
            }
        }

        return super.onClicked(x,y);
    }

    /**
     * Marks the details request as done, so that an empty description no longer shows the waiting
     * text, and then triggers refresh.
     */
    public void onResponseReceived(HttpRequest request) {
        requestFinished = true;
        refresh();
    }

    /**
     * Empty override, so nothing is computed on refresh here; drawDescription reads the attributes
     * directly on each pass.
     */
    protected void refreshDescription(){

    }

    /**
     * Draws the icon, the header lines and the info icon, starting 15 pixels below top, and
     * returns the y just below the header for the description to continue from.
     */
    protected int drawHeader(Canvas canvas, int left, int top) {
        int y = top + 15;
        int initLeft = left;

        // Only the descent is halved here because of operator precedence, so textHeight is the
        // ascent plus half the descent.
        int textHeight = (int) (-headerPaint.ascent() + headerPaint.descent() / 2);

        // The icon is chosen from occupancy only when there is realtime data: a direct occupancy
        // value, a realtime free count, or a realtime flag together with a total place count.
        if(parkingObject.getAttributes().containsKey("PARKING_RT_OCC")
                || parkingObject.getAttributes().containsKey("PARKING_RT_FREE")
                || ( parkingObject.getAttributes().containsKey("RealtimeAvailable")
                && "1".equals(parkingObject.getAttributes().get("RealtimeAvailable"))
                && parkingObject.getAttributes().containsKey("NumberOfCarParkingPlaces"))){

            int parkingCapacity = -1;

            // A non-empty PARKING_RT_OCC is used as the percentage directly. A value that cannot
            // be parsed leaves capacity at -1, so the icon gets no status suffix.
            if(parkingObject.getAttributes().containsKey("PARKING_RT_OCC")
                    && !"".equals(parkingObject.getAttributes().get("PARKING_RT_OCC"))){
                try{
                    parkingCapacity = Integer.parseInt(parkingObject.getAttributes().get("PARKING_RT_OCC"));
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }else{
                try{
                    int parkingFree = -1;
                    int parkingTotal = -1;

                    // An empty or missing PARKING_RT_FREE falls back to the free places from the
                    // realtime info.
                    if(parkingObject.getAttributes().containsKey("PARKING_RT_FREE") && !parkingObject.getAttributes().get("PARKING_RT_FREE").isEmpty()){
                        parkingFree = Integer.parseInt(parkingObject.getAttributes().get("PARKING_RT_FREE"));
                    }else{
                        parkingFree = parkingObject.getCoordInfoDetails().realTimeInfo.freePlaces;
                    }
                    parkingTotal = Integer.parseInt(parkingObject.getAttributes().get("NumberOfCarParkingPlaces"));

                    // Occupancy is (total - free) * 100 / total, using integer division. For
                    // example, 200 places with 50 free gives 150 * 100 / 200 = 75. If free is
                    // unknown (below 0), or nothing is occupied, the value stays -1.
                    if(parkingFree >= 0 && parkingTotal > 0){
                        int parkingSum = parkingTotal - parkingFree;
                        if(parkingSum > 0){
                            parkingCapacity = (parkingSum * 100)/parkingTotal;
                        }
                    }
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }

            String parkingCapStatus = "";
            // Percentages map to suffixes: below 70 is "_low", 70 to 89 is "_high", and 90 or
            // above is "_full". For example, 75% gives "_high".
            if(parkingCapacity != -1){
                if(parkingCapacity < 70){
                    parkingCapStatus = "_low";
                }else if(parkingCapacity >= 70 && parkingCapacity < 90){
                    parkingCapStatus = "_high";
                }else{
                    parkingCapStatus = "_full";
                }
            }

            // Object type "2" uses the spot icon and every other type uses the house icon, so 75%
            // in a house gives the image name "parking_house_high".
            String parkingIconName = "parking_house";
            if(parkingObject.getAttributes().containsKey("ParkingObjectType") && parkingObject.getAttributes().get("ParkingObjectType").equals("2")){
                parkingIconName = "parking_spot";
            }

            Bitmap icon = ImageHelper.getBitmap(this.context, parkingIconName + parkingCapStatus);

            // If no image with that name is found, the icon that was already set is kept.
            if (icon != null) {
                this.stopIcon = icon;
            }
        }

        if (this.stopIcon != null) {
            // Scales the icon to a square about as tall as the header text, which is the ascent
            // plus 5 pixels.
            int size = (int) (-headerPaint.ascent() + 5);

            this.stopIcon = Bitmap.createScaledBitmap(this.stopIcon, size, size, false);
            canvas.drawBitmap(this.stopIcon, left, y, headerPaint);

            // The header text starts to the right of the icon, after a gap of 30% of the icon's
            // width.
            left += (int) (this.stopIcon.getWidth() * 1.3);
        }

        if ((headerLines != null) && (headerLines.size() != 0)) {
            // Moves the first header line down by half the difference between icon height and text
            // height, so it is centred against the icon. The first line then adds textHeight, and
            // each later line adds its own bounds height plus 10.
            y = y + (stopIcon.getHeight() - textHeight)/2;

            for (int i = 0; i < headerLines.size(); i++)
            {
                headerPaint.getTextBounds(headerLines.get(i), 0, headerLines.get(i).length(), textBounds);

                if(i == 0){
                    y += textHeight;
                }else{
                    y += textBounds.height() + 10;
                }

                canvas.drawText(headerLines.get(i), left, y, headerPaint);
            }
        }

        if (this.infoIcon != null) {
            // The info icon is placed at the right edge measured from the original left, 15 pixels
            // below top, so moving left for the stop icon does not shift it.
            canvas.drawBitmap(this.infoIcon, initLeft + this.width - (int)(this.infoIcon.getWidth() * 1.5) - 10, top + 15, headerPaint);
        }

        // A 15-pixel gap below the last header line is included in the returned y.
        y += 15;

        return y;
    }
}
