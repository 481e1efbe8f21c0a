/*
 * Lays out a header of left, right and optional bottom rows over a background, built from a header
 * compilation. It creates a view for each area, and a null view means that area is skipped. Left
 * and right views fill the row's width, wrap their height and take their gravity from the
 * alignment string of text, count-up or count-down content, or a start or end default otherwise.
 * The bottom container is hidden when there is no bottom view. Every row is then sized from the
 * header height through GraphicUtils.convertPixToDip, and the background spans one row or two. No
 * top area is built.
 */
package de.rendavia.mticket.ticket.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rentero.mobile.android.R;

public class TicketHeaderViewVDV extends TicketHeaderView {
    private static final String TAG = "TicketHeaderViewVDV";

    public TicketHeaderViewVDV(Context context) {
        super(context);
    }

    public TicketHeaderViewVDV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getLayoutResId() {
        return R.layout.eos_ms_rentero_ticket_header_vdv;
    }

    @Override
    public void inflateAreaViews(TicketHeaderCompilation ticketHeaderCompilation) {

        // The height is read once and reused for every row, and doubled for the background when a
        // bottom row exists.
        int height = getTicketHeader().getHeight();
        // All views are created before any are added, so later steps can rely on whether
        // bottomView is null.
        View backgroundView = createView(ticketHeaderCompilation.getBackground());
        View leftView = createView(ticketHeaderCompilation.getLeft());
        View rightView = createView(ticketHeaderCompilation.getRight());
        View bottomView = createView(ticketHeaderCompilation.getBottom());

        if (backgroundView != null) {
            addChildToHeaderArea(R.id.rentero_ticket_header_background, backgroundView);
        }

        if (leftView != null) {
            // The width fills the row and the height wraps the content, while gravity places the
            // view inside the row.
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (ticketHeaderCompilation.getLeft() instanceof TicketHeaderContentText) {
                linearLayoutParams.gravity = setGravity(((TicketHeaderContentText) ticketHeaderCompilation.getLeft()).getAlignment());
            } else if (ticketHeaderCompilation.getLeft() instanceof TicketHeaderContentCountUp) {
                linearLayoutParams.gravity = setGravity(((TicketHeaderContentCountUp) ticketHeaderCompilation.getLeft()).getAlignment());
            } else if (ticketHeaderCompilation.getLeft() instanceof TicketHeaderContentCountDown) {
                linearLayoutParams.gravity = setGravity(((TicketHeaderContentCountDown) ticketHeaderCompilation.getLeft()).getAlignment());
            } else {
                // Content without an alignment, such as a color or an image, sits at the start and
                // is vertically centred.
                linearLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }

            leftView.setLayoutParams(linearLayoutParams);
            addChildToHeaderArea(R.id.rentero_ticket_header_left, leftView);
        }

        if (rightView != null) {
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (ticketHeaderCompilation.getRight() instanceof TicketHeaderContentText) {
                linearLayoutParams.gravity = setGravity(((TicketHeaderContentText) ticketHeaderCompilation.getRight()).getAlignment());
            } else if (ticketHeaderCompilation.getRight() instanceof TicketHeaderContentCountUp) {
                linearLayoutParams.gravity = setGravity(((TicketHeaderContentCountUp) ticketHeaderCompilation.getRight()).getAlignment());
            } else if (ticketHeaderCompilation.getRight() instanceof TicketHeaderContentCountDown) {
                linearLayoutParams.gravity = setGravity(((TicketHeaderContentCountDown) ticketHeaderCompilation.getRight()).getAlignment());
            } else {
                // This mirrors the left default: the view sits at the end and is vertically
                // centred.
                linearLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            }

            rightView.setLayoutParams(linearLayoutParams);
            addChildToHeaderArea(R.id.rentero_ticket_header_right, rightView);
        }

        ViewGroup bottomHeaderView = getHeaderArea(R.id.rentero_ticket_header_bottom);
        // Visibility is set explicitly in both cases: GONE without a bottom view and VISIBLE with
        // one.
        if (bottomView == null) {
            bottomHeaderView.setVisibility(View.GONE);
        }
        if (bottomView != null) {
            if (bottomView instanceof ViewGroup) {
                // A bottom view that is a ViewGroup also gets the row height itself before it is
                // added.
                setHeight((ViewGroup) bottomView, height);
            }
            addChildToHeaderArea(R.id.rentero_ticket_header_bottom, bottomView);
            bottomHeaderView.setVisibility(View.VISIBLE);
        }

        setHeight(R.id.rentero_ticket_header_left, height);
        setHeight(R.id.rentero_ticket_header_right, height);
        setHeight(R.id.rentero_ticket_header_bottom, height);
        // For example, a height of 48 sizes the background with 48 when there is no bottom row,
        // and with 96 when there is one. Both values are converted inside setHeight.
        if (bottomView == null) {
            setHeight(R.id.rentero_ticket_header_background, height);
        } else {
            setHeight(R.id.rentero_ticket_header_background, height * 2);
        }
    }

    /**
     * Looks up the container by id and delegates to the overload, which ignores a null container.
     */
    private void setHeight(int viewId, int heightPx) {
        ViewGroup view = getHeaderArea(viewId);
        setHeight(view, heightPx);
    }

    private void setHeight(ViewGroup view, int heightPx) {
        // The conversion runs before the null check, so it happens even when there is no view to
        // size.
        int heightPixDp = GraphicUtils.convertPixToDip(heightPx, getContext());
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Existing params keep their type and width and only their height changes. Without
            // params, new ViewGroup params with match-parent width are created.
            if (params != null) {
                params.height = heightPixDp;
            } else {
                params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        heightPixDp);
            }

            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Matches the alignment string ignoring case. "center" returns CENTER on both axes, "right"
     * returns end and vertically centred, and anything else, including "left", returns start and
     * vertically centred. The value must not be null, because equalsIgnoreCase is called on it.
     */
    private Integer setGravity(String value) {
        if (value.equalsIgnoreCase("center")) {
            return Gravity.CENTER;
        }

        if (value.equalsIgnoreCase("right")) {
            return Gravity.END | Gravity.CENTER_VERTICAL;
        }

        return Gravity.START | Gravity.CENTER_VERTICAL;
    }
}
