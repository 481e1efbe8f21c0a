/*
 * Shows a slider element's label on two centred lines in a vertical layout: text before the first
 * line break goes on the top line, the rest on the bottom line. Each line can have its own text
 * size. Both lines share one weight, bold for the centre element. The element's start and end
 * times are kept next to the text so the row can read them back through TimeView.
 */
package de.rendavia.mticket.view.dateslider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.view.dateslider.TimeObject;

/**
 * A time view of two lines: the label's first line large on top, the rest small below (for
 * example a week's number above its first day).
 */
public class TimeLayoutView extends LinearLayout implements TimeView
{
    private final TextView mTopView;
    private final TextView mBottomView;
    private long mStartTime;
    private long mEndTime;

    public TimeLayoutView(Context context, boolean isCenterView, int topTextSize, int bottomTextSize, float lineHeight)
    {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The centre element's bold weight goes to both lines, not just the top one.
        final int style = isCenterView ? Typeface.BOLD : Typeface.NORMAL;
        mTopView = line(context, topTextSize, style, lineHeight);
        mBottomView = line(context, bottomTextSize, style, lineHeight);
        addView(mTopView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mBottomView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView line(Context context, int textSize, int style, float lineHeight)
    {
        final TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setTypeface(Typeface.DEFAULT, style);
        // Sets the line-height multiplier with no extra spacing added; together with the font
        // padding turned off, the two lines sit close together.
        view.setLineSpacing(0f, lineHeight);
        view.setIncludeFontPadding(false);
        return view;
    }

    @Override
    public void setVals(TimeObject timeObject)
    {
        // With no line break, the whole label goes on top and the bottom is set to empty, so text
        // left from an earlier label is cleared. For example, "12\nMon 3" shows "12" above "Mon
        // 3".
        final String text = String.valueOf(timeObject.text);
        final int split = text.indexOf('\n');
        mTopView.setText(split < 0 ? text : text.substring(0, split));
        mBottomView.setText(split < 0 ? "" : text.substring(split + 1));
        // These times are what the row reads back through getStartTime and getEndTime.
        mStartTime = timeObject.startTime;
        mEndTime = timeObject.endTime;
    }

    @Override
    public long getStartTime()
    {
        return mStartTime;
    }

    @Override
    public long getEndTime()
    {
        return mEndTime;
    }
}
