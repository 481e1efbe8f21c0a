/*
 * Shows the time elapsed since the current ticket period began. If the content enables a warn
 * time, the counter instead shows that warn time, converted from seconds to milliseconds, as a
 * constant blinking value. It never reports finished, so CountView keeps ticking until focus loss
 * or detach. The second constructor reads the warn time and the period start from the ticket
 * template and meta instead of taking them as arguments.
 */
package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;

/**
 * Counts up.
 */
public class CountUpView extends CountView {

    /**
     * Stays -1 until the first updateCounterValue.
     */
    private long mCounterValue = -1;
    /**
     * Warn time in milliseconds; -1 means the warn time is not used.
     */
    private long mUseTime = -1;
    private long mTimestampStart;

    public CountUpView(Context context, TicketHeaderContentCountUp contentCountup, int warnTime,
                       long currentPeriodBegin, IBorderStrategy borderStrategy) {
        super(context, contentCountup, borderStrategy);
        if (contentCountup.isUseWarnTime()) {
            // Seconds to milliseconds, e.g. 30 gives 30,000.
            mUseTime = warnTime * DateUtils.SECOND_IN_MILLIS;
            // Blinking makes CountView alternate between hidden and shown every 500 ms.
            setBlinking(true);
        }
        mTimestampStart = currentPeriodBegin;
    }

    @SuppressWarnings("unused")
    public CountUpView(Context context, TicketHeaderContentCountUp content,
                       BaseTicketTemplate template, BaseTicketMeta meta) {
        super(context, content);

        if (content.isUseWarnTime()) {
            // Same conversion as the other constructor, but the warn time comes from the template
            // header.
            mUseTime = template.getContent().getHeader().getWarnTime() * DateUtils.SECOND_IN_MILLIS;
            setBlinking(true);
        }

        final int warnTime = template.getContent().getHeader().getWarnTime();

        // The period start comes from the ticket state computed for this warn time.
        mTimestampStart = meta.getTicketState(getContext(), warnTime).getBegin().getTime();
    }

    public void onAfterStyle() {
        // Centres the text only in warn-time mode; callers must invoke this after styling.
        if (mUseTime > -1) {
            setGravity(Gravity.CENTER);
        }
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
        if (mUseTime > -1) {
            // In warn-time mode the display is frozen at the warn time instead of counting.
            mCounterValue = mUseTime;
        } else {
            mCounterValue = System.currentTimeMillis() - mTimestampStart;
        }
    }

    @Override
    protected boolean didCounterFinish() {
        // Never finishes, so the tick loop runs until resetHandler(false).
        return false;
    }
}
