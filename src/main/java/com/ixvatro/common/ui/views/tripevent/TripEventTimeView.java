/*
 * Fills one layout column with the time, line or walking icon, and wheelchair marker for a trip
 * event. displayContent rebuilds the time TextView through initViews and picks which time to show:
 * the event's own time, its predecessor's time, or a location's planned time, depending on its
 * action and its place in the trip. It then appends a mode icon and, when the event's "Wheelchair"
 * attribute is exactly "true" and the drawable exists, a wheelchair image. The time text is added
 * only when a branch matches, so some events show icons alone; init must run first to set params.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

/**
 * View shows the time of a TripEvent
 */
public class TripEventTimeView extends TripEventContentView {

    /**
     * Recreated by every initViews call and added to the layout only by setTime or setTimeFromOdv.
     */
    protected TextView timeText;
    protected TextView secondTimeText;
    protected ImageView motIconImageView;
    protected LinearLayout.LayoutParams params;

    @Override
    public void init(LinearLayout theLayout, Context theContext) {
        super.init(theLayout, theContext);
        // FILL_PARENT is the older name for MATCH_PARENT.
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public void displayContent(final TripEvent tripEvent) {
        // Must run before any time setter, since it clears the layout and creates timeText.
        initViews();
        Action action = tripEvent.getAction();

        // Events other than the first or last time in the journey
        if (!isFirstEvent(tripEvent) && !isWalkAfterPT(tripEvent) &&
                !isPTBeforeReachDestination(tripEvent) && !isWalkBeforeReachDestination(tripEvent)) {
            if (isWalkAfterWalk(tripEvent)) {
                // The predecessor's time is used when it is non-negative and its distance is zero;
                // otherwise the planned time of the predecessor's location is used, if that is
                // non-negative.
                if (tripEvent.getPredecessor().getTime() >= 0 && tripEvent.getPredecessor().getDistance() == 0) {
                    setTime(tripEvent.getPredecessor());
                } else if (tripEvent.getPredecessor().getLocation().getPlannedTime() >= 0) {
                    setTimeFromOdv(tripEvent.getPredecessor().getLocation());
                }
            } else if (action == Action.CONNECTION_INFO_98) {
                // The distance checked here is this event's own, not the predecessor's; the 15 top
                // padding is in raw pixels.
                if (tripEvent.getPredecessor().getTime() >= 0 && tripEvent.getDistance() == 0) {
                    setTime(tripEvent.getPredecessor());
                    timeText.setPadding(0, 15, 0, 0);
                }
            } else if (action == Action.CONNECTION_INFO_97) {
                // Shows the location's planned time without checking its value.
                setTimeFromOdv(tripEvent.getLocation());
                timeText.setPadding(0, 15, 0, 0);
            } else if (action == Action.ENTER_VEHICLE || action == Action.PASS_THROUGH_STOP_START || action == Action.PASS_THROUGH_STOP
                    || action == Action.PASS_THROUGH_STOP_END || isExitVehicleBeforePT(tripEvent)) {
                //only display time of entering point
                setTime(tripEvent);
            }
        } else {
            //first or last event: show the predecessor's time or the arrival time
            if (tripEvent.getPredecessor().getTime() >= 0 && tripEvent.getPredecessor().getDistance() == 0) {
                setTime(tripEvent.getPredecessor());
            } else if (action == Action.REACHED_DESTINATION && tripEvent.getTime() > 0) {
                setTime(tripEvent);
            }
        }
        addMotIcon(tripEvent);
        addAccesibilityIcon(tripEvent);
    }

    private void addAccesibilityIcon(final TripEvent tripEvent) {

        // The value must equal "true" exactly, lowercase.
        if (tripEvent.getAttributes().containsKey("Wheelchair") && "true".equals(tripEvent.getAttributes().get("Wheelchair"))) {
            int wheelchairImage = layout.getResources().getIdentifier("wheelchair_true", "drawable", context.getPackageName());
            if (wheelchairImage > 0) {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // A 4 dp gap separates the marker from the views above it.
                params.topMargin = UIHelper.convertDpToPixelAsInt(4f, context);

                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(params);
                imageView.setImageResource(wheelchairImage);

                layout.addView(imageView);
            }
        }
    }

    protected void initViews() {
        layout.removeAllViews();
        timeText = new TextView(context);
        timeText.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
        timeText.setLayoutParams(params);

    }

    protected void setTimeFromOdv(Odv odv) {
        // Formats the location's planned time using the app's timeformat string.
        String time = DateTimeHelper.getTimeString(
                odv.getPlannedTime(),
                true,
                context.getString(R.string.timeformat)
        );
        timeText.setText(time);
        layout.addView(timeText);
    }

    protected void setTime(TripEvent tripEvent) {
        String time = DateTimeHelper.getTimeString(
                tripEvent.getTime(),
                true,
                context.getString(R.string.timeformat)
        );
        timeText.setText(time);
        layout.addView(timeText);
    }

    protected void addMotIcon(final TripEvent tripEvent) {
        String displayLineName = tripEvent.getDisplayLineName();
        // A line icon is added only for a non-empty display line name and not for
        // CONNECTION_INFO_97; if ImageHelper returns null, nothing is added.
        if (displayLineName != null && displayLineName.length() > 0 && tripEvent.getAction() != Action.CONNECTION_INFO_97) {
            Bitmap icon = ImageHelper.getLineIcon(
                    context,
                    tripEvent.getLineName(),
                    tripEvent.getLineIDFields(0),
                    tripEvent.getMot(),
                    tripEvent.getSubMot()
            );
            if (icon != null) {
                motIconImageView = new ImageView(context);
                motIconImageView.setLayoutParams(params);
                motIconImageView.setImageBitmap(icon);
                layout.addView(motIconImageView);
            }
        } else if (tripEvent.getAction() == Action.WALK) {
            // Walking events without a line name get the icon that ImageHelper returns for the
            // value 100.
            Bitmap walkingIcon = ImageHelper.getMotIcon(context, 100);

            motIconImageView = new ImageView(context);
            motIconImageView.setLayoutParams(params);
            motIconImageView.setImageBitmap(walkingIcon);
            layout.addView(motIconImageView);
        }
    }
}
