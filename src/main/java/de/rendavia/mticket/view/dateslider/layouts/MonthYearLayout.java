package de.rendavia.mticket.view.dateslider.layouts;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.SliderContainer;
import de.rendavia.mticket.view.dateslider.labeler.MonthLabeler;

/**
 * A slider of one row that steps month by month, each element named by its month and year.
 */
public class MonthYearLayout extends SliderContainer
{
    public MonthYearLayout(Context context)
    {
        super(context);
        addRow(new MonthLabeler("%tb %tY"));
    }
}
