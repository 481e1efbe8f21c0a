/*
 * Creates background, left, right and bottom views, with no top view, and places left and right
 * vertically centred at wrap size. It sizes the areas from the header height given in dp in the
 * template config. Without a bottom view the bottom area is hidden and the background is one
 * height tall. With a bottom view the bottom area is shown and the background spans twice the
 * height.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.rendavia.mticket.common.ColorUtil;
import de.rendavia.mticket.model.ticket.HeaderCompilation;
import de.rentero.mobile.android.R;

public class TicketHeaderViewVDV extends TicketHeaderView {
    public TicketHeaderViewVDV(Context context) {
        super(context);
    }

    public TicketHeaderViewVDV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    final int getLayoutId() {
        return R.layout.rentero_ticket_header_vdv;
    }

    @Override
    final void layoutContent() {
        final int height = getTemplateConfig().getHeight();
        HeaderCompilation compilation = getCompilation();

        final View backgroundView = createView(compilation.getBackground());

        final View leftView = createView(compilation.getLeft());

        final View rightView = createView(compilation.getRight());

        final View bottomView = createView(compilation.getBottom());

        // Null views are not passed on, so an area keeps whatever it already held, unlike
        // addChildToArea with null, which would empty it.
        if (backgroundView != null) {
            addChildToArea(R.id.rentero_ticket_header_background, backgroundView);
        }

        if (leftView != null) {
            final LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paramsLeft.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            leftView.setLayoutParams(paramsLeft);
            addChildToArea(R.id.rentero_ticket_header_left, leftView);
        }

        if (rightView != null) {
            final LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paramsRight.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            rightView.setLayoutParams(paramsRight);
            addChildToArea(R.id.rentero_ticket_header_right, rightView);
        }

        final ViewGroup bottomContainer = getArea(R.id.rentero_ticket_header_bottom);
        // bottomContainer is used without a null check, so this layout must contain the bottom
        // area.
        if (bottomView == null) {
            // no bottom view: hide the bottom area
            bottomContainer.setVisibility(GONE);
        }

        if (bottomView != null) {
            // give the bottom view the header height
            if (bottomView instanceof ViewGroup) {
                // Only a ViewGroup bottom view is given the header height directly. Other views
                // keep their own layout params.
                setViewHeight((ViewGroup) bottomView, height);
            }
            addChildToArea(R.id.rentero_ticket_header_bottom, bottomView);

            bottomContainer.setVisibility(VISIBLE);
        }

        setAreaHeight(R.id.rentero_ticket_header_left, height);
        setAreaHeight(R.id.rentero_ticket_header_right, height);
        setAreaHeight(R.id.rentero_ticket_header_bottom, height);

        // Example: with a height of 60, the left, right and bottom areas are each 60 dp tall. The
        // background is 60 dp without a bottom view and 120 dp with one.
        if (bottomView == null) {
            // no bottom image needed. Use calculated `height` for background
            setAreaHeight(R.id.rentero_ticket_header_background, height);
        } else {
            // there is a bottom image: the background spans `height * 2`
            setAreaHeight(R.id.rentero_ticket_header_background, height * 2);
        }
    }

    private void setAreaHeight(int areaId, int dp) {
        ViewGroup area = getArea(areaId);

        setViewHeight(area, dp);
    }

    /**
     * The height is given in dp and converted to pixels by ColorUtil.dpToPx. A null view, such as
     * an area missing from the layout, is ignored.
     */
    private void setViewHeight(ViewGroup view, int height) {
        final int realHeight = ColorUtil.dpToPx(height, getContext());
        if (view != null) {
            view.getLayoutParams().height = realHeight;
            view.requestLayout();
        }
    }
}
