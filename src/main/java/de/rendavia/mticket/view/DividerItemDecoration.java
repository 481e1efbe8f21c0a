/*
 * A list decoration with two matching parts. getItemOffsets reserves space below each row equal to
 * the drawable's intrinsic height. onDraw paints the drawable into that space for each attached
 * child. If the drawable resource cannot be loaded, rows get no extra space and nothing is drawn.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable as divider below each row of a list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    private final Drawable mDivider;

    public DividerItemDecoration(final Context context, @DrawableRes final int dividerRes)
    {
        // ContextCompat.getDrawable may return null, and both overrides check for it.
        mDivider = ContextCompat.getDrawable(context, dividerRes);
    }

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent,
            @NonNull final RecyclerView.State state)
    {
        // Only the bottom offset is set; a divider 2 px high reserves 2 px under every row.
        outRect.set(0, 0, 0, mDivider != null ? mDivider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(@NonNull final Canvas canvas, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state)
    {
        if (mDivider == null)
        {
            return;
        }
        // The divider spans the list's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            final View child = parent.getChildAt(i);
            // The top starts below the child's bottom margin, which is where the offset reserved
            // above begins.
            final int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(canvas);
        }
    }
}
