/*
 * Lists, below the tooltip header, each distinct line referenced by a set of disruption reports as
 * one row of mode icon, line name and destination. setReports appends reports and runs initLines,
 * which drops duplicate lines, raises the three column widths to the widest entry and sorts the
 * rows. drawDescription places every column at these shared offsets so rows align. Measuring and
 * drawing share drawDescription: a null canvas only walks the rows, and
 * determineDescriptionDimensions then reads determinedHeight and determinedWidth from that pass.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Informs the user about public transport disruptions.
 */
public class DisruptionTooltip extends Tooltip {

    /**
     * Filled in by a measuring pass of drawDescription; determinedWidth starts at 10 and only
     * grows, so it also acts as a floor.
     */
    protected int determinedHeight = 0;
    protected int determinedWidth = 10;

    /**
     * Offset of the current column within a row, reset to 0 at the start of each row.
     */
    protected int xOffset = 0;
    /**
     * Widest icon, name and destination seen so far, in pixels; initLines only ever raises them,
     * so every row uses the same column positions.
     */
    protected int lineIconColumnWidth = 0;
    protected int lineNameColumnWidth = 0;
    protected int lineDirectionColumnWidth = 0;

    /**
     * Gap between columns; initPaint replaces it with the measured width of one space.
     */
    protected int tab = 20;

    protected ArrayList<Line> lines = new ArrayList<>();
    protected ArrayList<Report> reports = new ArrayList<>();

    /**
     * Initializes a tooltip.
     *
     * @param context  The current context of the application.
     * @param priority The priority will be used for grouping.
     */
    public DisruptionTooltip(Context context, int priority) {
        super(context, priority);
    }

    /**
     * Collects the distinct referenced lines, measures the column widths and sorts the lines.
     */
    protected void initLines() {
        for (Report report : reports) {
            for (Line rline : report.getReferencedLines()) {
                boolean found = false;
                for (Line line : lines) {
                    // Lines that equalsWithoutName reports as equal yield one row, and the first
                    // one seen is kept.
                    if (rline.equalsWithoutName(line)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    lines.add(rline);
                    // Icons are looked up by the key "mot" plus the mode type; a missing bitmap
                    // leaves the icon column width unchanged.
                    Bitmap b = ImageHelper.getBitmap(context, "mot" + rline.getMotType());
                    if (b != null) {
                        int w = b.getWidth();
                        if (w > lineIconColumnWidth) {
                            lineIconColumnWidth = w;
                        }
                    }
                    int w = (int) descriptionPaint.measureText(rline.getName());
                    if (w > lineNameColumnWidth) {
                        lineNameColumnWidth = w;
                    }
                    w = (int) descriptionPaint.measureText(rline.getDestination());
                    if (w > lineDirectionColumnWidth) {
                        lineDirectionColumnWidth = w;
                    }
                }
            }
        }
        // Rows are ordered by the string name, space, destination, so for equal names the
        // destination decides ("5 A" before "5 B"), and names compare as text, so "10" sorts
        // before "9".
        Collections.sort(lines, new Comparator<Line>() {
            public int compare(Line line1, Line line2) {
                return (line1.getName() + " " + line1.getDestination()).compareTo(line2.getName() + " " + line2.getDestination());
            }
        });
    }

    protected void initPaint() {
        super.initPaint();
        // Runs after super.initPaint so the measurement uses the paint as the base class
        // configured it.
        tab = (int) descriptionPaint.measureText(" ");
    }

    /**
     * Runs a draw pass with a null canvas purely to measure, then adds the measured height to
     * whatever height already holds and replaces width with the measured width.
     */
    protected void determineDescriptionDimensions() {
        if (isRightToLeft) {
            drawDescriptionRTL(null, 0, 0);
        } else {
            drawDescription(null, 0, 0);
        }
        height += determinedHeight;
        width = determinedWidth;
    }

    protected void drawDescription(Canvas stringWriter, int x, int y) {
        try {
            // One text line in pixels: ascent is negative, so negating it and adding descent gives
            // the full height; y moves down one line first because drawText treats y as the
            // baseline.
            int dif = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
            y = y + dif;
            if (lines.size() > 0) {
                for (Line line : lines) {
                    xOffset = 0;
                    Bitmap b = ImageHelper.getBitmap(context, "mot" + line.getMotType());
                    if (b != null) {
                        if (stringWriter != null) {
                            // Centres the icon on the text line: an icon 30 high with dif 20 and
                            // baseline 40 gets its top at 40 - (30 + 20) / 2 = 15.
                            stringWriter.drawBitmap(b, x, y - (b.getHeight() + dif) / 2, descriptionPaint);
                        }
                    }
                    // Offsets come from the shared column widths, not this row's own widths, so
                    // name and destination columns line up across rows.
                    xOffset = xOffset + lineIconColumnWidth + tab;
                    if (stringWriter != null) {
                        stringWriter.drawText(line.getName(), x + xOffset, y, descriptionPaint);
                    }
                    xOffset = xOffset + lineNameColumnWidth + tab;
                    if (stringWriter != null) {
                        stringWriter.drawText(line.getDestination(), x + xOffset, y, descriptionPaint);
                    }
                    // A row is as tall as its icon when the icon is taller than a text line,
                    // otherwise one text line.
                    if (b != null && b.getHeight() > dif) {
                        y = y + b.getHeight();
                    } else {
                        y = y + dif;
                    }
                    // Row width is x plus icon column, tab, name column, tab and the widest
                    // destination; with x 0, icon 24, tab 5 and name 40 the destination starts at
                    // 74.
                    int w = x + xOffset + lineDirectionColumnWidth;
                    if (w > determinedWidth) {
                        determinedWidth = w;
                    }
                    // Keeps the measured width from falling below the width the tooltip already
                    // has.
                    if (width > determinedWidth) {
                        determinedWidth = width;
                    }
                }
            }
            // Only the measuring pass records the height, which for a start of y 0 is the total
            // height of all rows.
            if (stringWriter == null) {
                determinedHeight = y;
            }
        } catch (Exception e) {
            MDVLogger.e("DisruptionsToolTip", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reports are appended rather than replaced; initLines then walks all stored reports again,
     * and its duplicate check stops earlier lines from being added twice.
     */
    public void setReports(ArrayList<Report> reports) {
        this.reports.addAll(reports);
        initLines();
    }
}
