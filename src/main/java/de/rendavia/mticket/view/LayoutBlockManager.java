/*
 * Turns layout blocks into views inside one container and keeps them in order. Each field manager
 * is linked to the previous one through setNext, including across blocks and across separate
 * addBlock calls. clear removes the blocks and breaks this chain.
 * setLayoutFieldViewsDisabledTemporary walks all blocks and fields.
 */
package de.rendavia.mticket.view;

import android.view.ViewGroup;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the views of a form from its layout blocks into a container: one
 * {@link LayoutBlockView} a block and one {@link LayoutFieldManager} a field.
 */
public class LayoutBlockManager
{
    private final BaseFragment mFragment;
    private final ViewGroup mContainer;
    private final boolean mHideHeadlines;
    private final List<LayoutBlockView> mBlocks = new ArrayList<>();
    /**
     * This is the end of the field chain. It is kept between calls, so with fields a1 and a2 in
     * one block and b1 in the next, a2.setNext(b1) is called.
     */
    private LayoutFieldManager mLastField;

    public LayoutBlockManager(final BaseFragment fragment, final ViewGroup container, final boolean hideHeadlines)
    {
        mFragment = fragment;
        mContainer = container;
        mHideHeadlines = hideHeadlines;
    }

    /**
     * A null list adds nothing.
     */
    public void addBlocks(final List<BaseLayoutBlock> blocks)
    {
        if (blocks == null)
        {
            return;
        }
        for (final BaseLayoutBlock block : blocks)
        {
            addBlock(block);
        }
    }

    public LayoutBlockView addBlock(final BaseLayoutBlock block)
    {
        final LayoutBlockView blockView = new LayoutBlockView(mFragment, block, mHideHeadlines);
        final List<LayoutFieldManager> created = new ArrayList<>();
        if (block.getFields() != null)
        {
            for (final BaseLayoutField field : block.getFields())
            {
                final LayoutFieldManager fieldManager =
                        new LayoutFieldManager(mFragment.requireContext(), mFragment, field, blockView, blockView);
                blockView.addField(fieldManager);
                created.add(fieldManager);
                // Only the first field after construction or clear gets no predecessor.
                if (mLastField != null)
                {
                    mLastField.setNext(fieldManager);
                }
                mLastField = fieldManager;
            }
        }
        // onViewCreated runs only after the block is in the container and all of its fields are
        // added.
        mContainer.addView(blockView);
        mBlocks.add(blockView);
        for (final LayoutFieldManager fieldManager : created)
        {
            fieldManager.getViewType().onViewCreated();
        }
        return blockView;
    }

    /**
     * Returns the live list, so changes made by callers affect clear and the disabling loop.
     */
    public List<LayoutBlockView> getBlocks()
    {
        return mBlocks;
    }

    /**
     * Removes only the block views this manager added; other views in the container stay.
     */
    public void clear()
    {
        for (final LayoutBlockView blockView : mBlocks)
        {
            mContainer.removeView(blockView);
        }
        mBlocks.clear();
        mLastField = null;
    }

    /**
     * Disables all fields while a request runs; enabling again restores each field's changeable
     * state.
     */
    public void setLayoutFieldViewsDisabledTemporary(final boolean disabled)
    {
        for (final LayoutBlockView blockView : mBlocks)
        {
            for (final LayoutFieldManager field : blockView.getLayoutFieldManagerList())
            {
                field.getViewType().setViewDisabledTemporary(disabled);
            }
        }
    }
}
