/*
 * Fills five areas of the rentero_ticket_header layout in the order background, left, top, bottom,
 * right, and gives each created view MATCH_PARENT size inside its area. For the left and right
 * areas only, color and gradient content also clears the area container's padding.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.rendavia.mticket.model.ticket.ColorListTicketInfo;
import de.rendavia.mticket.model.ticket.ColorTicketInfo;
import de.rendavia.mticket.model.ticket.HeaderCompilation;
import de.rendavia.mticket.model.ticket.HeaderContent;
import de.rentero.mobile.android.R;

public class TicketHeaderViewEos extends TicketHeaderView {
    public TicketHeaderViewEos(Context context) {
        super(context);
    }

    public TicketHeaderViewEos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    final int getLayoutId() {
        return R.layout.rentero_ticket_header;
    }

    @Override
    final void layoutContent() {
        HeaderCompilation compilation = getCompilation();

        final View backgroundView = createView(compilation.getBackground());
        applyFullSizeLayout(backgroundView);
        addChildToArea(R.id.rentero_ticket_header_background, backgroundView);

        final View leftView = createView(compilation.getLeft());
        // removePadding runs after addChildToArea because it reaches the area through
        // view.getParent(), which is set only once the view has been added.
        applyFullSizeLayout(leftView);
        addChildToArea(R.id.rentero_ticket_header_left, leftView);
        removePadding(compilation.getLeft(), leftView);

        final View topView = createView(compilation.getTop());
        applyFullSizeLayout(topView);
        addChildToArea(R.id.rentero_ticket_header_top, topView);

        final View bottomView = createView(compilation.getBottom());
        applyFullSizeLayout(bottomView);
        addChildToArea(R.id.rentero_ticket_header_bottom, bottomView);

        final View rightView = createView(compilation.getRight());
        applyFullSizeLayout(rightView);
        addChildToArea(R.id.rentero_ticket_header_right, rightView);
        removePadding(compilation.getRight(), rightView);
    }

    /**
     * A null view from a failed createView is skipped here, and addChildToArea then leaves its
     * area empty.
     */
    private static void applyFullSizeLayout(View view) {
        if (view != null) {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
        }
    }

    /**
     * A null view or a view without a parent is left alone. For any content other than
     * ColorTicketInfo or ColorListTicketInfo, the padding is kept.
     */
    private static void removePadding(HeaderContent content, View view) {
        if (content instanceof ColorTicketInfo) {
            if ((view != null) && (view.getParent() != null)) {
                ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
            }
        } else if (content instanceof ColorListTicketInfo) {
            if ((view != null) && (view.getParent() != null)) {
                ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
            }
        }
    }
}
