/*
 * Renders a map tooltip that lists transit lines named in user reports, split into a delay section
 * and an elevator/escalator section. initLines sorts the inherited reports into two deduplicated,
 * naturally ordered line lists and widens the inherited column widths. drawDescription then draws
 * each non-empty section as a separator, an icon-led title and one row per line, ending in a
 * trailing column of upvote badges or lift icons. The row methods accept a null canvas and then
 * only measure, recording determinedWidth, determinedHeight and the trailing column width; a
 * measuring pass must come before drawing for those widths to be known.
 */
package com.ixvatro.stuttgartjourneyplanner.map.tooltip;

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

public class SJPDisruptionTooltip extends DisruptionTooltip {

    private Paint disruptionsHeaderPaint;
    private Paint linePaintName;
    /**
     * Widest trailing cell (upvote badge or icon pair), grown only when drawing with a null canvas
     * and added to the width in drawDescription.
     */
    private int iconsAndUpVotesColumnWidth = 0;
    /**
     * Lines from SLIGHTLY_DELAYED reports, unique by equalsWithoutName and sorted by
     * NaturalOrderComparatorForLines; drawLines also tests this list by identity to pick upvote
     * badges.
     */
    private ArrayList<Line> disruptionReportsLines = new ArrayList<>();
    private ArrayList<Line> elevatorEscalatorReportsLines = new ArrayList<>();

    public SJPDisruptionTooltip(Context context, int tooltipType) {
        super(context, tooltipType);

    }

    /**
     * Each line referenced by a report joins one list at most once, matched with
     * equalsWithoutName. Only new lines widen the shared icon, name and destination column widths,
     * so those widths cover both sections.
     */
    @Override
    protected void initLines() {
        for (Report r : reports) {
            if ("SLIGHTLY_DELAYED".equals(r.getContent())) {
                for (Line line : r.getReferencedLines()) {

                    boolean addLine = true;
                    // Linear duplicate check: the same line from two reports, or with a different
                    // name, yields a single row.
                    for (Line line2 : disruptionReportsLines) {
                        if (line.equalsWithoutName(line2)) {
                            addLine = false;
                            break;
                        }
                    }

                    if (addLine) {

                        disruptionReportsLines.add(line);
                        //define column width:
                        Bitmap lineBitmap = ImageHelper.getBitmap(context, "mot" + line.getMotType());
                        if (lineBitmap != null) {
                            int lineBitmapWidth = lineBitmap.getWidth();
                            if (lineBitmapWidth > lineIconColumnWidth) {
                                lineIconColumnWidth = lineBitmapWidth;
                            }
                        }
                        int length = (int) descriptionPaint.measureText(line.getName());
                        if (length > lineNameColumnWidth) {
                            lineNameColumnWidth = length;
                        }
                        length = (int) descriptionPaint.measureText(line.getDestination());
                        if (length > lineDirectionColumnWidth) {
                            lineDirectionColumnWidth = length;
                        }
                    }
                }
            } else if ("ESCALATOR".equals(r.getContent()) || "ELEVATOR".equals(r.getContent())) {

                for (Line line : r.getReferencedLines()) {

                    boolean addLine = true;
                    for (Line line2 : elevatorEscalatorReportsLines) {
                        if (line.equalsWithoutName(line2)) {
                            addLine = false;
                            break;
                        }
                    }

                    if (addLine) {

                        elevatorEscalatorReportsLines.add(line);
                        //define column width:
                        Bitmap lineBitmap = ImageHelper.getBitmap(context, "mot" + line.getMotType());
                        if (lineBitmap != null) {
                            int lineBitmapWidth = lineBitmap.getWidth();
                            if (lineBitmapWidth > lineIconColumnWidth) {
                                lineIconColumnWidth = lineBitmapWidth;
                            }
                        }
                        int length = (int) descriptionPaint.measureText(line.getName());
                        if (length > lineNameColumnWidth) {
                            lineNameColumnWidth = length;
                        }
                        length = (int) descriptionPaint.measureText(line.getDestination());
                        if (length > lineDirectionColumnWidth) {
                            lineDirectionColumnWidth = length;
                        }
                    }
                }
            }
        }
        // Sorting after collection keeps row order independent of report order.
        Collections.sort(disruptionReportsLines, new NaturalOrderComparatorForLines());
        Collections.sort(elevatorEscalatorReportsLines, new NaturalOrderComparatorForLines());
    }

    @Override
    protected void initPaint() {
        // super.initPaint runs first so descriptionPaint and headerPaint exist before their sizes
        // and typeface are used here.
        super.initPaint();

        disruptionsHeaderPaint = new Paint();
        // Section titles use bold text two units larger than the description font.
        disruptionsHeaderPaint.setTextSize(getFontSizeDescription() + 2);
        disruptionsHeaderPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        linePaintName = new Paint();
        linePaintName.setTextSize(getFontSizeDescription());
        linePaintName.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

        headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
    }

    /**
     * Draws the stop icon at the top-left and shifts the text right by 1.3 icon widths, e.g. 52 px
     * for a 40 px icon. Several header lines each advance one line height; a single line advances
     * 1.2, e.g. 24 px for a 20 px line. Text is drawn at the running height plus
     * textBounds.exactCenterY(), which lifts it by half its measured height. The info icon goes at
     * the right edge on the original top. Returns the new height.
     */
    @Override
    protected int drawHeader(Canvas canvas, int x, int determinedHeight) {
        // the info icon is aligned with the top of the header
        int top = determinedHeight;
        int left = x;
        if (stopIcon != null) {
            canvas.drawBitmap(stopIcon, x, determinedHeight, headerPaint);
            x += (int) (stopIcon.getWidth() * 1.3);
        }
        if (headerLines != null) {
            int lineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());
            if (headerLines.size() > 1) {
                for (int i = 0; i < headerLines.size(); i++) {
                    determinedHeight += lineHeight;
                    // textBounds is only re-measured when a stop icon exists; otherwise the last
                    // bounds kept in the field set the vertical shift.
                    if (stopIcon != null) {
                        headerPaint.getTextBounds(headerLines.get(i), 0, headerLines.get(i).length(), textBounds);
                    }
                    canvas.drawText(headerLines.get(i), x, determinedHeight + textBounds.exactCenterY(), headerPaint);
                }
            } else {
                determinedHeight += lineHeight * 1.2;
                if (stopIcon != null) {
                    headerPaint.getTextBounds(headerLines.get(0), 0, headerLines.get(0).length(), textBounds);
                }
                canvas.drawText(headerLines.get(0), x, determinedHeight + textBounds.exactCenterY(), headerPaint);

            }
        }
        if (infoIcon != null) {
            canvas.drawBitmap(infoIcon, left + width - (int) (infoIcon.getWidth() * 1.5) - 10, top, headerPaint);
        }
        return determinedHeight;
    }

    /**
     * Lays out both sections one below the other, threading the running height through drawTitle
     * and drawLines. The final width is the largest of the previous width, the end of the last row
     * plus the trailing column, and the base width. Any exception is logged and swallowed, so a
     * failed pass leaves the sizes as far as they got.
     */
    @Override
    protected void drawDescription(Canvas canvas, int x, int determinedHeight) {
        try {
            int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

            Bitmap dirButtonBitmap = ImageHelper.getBitmap(context, "map_tooltip_user_disruptions");

            int prefIconOffsetYDests = 0;

            // Rows are indented by the title icon width plus tab so they line up under the title
            // text, e.g. 40 + 20 = 60 px.
            if (dirButtonBitmap != null)
                prefIconOffsetYDests = dirButtonBitmap.getWidth() + tab;
            int firstColumndestinationOffset = prefIconOffsetYDests;
            if (this.disruptionReportsLines.size() > 0) {
                //draw title
                if (canvas != null) {
                    // The separator stops 40 px short of the full width.
                    canvas.drawLine(x, determinedHeight, x + width - 40, determinedHeight, descriptionPaint);
                }


                String titleText = context.getString(R.string.fragment_info_user_disruptions);
                determinedHeight = drawTitle(canvas, x, determinedHeight + lineHeight / 2, titleText, dirButtonBitmap);
                // lines
                determinedHeight = drawLines(canvas, x, determinedHeight, prefIconOffsetYDests, disruptionReportsLines);
            }
            if (this.elevatorEscalatorReportsLines.size() > 0) {
                if (canvas != null) {
                    canvas.drawLine(x, determinedHeight, x + width - 40, determinedHeight, descriptionPaint);
                }
                //draw title

                String titleText = context.getString(R.string.fragment_info_user_lift_info);
                determinedHeight = drawTitle(canvas, x, determinedHeight + lineHeight / 2, titleText, dirButtonBitmap);

                // lines
                determinedHeight = drawLines(canvas, x, determinedHeight, firstColumndestinationOffset, elevatorEscalatorReportsLines);
            }

            int cWidth;
            // xOffset still holds the end of the destination column of the last row drawn, so this
            // is the right edge of that row's trailing column.
            cWidth = x + xOffset + iconsAndUpVotesColumnWidth;

            if (cWidth > determinedWidth) {
                determinedWidth = cWidth;
            }

            if (width > determinedWidth) {
                determinedWidth = width;
            }
            // Only the measuring pass stores the height in the field; the drawing pass leaves the
            // measured value alone.
            if (canvas == null) {
                this.determinedHeight = determinedHeight;
            }
        } catch (Exception e) {
            MDVLogger.e("DisruptionsToolTip", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Draws the optional icon with its top at the given height, then the title one header-line
     * lower, shifted right by icon width plus tab. Widens determinedWidth to the title's right
     * edge, even on a null canvas. Returns the height advanced by one header line.
     */
    private int drawTitle(Canvas canvas, int x, int determinedHeight, String titleText, Bitmap dirButtonBitmap) {
        int lineHeight = (int) (-disruptionsHeaderPaint.ascent() + disruptionsHeaderPaint.descent());
        Rect textBounds = new Rect();
        int iconOffsetY = 0;
        if (dirButtonBitmap != null) {
            if (canvas != null) {
                canvas.drawBitmap(dirButtonBitmap, x, determinedHeight, disruptionsHeaderPaint);
            }
            iconOffsetY = dirButtonBitmap.getWidth() + tab;
        }

        determinedHeight += lineHeight;
        if (canvas != null) {
            disruptionsHeaderPaint.getTextBounds(titleText, 0, titleText.length(), textBounds);
            canvas.drawText(titleText, x + iconOffsetY, determinedHeight + textBounds.exactCenterY(), disruptionsHeaderPaint);
        }
        int cWidth = x + iconOffsetY + (int) disruptionsHeaderPaint.measureText(titleText);
        if (cWidth > determinedWidth) {
            determinedWidth = cWidth;
        }
        return determinedHeight;
    }

    /**
     * Starts half a line lower, then draws one row per line: a square mot icon one line high, the
     * bold name, the destination, and a trailing cell. xOffset is reset to the indent for each
     * row, then grows by each column width plus tab. With indent 60, line height 20 and tab 20,
     * the icon sits at x+60 and the name at x+100. One extra line height is added after the last
     * row.
     */
    private int drawLines(Canvas canvas, int x, int determinedHeight, int prefIconOffsetYDests, ArrayList<Line> lines) {
        int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
        Rect textBounds = new Rect();
        determinedHeight += lineHeight / 2;
        for (Line line : lines) {
            xOffset = prefIconOffsetYDests;

            Bitmap lineBitmap = ImageHelper.getBitmap(context, "mot" + line.getMotType());
            if (lineBitmap != null) {
                linePaintName.getTextBounds(line.getName(), 0, line.getName().length(), textBounds);
                lineBitmap = Bitmap.createScaledBitmap(lineBitmap, lineHeight, lineHeight, false);
                if (canvas != null) {
                    // The icon is drawn from the row top, before determinedHeight moves to the
                    // text baseline, and is nudged down by a quarter of the name's height.
                    canvas.drawBitmap(lineBitmap, x + xOffset, determinedHeight + textBounds.height() / 4, linePaintName);
                }
            }

            xOffset += lineHeight + tab;

            determinedHeight += lineHeight;

            if (canvas != null) {
                canvas.drawText(line.getName(), x + xOffset, determinedHeight, linePaintName);
            }
            xOffset += lineNameColumnWidth + tab;

            if (canvas != null) {
                canvas.drawText(line.getDestination(), x + xOffset, determinedHeight, descriptionPaint);
            }
            xOffset += lineDirectionColumnWidth + tab;
            // Reference equality with the fields chooses the trailing cell, so a caller passing
            // any other list gets no trailing cell.
            if (lines == disruptionReportsLines) {
                // Upvotes get the row top; the lift icons below get the baseline.
                drawUpvotes(canvas, x, determinedHeight - lineHeight, line, textBounds);
            } else if (lines == elevatorEscalatorReportsLines) {
                drawElevatorEscalatorIcons(canvas, x, determinedHeight, line);
            }
        }
        determinedHeight += lineHeight;
        return determinedHeight;
    }

    /**
     * Finds the first SLIGHTLY_DELAYED report whose referenced lines contain this line and shows
     * rating + 1 in a badge at the current xOffset. For example, a rating of 0 shows 1. The break
     * limits each row to one badge. The badge is lowered by the negative centerY of the name
     * bounds. Only the measuring pass widens the trailing column.
     */
    private void drawUpvotes(Canvas canvas, int x, int determinedHeight, Line line, Rect lineTextBounds) {
        // loop over disruptionReports for the relevant line.
        for (Report r : reports) {
            if ("SLIGHTLY_DELAYED".equals(r.getContent())) {
                // Matching here uses contains, which relies on Line.equals rather than
                // equalsWithoutName as in initLines.
                if (r.getReferencedLines().contains(line)) {
                    int upVotes = (r.getRating() + 1);
                    Bitmap bitmap = drawTextToBitmap(context, R.drawable.map_user_message_tooltip_count, Integer.toString(upVotes));
                    if (bitmap != null) {
                        if (canvas != null) {
                            canvas.drawBitmap(bitmap, x + xOffset, determinedHeight - lineTextBounds.centerY(), descriptionPaint);
                        }
                        if (canvas == null) {
                            if (bitmap.getWidth() > iconsAndUpVotesColumnWidth) {
                                iconsAndUpVotesColumnWidth = bitmap.getWidth();
                            }
                        }
                    }

                    break;
                }
            }
        }

    }

    /**
     * Flags whether any lift report references a line equal to this one without name, and stops
     * scanning once both kinds are found. Icons are drawn only if both bitmaps load. The elevator
     * always takes the second slot after the escalator width plus tab/2, so its position doesn't
     * depend on an escalator report. Each icon is centred on the text band: with baseline 100,
     * line height 20 and a 16 px icon, its top is 100 - 18 = 82.
     */
    private void drawElevatorEscalatorIcons(Canvas canvas, int x, int determinedHeight, Line line) {
        boolean elevatorPresence = false;
        boolean escalatorPresence = false;
        report_loop:
        for (Report r : reports) {
            if ("ELEVATOR".equals(r.getContent()) || "ESCALATOR".equals(r.getContent())) {
                for (Line l : r.getReferencedLines()) {
                    if (l.equalsWithoutName(line)) {
                        if ("ELEVATOR".equals(r.getContent())) {
                            elevatorPresence = true;
                        } else if ("ESCALATOR".equals(r.getContent())) {
                            escalatorPresence = true;
                        }
                        break;
                    }
                }
            }
            if (escalatorPresence && elevatorPresence)
                break report_loop; // both presence is true.
        }
        Bitmap escalatorBitmap = ImageHelper.getBitmap(context, "icon_user_message_escalator_tooltip");
        Bitmap elevatorBitmap = ImageHelper.getBitmap(context, "icon_user_message_elevator_tooltip");
        if (escalatorBitmap != null && elevatorBitmap != null) {
            if (canvas != null) {
                int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
                int yOffset;
                if (escalatorPresence) {
                    yOffset = determinedHeight - ((lineHeight + escalatorBitmap.getHeight()) / 2);
                    canvas.drawBitmap(escalatorBitmap, x + xOffset, yOffset, descriptionPaint);
                }
                if (elevatorPresence) {
                    // center
                    yOffset = determinedHeight - ((lineHeight + elevatorBitmap.getHeight()) / 2);
                    canvas.drawBitmap(elevatorBitmap, x + xOffset + escalatorBitmap.getWidth() + tab / 2, yOffset, descriptionPaint);
                }
            }
            // The measuring pass reserves both icon widths plus a full tab, whether or not either
            // icon is shown for this line.
            if (canvas == null) {
                int cWidth = (escalatorBitmap.getWidth() + elevatorBitmap.getWidth() + tab);
                if (cWidth > iconsAndUpVotesColumnWidth) {
                    iconsAndUpVotesColumnWidth = cWidth;
                }
            }
        }
    }

    /**
     * Decodes the resource and copies it as a mutable bitmap, because a Canvas needs a mutable
     * target. Draws white anti-aliased text of 12 px times display density (24 px at density 2)
     * centred by its bounds. For a 48x48 image and 14x17 text bounds, the text starts at x 17 with
     * its baseline at y 32.
     */
    public static Bitmap drawTextToBitmap(Context context, int fileResId, String gText) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, fileResId);
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        int textSize = (int) (12 * scale);
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;
        canvas.drawText(gText, x, y, paint);
        return bitmap;
    }
}
