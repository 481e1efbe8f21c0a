/*
 * Shows an elapsed-time counter for a purchased ticket by inflating a layout and updating one
 * TextView from a once-per-second timer. start(createdAt) schedules the ticks, and each tick is
 * posted to the view's thread before it touches the TextView. Each tick counts up while the
 * elapsed seconds are at most upCountSeconds. Past that limit it shows a frozen, pulsing value
 * while the order is valid, or an expired or hidden state otherwise; without a server time offset
 * or network it shows offline text. setOrder must have been called before the limit passes,
 * because the tick then reads order.isValid(); stop cancels the timer and any pulse.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.util.Timer;
import java.util.TimerTask;

public class MentzTicketingUpcountView extends FrameLayout {
    protected TextView upcountText;
    protected Timer upcountTimer;
    protected MentzTicketingPurchasedTicket order;
    protected Animation upcountPulsingAnimation;

    protected int upcountColorExpired =  0xFF000000;   // Expired in black
    protected int upcountColorRunning =  0xFF000000;   // Normal upcount in black
    protected int upcountColorFinished = 0xFF000000;   // Finished in black

    protected int upCountSeconds = 120;                // 2 Minutes

    protected boolean hideExpiredText = false;

    public MentzTicketingUpcountView(Context context) {
        super(context);
        this.init(R.layout.mentzticketing_upcount_view);
    }

    public MentzTicketingUpcountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(R.layout.mentzticketing_upcount_view);
    }

    public MentzTicketingUpcountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(R.layout.mentzticketing_upcount_view);
    }

    public MentzTicketingUpcountView(Context context, int layoutResourceID) {
        super(context);
        this.init(layoutResourceID);
    }

    /**
     * Clears existing children first, so calling init again replaces the layout rather than
     * stacking it. The inflated layout must contain a TextView with id upcounttext, because every
     * tick writes to upcountText.
     */
    public void init(int layoutResourceID) {
        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view_to_inflate = inflater.inflate(layoutResourceID, null);
        this.addView(view_to_inflate);

        this.upcountText = (TextView) this.findViewById(R.id.upcounttext);
    }

    /**
     * Receives whole elapsed seconds times 1000, so 75 seconds elapsed prints "75000" by default.
     * It is protected, so a subclass can format the value differently.
     */
    protected String getUpcountText(long remainingUpCountMillisecond) {
        return String.valueOf(remainingUpCountMillisecond);
    }

    /**
     * Any running pulse is cancelled first, so only one animation drives the text. The alpha then
     * fades from 1 to 0 over 1000 ms, reverses, and repeats without end.
     */
    private void startUpcountPulsing() {
        if (this.upcountPulsingAnimation != null) {
            this.upcountPulsingAnimation.cancel();
        }

        this.upcountPulsingAnimation = new AlphaAnimation(1, 0);
        this.upcountPulsingAnimation.setDuration(1000);
        this.upcountPulsingAnimation.setRepeatMode(Animation.REVERSE);
        this.upcountPulsingAnimation.setRepeatCount(Animation.INFINITE);

        this.upcountText.startAnimation(this.upcountPulsingAnimation);
    }

    private void stopUpcountPulsing() {
        if (this.upcountPulsingAnimation != null) {
            this.upcountPulsingAnimation.cancel();
            this.upcountPulsingAnimation = null;
        }
    }

    /**
     * Works even when nothing is running. Nulling the timer lets a later start create a fresh one.
     */
    public void stop() {
        if (this.upcountTimer != null) {
            this.upcountTimer.cancel();
        }
        this.upcountTimer = null;
        this.stopUpcountPulsing();
    }

    /**
     * createdAt must be in milliseconds on the same clock as MentzTicketingManager.nowTimeStamp().
     * Ticks begin immediately with delay 0 and repeat every 1000 ms, and any earlier timer is
     * cancelled so restarting never leaves two timers writing to the text.
     */
    public void start(final long createdAt) {
        if (this.upcountTimer != null) {
            this.upcountTimer.cancel();
        }
        upcountTimer = new Timer(false);
        this.upcountTimer.schedule(new TimerTask() {
            @Override
            public void run() { post(new TimerTask() {
                @Override
                public void run() {
                    // Counting happens only when serverTimeDifference is nonzero and the network
                    // is reported available; in every other case the offline string is shown.
                    if(MentzTicketingManager.serverTimeDifference != 0L && GlobalDataManager.getInstance().isNetworkAvailable()) {
                        // Integer division truncates to whole seconds, so 125900 ms elapsed gives
                        // 125. That exceeds the default limit of 120, so the tick falls into the
                        // finished or expired branches.
                        long delta = (MentzTicketingManager.nowTimeStamp() - createdAt) / 1000L;
                        if(delta <= upCountSeconds) {
                            // Stops any pulse left from an earlier finished state, for example
                            // after start is called again with a newer createdAt.
                            stopUpcountPulsing();
                            upcountText.setText(getUpcountText(1000L * delta));
                            upcountText.setTextColor(upcountColorRunning);
                        }
                        else if(order.isValid()) {
                            // The display freezes at the limit, which is 120000 with the default
                            // of 120 seconds.
                            upcountText.setText(getUpcountText(1000*upCountSeconds));
                            upcountText.setTextColor(upcountColorFinished);

                            // Pulse animation
                            if(upcountPulsingAnimation == null || !upcountPulsingAnimation.hasStarted()) {
                                startUpcountPulsing();
                            }
                        }
                        else {
                            // Reached once the limit has passed and order.isValid() is false.
                            if(hideExpiredText) {
                                stopUpcountPulsing();
                                upcountText.setVisibility(View.GONE);
                            }
                            else {
                                stopUpcountPulsing();
                                upcountText.setText(R.string.mentzticketing_expired);
                                upcountText.setTextColor(upcountColorExpired);
                            }
                        }
                    }
                    else {
                        upcountText.setText(R.string.offline);
                        upcountText.setTextColor(upcountColorRunning);
                    }
                }
            }); }
        }, 0, 1000);
    }

    public void setOrder(MentzTicketingPurchasedTicket order) {
        this.order = order;
    }
}
