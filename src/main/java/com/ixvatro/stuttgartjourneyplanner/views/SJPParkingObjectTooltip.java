/*
 * Renders a map tooltip for one parking object: a header with a scaled stop icon and title lines,
 * then sections for capacity and free places, chargeable hours, fees per period, and links to a
 * stop map PDF and a further-information web page. requestParkObjects asks for the parking details
 * with this tooltip as the callback. onResponseReceived sets requestFinished and calls refresh, so
 * an object with none of the known attributes shows a wait text until the response arrives.
 * drawDescription runs in two modes: with a null canvas it only measures, storing the widest line
 * and the final y in determinedWidth and determinedHeight, and with a canvas it draws the same
 * layout. Each pass rebuilds the list of click areas, and onClicked hit-tests that list before
 * passing the click on to the superclass.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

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
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.tooltip.ParkingObjectTooltip;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.parking.ParkObjectRequest;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.PdfViewerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SJPParkingObjectTooltip extends ParkingObjectTooltip {

    /**
     * Gap in pixels added after a label when widths are summed, and added to the fee label column
     * so fee values do not touch their labels.
     */
    protected int tab = 20;
    /**
     * Vertical spacing in pixels placed above and below each separator line in drawDescription.
     */
    protected int yOffset = 15;

    /**
     * Click areas for the link texts from the latest drawDescription pass. The list is cleared at
     * the start of each pass, so onClicked only sees areas from the most recent layout.
     */
    private List<BoundingBox> items = new ArrayList<BoundingBox>();
    /**
     * Becomes true in onResponseReceived. After that, an object with none of the known attributes
     * no longer shows or measures the wait text.
     */
    private boolean requestFinished = false;

    public SJPParkingObjectTooltip(Context context, Odv od, int maxWidth) {
        super(context, od, maxWidth);
        // drawHeader later rescales this icon to the header text height and shifts the title right
        // to make room for it.
        setStopIcon(od.getIcon());
    }

    /**
     * Bold paint for values and section titles. It is only created in initPaint, so it is null
     * until that has run.
     */
    public Paint descriptionPaintBold;

    @Override
    protected void initPaint() {
        // Runs the superclass setup first, because headerPaint must exist before it is restyled
        // below.
        super.initPaint();

        descriptionPaintBold = new Paint();
        descriptionPaintBold.setTextSize(getFontSizeDescription());
        descriptionPaintBold.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        descriptionPaintBold.setColor(Color.parseColor("#4B4B4B"));

        headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        headerPaint.setColor(Color.parseColor("#4B4B4B"));

        // drawDescription reads this color back through getFontColorDescription to restore
        // descriptionPaint after drawing links in their own color.
        setFontColorDescription(Color.parseColor("#4D4D4D"));

    }

    @Override
    protected void requestParkObjects() {
        // Passing this as the callback is what leads to onResponseReceived, which marks the
        // request finished and triggers the redraw.
        ParkObjectRequest por = new ParkObjectRequest(getParkingObject(), this);

        HashMap<String, String> additionalParameters = new HashMap<String, String>();
        // These flags request the general, static, fare, business-hours, profile and realtime
        // parts of the parking object data.
        additionalParameters.put("parkObjInfo", "1");
        additionalParameters.put("parkObjInfoStatic", "1");
        additionalParameters.put("parkObjInfoFares", "1");
        additionalParameters.put("parkObjInfoBusinessHours", "1");
        additionalParameters.put("parkObjInfoProfiles", "1");
        additionalParameters.put("parkObjInfoRealtime", "1");

        // Coordinates come back in the format named by the parking object's map name, and
        // coordinate lists come back as strings.
        additionalParameters.put("coordOutputFormat", getParkingObject().getMapName());
        additionalParameters.put("coordListOutputFormat", "STRING");
        por.setAdditionalParameters(additionalParameters);
        por.setDoNotOverrideCoords(true);
        por.start();
    }

    /**
     * Left empty on purpose: drawDescription builds its lines directly from the attributes on
     * every pass, so there is no stored description text to refresh.
     */
    @Override
    protected void refreshDescription() {
    }

    @Override
    protected void drawDescription(Canvas canvas, int x, int y) {

        // Drops the click areas from the previous pass so that taps cannot hit positions from an
        // old layout.
        items.clear();

        try {
            // Moves the starting point up 30 pixels from the y passed in, before the first
            // baseline is added.
            y -= 30;

            // Holds the width of the most recently measured line. Each line's width is also added
            // to widths, and the last value is added once more at the end.
            int textWidth = 0;

            ArrayList<Integer> widths = new ArrayList<Integer>();

            // Height of one text line, from ascent to descent. For example, ascent -20 and descent
            // 5 give 25.
            int lineText = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

            // Takes the wait branch when none of the known keys is present. A uid counts only if
            // it is non-empty. If the request has finished and there are still no such keys, the
            // branch draws nothing.
            if (!(parkingObject.getAttributes().containsKey("NumberOfCarParkingPlaces")
                    || parkingObject.getAttributes().containsKey("occupancy")
                    || parkingObject.getAttributes().containsKey("chargeTimes")
                    || parkingObject.getAttributes().containsKey("cy")
                    || parkingObject.getAttributes().containsKey("cd")
                    || parkingObject.getAttributes().containsKey("cw")
                    || parkingObject.getAttributes().containsKey("cm")
                    || parkingObject.getAttributes().containsKey("chy")
                    || parkingObject.getAttributes().containsKey("stopPdf")
                    || (parkingObject.getAttributes().containsKey("uid") && !"".equals(parkingObject.getAttributes().get("uid"))))) {
                if (!requestFinished) {
                    textWidth = (int) descriptionPaint.measureText(I18n.get("PleaseWait"));

                    // drawText takes y as the baseline, so y moves down one line before the text
                    // is drawn.
                    y += lineText;

                    if (canvas != null) {
                        canvas.drawText(I18n.get("PleaseWait"), x, y, descriptionPaint);
                    }

                    widths.add(textWidth);

                }
            } else {

                y += lineText;

                // Capacity section: a separator across the inner width, then one row of free or
                // total places and an optional row for accessible places.
                if (parkingObject.getAttributes().containsKey("NumberOfCarParkingPlaces")) {
                    if (canvas != null)
                        canvas.drawLine(x, y, (this.width + x) - (paddingRight + paddingLeft), y, descriptionPaint);

                    y += yOffset + lineText;

                    // An empty string means there is no realtime free count, which selects the
                    // total-places row below.
                    String wFreePlaces = "";

                    if (parkingObject.getAttributes().containsKey("PARKING_RT_FREE")) {
                        wFreePlaces = parkingObject.getAttributes().get("PARKING_RT_FREE");
                    }

                    String numberOfCarParkingPlaces = parkingObject.getAttributes().get("NumberOfCarParkingPlaces");

                    // With a realtime count, the label goes on the left and "count of total" is
                    // right-aligned. For example, width 300, x 10, both paddings 10 and measured
                    // "12 of 80" of 60 give the count at x 230. If "of 80" measures 40, it starts
                    // at 250, so both end at the right edge of 290.
                    if (!"".equals(wFreePlaces)) {
                        // This sum is only the width recorded for the measuring pass. It is not a
                        // drawing position.
                        textWidth = (int) (descriptionPaint.measureText(I18n.get("Parking.FreePlaces") + tab) +
                                (descriptionPaintBold.measureText(wFreePlaces + " ")) +
                                (descriptionPaint.measureText(I18n.get("Parking.Of") + " " + numberOfCarParkingPlaces)));

                        if (canvas != null) {

                            canvas.drawText(I18n.get("Parking.FreePlaces"), x, y, descriptionPaint);
                            canvas.drawText(wFreePlaces, ((this.width + x) - paddingRight - (int) descriptionPaint.measureText(wFreePlaces + " " + I18n.get("Parking.Of") + " " + numberOfCarParkingPlaces)) - paddingLeft, y, descriptionPaintBold);
                            canvas.drawText(I18n.get("Parking.Of") + " " + numberOfCarParkingPlaces, ((this.width + x) - paddingRight - (int) descriptionPaint.measureText(I18n.get("Parking.Of") + " " + numberOfCarParkingPlaces)) - paddingLeft, y, descriptionPaint);
                        }
                    } else {
                        // Without realtime data, the row width is the label plus tab plus the bold
                        // total. The total is drawn right-aligned with its right end at the inner
                        // right edge.
                        textWidth = (int) (descriptionPaint.measureText(I18n.get("Parking.Places")) + tab
                                + descriptionPaintBold.measureText(numberOfCarParkingPlaces));

                        if (canvas != null) {
                            canvas.drawText(I18n.get("Parking.Places"), x, y, descriptionPaint);

                            canvas.drawText(numberOfCarParkingPlaces, ((this.width + x) - paddingRight - (int) descriptionPaint.measureText(numberOfCarParkingPlaces)) - paddingLeft, y, descriptionPaintBold);
                        }

                    }

                    widths.add(textWidth);

                    y += lineText;

                    // Optional row for free places with disability access, with the count
                    // right-aligned in bold like the rows above.
                    if (parkingObject.getAttributes().containsKey("free_places_dp")) {
                        float p1 = descriptionPaint.measureText(I18n.get("Parking.FreePlacesWithDisabilityAccess"));
                        float p2 = descriptionPaintBold.measureText(parkingObject.getAttributes().get("free_places_dp"));

                        textWidth = (int) (p1 + p2);

                        if (canvas != null) {
                            canvas.drawText(I18n.get("Parking.FreePlacesWithDisabilityAccess"), x, y, descriptionPaint);
                            canvas.drawText(parkingObject.getAttributes().get("free_places_dp"), ((this.width + x) - paddingRight - (int) descriptionPaintBold.measureText(parkingObject.getAttributes().get("free_places_dp"))) - paddingLeft, y, descriptionPaintBold);
                        }

                        widths.add(textWidth);

                        y += lineText;
                    }

                }

                // A separator is drawn before the hours and fees sections only if at least one of
                // them will follow. The line sits half a line above the current y so it falls
                // between text rows.
                if (parkingObject.getAttributes().containsKey("chargeTimes")
                        || parkingObject.getAttributes().containsKey("cd")
                        || parkingObject.getAttributes().containsKey("cw")
                        || parkingObject.getAttributes().containsKey("cm")
                        || parkingObject.getAttributes().containsKey("chy")
                        || parkingObject.getAttributes().containsKey("cy")) {

                    y += yOffset;

                    if (canvas != null) {
                        canvas.drawLine(x, y - lineText / 2, (this.width + x) - (paddingRight * 2), y - lineText / 2, descriptionPaint);
                    }

                    // Moves the first baseline of the following section one yOffset plus half a
                    // line below the separator.
                    y += yOffset + lineText / 2;
                }

                // Chargeable hours: a bold title, then the text on its own rows. The text wraps to
                // maxWidth minus both paddings when it is too wide for one row.
                if (parkingObject.getAttributes().containsKey("chargeTimes")) {

                    textWidth = (int) (descriptionPaintBold.measureText(I18n.get("Parking.ChargeableHoursTitle")));

                    if (canvas != null)
                        canvas.drawText(I18n.get("Parking.ChargeableHoursTitle"), x, y, descriptionPaintBold);

                    widths.add(textWidth);

                    y += lineText;

                    textWidth = (int) (descriptionPaint.measureText(parkingObject.getAttributes().get("chargeTimes")));

                    if (textWidth > (maxWidth - paddingLeft - paddingRight)) {

                        ArrayList<String> wLines = TextHelper.wrapText(parkingObject.getAttributes().get("chargeTimes"), descriptionPaint, (maxWidth - paddingLeft - paddingRight));

                        // The widest row is chosen by character count and then measured in bold.
                        // That measured width is what goes into widths, not the exact pixel width
                        // of each row.
                        String wBiggestRow = wLines.get(0);

                        for (String s : wLines) {
                            if (s.length() > wBiggestRow.length())
                                wBiggestRow = s;
                        }

                        for (String s : wLines) {

                            if (canvas != null)
                                canvas.drawText(s, x, y, descriptionPaint);

                            y += lineText;
                        }

                        // Takes back the advance made after the last wrapped row, so the shared
                        // gap below is applied only once in both branches.
                        y -= lineText;


                        textWidth = (int) (descriptionPaintBold.measureText(wBiggestRow));

                        widths.add(textWidth);

                    } else {
                        if (canvas != null)
                            canvas.drawText(parkingObject.getAttributes().get("chargeTimes"), x, y, descriptionPaint);

                        widths.add(textWidth);
                    }

                    // Leaves one and a half lines before the next section. For example, a lineText
                    // of 25 adds 25 + 12 = 37.
                    y += lineText + lineText / 2;
                }

                // Fees section: a bold title, then one row per period key present. Each row has a
                // label column and a bold value starting at x + wMaxTextWidth.
                if (parkingObject.getAttributes().containsKey("cd")
                        || parkingObject.getAttributes().containsKey("cw")
                        || parkingObject.getAttributes().containsKey("cm")
                        || parkingObject.getAttributes().containsKey("chy")
                        || parkingObject.getAttributes().containsKey("cy")) {

                    // Width of the label column: the widest label among the periods present, plus
                    // tab. For example, if only cd and cm are present with labels of 40 and 60
                    // pixels, the column is 60 + 20 = 80.
                    float wMaxTextWidth = 0;

                    if ((descriptionPaint.measureText(I18n.get("Parking.Fees.Day")) + tab) > wMaxTextWidth
                            && parkingObject.getAttributes().containsKey("cd"))
                        wMaxTextWidth = (descriptionPaint.measureText(I18n.get("Parking.Fees.Day")) + tab);

                    if ((descriptionPaint.measureText(I18n.get("Parking.Fees.Week")) + tab) > wMaxTextWidth
                            && parkingObject.getAttributes().containsKey("cw"))
                        wMaxTextWidth = (descriptionPaint.measureText(I18n.get("Parking.Fees.Week")) + tab);

                    if ((descriptionPaint.measureText(I18n.get("Parking.Fees.Month")) + tab) > wMaxTextWidth
                            && parkingObject.getAttributes().containsKey("cm"))
                        wMaxTextWidth = (descriptionPaint.measureText(I18n.get("Parking.Fees.Month")) + tab);

                    if ((descriptionPaint.measureText(I18n.get("Parking.Fees.Halfyear")) + tab) > wMaxTextWidth
                            && parkingObject.getAttributes().containsKey("chy"))
                        wMaxTextWidth = (descriptionPaint.measureText(I18n.get("Parking.Fees.Halfyear")) + tab);

                    if ((descriptionPaint.measureText(I18n.get("Parking.Fees.Year")) + tab) > wMaxTextWidth
                            && parkingObject.getAttributes().containsKey("cy"))
                        wMaxTextWidth = (descriptionPaint.measureText(I18n.get("Parking.Fees.Year")) + tab);

                    textWidth = (int) descriptionPaintBold.measureText(I18n.get("Parking.Fees"));

                    if (canvas != null)
                        canvas.drawText(I18n.get("Parking.Fees"), x, y, descriptionPaintBold);

                    widths.add(textWidth);

                    y += lineText;

                    if (parkingObject.getAttributes().containsKey("cd")) {
                        // Replaces the HTML entity &euro; with the euro sign before measuring, so
                        // the width matches the drawn text.
                        String wText = parkingObject.getAttribute("cd").replace("&euro;", "€");

                        textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wText));

                        // Too wide for one row, so the value wraps into the space left after the
                        // label column. The label is drawn only beside the first wrapped row.
                        if (textWidth > (maxWidth - paddingLeft - paddingRight)) {

                            ArrayList<String> wLines = TextHelper.wrapText(wText, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - wMaxTextWidth));

                            String wBiggestRow = wLines.get(0);

                            for (String s : wLines) {
                                if (s.length() > wBiggestRow.length())
                                    wBiggestRow = s;
                            }

                            for (String s : wLines) {

                                if (canvas != null) {
                                    if (wLines.indexOf(s) == 0)
                                        canvas.drawText(I18n.get("Parking.Fees.Day"), x, y, descriptionPaint);
                                    canvas.drawText(s, x + wMaxTextWidth, y, descriptionPaintBold);
                                }

                                // Unlike chargeTimes, y is not taken back after the last wrapped
                                // row, so the next fee row starts directly below it.
                                y += lineText;
                            }

                            textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wBiggestRow));

                            widths.add(textWidth);

                        } else {

                            if (canvas != null) {
                                canvas.drawText(I18n.get("Parking.Fees.Day"), x, y, descriptionPaint);
                                canvas.drawText(wText, x + wMaxTextWidth, y, descriptionPaintBold);
                            }

                            widths.add(textWidth);

                            y += lineText;
                        }
                    }

                    // Week fee row, laid out the same way as the day row.
                    if (parkingObject.getAttributes().containsKey("cw")) {
                        String wText = parkingObject.getAttribute("cw").replace("&euro;", "€");

                        textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wText));

                        if (textWidth > (maxWidth - paddingLeft - paddingRight)) {

                            ArrayList<String> wLines = TextHelper.wrapText(wText, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - wMaxTextWidth));

                            String wBiggestRow = wLines.get(0);

                            for (String s : wLines) {
                                if (s.length() > wBiggestRow.length())
                                    wBiggestRow = s;
                            }

                            for (String s : wLines) {

                                if (canvas != null) {
                                    if (wLines.indexOf(s) == 0)
                                        canvas.drawText(I18n.get("Parking.Fees.Week"), x, y, descriptionPaint);
                                    canvas.drawText(s, x + wMaxTextWidth, y, descriptionPaintBold);
                                }

                                y += lineText;
                            }

                            textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wBiggestRow));

                            widths.add(textWidth);

                        } else {

                            if (canvas != null) {
                                canvas.drawText(I18n.get("Parking.Fees.Week"), x, y, descriptionPaint);
                                canvas.drawText(wText, x + wMaxTextWidth, y, descriptionPaintBold);
                            }

                            widths.add(textWidth);

                            y += lineText;
                        }

                    }

                    // Month fee row, laid out the same way as the day row.
                    if (parkingObject.getAttributes().containsKey("cm")) {
                        String wText = parkingObject.getAttribute("cm").replace("&euro;", "€");

                        textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wText));

                        if (textWidth > (maxWidth - paddingLeft - paddingRight)) {

                            ArrayList<String> wLines = TextHelper.wrapText(wText, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - wMaxTextWidth));

                            String wBiggestRow = wLines.get(0);

                            for (String s : wLines) {
                                if (s.length() > wBiggestRow.length())
                                    wBiggestRow = s;
                            }

                            for (String s : wLines) {

                                if (canvas != null) {
                                    if (wLines.indexOf(s) == 0)
                                        canvas.drawText(I18n.get("Parking.Fees.Month"), x, y, descriptionPaint);
                                    canvas.drawText(s, x + wMaxTextWidth, y, descriptionPaintBold);
                                }

                                y += lineText;
                            }

                            textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wBiggestRow));

                            widths.add(textWidth);

                        } else {

                            if (canvas != null) {
                                canvas.drawText(I18n.get("Parking.Fees.Month"), x, y, descriptionPaint);
                                canvas.drawText(wText, x + wMaxTextWidth, y, descriptionPaintBold);
                            }

                            widths.add(textWidth);

                            y += lineText;
                        }
                    }

                    // Half-year fee row, laid out the same way as the day row.
                    if (parkingObject.getAttributes().containsKey("chy")) {
                        String wText = parkingObject.getAttribute("chy").replace("&euro;", "€");

                        textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wText));

                        if (textWidth > (maxWidth - paddingLeft - paddingRight)) {

                            ArrayList<String> wLines = TextHelper.wrapText(wText, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - wMaxTextWidth));

                            String wBiggestRow = wLines.get(0);

                            for (String s : wLines) {
                                if (s.length() > wBiggestRow.length())
                                    wBiggestRow = s;
                            }

                            for (String s : wLines) {

                                if (canvas != null) {
                                    if (wLines.indexOf(s) == 0)
                                        canvas.drawText(I18n.get("Parking.Fees.Halfyear"), x, y, descriptionPaint);
                                    canvas.drawText(s, x + wMaxTextWidth, y, descriptionPaintBold);
                                }

                                y += lineText;
                            }

                            textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wBiggestRow));

                            widths.add(textWidth);

                        } else {

                            if (canvas != null) {
                                canvas.drawText(I18n.get("Parking.Fees.Halfyear"), x, y, descriptionPaint);
                                canvas.drawText(wText, x + wMaxTextWidth, y, descriptionPaintBold);
                            }

                            widths.add(textWidth);

                            y += lineText;
                        }
                    }

                    // Year fee row, laid out the same way as the day row.
                    if (parkingObject.getAttributes().containsKey("cy")) {
                        String wText = parkingObject.getAttribute("cy").replace("&euro;", "€");

                        textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wText));

                        if (textWidth > (maxWidth - paddingLeft - paddingRight)) {

                            ArrayList<String> wLines = TextHelper.wrapText(wText, descriptionPaintBold, (int) (maxWidth - paddingLeft - paddingRight - wMaxTextWidth));

                            String wBiggestRow = wLines.get(0);

                            for (String s : wLines) {
                                if (s.length() > wBiggestRow.length())
                                    wBiggestRow = s;
                            }

                            for (String s : wLines) {

                                if (canvas != null) {
                                    if (wLines.indexOf(s) == 0)
                                        canvas.drawText(I18n.get("Parking.Fees.Year"), x, y, descriptionPaint);
                                    canvas.drawText(s, x + wMaxTextWidth, y, descriptionPaintBold);
                                }

                                y += lineText;
                            }

                            textWidth = (int) (wMaxTextWidth + descriptionPaintBold.measureText(wBiggestRow));

                            widths.add(textWidth);

                        } else {

                            if (canvas != null) {
                                canvas.drawText(I18n.get("Parking.Fees.Year"), x, y, descriptionPaint);
                                canvas.drawText(wText, x + wMaxTextWidth, y, descriptionPaintBold);
                            }

                            widths.add(textWidth);

                            y += lineText;
                        }
                    }
                }

                // Link section: a separator, then descriptionPaint is switched to an underlined
                // orange style. Both link texts are measured and drawn with that style, and it is
                // reset after them.
                if (parkingObject.getAttributes().containsKey("stopPdf") ||
                        (parkingObject.getAttributes().containsKey("uid") && !"".equals(parkingObject.getAttributes().get("uid")))) {

                    y += yOffset;

                    if (canvas != null)
                        canvas.drawLine(x, y - lineText / 2, (this.width + x) - (paddingRight + paddingLeft), y - lineText / 2, descriptionPaint);

                    y += yOffset + lineText / 2;

                    descriptionPaint.setColor(Color.parseColor("#FD6500"));
                    descriptionPaint.setUnderlineText(true);
                }

                if (parkingObject.getAttributes().containsKey("stopPdf")) {
                    textWidth = (int) descriptionPaint.measureText(I18n.get("Parking.StopMap"));

                    if (canvas != null)
                        canvas.drawText(I18n.get("Parking.StopMap"), x, y, descriptionPaint);

                    // The click area spans the link text from one line above the baseline down to
                    // the baseline. BoundingBox widens it by 10 pixels on every side.
                    BoundingBox item = new BoundingBox(
                            x,
                            x + descriptionPaint.measureText(I18n.get("Parking.StopMap")),
                            y - lineText,
                            y) {
                        @Override
                        public void onClick(Context context) {
                            // Acts only when the context is an Activity, and then casts it to the
                            // main activity to show the PDF fragment.
                            if (context instanceof Activity) {

                                String file= parkingObject.getAttributes().get("stopPdf");

                                // Adds "vvs" and a backslash in front of the stored file value
                                // unless it already starts with "vvs".
                                if(!file.startsWith("vvs"))
                                    file="vvs\\"+parkingObject.getAttributes().get("stopPdf");

                                final PdfViewerFragment mf = new PdfViewerFragment();


                                Bundle args = new Bundle();
                                // The fragment gets the map type and the file path through its
                                // argument bundle.
                                args.putString("MapType", "STOP_MAP");
                                args.putString("Url", file);

                                mf.setArguments(args);

                                ((StuttgartJourneyPlannerMainActivity) context).addFragment(mf);

                            }
                        }
                    };

                    items.add(item);

                    widths.add(textWidth);

                    y += lineText;
                }

                // Adds 10 extra pixels between the two links when both are shown.
                if (parkingObject.getAttributes().containsKey("stopPdf") &&
                        (parkingObject.getAttributes().containsKey("uid") && !"".equals(parkingObject.getAttributes().get("uid")))) {
                    y += 10;
                }

                // The further-information link appears only for a non-empty uid, the same rule the
                // earlier checks use.
                if (parkingObject.getAttributes().containsKey("uid") && !"".equals(parkingObject.getAttributes().get("uid"))) {
                    String wText = I18n.get("Parking.FurtherInformation");

                    textWidth = (int) descriptionPaint.measureText(wText);

                    if (canvas != null)
                        canvas.drawText(wText, x, y, descriptionPaint);

                    BoundingBox item = new BoundingBox(
                            x,
                            x + descriptionPaint.measureText(wText),
                            y - lineText,
                            y) {
                        @Override
                        public void onClick(Context context) {
                            // Every "UID" in the configured URL template is replaced with this
                            // object's uid, and the result is opened with a VIEW intent.
                            String wUrl = StuttgartJourneyPlannerAppConfig.getInstance().ParkAndRide_FurtherInformationUrl_Template;

                            wUrl = wUrl.replace("UID", parkingObject.getAttributes().get("uid"));

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(wUrl));

                            context.startActivity(intent);
                        }
                    };

                    items.add(item);

                    widths.add(textWidth);

                    y += lineText;
                }

                // Resets the link style so later passes and any other text drawn with
                // descriptionPaint are not orange or underlined.
                descriptionPaint.setColor(getFontColorDescription());
                descriptionPaint.setUnderlineText(false);
            }

            // Adds one extra line of space when the header has more than one line.
            y += headerLines.size() > 1 ? lineText : 0;

            y += paddingBottom;

            widths.add(textWidth);

            // Measuring pass only. The width becomes the largest of the current determinedWidth,
            // the widest line plus both paddings, and this.width, so it never shrinks here. The
            // height is the final y.
            if (canvas == null) {


                int wWidth = 0;

                for (Integer i : widths) {
                    if (i > wWidth)
                        wWidth = i;
                }

                wWidth = wWidth + (paddingLeft + paddingRight);

                if (wWidth > determinedWidth)
                    determinedWidth = wWidth;

                if (this.width > determinedWidth)
                    determinedWidth = this.width;

                determinedHeight = y;
            }



        } catch (Exception e) {
            // Any exception stops the layout and is logged. A drawing pass may then be left half
            // drawn, and a measuring pass leaves the determined sizes as they were.
            MDVLogger.e("SJPParkingObjectTooltip", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Tests each link area with strict bounds. On a hit it runs that link's action, notifies the
     * listener and returns false. Otherwise the superclass handles the click.
     */
    @Override
    public boolean onClicked(int x, int y) {
        for (BoundingBox item : items) {
            if (x > item.xLeft && x < item.xRight && y > item.yTop && y < item.yBottom) {
                item.onClick(context);

                if (listener != null)
                    listener.onTooltipClicked(this);

                return false;
            }
        }

        return super.onClicked(x, y);
    }

    @Override
    protected int drawHeader(Canvas canvas, int x, int y) {
        // Leaves a 15-pixel top margin. initX and initY keep this starting point for the icons.
        y += 15;
        int initY = y;
        int initX = x;
        // Header line step: the ascent height minus half the descent.
        int lineText = (int) (-headerPaint.ascent() - headerPaint.descent() / 2f);

        if (stopIcon != null) {
            // Scales the icon to a square five pixels taller than the text ascent and stores the
            // scaled copy back in stopIcon.
            int d = (int) (-headerPaint.ascent() + 5);
            stopIcon = Bitmap.createScaledBitmap(stopIcon, d, d, false);
            canvas.drawBitmap(stopIcon, initX, initY, headerPaint);
            // Moves the title text right by 1.3 times the icon width.
            x += (int) (stopIcon.getWidth() * 1.3);
        }

        if (headerLines != null && headerLines.size() != 0) {
            // vertically center the text next to the icon
            if (stopIcon != null)
                y += (stopIcon.getHeight() - lineText) / 2;

            // The first line's baseline is one lineText down. Each later line moves down by its
            // own text bounds height plus 10.
            for (int i = 0; i < headerLines.size(); i++) {
                headerPaint.getTextBounds(headerLines.get(i), 0, headerLines.get(i).length(), textBounds);

                y = i == 0 ? y + lineText : y + textBounds.height() + 10;

                canvas.drawText(headerLines.get(i), x, y, headerPaint);
            }
        }

        if (infoIcon != null) {
            // The info icon is placed on the top row at initY. It is measured back from
            // initX + width, the header's starting x before any stop icon shift.
            canvas.drawBitmap(infoIcon, (initX + this.width) - (int) (infoIcon.getWidth() * 1.5) - 10, initY, headerPaint);
        }

        // Returns 15 pixels below the last title baseline as the start for the next content.
        return y + 15;
    }

    @Override
    public void onResponseReceived(HttpRequest httpRequest) {
        // Set before refresh, so the redraw already sees the finished state and drops the wait
        // text.
        requestFinished = true;

        refresh();
    }

    /**
     * A rectangular tap area around a link. The constructor widens it by 10 pixels on each side,
     * and onClick does nothing unless an anonymous subclass overrides it.
     */
    private class BoundingBox {
        public double xLeft = 0;
        public double xRight = 0;
        public double yTop = 0;
        public double yBottom = 0;

        public BoundingBox(double xLeft, double xRight, double yTop, double yBottom) {
            // The 10-pixel padding makes small link texts easier to hit. For example, a text
            // spanning x 20 to 80 becomes a tap area from 10 to 90.
            this.xLeft = xLeft - 10;
            this.xRight = xRight + 10;
            this.yTop = yTop - 10;
            this.yBottom = yBottom + 10;
        }

        public void onClick(Context context) {
        }
    }
}
