/*
 * Shows cards in a list, one item per card, each item sized from the given screen width, and
 * reports a tapped card through ZeitTicketsAdapterCallback. A submitted list replaces the old one
 * and rebinds every item; onBindViewHolder sets the item width, then hands the card to
 * PolygoCardView.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygoCardView;

import java.util.ArrayList;

public class PolygoCardsListAdapter extends RecyclerView.Adapter<PolygoCardsListAdapter.PolygoCardsListViewHolder> {

    private ZeitTicketsAdapterCallback ticketsAdapterCallback;
    /**
     * Holds cards despite its name; its size is the item count.
     */
    private ArrayList<PolygoCardWrapper> ticketList = new ArrayList<>();
    private int screenWidth;

    public PolygoCardsListAdapter(ZeitTicketsAdapterCallback ticketsAdapterCallback, int screenWidth) {
        this.ticketsAdapterCallback = ticketsAdapterCallback;
        this.screenWidth = screenWidth;
    }

    public interface ZeitTicketsAdapterCallback {
        void onZeitTicketClicked(PolygoCardWrapper polygoCardWrapper);
    }

    /**
     * Kept by reference, so later changes the caller makes to this list appear at the next bind.
     */
    public void submitList(ArrayList<PolygoCardWrapper> ticketList) {
        this.ticketList = ticketList;
        notifyDataSetChanged();
    }

    @Override
    public PolygoCardsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_polygocard_horizontal, parent, false);
        return new PolygoCardsListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PolygoCardsListViewHolder holder, int position) {
        // Each item is screenWidth divided by 1.1; for 1080 that is 981.8, truncated to 981 by the
        // cast below.
        double width = screenWidth / 1.1;

        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        layoutParams.width = (int) width;
        // The width is reassigned on every bind, so a recycled item view carries it as well.
        holder.itemView.setLayoutParams(layoutParams);

        holder.setData(ticketList.get(position));
    }

    @Override
    public int getItemCount() {
        return ticketList.size();
    }

    class PolygoCardsListViewHolder extends RecyclerView.ViewHolder {

        private PolygoCardView polygoCardView;

        public PolygoCardsListViewHolder(View itemView) {
            super(itemView);
            polygoCardView = itemView.findViewById(R.id.polygo_card_view);
        }

        public void setData(PolygoCardWrapper polygoCardWrapper) {
            polygoCardView.setTicketData(polygoCardWrapper.getPolygoCard());
            // The listener is replaced on each bind so a recycled view reports the card it now
            // shows.
            polygoCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ticketsAdapterCallback.onZeitTicketClicked(polygoCardWrapper);
                }
            });
        }
    }
}
