/*
 * Shows a list of card wrappers in a RecyclerView, one card view per item, and reports taps to a
 * callback given at construction. submitList swaps in a new list and redraws every row; until it
 * is called, the adapter reports no items.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygoCardView;

import java.util.ArrayList;

public class ZeitTicketsAdapter extends RecyclerView.Adapter<ZeitTicketsAdapter.ZeitTicketViewHolder> {

    private ArrayList<PolygoCardWrapper> ticketList;

    private ZeitTicketsAdapterCallback ticketsAdapterCallback;

    public ZeitTicketsAdapter(ZeitTicketsAdapterCallback callback) {
        this.ticketsAdapterCallback = callback;
    }

    public void submitList(ArrayList<PolygoCardWrapper> ticketList) {
        // Keeps the caller's list itself rather than a copy, and redraws every row because no
        // per-item change is computed.
        this.ticketList = ticketList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ZeitTicketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_polygocard, parent, false);
        return new ZeitTicketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ZeitTicketViewHolder holder, int position) {
        holder.setData(ticketList.get(position));
    }

    @Override
    public int getItemCount() {
        // Zero before the first submitList, so binding is never requested against the null list.
        return ticketList == null ? 0 : ticketList.size();
    }

    class ZeitTicketViewHolder extends RecyclerView.ViewHolder {
        private PolygoCardView polygoCardView;

        public ZeitTicketViewHolder(@NonNull View itemView) {
            super(itemView);
            this.polygoCardView = itemView.findViewById(R.id.polygo_card_view);
        }

        public void setData(PolygoCardWrapper polygoCardWrapper) {
            polygoCardView.setTicketData(polygoCardWrapper.getPolygoCard());
            // Set on every bind so a recycled holder reports the wrapper it now shows, not the one
            // it was created for.
            polygoCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ticketsAdapterCallback.onZeitTicketClicked(polygoCardWrapper);
                }
            });
        }
    }

    /**
     * Implemented by the adapter's owner to react when a card is tapped; it receives the whole
     * wrapper, not just the card.
     */
    public interface ZeitTicketsAdapterCallback {
        public void onZeitTicketClicked(PolygoCardWrapper ticket);
    }
}
