/*
 * Inflates a ticket card layout into itself and fills its title, description and validity line
 * from a Ticket. setTicketData is the usual entry point: it sets the two text lines, swaps the
 * background image when the ticket id matches the time-ticket list, and writes the validity
 * period.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.tickets.data.Ticket;

public class TicketCardView extends FrameLayout {

    private TextView ticketTypeAdult;
    private TextView ticketTypePeriod;
    private TextView periodOfValidity;
    private ImageView background;

    /**
     * Matched by substring in updateBackground, not by equality, so an id such as "A1102B" counts
     * because it contains "1102".
     */
    private String[] timeTicketWhiteList = {
            "1102", "1201", "1203", "1221", "1264", "1265", "1344", "1345", "1354", "1355", "1404",
            "1414", "1454", "1455", "1464", "1465", "1504", "1514", "1554", "1555", "1564", "1565",
            "2101", "3101", "3103", "3114", "3244", "3254", "4101", "4103", "4164", "4165", "4244",
            "4245", "4254", "4255", "4501", "4503", "4514", "4644", "4654"
    };

    public TicketCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TicketCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_ticket_card, this, true);

        ticketTypeAdult = findViewById(R.id.ticket_type_adult);
        ticketTypePeriod = findViewById(R.id.ticket_type_period);
        background = findViewById(R.id.background);
        periodOfValidity = findViewById(R.id.period_of_validity);
    }

    public void setTicketTypeAdult(String value) {
        ticketTypeAdult.setText(value);
    }

    public void setTicketTypeAdult(int resId) {
        ticketTypeAdult.setText(resId);
    }

    public void setTicketTypePeriod(String value) {
        ticketTypePeriod.setText(value);
    }

    public void setTicketTypePeriod(int resId) {
        ticketTypePeriod.setText(resId);
    }

    /**
     * Set the period on which the ticket is / was valid
     * @param from start of validity
     * @param to end of validity
     */
    public void setPeriodOfValidity(String from, String to) {
        // The string resource is formatted with from as its first argument and to as its second.
        periodOfValidity.setText(getResources().getString(R.string.valid_on_until, from, to));
    }

    /**
     * Updates the card background according to the given ticket id
     * Timetickets get a different background than the normal tickets
     * @param ticketId the ticket id
     */
    private void updateBackground(String ticketId) {
        // Checks the whitelist of time ticket ids
        for(String id : timeTicketWhiteList) {
            // The first match sets the image and stops the loop; with no match the background
            // keeps whatever image it already shows.
            if (ticketId.contains(id)) {
                background.setImageResource(R.drawable.bg_surcharge_ticket_card);
                break;
            }
        }
    }

    public void setTicketData(Ticket ticketData) {
        setTicketTypeAdult(ticketData.getTitle());
        setTicketTypePeriod(ticketData.getDescription());
        // The dates are passed on unchanged with no formatting here, so getValidFrom and
        // getValidTo must already be display strings.
        updateBackground(ticketData.getTicketId());
        setPeriodOfValidity(ticketData.getValidFrom(), ticketData.getValidTo());
    }
}
