/*
 * Adds optional previous and next arrow icons to the tooltip header so the user can step between
 * neighbouring points of a PointLayer. The icons are decoded in the constructors only when
 * showNavigationIcons is set, and in the layer constructor only for indices of zero or more;
 * aboutToHide recycles and clears them. determineHeaderDimensions makes room for the icons that
 * exist, drawHeader puts previous at the left edge and next at the right edge, and onClicked turns
 * a click in either icon area into showTooltipOfPoint on the parent layer with the stored index.
 * The hit tests compare against headerHeight, which drawHeader sets.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.PointLayer;

/**
 * The Class NavigationTooltip.
 */
public class NavigationTooltip extends Tooltip {

    /**
     * index of the next point
     */
    private int nextIndex = -1;

    /**
     * index of the previous point
     */
    private int prevIndex = -1;

    /**
     * the headerHeight is the height of the part marked as header in the tooltip.
     */
    private int headerHeight;

    /**
     * the previous icon
     */
    Bitmap previous = null;
    /**
     * the next icon
     */
    Bitmap next = null;
    /**
     * the parent layer
     */
    private PointLayer parentLayer;

    /**
     * should the navigation icons be shown
     */
    private final boolean showNavigationIcons;

    /**
     * Instantiates a new navigation tooltip.
     *
     * @param context             the context
     * @param priority            the priority
     * @param showNavigationIcons the show navigation icons
     */
    public NavigationTooltip(Context context, int priority,
                             boolean showNavigationIcons) {
        // This constructor sets no parent layer, so onClicked never navigates and the icons are
        // only drawn.
        super(context, priority);
        this.showNavigationIcons = showNavigationIcons;
        if (showNavigationIcons) {
            previous = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.previous);
            next = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.next);
        }
    }

    /**
     * Instantiates a new navigation tooltip.
     *
     * @param context             the context
     * @param parentLayer         the parent layer
     * @param priority            the priority
     * @param showNavigationIcons should the icons be displayed
     * @param prevIndex           the previous point
     * @param nextIndex           the next point
     */
    public NavigationTooltip(Context context, PointLayer parentLayer, int priority,
                             boolean showNavigationIcons, int prevIndex, int nextIndex) {
        super(context, priority);
        this.showNavigationIcons = showNavigationIcons;
        this.parentLayer = parentLayer;
        this.prevIndex = prevIndex;
        this.nextIndex = nextIndex;
        if (showNavigationIcons) {
            // A negative index means no neighbour on that side, so its icon stays null and is not
            // measured, drawn or clickable.
            if (prevIndex >= 0) {
                previous = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.previous);
            }
            if (nextIndex >= 0) {
                next = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.next);
            }
        }
    }

    /**
     * Frees both bitmaps; measuring, drawing and the hit tests all check for null, so afterwards
     * the tooltip behaves as if it had no icons.
     */
    public void aboutToHide() {
        if (previous != null) {
            previous.recycle();
            previous = null;
        }
        if (next != null) {
            next.recycle();
            next = null;
        }
    }

    @Override
    protected void determineHeaderDimensions() {
        super.determineHeaderDimensions();
        // Icons sit beside the header text, so their widths add to the width while the height is
        // only raised to the tallest icon.
        if (showNavigationIcons) {
            if (previous != null) {
                width += previous.getWidth();
                height = Math.max(height, previous.getHeight());
            }
            if (next != null) {
                width += next.getWidth();
                height = Math.max(height, next.getHeight());
            }
        }
    }

    /**
     * {@inheritDoc}
     * Returns the headerHeight.
     */
    protected int drawHeader(Canvas stringWriter, int x, int y) {
        // Only without header lines and without icons is the base header used unchanged.
        if (headerLines == null && !showNavigationIcons) {
            headerHeight = super.drawHeader(stringWriter, x, y);
        } else {
            // In a pass with a null canvas h stays 0, so headerHeight then comes from the text
            // alone.
            int h = 0;
            // previous is drawn at the given left edge, and the header text is shifted right by
            // its width.
            if (stringWriter != null && previous != null) {
                stringWriter.drawBitmap(previous, x, y, headerPaint);
                h = previous.getHeight();
                x += previous.getWidth();
            }
            int superHeight = super.drawHeader(stringWriter, x, y);
            if (stringWriter != null && next != null) {

                // next is aligned to the tooltip's right edge, taken as posX plus half the width,
                // independent of where the text ended.
                stringWriter.drawBitmap(next, posX + width / 2
                        - next.getWidth(), y, headerPaint);
                h = Math.max(h, next.getHeight());
            }
            // Icons hang down from y, so their bottom is y + h; headerHeight takes whichever of
            // that and the text's result is larger.
            headerHeight = Math.max(y + h, superHeight);
        }
        return headerHeight;
    }

    private boolean isNextClicked(int x, int y) {
        if (next == null)
            return false;

        // Matches where drawHeader put next: with posX 100, width 200 and an icon 30 wide, x must
        // lie strictly between 170 and 200.
        boolean xIsNear = x > posX + width / 2 - next.getWidth()
                && x < posX + width / 2;
        // Vertically the area runs from posY - height to headerHeight, both ends exclusive.
        boolean yIsNear = y > posY - height && y < headerHeight;

        return xIsNear && yIsNear;
    }

    private boolean isPreviousClicked(int x, int y) {
        if (previous == null)
            return false;
        // Mirror of isNextClicked at the left edge: with posX 100, width 200 and an icon 30 wide,
        // x must lie strictly between 0 and 30.
        boolean xIsNear = x > posX - width / 2
                && x < posX - width / 2 + previous.getWidth();
        boolean yIsNear = y > posY - height && y < headerHeight;

        return xIsNear && yIsNear;
    }

    public boolean onClicked(int x, int y) {
        // Navigation needs a parent layer and a click inside the tooltip, and previous wins if
        // both areas match; the base handler runs in every case and its result is returned.
        if (parentLayer != null && isClicked(x, y)) {
            if ((previous != null) && (isPreviousClicked(x, y))) {
                parentLayer.showTooltipOfPoint(prevIndex);
            } else if ((next != null) && (isNextClicked(x, y))) {
                parentLayer.showTooltipOfPoint(nextIndex);
            }
            return super.onClicked(x, y);
        }
        return super.onClicked(x, y);
    }

}
