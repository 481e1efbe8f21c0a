/*
 * Wraps an inflated trip layout and fills it with detail and progress content for one trip event.
 * init inflates the layout, adds it as the only child and hands it to an inner controller. The
 * controller binds a TripEventDetailView to the whole layout and a TripEventProgressView to its
 * progress group. setTripEvent stores the event and passes it to both views through the
 * controller.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.tripevent.TripEventDetailView;
import com.ixvatro.common.ui.views.tripevent.TripEventProgressView;
import com.ixvatro.efa.basic.TripEvent;

public class HermesTripEventProgressView extends LinearLayout {

    private TripEvent tripEvent;

    private View root;

    private HermesTripEventController viewController;

    private LayoutInflater inflater;

    private boolean isInFuture = true;

    private LinearLayout progressContainer;

    public HermesTripEventProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HermesTripEventProgressView(final Context context) {
        super(context);
        init();
    }

    private void init() {
        // With a null parent and attachToRoot false, inflate returns the layout root itself, which
        // is then added explicitly on the next line.
        root = LayoutInflater.from(getContext()).inflate(R.layout.hermes_trip_view, null, false);
        addView(root);
        viewController = new HermesTripEventController();
        viewController.init((LinearLayout) root, getContext());
    }

    public void setInFuture(final boolean newValue) {
        isInFuture = newValue;
    }

    /**
     * The event is kept for getTripEvent and shown right away through the controller, which the
     * constructors have already set up.
     */
    public void setTripEvent(final TripEvent tripEvent) {
        this.tripEvent = tripEvent;

        viewController.displayContent(tripEvent);
    }

    public TripEvent getTripEvent() {
        return tripEvent;
    }

    /**
     * Pairs the two view helpers. Its init must run before displayContent so that both helpers
     * know their containers.
     */
    private class HermesTripEventController {

        private Context context;
        private LinearLayout rootView;

        private TripEventDetailView detailViewController = new TripEventDetailView();
        private TripEventProgressView progressViewController = new TripEventProgressView();

        public HermesTripEventController() {
        }

        public void init(final LinearLayout rootView, final Context context) {
            this.rootView = rootView;
            this.context = context;

            this.detailViewController.init(rootView, context);

            final LinearLayout progressViewContainer = (LinearLayout) this.rootView.findViewById(R.id.progress_group_layout);
            // The progress helper is initialised only when the layout contains the progress group,
            // but displayContent still forwards every event to it.
            if (progressViewContainer != null) {
                this.progressViewController.init(progressViewContainer, this.context);
            }
        }

        public void displayContent(final TripEvent tripEvent) {
            this.detailViewController.displayContent(tripEvent);
            this.progressViewController.displayContent(tripEvent);
        }

    }
}
