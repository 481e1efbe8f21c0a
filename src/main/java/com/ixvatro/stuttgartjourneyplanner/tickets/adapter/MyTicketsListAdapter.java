/*
 * Builds a vertical ticket screen from rows whose view type is the layout resource id. The rows
 * are a title row, then either an add-card prompt or one row hosting a horizontal, page-snapping
 * list of cards, then an optional expiration warning, a title row and one row per ticket. Card and
 * ticket lists arrive through the two submit methods and rebind everything. The warning row is
 * inserted, changed or removed in place at index 2 whenever the card snapped in the horizontal
 * list settles. getItemCount, getItemViewType and onBindViewHolder all derive positions from the
 * same fields, so those fields must change before the matching notify call.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.tickets.data.Ticket;
import com.ixvatro.stuttgartjourneyplanner.tickets.views.TicketCardView;

import java.util.ArrayList;

public class MyTicketsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the add-card button tap and taps on ticket rows.
     */
    private MyTicketsAdapterCallback ticketsAdapterCallback;
    /**
     * Passed on to the nested card adapter of each card-list row.
     */
    private PolygoCardsListAdapter.ZeitTicketsAdapterCallback zeitTicketsAdapterCallback;
    /**
     * Read for row layout and, by the position of the snapped card, to pick the warning status;
     * the nested adapter is given this same list when the row is bound.
     */
    private ArrayList<PolygoCardWrapper> polygoCardList = new ArrayList<>();
    private ArrayList<Ticket> ticketList = new ArrayList<>();
    /**
     * Warning state: the visible flag, a row count of 0 or 1 that shifts every later row, and the
     * status shown; showWarningItem and hideWarningItem keep the three in step.
     */
    private boolean isCardExpirationWarningVisible = false;
    private int cardExpirationItemCount = 0;
    private PolygoCard.ExpirationStatus expirationStatus = PolygoCard.ExpirationStatus.DOES_NOT_EXPIRE_SOON;
    /**
     * Rows 0 and 1 are present in every count: the first title row, and the card list or add-card
     * row.
     */
    private static final int FIXED_LIST_ITEMS_COUNT = 2;
    /**
     * When true, an empty-state row is counted once both lists are empty; when false the list
     * stops after the fixed rows and any warning.
     */
    private boolean isValidTicketsListAdapter;
    private int screenWidth;

    public MyTicketsListAdapter(MyTicketsAdapterCallback ticketsAdapterCallback,
                                PolygoCardsListAdapter.ZeitTicketsAdapterCallback zeitTicketsAdapterCallback,
                                int screenWidth,
                                boolean isValidTicketsListAdapter) {
        this.ticketsAdapterCallback = ticketsAdapterCallback;
        this.zeitTicketsAdapterCallback = zeitTicketsAdapterCallback;
        this.isValidTicketsListAdapter = isValidTicketsListAdapter;
        this.screenWidth = screenWidth;
    }

    public interface MyTicketsAdapterCallback {
        void onDepositTicketClicked();
        void onTicketClicked(Ticket ticket);
    }

    /**
     * The list is stored by reference, and all rows are bound anew, since the row types and count
     * may change with it.
     */
    public void submitPolygoCardsList(ArrayList<PolygoCardWrapper> polygoCardList) {
        this.polygoCardList = polygoCardList;
        notifyDataSetChanged();
    }

    public void submitTicketsList(ArrayList<Ticket> ticketList) {
        this.ticketList = ticketList;
        // the number of ticket rows may change with the list: all rows are bound anew
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates the layout whose id getItemViewType returned; the only id not
        // tested here is item_add_polygo_card, which falls to the last branch.
        if (viewType == R.layout.item_tile_time_tickets_separator) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tile_time_tickets_separator, parent, false);
            // Both title layouts share one holder that needs no binding.
            return new TitleSeparatorViewHolder(view);
        } else if (viewType == R.layout.item_title_tickets_separator) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_title_tickets_separator, parent, false);
            return new TitleSeparatorViewHolder(view);
        } else if (viewType == R.layout.item_polygocard_list) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_polygocard_list, parent, false);
            return new PolygoListViewHolder(view);
        } else if (viewType == R.layout.item_ticket_card) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ticket_card, parent, false);
            return new TicketViewHolder(view);
        } else if (viewType == R.layout.item_tickets_empty_state) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tickets_empty_state, parent, false);
            return new EmptyTicketsViewHolder(view);
        } else if (viewType == R.layout.item_card_expiration_warning) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_card_expiration_warning, parent, false);
            return new ExpirationWarningViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_add_polygo_card, parent, false);
            return new AddPolygoCardViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Row 1 is the card list only when cards exist; with no cards it is the add-card row,
        // whose button is wired in its constructor and needs no binding.
        if (position == 1 && !polygoCardList.isEmpty()) {
            PolygoListViewHolder polygoListViewHolder = (PolygoListViewHolder) holder;
            polygoListViewHolder.setData(polygoCardList);
        } else if (position > FIXED_LIST_ITEMS_COUNT + cardExpirationItemCount && !ticketList.isEmpty()) {
           TicketViewHolder ticketViewHolder = (TicketViewHolder) holder;
           // Tickets follow the fixed items, the optional warning and the title separator
           final int TITLE_ITEM_COUNT = 1;
           ticketViewHolder.setData(ticketList.get(position - FIXED_LIST_ITEMS_COUNT - cardExpirationItemCount - TITLE_ITEM_COUNT));
        } else if (position == FIXED_LIST_ITEMS_COUNT && isCardExpirationWarningVisible
                && !(polygoCardList.isEmpty() && ticketList.isEmpty())) {
           ExpirationWarningViewHolder expirationWarningViewHolder = (ExpirationWarningViewHolder) holder;
           expirationWarningViewHolder.setData(expirationStatus);
        }
    }

    @Override
    public int getItemViewType(int position) {
       // Index 3 is the title row when the warning pushes it down, otherwise the first ticket;
       // every index past 3 is a ticket.
       switch (position) {
           case 0:
               return R.layout.item_tile_time_tickets_separator;
           case 1:
               if (polygoCardList.isEmpty()) {
                   return R.layout.item_add_polygo_card;
               } else return R.layout.item_polygocard_list;
           // At index 2 the empty state wins over the warning, and the warning over the title row.
           case FIXED_LIST_ITEMS_COUNT:
               if (polygoCardList.isEmpty() && ticketList.isEmpty()) {
                   return R.layout.item_tickets_empty_state;
               } else if (isCardExpirationWarningVisible) {
                   return R.layout.item_card_expiration_warning;
               } else return R.layout.item_title_tickets_separator;
           case FIXED_LIST_ITEMS_COUNT + 1:
               if (isCardExpirationWarningVisible) {
                   return R.layout.item_title_tickets_separator;
               } else return R.layout.item_ticket_card;
           default:
               return R.layout.item_ticket_card;
       }
    }

    @Override
    public int getItemCount() {
        // With cards, 3 tickets and no warning the count is 2 + 3 + 0 + 1 = 6: title, card list,
        // title and three tickets; showing the warning makes it 7.
        if (ticketList.isEmpty() && polygoCardList.isEmpty() && isValidTicketsListAdapter) {
            return FIXED_LIST_ITEMS_COUNT + 1 + cardExpirationItemCount;
        } else if (ticketList.isEmpty()) {
            return FIXED_LIST_ITEMS_COUNT + cardExpirationItemCount;
        } else {
            return FIXED_LIST_ITEMS_COUNT + ticketList.size() + cardExpirationItemCount + 1;
        }
    }

    /**
     * Hosts the horizontal card list with its own PolygoCardsListAdapter, created once per holder;
     * later binds only swap its list.
     */
    class PolygoListViewHolder extends RecyclerView.ViewHolder {

        private final RecyclerView polygoCardsRecycler;
        private final PolygoCardsListAdapter polygoCardsListAdapter;

        public PolygoListViewHolder(View itemView) {
            super(itemView);
            polygoCardsRecycler = itemView.findViewById(R.id.recycler_view);
            polygoCardsListAdapter = new PolygoCardsListAdapter(zeitTicketsAdapterCallback, screenWidth);
            polygoCardsRecycler.setAdapter(polygoCardsListAdapter);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(),
                    RecyclerView.HORIZONTAL, false);
            polygoCardsRecycler.setLayoutManager(layoutManager);

            // The snap helper settles the list on one card at a time, so the snapped view
            // identifies the card the warning refers to.
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(polygoCardsRecycler);
            polygoCardsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The snapped card is read only once scrolling stops, so the warning row
                    // changes at most once per swipe rather than during motion.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        View centerView = snapHelper.findSnapView(layoutManager);
                        // pos indexes the nested list, which was given polygoCardList when bound,
                        // so it also indexes polygoCardList.
                        int pos = layoutManager.getPosition(centerView);
                        handleExpirationStatusWarning(pos);
                    }
                }
            });
        }

        public void setData(ArrayList<PolygoCardWrapper> polygoCardList) {
            polygoCardsListAdapter.submitList(polygoCardList);
        }

        /**
         * Picks one of three transitions: insert the warning row, refresh its text, or remove it;
         * a card that does not expire soon while no warning is shown changes nothing.
         */
        private void handleExpirationStatusWarning(int position) {
            PolygoCard.ExpirationStatus expirationStatus =
                    polygoCardList.get(position).getPolygoCard().getExpirationStatus();
            if (expirationStatus != PolygoCard.ExpirationStatus.DOES_NOT_EXPIRE_SOON) {
                if (!isCardExpirationWarningVisible) {
                    showWarningItem(expirationStatus);
                } else {
                    updateWarningItem(expirationStatus);
                }
            } else {
                if (isCardExpirationWarningVisible) {
                    hideWarningItem();
                }
            }
        }
    }

    class AddPolygoCardViewHolder extends RecyclerView.ViewHolder {

        private final Button depositTicketButton;

        public AddPolygoCardViewHolder(View itemView) {
            super(itemView);

            depositTicketButton = itemView.findViewById(R.id.deposit_ticket_button);
            depositTicketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ticketsAdapterCallback.onDepositTicketClicked();
                }
            });
        }
    }

    class TicketViewHolder extends RecyclerView.ViewHolder {

        private final TicketCardView ticketCardView;

        public TicketViewHolder(View itemView) {
            super(itemView);

            ticketCardView = itemView.findViewById(R.id.ticket_card);
        }

        public void setData(Ticket ticket) {
            ticketCardView.setTicketData(ticket);
            // A new listener is set on each bind so a recycled view reports the ticket it now
            // shows.
            ticketCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ticketsAdapterCallback.onTicketClicked(ticket);
                }
            });
        }
    }

    static class TitleSeparatorViewHolder extends RecyclerView.ViewHolder {
        public TitleSeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class EmptyTicketsViewHolder extends RecyclerView.ViewHolder {
        public EmptyTicketsViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class ExpirationWarningViewHolder extends RecyclerView.ViewHolder {

        private final TextView expirationStatusWarning;

        public ExpirationWarningViewHolder(View itemView) {
            super(itemView);

            expirationStatusWarning = itemView.findViewById(R.id.expiration_status_warning);
        }

        public void setData(PolygoCard.ExpirationStatus expirationStatus) {
            // Two- and one-week statuses use the weeks text with a fixed count; any other status
            // uses the days text with the enum's value as the number.
            if (expirationStatus == PolygoCard.ExpirationStatus.EXPIRES_IN_TWO_WEEKS) {
                expirationStatusWarning.setText(itemView.getResources()
                        .getString(R.string.ticket_expiration_warning_n_weeks, "2"));
            } else if (expirationStatus == PolygoCard.ExpirationStatus.EXPIRES_IN_ONE_WEEK) {
                expirationStatusWarning.setText(itemView.getResources()
                        .getString(R.string.ticket_expiration_warning_n_weeks, "1"));
            } else {
                expirationStatusWarning.setText(itemView.getResources()
                        .getString(R.string.ticket_expiration_warning_n_days, String.valueOf(expirationStatus.value)));
            }
        }
    }

    private void showWarningItem(PolygoCard.ExpirationStatus expirationStatus) {
        isCardExpirationWarningVisible = true;
        cardExpirationItemCount = 1;
        this.expirationStatus = expirationStatus;
        // State is set before notifying because RecyclerView then queries getItemCount and
        // getItemViewType, which must already count the warning at index 2 and move later rows
        // down by one.
        notifyItemInserted(FIXED_LIST_ITEMS_COUNT);
    }

    private void updateWarningItem(PolygoCard.ExpirationStatus expirationStatus) {
        this.expirationStatus = expirationStatus;
        // The row count is unchanged, so rebinding index 2 is enough to show the new text.
        notifyItemChanged(FIXED_LIST_ITEMS_COUNT);
    }

    private void hideWarningItem() {
        isCardExpirationWarningVisible = false;
        cardExpirationItemCount = 0;
        expirationStatus = PolygoCard.ExpirationStatus.DOES_NOT_EXPIRE_SOON;
        // Removing index 2 moves the title and ticket rows up by one, matching
        // cardExpirationItemCount now being 0.
        notifyItemRemoved(FIXED_LIST_ITEMS_COUNT);
    }
}
