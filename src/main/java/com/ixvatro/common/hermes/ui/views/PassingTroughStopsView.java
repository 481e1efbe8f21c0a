/*
 * Draws a horizontal stripe with a row of upcoming stops. Each stop gets a white arrow marker on
 * the stripe, its name rotated upward above the marker, and the minutes until it is reached below.
 * The stops sit in a synchronised list that addStop and removeStop change without redrawing, and
 * updateMinutes requests a redraw. Each stop takes 70 px, and names are shortened until the
 * rotated text fits. Once the row passes 60 percent of the width with a shortened name, the
 * remaining stops collapse into a "+N more" label.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PassingTroughStopsView extends View {

    private static int STRIPE_HEIGHT = 16;
    private static int ROTATION_ANGLE = 60;
    /**
     * Insertion order is the left-to-right drawing order.
     */
    private final List<HermesTripEvent> stops = Collections.synchronizedList(new ArrayList<HermesTripEvent>());
    private final int backgroundColor = Color.WHITE;
    private final int textColor = Color.BLACK;
    private final int stripeColor = Color.parseColor("#DD333333");
    private int exitStopTextColor = Color.DKGRAY;
    private final Paint paint = new Paint();

    public PassingTroughStopsView(final Context context) {
        super(context);
        init();
    }

    public PassingTroughStopsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PassingTroughStopsView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void addStop(final HermesTripEvent stop) {
        stops.add(stop);
    }

    /**
     * A negative angle rotates counterclockwise around the anchor, so the text rises up and to the
     * right at 60 degrees. save and restore keep the rotation from affecting later drawing. The
     * paint colour stays set to color afterwards, and onDraw relies on this for the minute text.
     */
    protected void drawRotatedText(final String text, final Canvas canvas, final float pointX, final float pointY, final int color) {
        canvas.save();
        canvas.rotate(-1 * ROTATION_ANGLE, pointX, pointY);
        paint.setColor(color);
        canvas.drawText(text, pointX, pointY, paint);
        canvas.restore();
    }

    /**
     * Draws a right-pointing arrow with a notch on its left, centred on x and y. For x=100, y=50
     * and not dotted, the left edge is 92, the tip 108, the top 42 and the bottom 58. The point
     * starts at 103 and the notch reaches 97. Dotted doubles the width to 32 and the notch depth
     * to 10. The caller's paint colour is restored at the end.
     */
    protected void drawStopMarker(final float x, final float y, final boolean dotted, final Canvas canvas) {
        final int originalColor = paint.getColor();
        float width = STRIPE_HEIGHT;
        float buttFontSize = 5;
        if (dotted) {
            width *= 2;
            buttFontSize = 10;
        }

        final float xPadding = width / 2;

        final float centeredX = x - xPadding;
        final float topY = y - (STRIPE_HEIGHT / 2);
        final float rightX = x + xPadding;
        final float bottomY = y + (STRIPE_HEIGHT / 2);

        final float buttNorchY = rightX - buttFontSize;

        paint.setColor(Color.WHITE);

        final Path outlineVisu = new Path();

        outlineVisu.moveTo(centeredX, topY);
        outlineVisu.lineTo(buttNorchY, topY);
        outlineVisu.lineTo(rightX, y);
        outlineVisu.lineTo(buttNorchY, bottomY);
        outlineVisu.lineTo(centeredX, bottomY);
        outlineVisu.lineTo(centeredX + buttFontSize, y);
        outlineVisu.lineTo(centeredX, topY);
        outlineVisu.close();

        canvas.drawPath(outlineVisu, paint);

        paint.setColor(originalColor);
    }

    public int getExitStopTextColor() {
        return exitStopTextColor;
    }

    protected void init() {
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(UIHelper.convertDpToPixel(13, getContext()));
    }

    /**
     * Gives whole minutes, truncated toward zero, and a negative value when endTime is already
     * past.
     */
    protected long minutes(final long startTime, final long endTime) {
        return (endTime - startTime) / (60 * 1000);
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        final long currentTime = System.currentTimeMillis();

        final Rect rect = new Rect();
        // The height of a "1" at the current text size is the unit for the vertical layout and
        // spacing below.
        paint.getTextBounds("1", 0, "1".length(), rect);
        final int textBounds = rect.height();
        final int baseY = getHeight() - getPaddingBottom() - textBounds;
        final int left = getPaddingLeft();
        final int box3StartX = left + textBounds;

        // The stripe is 15 px high and ends half a text height above baseY. Names start half a
        // text height above the stripe's top, and minutes are drawn 14 px below baseY.
        final int stripeBottomY = baseY - textBounds / 2;
        final int stripeMarkerY = stripeBottomY - 15;
        final int stripeTextY = stripeMarkerY - textBounds / 2;
        final int right = getWidth() - getPaddingLeft() - getPaddingRight();
        final int minuteTextY = baseY + 14;

        // Draw stripe (line with stop markers)
        final Paint stripePaint = paint;
        stripePaint.setColor(stripeColor);
        final Rect stripeRect = new Rect(left, stripeMarkerY, right, stripeBottomY);
        canvas.drawRect(stripeRect, stripePaint);

        int nextStripeTextX = box3StartX;
        for (int index = 0; index < stops.size(); index++) {
            final HermesTripEvent event = stops.get(index);

            // Draw stripe text
            String stripeText = event.getTripEvent().getLocationText();
            String stepsString = event.getTripEvent().getLocationText();
            // stripeText gets the prefix with a space and stepsString gets it without one, so an
            // unshortened exit name is one character shorter than stripeText.
            if (TripEvent.Action.EXIT_VEHICLE == event.getTripEvent().getAction()) {
                stripeText = "➥ " + stripeText;
                stepsString = "➥" + stepsString;
            }
            // Shorten too long texts
            while (true) {
                if (stepsString.length() < 4) {
                    stepsString = "...";
                    break;
                }
                final int padding = 4;
                final boolean textFitsHeight =
                        Math.sin(Math.toRadians(ROTATION_ANGLE)) * paint.measureText(stepsString) < stripeTextY
                                - getPaddingBottom() - getPaddingTop() - textBounds;
                final boolean textFitsWidth =
                        Math.cos(Math.toRadians(ROTATION_ANGLE)) * paint.measureText(stepsString) < right - nextStripeTextX
                                - textBounds;
                if (textFitsHeight && textFitsWidth) {
                    break;
                }

                stepsString = stepsString.substring(0, stepsString.length() - padding) + "...";
            }

            final int color =
                    TripEvent.Action.EXIT_VEHICLE == event.getTripEvent().getAction() ? exitStopTextColor : textColor;
            // Past 60 percent of the width, with the name cut to at most 80 percent of its full
            // length, the remaining stops are summarised, this one included. With 8 stops and
            // index 5 the label reads "+3 more", and the loop ends.
            if (nextStripeTextX > right * 0.6 && stepsString.length() <= stripeText.length() * .8) {
                final String moreString = "+" + (stops.size() - index) + " " + getContext().getString(R.string.more);
                drawRotatedText(moreString, canvas, nextStripeTextX, stripeTextY, color);
                drawStopMarker(nextStripeTextX + STRIPE_HEIGHT / 2, stripeMarkerY + STRIPE_HEIGHT / 2, true, canvas);
                break;
            }
            drawRotatedText(stepsString, canvas, nextStripeTextX + textBounds / 2, stripeTextY, color);
            // Drawn in the colour drawRotatedText just set, so the minutes share the stop name's
            // colour.
            canvas.drawText(String.valueOf(minutes(currentTime, event.getTripEvent().getTime())), nextStripeTextX,
                    minuteTextY, paint);
            drawStopMarker(nextStripeTextX + STRIPE_HEIGHT / 2, stripeMarkerY + STRIPE_HEIGHT / 2, false, canvas);
            // The step between stops is fixed and does not depend on the text size or view width.
            nextStripeTextX += 70;
        }
    }

    public void removeStop(final HermesTripEvent stop) {
        stops.remove(stop);
    }

    public void setExitStopTextColor(final int exitStopTextColor) {
        this.exitStopTextColor = exitStopTextColor;
    }

    /**
     * The tick value is not used. postInvalidate redraws the view so the minutes are recomputed
     * from the current clock, and it may be called off the UI thread.
     */
    public void updateMinutes(final long timerTicks) {
        postInvalidate();
    }
}
