/*
 * Abstract base for rendering one trip event into a layout. init stores the layout and context;
 * subclasses draw into that layout in displayContent, and getNavigationIcon loads bitmaps through
 * that context, so init must run first. The predicates classify an event by its own action and its
 * neighbours' actions, checking each neighbour for null before reading it. Clicks are reported
 * through an optional listener.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

public abstract class TripEventContentView {

    protected TripEventViewClickListener clickListener;
    protected Context context;
    protected LinearLayout layout;
    private LinearLayout contentLayout;
    private LinearLayout iconLayout;

    /**
     * Must be called before displayContent or getNavigationIcon, since both depend on the stored
     * context and layout.
     */
    public void init(LinearLayout layout, Context context) {
        this.context = context;
        this.layout = layout;
    }

    public abstract void displayContent(TripEvent event);


    /**
     * True for the event right after STARTING_AT, not for the start event itself, which has no
     * predecessor.
     */
    public boolean isFirstEvent(TripEvent event) {
        return event.getPredecessor() != null && event.getPredecessor().getAction() == Action.STARTING_AT;
    }

    /**
     * A walk between leaving one vehicle and boarding the next; both neighbours must exist.
     */
    public boolean isInterchangeWalk(TripEvent event) {
        return event.getPredecessor() != null
                && event.getPredecessor().getAction() == Action.EXIT_VEHICLE
                && event.getAction() == Action.WALK
                && event.getSuccessor() != null
                && event.getSuccessor().getAction() == Action.ENTER_VEHICLE;
    }

    /**
     * Detects consecutive walking legs, regardless of the successor.
     */
    public boolean isWalkAfterWalk(TripEvent event) {
        return event.getPredecessor() != null
                && event.getPredecessor().getAction() == Action.WALK
                && event.getAction() == Action.WALK;
    }

    public boolean isWalkAfterPT(TripEvent event) {
        return event.getPredecessor() != null
                && event.getPredecessor().getAction() == Action.EXIT_VEHICLE
                && event.getAction() == Action.WALK;
    }

    /**
     * Destination reached directly after alighting, with no walk in between.
     */
    public boolean isPTBeforeReachDestination(TripEvent event) {
        return event.getPredecessor() != null
                && event.getPredecessor().getAction() == Action.EXIT_VEHICLE
                && event.getAction() == Action.REACHED_DESTINATION;
    }

    public boolean isWalkBeforeReachDestination(TripEvent event) {
        return event.getPredecessor() != null
                && event.getPredecessor().getAction() == Action.WALK
                &&  event.getAction() == Action.REACHED_DESTINATION;
    }

    /**
     * Alighting that is immediately followed by boarding another vehicle.
     */
    public boolean isExitVehicleBeforePT(TripEvent event) {
        return event.getSuccessor() != null
                && event.getSuccessor().getAction() == Action.ENTER_VEHICLE
                &&  event.getAction() == Action.EXIT_VEHICLE;
    }

    public void setClickListener(TripEventViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Picks an icon in priority order: first indoor transitions, then a direction bitmap named
     * after the action, then enter or leave fallbacks. Returns null when nothing matches or the
     * event is null.
     */
    protected Bitmap getNavigationIcon(TripEvent event) {
        if (event == null) {
            return null;
        }

        // Escalator, Lift, ...  specials
        String indoorType = event.getAttributes().get("INDOOR_TYPE");
        if (indoorType != null) {
            if (indoorType.equals("ESCALATOR") && event.getSuccessor() != null) {
                if (event.getSuccessor().getLocation().getLevel() < event.getLocation().getLevel()) {
                    return ImageHelper.getBitmap(context, "escalator_down");
                } else {
                    return ImageHelper.getBitmap(context, "escalator_up");
                }
            } else if ((indoorType.equals("LIFT") || indoorType.equals("ELEVATOR")) && event.getSuccessor() != null) {
                if (event.getSuccessor().getLocation().getLevel() < event.getLocation().getLevel()) {
                    return ImageHelper.getBitmap(context, "lift_down");
                } else {
                    return ImageHelper.getBitmap(context, "lift_up");
                }
            } else if (indoorType.equals("STAIRS") && event.getSuccessor() != null) {
                if (event.getSuccessor().getLocation().getLevel() < event.getLocation().getLevel()) {
                    return ImageHelper.getBitmap(context, "stairs_down");
                } else {
                    return ImageHelper.getBitmap(context, "stairs_up");
                }
            }
        }

        // The name is built from the lowercased action name, so action "ENTER" looks up
        // "direction_enter" and falls back to "enter_vehicle" if that bitmap is missing. Indoor
        // types without a successor or with an unknown value also end up here.
        Bitmap directionBitmap = ImageHelper.getBitmap(context, "direction_" + event.getActionName().toLowerCase());
        if (directionBitmap != null) {
            return directionBitmap;
        } else {
            // Otherwise check the enter and leave case
            if (event.getActionName().equals("ENTER")) {
                return ImageHelper.getBitmap(context, "enter_vehicle");
            } else if (event.getActionName().equals("LEAVE")) {
                return ImageHelper.getBitmap(context, "exit_vehicle");
            } else {
                return null;
            }
        }
    }

    /**
     * Callbacks for the three clickable areas of an event view; clickListener stays null until
     * setClickListener is called.
     */
    public interface TripEventViewClickListener {
        void progressViewClicked(TripEvent event);
        void eventDetailClicked(TripEvent event);
        void motInstructionsClicked(TripEvent event);
    }
}
