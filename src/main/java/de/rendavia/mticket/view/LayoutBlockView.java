/*
 * A vertical LinearLayout for one block. It optionally starts with headline and hint TextViews,
 * and addField appends the field views after them. Every field manager is kept in a list, even
 * when it has no view, so that the block manager can reach all fields.
 */
package de.rendavia.mticket.view;

import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of one layout block: its headline and hint text, then the views of its fields.
 */
public class LayoutBlockView extends LinearLayout
{
    private final BaseFragment mFragment;
    private final BaseLayoutBlock mModel;
    private final List<LayoutFieldManager> mLayoutFieldManagerList = new ArrayList<>();

    public LayoutBlockView(final BaseFragment fragment, final BaseLayoutBlock model, final boolean hideHeadlines)
    {
        // requireContext throws if the fragment has no context, so the block must be built while
        // the fragment is attached.
        super(fragment.requireContext());
        mFragment = fragment;
        mModel = model;
        setOrientation(VERTICAL);
        // hideHeadlines suppresses both the headline and the hint text. Both are added before any
        // field view, so they stay on top.
        if (!hideHeadlines && model.hasHeadline())
        {
            final TextView headline = new TextView(getContext());
            headline.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
            headline.setText(model.getHeadline());
            addView(headline);
        }
        if (!hideHeadlines && model.hasHintText())
        {
            final TextView hint = new TextView(getContext());
            hint.setText(model.getHintText());
            addView(hint);
        }
    }

    public BaseFragment getFragment()
    {
        return mFragment;
    }

    public BaseLayoutBlock getModel()
    {
        return mModel;
    }

    public List<LayoutFieldManager> getLayoutFieldManagerList()
    {
        return mLayoutFieldManagerList;
    }

    /**
     * Package-private, so code outside this package cannot add fields.
     */
    void addField(final LayoutFieldManager field)
    {
        // The field is listed whether or not its view is shown. Its view is added only when it
        // exists and its view type asks to be placed in the block.
        mLayoutFieldManagerList.add(field);
        if (field.hasView() && field.getViewType().shouldBeAddedToLayoutBlockView())
        {
            addView(field.getViewType().getViewHolder().getView());
        }
    }
}
