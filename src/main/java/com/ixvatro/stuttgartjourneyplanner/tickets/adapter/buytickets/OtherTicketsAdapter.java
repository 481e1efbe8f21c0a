/*
 * Shows a list of tickets as expandable rows with name and fare, fetching a ticket's description
 * through the listener the first time its row is expanded. setItems must run before the
 * RecyclerView asks for a count, because getItemCount reads items directly. Each view holder keeps
 * its detail request in infoRequest, and a rebind disposes it and resets the row so details loaded
 * for one ticket are not shown under another. Requests run on the io scheduler and deliver on the
 * main thread, where the views are changed.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.adapter.buytickets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.response.TicketDetails;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.response.TicketDetailsResponse;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.response.TicketProperties;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class OtherTicketsAdapter extends RecyclerView.Adapter<OtherTicketsAdapter.OtherTicketsViewHolder> {
    /**
     * Source of the detail request (getTicketInfo) for each ticket.
     */
    private BuyTicketsAdapter.BuyTicketsAdapterListener listener;

    private ArrayList<Ticket> items;

    public OtherTicketsAdapter(BuyTicketsAdapter.BuyTicketsAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole list and redraws every row; no diffing is done.
     */
    public void setItems(ArrayList<Ticket> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public OtherTicketsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OtherTicketsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_tickets, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OtherTicketsViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class OtherTicketsViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView price;
        ImageView expandIcon;
        TextView expandedText;
        ProgressBar progressBar;
        /**
         * Subscription for the request started by expand, kept so the next bind can cancel a
         * response meant for the previous ticket.
         */
        Disposable infoRequest;

        public OtherTicketsViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_other_ticket_title);
            price = itemView.findViewById(R.id.item_other_ticket_price);
            expandIcon = itemView.findViewById(R.id.item_other_ticket_expand_icon);
            expandedText = itemView.findViewById(R.id.item_other_ticket_expanded_text);
            progressBar = itemView.findViewById(R.id.item_other_ticket_progress);
        }

        public void bind(final Ticket ticket) {
            title.setText(ticket.getName());
            price.setText(ticket.getFormattedFare());
            // A request left from the previous binding is disposed so its callback cannot write
            // that ticket's details into this reused row.
            if (infoRequest != null) {
                infoRequest.dispose();
                infoRequest = null;
                collapse();
            }
            progressBar.setVisibility(View.GONE);
            // Empty text marks details as not yet loaded; expand relies on this to decide whether
            // to fetch.
            expandedText.setText("");

            // A recycled row may still be open from its previous ticket, so it is closed here.
            if (expandedText.getVisibility() == View.VISIBLE) {
                collapse();
            }

            // The listener is replaced on each bind and captures this ticket, so the toggle always
            // acts on the ticket bound last.
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandedText.getVisibility() == View.VISIBLE) {
                        collapse();
                    } else {
                        expand(ticket);
                    }
                }
            });
        }

        /**
         * Turns the arrow up at once, then either reveals already loaded text or, when the text is
         * empty, shows the spinner and fetches; in the fetch case the text becomes visible only
         * when a response or error arrives.
         */
        private void expand(final Ticket ticket) {
            expandIcon.setImageResource(R.drawable.cell_arrow_up);
            if (expandedText.getText().length() == 0) {
                progressBar.setVisibility(View.VISIBLE);
                infoRequest = listener.getTicketInfo(ticket).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<TicketDetailsResponse>() {
                    @Override
                    public void onSuccess(TicketDetailsResponse ticketDetailsResponse) {
                        setExtraInformation(ticketDetailsResponse);
                        progressBar.setVisibility(View.GONE);
                        expandedText.setVisibility(View.VISIBLE);
                    }

                    // An error is turned into a synthetic response carrying the not-available
                    // message, so the row still opens with an explanation instead of staying on
                    // the spinner.
                    @Override
                    public void onError(Throwable e) {
                        TicketDetailsResponse detailsResponse = new TicketDetailsResponse(
                                new TicketDetails("",
                                        new TicketProperties(itemView.getContext().getString(R.string.ticket_details_not_available))));
                        setExtraInformation(detailsResponse);
                        progressBar.setVisibility(View.GONE);
                        expandedText.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                expandedText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Falls back to the no-description string when the response has no properties; getTicket()
         * itself must be non-null here.
         */
        private void setExtraInformation(TicketDetailsResponse ticketDetailsResponse) {
            expandedText.setText(
                    ticketDetailsResponse.getTicket().getProperties() != null
                            ? ticketDetailsResponse.getTicket().getProperties().getTicketDescription()
                            : itemView.getContext().getString(R.string.no_additional_ticket_description)
            );
        }

        /**
         * Hides only the text and flips the arrow; the loaded text stays, so a later expand shows
         * it without a new request.
         */
        private void collapse() {
            expandedText.setVisibility(View.GONE);
            expandIcon.setImageResource(R.drawable.cell_arrow_down);
        }
    }
}
