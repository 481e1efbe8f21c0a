/*
 * Draws a map tooltip that lists the lines named in user disruption reports, in one section for
 * delay reports and one for elevator or escalator reports. initLines sorts the reports' lines into
 * two de-duplicated, sorted lists and widens the shared column widths. drawDescription then lays
 * out each non-empty section through drawTitle and drawLines, which add an upvote badge or
 * elevator/escalator icons to each row. A null canvas means measure only: the same code then
 * records determinedWidth, determinedHeight and the trailing column width without painting.
 * drawLines sets xOffset for each row, and the badge and icon helpers read it.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.ixvatro.common.map.tooltip.DisruptionTooltip;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;

import java.util.ArrayList;
import java.util.Collections;

public class SJPDisruptionTooltip extends DisruptionTooltip
{
    /**
     * Width of the widest upvote badge or icon pair. It is recorded only while measuring with a
     * null canvas, so a measuring pass must run before drawing, or drawDescription adds 0 for this
     * column.
     */
    private int iconsAndUpVotesColumnWidth = 0;
    private Paint linePaintName, disruptionsHeaderPaint;


    /**
     * Lines from SLIGHTLY_DELAYED reports, one entry per line as judged by equalsWihtouName.
     * drawLines compares a list with this field by reference to decide whether rows get upvote
     * badges.
     */
    private ArrayList<Line> disruptionReportsLines = new ArrayList<Line>();
    /**
     * Lines from ELEVATOR or ESCALATOR reports, de-duplicated the same way. A line can appear in
     * both this list and the delay list.
     */
    private ArrayList<Line> elevatorEscalatorReportsLines = new ArrayList<Line>();

    public SJPDisruptionTooltip(Context context, int maxWidthPixel)
    {
        super(context, maxWidthPixel);
    }


    /**
     * Reports with any other content are ignored. The three column widths only ever grow, so after
     * the loop each holds the maximum over the rows of both lists, and both sections share one
     * column grid.
     */
    @Override
    protected void initLines()
    {
        Bitmap motBitmap;
        for (Report report : reports)
        {
            if ("SLIGHTLY_DELAYED".equals(report.getContent()))
            {
                for (Line line : report.getReferencedLines())
                {

                    boolean lineAlreadyAdded = false;
                    for (Line existingLine : disruptionReportsLines)
                    {
                        if (line.equalsWihtouName(existingLine))
                        {
                            lineAlreadyAdded = true;
                            break;
                        }
                    }

                    if (!lineAlreadyAdded)
                    {
                        disruptionReportsLines.add(line);

                        // The mode icon is looked up by "mot" plus the line's mode type. A missing
                        // bitmap leaves the icon column width unchanged.
                        motBitmap = ImageHelper.getBitmap(context, "mot" + line.getMotType());
                        if (motBitmap != null)
                        {
                            int lineWidth = motBitmap.getWidth();
                            if (lineWidth > lineIconColumnWidth)
                                lineIconColumnWidth = lineWidth;
                        }

                        int lineNameLength = (int) descriptionPaint.measureText(line.getName());
                        if (lineNameLength > lineNameColumnWidth)
                            lineNameColumnWidth = lineNameLength;

                        int lineDirectionLenght = (int) descriptionPaint.measureText(line.getDestination());
                        if (lineDirectionLenght > lineDirectionColumnWidth)
                            lineDirectionColumnWidth = lineDirectionLenght;
                    }
                }
            }
            else if ("ESCALATOR".equals(report.getContent()) || "ELEVATOR".equals(report.getContent()))
            {
                for (Line line : report.getReferencedLines())
                {
                    boolean lineAlreadyAdded = false;
                    for (Line existingLine : elevatorEscalatorReportsLines)
                    {
                        if (line.equalsWihtouName(existingLine))
                        {
                            lineAlreadyAdded = true;
                            break;
                        }
                    }

                    if (!lineAlreadyAdded)
                    {
                        elevatorEscalatorReportsLines.add(line);

                        motBitmap = ImageHelper.getBitmap(context, "mot" + line.getMotType());
                        if (motBitmap != null)
                        {
                            int lineWidth = motBitmap.getWidth();
                            if (lineWidth > lineIconColumnWidth)
                                lineIconColumnWidth = lineWidth;
                        }

                        int lineNameLength = (int) descriptionPaint.measureText(line.getName());
                        if (lineNameLength > lineNameColumnWidth)
                            lineNameColumnWidth = lineNameLength;

                        int lineDirectionLength = (int) descriptionPaint.measureText(line.getDestination());
                        if (lineDirectionLength > lineDirectionColumnWidth)
                            lineDirectionColumnWidth = lineDirectionLength;
                    }
                }
            }
        }

        // Sorting runs after de-duplication and measuring, because neither depends on order. Only
        // the order in which the rows are drawn changes.
        Collections.sort(disruptionReportsLines, new NaturalOrderComparatorForLines());
        Collections.sort(elevatorEscalatorReportsLines, new NaturalOrderComparatorForLines());
    }

    /**
     * linePaintName draws line names in bold at the description size, and disruptionsHeaderPaint
     * draws section titles in bold 2 units larger.
     */
    @Override
    protected void initPaint()
    {
        super.initPaint();

        disruptionsHeaderPaint = new Paint();
        disruptionsHeaderPaint.setTextSize(getFontSizeDescription() + 2);
        disruptionsHeaderPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

        linePaintName = new Paint();
        linePaintName.setTextSize(getFontSizeDescription());
        linePaintName.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

        headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
    }

    /**
     * The stop icon sits at the top left and pushes the text right by 1.3 times its width. With
     * several header lines, each baseline moves down one line height. A single line moves down 1.2
     * line heights, so with ascent -20 and descent 5 it lands at initY + 30. Adding exactCenterY,
     * which is negative for text above the baseline, lifts the text to center it on that y. The
     * returned y is the last baseline before that lift.
     */
    @Override
    protected int drawHeader(Canvas canvas, int initX, int initY)
    {
        int x = initX;
        int y = initY;

        if (stopIcon != null)
        {
            canvas.drawBitmap(stopIcon, x, y, headerPaint);
            x += (int) (stopIcon.getWidth() * 1.3);
        }

        if (headerLines != null)
        {
            int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());
            if ((headerLines.size() > 1))
            {
                for (int i = 0; i < headerLines.size(); i++)
                {
                    y += headerLineHeight;
                    if (stopIcon != null)
                        headerPaint.getTextBounds(headerLines.get(i), 0, headerLines.get(i).length(), textBounds);
                    canvas.drawText(headerLines.get(i), x, y + textBounds.exactCenterY(), headerPaint);
                }
            }
            else
            {
                y = (int) (y + headerLineHeight * 1.2);
                if (stopIcon != null)
                    headerPaint.getTextBounds(headerLines.get(0), 0, headerLines.get(0).length(), textBounds);
                canvas.drawText(headerLines.get(0), x, y + textBounds.exactCenterY(), headerPaint);
            }
        }

        if(infoIcon != null) {
            // The info icon is right-aligned inside the tooltip width, with its left edge 1.5 icon
            // widths plus 10 in from the right.
            canvas.drawBitmap(infoIcon, width + initX - (int)(infoIcon.getWidth() * 1.5) - 10, initY, headerPaint);
        }

        return y;
    }


    /**
     * Each non-empty section gets a separator line that ends 40 short of the width, a half-line
     * gap, a title and its rows. y is threaded through each call, so every step starts below the
     * previous one. Exceptions are logged and swallowed, so a failing pass leaves a partial
     * drawing and, when measuring, leaves determinedHeight as it was.
     */
    @Override
    protected void drawDescription(Canvas canvas, int x, int y)
    {
        try
        {
            int textHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
            int offsetTitleIcon = 0;
            Bitmap titleIcon = ImageHelper.getBitmap(context, "map_tooltip_user_disruptions");

            if (titleIcon != null)
            {
                offsetTitleIcon = titleIcon.getWidth() + tab;
            }

            // Rows start after the title icon's width plus tab, so the row icons line up with the
            // title text rather than the title icon.
            int offsetLines = offsetTitleIcon;

            if (disruptionReportsLines.size() > 0)
            {
                if (canvas != null)
                    canvas.drawLine(x, y, x + width - 40, y, descriptionPaint);

                y += textHeight / 2;

                y = drawTitle(canvas, x, y, context.getString(R.string.fragment_info_user_disruptions), titleIcon);
                y = drawLines(canvas, x, y, offsetLines, disruptionReportsLines);
            }

            if (elevatorEscalatorReportsLines.size() > 0)
            {
                if (canvas != null)
                    canvas.drawLine(x, y, x + width - 40, y, descriptionPaint);

                y += textHeight / 2;

                y = drawTitle(canvas, x, y, context.getString(R.string.fragment_info_user_lift_info), titleIcon);
                y = drawLines(canvas, x, y, offsetLines, elevatorEscalatorReportsLines);
            }

            // xOffset still holds the trailing-column start of the last drawn row. For example, x
            // = 10, xOffset = 300 and a 40-wide badge column give 350. The tooltip's own width
            // acts as a floor.
            int determinedWidth = xOffset + x + iconsAndUpVotesColumnWidth;
            if (determinedWidth > this.determinedWidth)
                this.determinedWidth = determinedWidth;

            if (width > this.determinedWidth)
                this.determinedWidth = width;

            // canvas == null means only the determined width and height must be calculated but not drawn
            if (canvas == null)
                determinedHeight = y;
        }
        catch (Exception e)
        {
            MDVLogger.e("DisruptionsToolTip",e.getLocalizedMessage(),e);
        }
    }

    /**
     * The title icon is drawn with its top at the incoming y. The baseline then moves down one
     * title-text height, and the text sits after the icon and tab. The title width is counted even
     * with a null canvas, so the measuring pass includes it. The new baseline is returned.
     */
    private int drawTitle(Canvas canvas, int x, int y, String titleText, Bitmap titleIcon)
    {
        int textHeight = (int) (-disruptionsHeaderPaint.ascent() + disruptionsHeaderPaint.descent());
        int offsetTitle = 0;
        Rect textbounds = new Rect();

        if (titleIcon != null)
        {
            if (canvas != null)
                canvas.drawBitmap(titleIcon, x + offsetTitle, y, disruptionsHeaderPaint);

            offsetTitle += titleIcon.getWidth() + tab;
        }

        y += textHeight;

        if (canvas != null)
        {
            disruptionsHeaderPaint.getTextBounds(titleText, 0, titleText.length(), textbounds);
            canvas.drawText(titleText, x + offsetTitle, y + textbounds.exactCenterY(), disruptionsHeaderPaint);
        }

        int determinedWidth = x + offsetTitle + (int) disruptionsHeaderPaint.measureText(titleText);

        if (determinedWidth > this.determinedWidth)
            this.determinedWidth = determinedWidth;

        return y;
    }


    /**
     * The rows start half a text height down. Each row moves y down by one text height to its
     * baseline, and one more text height is added after the last row. For example, textHeight 20,
     * three rows and y = 100 put the baselines at 130, 150 and 170 and return 190.
     */
    private int drawLines(Canvas canvas, int x, int y, int initOffsetLines, ArrayList<Line> lines)
    {
        int textHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

        Rect textbounds = new Rect();
        Bitmap motBitmap;

        y = y + textHeight / 2;
        for (Line line : lines)
        {
            // xOffset is reset for every row because the badge and icon helpers read it as the
            // trailing column's start.
            xOffset = initOffsetLines;

            motBitmap = ImageHelper.getBitmap(context, "mot" + line.getMotType());
            if (motBitmap != null)
            {
                linePaintName.getTextBounds(line.getName(), 0, line.getName().length(), textbounds);
                // The icon is scaled to a square of textHeight, so icons that are not square are
                // stretched.
                motBitmap = Bitmap.createScaledBitmap(motBitmap, textHeight, textHeight, false);
                if (canvas != null)
                    canvas.drawBitmap(motBitmap, x + xOffset, y + (int) (textbounds.height() / 4), linePaintName);
            }

            // the scaled icon is textHeight wide, so keep that space also when no icon exists
            xOffset += (motBitmap != null ? motBitmap.getWidth() : textHeight) + tab;

            y += textHeight;

            if (canvas != null)
                canvas.drawText(line.getName(), x + xOffset, y, linePaintName);

            xOffset += lineNameColumnWidth + tab;

            if (canvas != null)
                canvas.drawText(line.getDestination(), x + xOffset, y, descriptionPaint);

            xOffset += lineDirectionColumnWidth + tab;

            // also called without canvas so that the width of the upvotes / icons column is measured
            if(lines == this.disruptionReportsLines) drawUpvotes(canvas, x, y-textHeight, line, textbounds);
            else if(lines == this.elevatorEscalatorReportsLines) drawElevatorEscalatorIcons(canvas, x, y, line);
        }

        y += textHeight;

        return y;
    }


    /**
     * Only the first SLIGHTLY_DELAYED report whose referenced lines contain this line, matched
     * through Line.equals, is used. Its count is rating + 1, so a rating of 0 shows "1". A new
     * badge bitmap is created on every call.
     */
    private void drawUpvotes(Canvas canvas, int x, int y, Line line, Rect textbounds){
        for (Report report : reports)
        {
            if ("SLIGHTLY_DELAYED".equals(report.getContent()) && report.getReferencedLines().contains(line))
            {
                int upVotes = report.getRating() + 1;

                Bitmap countIcon = drawTextToBitmap(context, R.drawable.map_user_message_tooltip_count, Integer.toString(upVotes));

                if(countIcon != null){
                    if (canvas != null)
                        canvas.drawBitmap(countIcon, x + xOffset, y - textbounds.centerY(), descriptionPaint);
                    if(canvas == null && countIcon.getWidth() > iconsAndUpVotesColumnWidth)
                        iconsAndUpVotesColumnWidth = countIcon.getWidth();
                }
                break;
            }
        }

    }

    /**
     * The report scan stops as soon as both kinds have been found. Unless both icon bitmaps load,
     * nothing is drawn or measured for the row.
     */
    private void drawElevatorEscalatorIcons(Canvas canvas, int x, int y, Line line){
        boolean elevatorReport = false;
        boolean escalatorReport = false;

        for (Report report : reports) {
            if ("ELEVATOR".equals(report.getContent()) || "ESCALATOR".equals(report.getContent()))
            {
                for (Line l : report.getReferencedLines()) {
                    if (l.equalsWihtouName(line)) {
                        if("ELEVATOR".equals(report.getContent())) elevatorReport = true;
                        else if("ESCALATOR".equals(report.getContent())) escalatorReport = true;
                        break;
                    }
                }
            }
            if(elevatorReport && escalatorReport) break;
        }

        Bitmap escalatorIcon = ImageHelper.getBitmap(context, "icon_user_message_escalator_tooltip");
        Bitmap elevatorIcon = ImageHelper.getBitmap(context, "icon_user_message_elevator_tooltip");
        if(escalatorIcon != null && elevatorIcon != null) {

            if (canvas != null)
            {
                int textHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

                if (escalatorReport)
                {
                    // This centers the icon on the text line above the baseline. For example, y =
                    // 150, an icon 16 high and textHeight 20 give a top of 132.
                    int yOffset = y - (escalatorIcon.getHeight() + textHeight) / 2;
                    canvas.drawBitmap(escalatorIcon, x + xOffset, yOffset, descriptionPaint);
                }
                if (elevatorReport)
                {
                    int yOffset = y - (elevatorIcon.getHeight() + textHeight) / 2;
                    // The elevator slot always starts after the escalator's width, even when there
                    // is no escalator report, so elevator icons line up across rows.
                    int xEscalatorIconOffest = escalatorIcon.getWidth() + tab / 2;
                    canvas.drawBitmap(elevatorIcon, x + xOffset + xEscalatorIconOffest, yOffset, descriptionPaint);
                }
            }
            if (canvas == null)
            {
                int iconWidht = escalatorIcon.getWidth() + elevatorIcon.getWidth() + tab;
                if(iconWidht > iconsAndUpVotesColumnWidth)
                    iconsAndUpVotesColumnWidth = iconWidht;
            }
        }
    }

    /**
     * Decodes the resource and copies it into a mutable bitmap, using ARGB_8888 when the decoded
     * config is null. It then draws gText in white at 12 scaled by screen density, so at density 2
     * the text is 24 px. The text is centered: on a 40 px wide bitmap, text 14 px wide starts at x
     * = 13. The baseline is half of the bitmap height plus the text height.
     */
    public static Bitmap drawTextToBitmap(Context gContext, int gResId, String gText)
    {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

        Bitmap.Config bitmapConfig =
                bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color - white
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize((int) (12 * scale));

        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width())/2;
        int y = (bitmap.getHeight() + bounds.height())/2;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

}
