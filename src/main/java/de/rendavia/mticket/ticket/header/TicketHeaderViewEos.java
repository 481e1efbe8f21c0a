/*
 * Builds the five-area ticket header (background, left, top, bottom and right) from a header
 * compilation. For each area it creates a view from that area's content and gives it match-parent
 * RelativeLayout params so it fills its container. It then adds the view to the container with the
 * matching id in the layout returned by getLayoutResId. The left and right areas then clear their
 * container's padding when their content is a plain color or a gradient, so the fill can reach the
 * container's edges.
 */
package de.rendavia.mticket.ticket.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rentero.mobile.android.R;

public class TicketHeaderViewEos extends TicketHeaderView {

    private static final String TAG = "TicketHeaderViewEos";

    public TicketHeaderViewEos(Context context) {
        super(context);
    }

    public TicketHeaderViewEos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getLayoutResId() {
        return R.layout.eos_ms_rentero_ticket_header;
    }

    @Override
    public void inflateAreaViews(TicketHeaderCompilation ticketHeaderCompilation) {

        // Background
        View view = createView(ticketHeaderCompilation.getBackground());
        // The params are set before the view is added, so the container lays it out at full width
        // and height from the start.
        setLayoutParams(view);
        addChildToHeaderArea(R.id.rentero_ticket_header_background, view);

        // Left Area
        view = createView(ticketHeaderCompilation.getLeft());
        setLayoutParams(view);
        addChildToHeaderArea(R.id.rentero_ticket_header_left, view);
        // This must come after addChildToHeaderArea, because it works on view.getParent(), the
        // container the view was just added to.
        checkPaddingOfParent(ticketHeaderCompilation.getLeft(), view);

        // Top Area
        view = createView(ticketHeaderCompilation.getTop());
        setLayoutParams(view);
        addChildToHeaderArea(R.id.rentero_ticket_header_top, view);

        // Bottom Area
        view = createView(ticketHeaderCompilation.getBottom());
        setLayoutParams(view);
        addChildToHeaderArea(R.id.rentero_ticket_header_bottom, view);

        // Right Area
        view = createView(ticketHeaderCompilation.getRight());
        setLayoutParams(view);
        addChildToHeaderArea(R.id.rentero_ticket_header_right, view);
        checkPaddingOfParent(ticketHeaderCompilation.getRight(), view);
    }

    /**
     * This does nothing when createView yields null for an area, so a missing area does not throw
     * here.
     */
    private void setLayoutParams(View areaView) {
        if (areaView != null) {
            areaView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Only color and gradient content set the padding of the view's parent to 0 on all four sides.
     * Any other content type, a null view, or a view without a parent leaves the padding as it is.
     */
    private void checkPaddingOfParent(TicketHeaderContent content, View view) {
        if (content instanceof TicketHeaderContentColor) {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
            }
        } else if (content instanceof TicketHeaderContentGradient) {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
            }
        }
    }
}
