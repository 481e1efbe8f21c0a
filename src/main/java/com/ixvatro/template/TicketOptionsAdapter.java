/*
 * Feeds a ticket's options to an Android list view, one row per option showing its title and a
 * context-formatted value. The option list is taken from the ticket once, in the constructor, and
 * all counts and lookups use that list object. Whether a row is enabled is asked of the shared
 * ticketing manager on every call, and getView dims disabled rows to half opacity. Each row's tag
 * holds the option's type so a click handler can tell the options apart.
 */
package com.ixvatro.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.List;

public class TicketOptionsAdapter extends BaseAdapter {
    private final Context context;
    private final Ticket ticket;
    private final List<TicketOption> ticketOptions;

    public TicketOptionsAdapter(Context context, Ticket ticket) {
        this.context = context;
        this.ticket = ticket;
        this.ticketOptions = ticket.getTicketOptions();
    }

    @Override
    public int getCount() {
        return ticketOptions.size();
    }

    @Override
    public Object getItem(int position) {
        return ticketOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift if the option list changes order or size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TicketOption option = ticketOptions.get(position);
        
        // Recycled rows are reused, and text, alpha and tag are all set again below, so nothing
        // from the old row carries over.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.ticket_option_row, parent, false);
        }
        
        TextView textView = convertView.findViewById(R.id.title);
        textView.setText(context.getString(option.titleResId));

        textView = convertView.findViewById(R.id.data);
        textView.setText(option.getVisualLine(context));

        boolean enabled = isEnabled(position);
        convertView.setAlpha(enabled ? 1f : .5f);

        // Store the identifier in the tag to be able to identify which option was clicked
        convertView.setTag(option.type);
        
        return convertView;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	TicketOption option = ticketOptions.get(position);
        ITicketingManager ticketingManager = TicketingManager.getInstance();
        // Evaluated anew on each call, so a change in the manager shows on the next redraw; the
        // list view also uses this result to decide whether a row can be clicked.
        return ticketingManager.isTicketOptionEnabled(ticket, option);
    }
}
