/*
 * An invisible button that fires an unlock callback when it is clicked in a fixed rhythm. The gap
 * between each click and the one before it is checked against the next min/max pair in the secret
 * table. A gap out of range resets the sequence and reports an error. Passing every pair reports
 * unlock and starts over.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class SJPSecretLockButton extends AppCompatButton implements View.OnClickListener {

    /**
     * Pairs of inclusive min/max gaps in milliseconds, one pair per click. The first pair is 0..0
     * because the first click of a sequence always measures a gap of 0.
     */
    private final long[] secret = new long[]{
        0, 0,
        500, 2000,
        0, 500,
        500, 2000
    };
    private int step = 0;
    private long lastClick = 0;
    private UnlockListener listener = null;

    public SJPSecretLockButton(Context context) {
        super(context);
        init();
    }

    public SJPSecretLockButton(Context context, UnlockListener listener) {
        super(context);
        init();
        this.listener = listener;
    }

    public SJPSecretLockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SJPSecretLockButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setListener(UnlockListener listener) {
        this.listener = listener;
    }

    private void init() {
        setOnClickListener(this);
        setAlpha(0); //hide button
    }

    @Override
    public void onClick(View view) {
        long click = System.currentTimeMillis();
        // Setting lastClick to now makes timeDiff below 0, and with step at 0 that gap is checked
        // against the first pair.
        if (lastClick == 0 || ((click - lastClick) > 10000)) {
            //start a new sequence if there was no click within the last 10 seconds
            lastClick = click;
            step = 0;
        }
        long timeDiff = click - lastClick;
        lastClick = click;
        // Example: clicks at 0, 1000, 1200 and 2500 ms give gaps 0, 1000, 200 and 1300, each
        // inside its pair, so step reaches 8 and unlocks. A second click after 300 ms fails the
        // 500..2000 pair and resets.
        if (!(secret[step] <= timeDiff && timeDiff <= secret[step+1])) {
            lastClick = 0;
            step = 0;
            if(listener != null){
                listener.onError();
            }
            return;
        }
        step+=2;
        if (step >= secret.length) {
            //completed! all sequence clicked in range!
            lastClick = 0; //reset!
            step = 0;
            if(listener != null){
                listener.onUnlocked();
            }
        }
    }

    public void unlock(){
        listener.onUnlocked();
    }

    public interface UnlockListener {
        void onUnlocked();
        void onError();
    }

}
