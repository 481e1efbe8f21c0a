/*
 * Shows the time left until a fixed end timestamp. Each update computes end minus now in
 * milliseconds, and CountView formats that value through the current schema. Once the end is
 * reached, didCounterFinish stops CountView's update loop, leaving the last text in place.
 */
package de.rendavia.mticket.view.ticket;

import android.content.Context;

import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;

/**
 * Counts down.
 */
public class CountDownView extends CountView {

    /**
     * Stays -1 until the first updateCounterValue, which CountView calls on attach.
     */
    private long mCounterValue = -1;
    private long mTimestampEnd;

    public CountDownView(Context context, TicketHeaderContentCountDown contentCount,
                         long timestampEnd) {
        super(context, contentCount);

        this.mTimestampEnd = timestampEnd;
    }

    public CountDownView(Context context, TicketHeaderContentCountDown contentCountDown,
                         long timestampEnd,
                         IBorderStrategy borderStrategy) {
        super(context, contentCountDown, borderStrategy);
        this.mTimestampEnd = timestampEnd;
    }

    @Override
    protected String getCounterValue() {
        return fillSchema(getCurrentSchema(), mCounterValue);
    }

    @Override
    protected long getRawCounterValue() {
        return mCounterValue;
    }

    @Override
    protected void updateCounterValue() {
        // For example, an end 10,000 ms in the future gives 10,000, which is 10 seconds for schema
        // selection.
        mCounterValue = mTimestampEnd - System.currentTimeMillis();
    }

    @Override
    protected boolean didCounterFinish() {
        // Compared against the clock, not the stored counter value, so it holds even before the
        // first update.
        return mTimestampEnd <= System.currentTimeMillis();
    }
}
