package de.rendavia.mticket.view;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.fieldtype.FieldTypeDefault;
import de.rendavia.mticket.view.fieldtype.FieldTypeFixed;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a layout block: its model, the block it belongs to, the view group its view is
 * added to, and its {@link ViewType} chosen by the field's type ({@link FieldType}).
 */
public class LayoutFieldManager
{
    /**
     * Told whenever the value of a field changes.
     */
    public interface OnFieldValueChangedListener
    {
        void onFieldValueChanged(LayoutFieldManager layoutFieldView);
    }

    private final Context mContext;
    private final BaseFragment mFragment;
    private final BaseLayoutField mModel;
    private final LayoutBlockView mBlock;
    private final ViewGroup mParentView;
    private final List<OnFieldValueChangedListener> mListeners = new ArrayList<>();
    private final FieldType mFieldType;
    private LayoutFieldManager mNext;

    public LayoutFieldManager(final Context context, final BaseFragment fragment, final BaseLayoutField model,
            final LayoutBlockView block, final ViewGroup parentView)
    {
        mContext = context;
        mFragment = fragment;
        mModel = model;
        mBlock = block;
        mParentView = parentView;
        // The view type is created last: its constructor reads the model and the parent view.
        mFieldType = FieldType.TYPE_FIXED.equals(model.getType()) ? new FieldTypeFixed(this) : new FieldTypeDefault(this);
    }

    public Context getContext()
    {
        return mContext;
    }

    public BaseFragment getFragment()
    {
        return mFragment;
    }

    public BaseLayoutField getModel()
    {
        return mModel;
    }

    public LayoutBlockView getBlock()
    {
        return mBlock;
    }

    public ViewGroup getParentView()
    {
        return mParentView;
    }

    public FieldType getFieldType()
    {
        return mFieldType;
    }

    public ViewType getViewType()
    {
        return mFieldType.getViewType();
    }

    public boolean hasView()
    {
        return getViewType() != null && getViewType().getViewHolder() != null;
    }

    /**
     * A field that is not visible is left out of requests, validation and the summary.
     */
    public boolean isSkipped()
    {
        return !isVisible();
    }

    public boolean isVisible()
    {
        return getViewType().isVisible();
    }

    public boolean isChangeable()
    {
        return getViewType().isChangable();
    }

    /**
     * The next field of the form, for moving the focus on.
     */
    public LayoutFieldManager getNext()
    {
        return mNext;
    }

    void setNext(final LayoutFieldManager next)
    {
        mNext = next;
    }

    public void addOnFieldValueChangedListener(final OnFieldValueChangedListener listener)
    {
        if (listener != null && !mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    /**
     * The listener that sub fields of this field pass their changes on to.
     */
    public OnFieldValueChangedListener getOnFieldValueChangedListener()
    {
        return this::notifyListeners;
    }

    public void onValueChanged()
    {
        notifyListeners(this);
    }

    private void notifyListeners(final LayoutFieldManager changed)
    {
        for (final OnFieldValueChangedListener listener : new ArrayList<>(mListeners))
        {
            listener.onFieldValueChanged(changed);
        }
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        getViewType().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String toString()
    {
        return "LayoutFieldManager{" + getViewType() + "}";
    }
}
