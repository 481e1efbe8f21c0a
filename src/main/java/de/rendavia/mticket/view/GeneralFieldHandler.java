package de.rendavia.mticket.view;

import android.content.Context;

import java.util.List;

/**
 * Field handler of a form that belongs to no product (customer data, payment parameters,
 * credentials): it fills the fields with their initial values and reports value changes.
 */
public class GeneralFieldHandler extends FieldHandler
{
    public GeneralFieldHandler(final Context context, final List<LayoutBlockView> layoutBlocks,
            final List<LayoutFieldManager> layoutFields)
    {
        this(context, layoutBlocks, layoutFields, null);
    }

    public GeneralFieldHandler(final Context context, final List<LayoutBlockView> layoutBlocks,
            final List<LayoutFieldManager> layoutFields, final LayoutFieldManager.OnFieldValueChangedListener listener)
    {
        super(context, layoutBlocks, layoutFields);
        initLayoutFieldViews();
        if (listener != null)
        {
            setOnFieldValueChangedListener(listener);
        }
    }
}
