/*
 * Shows a ticket-purchase list in a RecyclerView, built from a prepared list of BuyTicketsItem
 * rows plus the journey's tariff zones and covered zones. setItems must supply all of that before
 * the list is drawn. getItemViewType maps each row's class to a view type, onCreateViewHolder
 * inflates a matching holder, and onBindViewHolder casts the row back and fills the holder. Ticket
 * rows share TicketViewHolder, which relabels tickets by uid prefix and, on expand, loads details
 * through the listener on an io thread and shows them on the main thread. Clicks on tickets and on
 * the card button are passed to the listener; one button opens a fixed web page.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.adapter.buytickets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.response.TicketDetails;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.response.TicketDetailsResponse;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.response.TicketProperties;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class BuyTicketsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks to the hosting screen. getTicketInfo must return a Single that can run on an io
     * scheduler, because expand subscribes it there and observes the result on the main thread.
     */
    public interface BuyTicketsAdapterListener {
        void onTicketClicked(Ticket ticket);
        void onPolyGoButtonClicked();
        Single<TicketDetailsResponse> getTicketInfo(Ticket ticket);
    }

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. Each id
     * must map to exactly one holder class, because onBindViewHolder picks its cast from the
     * holder's class.
     */
    private static final int TICKET_TYPE_HEADER_VIEW_TYPE = 1;
    private static final int POLYGO_TICKET_VIEW_TYPE = 2;
    private static final int DT_TICKET_VIEW_TYPE = 3;
    private static final int VVS_TICKET_VIEW_TYPE = 4;
    private static final int OTHER_TICKETS_VIEW_TYPE = 5;
    private static final int MORE_TICKETS_VIEW_TYPE = 6;
    private static final int POLYGO_TICKET_BUTTON_VIEW_TYPE = 7;
    /**
     * Receives ticket clicks, card button clicks and detail requests from every holder, including
     * the nested OtherTicketsAdapter.
     */
    private BuyTicketsAdapterListener listener;
    /**
     * Used to start the web page activity and to read the for_zone_all string; other strings come
     * from each holder's own view context.
     */
    private Context _context;

    /**
     * Zones of the journey's tariff, compared by substring against coveredZones to find the zones
     * still to pay.
     */
    private List<String> tariffZones;
    private List<String> coveredZones;
    /**
     * Null until setItems runs, so getItemCount and binding need setItems first.
     */
    private ArrayList<BuyTicketsItem> items;

    /**
     * Read only by PolyGoTicketButtonViewHolder to choose its title text.
     */
    PolygoCardsRepository polygoCardsRepository;

    public BuyTicketsAdapter(BuyTicketsAdapterListener listener, Context context) {
        this.listener = listener;
        this._context=context;
    }

    /**
     * Replaces all row data at once and redraws every row with notifyDataSetChanged. The lists are
     * stored as passed, not copied, so later changes by the caller show up on the next bind.
     */
    public void setItems(ArrayList<BuyTicketsItem> items, List<String> tariffZones, List<String> coveredZones, PolygoCardsRepository polygoCardsRepository) {
        this.items = items;
        this.tariffZones = tariffZones;
        this.coveredZones = coveredZones;
        this.polygoCardsRepository = polygoCardsRepository;
        notifyDataSetChanged();
    }

    /**
     * Three ticket view types inflate the same item_ticket_polygo layout; only the holder class
     * differs, and that class sets the background, icons and expanded text.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TICKET_TYPE_HEADER_VIEW_TYPE:
                return new TicketTypeHeaderViewHolder(layoutInflater.inflate(R.layout.item_ticket_header, parent, false));
            case POLYGO_TICKET_VIEW_TYPE:
                return new PolygoTicketViewHolder(layoutInflater.inflate(R.layout.item_ticket_polygo, parent, false));
            case DT_TICKET_VIEW_TYPE:
                return new DTTicketViewHolder(layoutInflater.inflate(R.layout.item_ticket_polygo, parent, false));
            case VVS_TICKET_VIEW_TYPE:
                return new VVSTicketViewHolder(layoutInflater.inflate(R.layout.item_ticket_polygo, parent, false));
            case OTHER_TICKETS_VIEW_TYPE:
                return new OtherTicketsViewHolder(layoutInflater.inflate(R.layout.item_other_tickets_container, parent, false));
            case MORE_TICKETS_VIEW_TYPE:
                return new MoreTicketsButtonViewHolder(layoutInflater.inflate(R.layout.item_more_tickets_button, parent, false));
            case POLYGO_TICKET_BUTTON_VIEW_TYPE:
                return new PolyGoTicketButtonViewHolder(layoutInflater.inflate(R.layout.button_white_background, parent, false));
            default:
                // Reached if getItemViewType returned -1 for a row class it does not know.
                throw new IllegalArgumentException("Invalid item type");
        }
    }

    /**
     * Dispatches on the holder's class rather than on the view type. Each cast of
     * items.get(position) holds only because getItemViewType gave this position the view type that
     * created this holder class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TicketTypeHeaderViewHolder) {
            BuyTicketsItem.TicketTypeHeader item = (BuyTicketsItem.TicketTypeHeader) items.get(position);
            ((TicketTypeHeaderViewHolder) holder).bind(item.title);
        } else if (holder instanceof PolygoTicketViewHolder) {
            BuyTicketsItem.PolygoTicket item = (BuyTicketsItem.PolygoTicket) items.get(position);
            ((PolygoTicketViewHolder) holder).bind(item.ticket);
        } else if (holder instanceof DTTicketViewHolder) {
            BuyTicketsItem.DTTicket item = (BuyTicketsItem.DTTicket) items.get(position);
            ((DTTicketViewHolder) holder).bind(item.ticket);
        } else if (holder instanceof VVSTicketViewHolder) {
            BuyTicketsItem.VVSTicket item = (BuyTicketsItem.VVSTicket) items.get(position);
            ((VVSTicketViewHolder) holder).bind(item.ticket);
        } else if (holder instanceof OtherTicketsViewHolder) {
            BuyTicketsItem.OtherTickets item = (BuyTicketsItem.OtherTickets) items.get(position);
            ((OtherTicketsViewHolder) holder).bind(item.tickets);
        }else if (holder instanceof PolyGoTicketButtonViewHolder) {
            ((PolyGoTicketButtonViewHolder) holder).bind();
        } else if (holder instanceof MoreTicketsButtonViewHolder) {
            ((MoreTicketsButtonViewHolder) holder).bind();
        }
    }

    @Override
    public int getItemCount() {
        // Throws NullPointerException if called before setItems, since items starts as null.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks each known row class in turn. Any other BuyTicketsItem subclass yields -1, which
        // onCreateViewHolder rejects.
        BuyTicketsItem item = items.get(position);
        if (item instanceof BuyTicketsItem.TicketTypeHeader) {
            return TICKET_TYPE_HEADER_VIEW_TYPE;
        } else if (item instanceof BuyTicketsItem.PolygoTicket) {
            return POLYGO_TICKET_VIEW_TYPE;
        } else if (item instanceof BuyTicketsItem.DTTicket) {
            return DT_TICKET_VIEW_TYPE;
        } else if (item instanceof BuyTicketsItem.VVSTicket) {
            return VVS_TICKET_VIEW_TYPE;
        } else if (item instanceof BuyTicketsItem.OtherTickets) {
            return OTHER_TICKETS_VIEW_TYPE;
        } else if (item instanceof BuyTicketsItem.MoreTicketsButton) {
            return MORE_TICKETS_VIEW_TYPE;
        }else if (item instanceof BuyTicketsItem.PolyGoTicketsButton) {
            return POLYGO_TICKET_BUTTON_VIEW_TYPE;
        }
        return -1;
    }

    /**
     * Section header row; bind looks up its TextView on each call instead of caching it.
     */
    class TicketTypeHeaderViewHolder extends RecyclerView.ViewHolder {
        public TicketTypeHeaderViewHolder(View itemView) {
            super(itemView);
            root = itemView;
        }

        View root;

        void bind(String title) {
            TextView itemTicketHeaderText = root.findViewById(R.id.item_ticket_header_text);
            itemTicketHeaderText.setText(title);
        }
    }

    /**
     * Ticket row for uids that need the zone savings text. It overrides the base bind, then
     * restyles the row with its own background and icons.
     */
    class PolygoTicketViewHolder extends TicketViewHolder {
        public PolygoTicketViewHolder(View itemView) {
            super(itemView);
        }

        Ticket ticket;

        /**
         * A fare above 0 replaces the price the base bind wrote with a "+ " prefix; for example,
         * fare 1.5 in EUR might show "+ 1,50 €". A fare of 0 or less is written without the
         * prefix.
         */
        @Override
        void bind(Ticket ticket) {

            super.bind(ticket);
            if (ticket.getFare() > 0) {
                ticketPrice.setText("+ " + getFormattedFare(ticket.getFare()));
            } else {
                ticketPrice.setText(getFormattedFare(ticket.getFare()));
            }
            this.ticket = ticket;
            container.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.bg_ticket_polygo));
            polygoIcon.setImageResource(R.drawable.icon_polygo);
            polygoIconFromExpandedView.setImageResource(R.drawable.icon_polygo);
            // For uids starting with "11", "12" or "41" the whole expanded savings block is
            // hidden. For every other uid the covered zones are listed, and the zones still to pay
            // are shown only if hasZonesToPay finds at least one.
            String uid=ticket.getUid();

            if ( uid.startsWith("11") ||  uid.startsWith("12") ||  uid.startsWith("41")) {
                polygoIconFromExpandedView.setVisibility(View.GONE);
                savedZonesText.setVisibility(View.GONE);
                zonesToPayText.setVisibility(View.GONE);
                extraInfoSeparator.setVisibility(View.GONE);
            } else {
                polygoIconFromExpandedView.setVisibility(View.VISIBLE);
                savedZonesText.setVisibility(View.VISIBLE);
                extraInfoSeparator.setVisibility(View.VISIBLE);
                // Chooses the singular string only for exactly one covered zone. With 8 covered
                // zones buildDiscountedZonesString returns the for_zone_all text, so the plural
                // string is used with it.
                if (coveredZones.size() == 1) {
                    savedZonesText.setText(itemView.getContext().getString(R.string.saved_ticket_for_zone_single, buildDiscountedZonesString()));
                } else {
                    savedZonesText.setText(itemView.getContext().getString(R.string.saved_ticket_for_zone_multiple, buildDiscountedZonesString()));
                }
                if (hasZonesToPay()) {
                    zonesToPayText.setText(buildZonesToBePaidText(false));
                    zonesToPayText.setVisibility(View.VISIBLE);
                } else {
                    zonesToPayText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ticket row using its own background and icons; bind matches VVSTicketViewHolder line for
     * line. Its rows are also the only ones setExtraInformation searches when deciding on the
     * special displayGroup text.
     */
    class DTTicketViewHolder extends TicketViewHolder {
        public DTTicketViewHolder(View itemView) {
            super(itemView);
        }

        Ticket ticket;

        @Override
        void bind(Ticket ticket) {
            super.bind(ticket);
            this.ticket = ticket;
            container.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.bg_ticket_vvs));
            polygoIcon.setImageResource(R.drawable.ic_vvs_ticket);
            polygoIconFromExpandedView.setImageResource(R.drawable.ic_vvs_ticket);
            // A gross fare of exactly -1.0 hides the second price line and its icon. Any other
            // value is formatted with getFormattedFare into the price_in_automat text.
            if (ticket.getGrossFare() != -1.0f) {
                savedZonesText.setVisibility(View.VISIBLE);
                polygoIconFromExpandedView.setVisibility(View.VISIBLE);
                savedZonesText.setText(itemView.getContext().getString(R.string.price_in_automat, getFormattedFare(ticket.getGrossFare())));
            } else {
                savedZonesText.setVisibility(View.GONE);
                polygoIconFromExpandedView.setVisibility(View.GONE);
            }
            // Passes true, so every tariff zone is listed as payable and coveredZones is ignored.
            zonesToPayText.setText(buildZonesToBePaidText(true));
        }
    }

    /**
     * Same binding steps as DTTicketViewHolder, kept as a separate holder class for its own view
     * type.
     */
    class VVSTicketViewHolder extends TicketViewHolder {
        public VVSTicketViewHolder(View itemView) {
            super(itemView);
        }

        Ticket ticket;

        @Override
        void bind(Ticket ticket) {
            super.bind(ticket);
            this.ticket = ticket;
            container.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.bg_ticket_vvs));
            polygoIcon.setImageResource(R.drawable.ic_vvs_ticket);
            polygoIconFromExpandedView.setImageResource(R.drawable.ic_vvs_ticket);
            if (ticket.getGrossFare() != -1.0f) {
                savedZonesText.setVisibility(View.VISIBLE);
                polygoIconFromExpandedView.setVisibility(View.VISIBLE);
                savedZonesText.setText(itemView.getContext().getString(R.string.price_in_automat, getFormattedFare(ticket.getGrossFare())));
            } else {
                savedZonesText.setVisibility(View.GONE);
                polygoIconFromExpandedView.setVisibility(View.GONE);
            }
            zonesToPayText.setText(buildZonesToBePaidText(true));
        }
    }

    /**
     * Collapsible row that lists several tickets in a nested RecyclerView with a vertical
     * LinearLayoutManager set once in the constructor.
     */
    class OtherTicketsViewHolder extends RecyclerView.ViewHolder {
        public OtherTicketsViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.item_other_ticket_container_description);
            expandIcon = itemView.findViewById(R.id.item_other_ticket_container_expand_icon);
            recyclerView = itemView.findViewById(R.id.item_other_ticket_container_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        }

        TextView description;
        ImageView expandIcon;
        RecyclerView recyclerView;
        OtherTicketsAdapter adapter;

        /**
         * The nested adapter is created on the first bind and reused afterwards, so rebinding only
         * swaps its tickets. Clicks inside it go to the same listener.
         */
        void bind(ArrayList<Ticket> tickets) {
            if (adapter == null) {
                adapter = new OtherTicketsAdapter(listener);
                recyclerView.setAdapter(adapter);
            }
            adapter.setItems(tickets);
            // Replaced on every bind. It toggles the list and its description together, based on
            // the list's current visibility, and swaps the arrow icon to match.
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recyclerView.getVisibility() == View.VISIBLE) {
                        recyclerView.setVisibility(View.GONE);
                        description.setVisibility(View.GONE);
                        expandIcon.setImageResource(R.drawable.cell_arrow_down);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        description.setVisibility(View.VISIBLE);
                        expandIcon.setImageResource(R.drawable.cell_arrow_up);
                    }
                }
            });
        }
    }

    /**
     * Button row that opens a fixed web page in whatever app handles ACTION_VIEW.
     */
    class MoreTicketsButtonViewHolder extends RecyclerView.ViewHolder {
        public MoreTicketsButtonViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.more_tickets_button);
        }

        Button button;

        void bind() {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from startActivity, such as no app being able to open the
                    // link, is swallowed, so the click then does nothing.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://www.vvs.de/tickets/"));
                        _context.startActivity(i);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
        }
    }
    /**
     * Button row for the card feature; its title reflects the repository state each time it is
     * bound.
     */
    class PolyGoTicketButtonViewHolder extends RecyclerView.ViewHolder {
        public PolyGoTicketButtonViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.button_white_background_center_left_title);
            layout = itemView.findViewById(R.id.button_white_background_wrapper);
            icon = itemView.findViewById(R.id.button_white_background_icon);
            iconRight = itemView.findViewById(R.id.button_white_background_right_icon);
        }

        TextView title;
        RelativeLayout layout;
        ImageView icon;
        ImageView iconRight;

        void bind() {
            // With no valid or future tickets the title asks to add a card. Otherwise it offers
            // editing if any card is active, and activation if none is.
            if (polygoCardsRepository.getValidAndFutureTickets().size() == 0) {
                title.setText(R.string.banner_add_polygocard_title);
            } else {
                if (polygoCardsRepository.isAnyCardActive()) {
                    title.setText(R.string.edit_my_ticket);
                } else {
                    title.setText(R.string.activate_my_ticket);
                }
            }

            icon.setImageResource(R.drawable.icon_polygo);
            iconRight.setVisibility(View.VISIBLE);
            iconRight.setImageResource(R.drawable.ic_right);
            // Only forwards the click; the listener decides what to open.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPolyGoButtonClicked();
                }
            });
        }
    }

    /**
     * Shared layout of all ticket rows: title, tag, price, expand arrow and an expandable area for
     * details fetched on demand. Subclasses call this bind first and then restyle the row.
     */
    abstract class TicketViewHolder extends RecyclerView.ViewHolder {

        /**
         * Layout variables
         */
        LinearLayout container;
        RelativeLayout container_left;
        RelativeLayout container_right;
        TextView title;
        TextView ticketType;
        TextView ticketPrice;
        ImageView expandIcon;
        ImageView polygoIcon;
        ProgressBar progressBar;
        RelativeLayout extraContainer;
        ImageView polygoIconFromExpandedView;
        TextView savedZonesText;
        TextView zonesToPayText;
        TextView moreInfoText;
        TextView infoText;
        View extraInfoSeparator;
        /**
         * Pending detail request of this holder. bind disposes it so a recycled holder does not
         * show results for a ticket it no longer displays.
         */
        Disposable detailsRequest;


        /**
         * Caches every view of the shared ticket layout, so all ticket view types must inflate a
         * layout that has these ids.
         */
        public TicketViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_ticket_polygo_container);
            container_left = itemView.findViewById(R.id.item_ticket_polygo_container_left);
            container_right = itemView.findViewById(R.id.item_ticket_polygo_container_right);
            title = itemView.findViewById(R.id.item_ticket_polygo_title);
            ticketType = itemView.findViewById(R.id.item_ticket_polygo_tag);
            ticketPrice = itemView.findViewById(R.id.item_ticket_polygo_price);
            expandIcon = itemView.findViewById(R.id.item_ticket_polygo_expand_icon);
            polygoIcon = itemView.findViewById(R.id.item_ticket_polygo_icon);
            progressBar = itemView.findViewById(R.id.item_ticket_polygo_progress_bar);

            extraContainer = itemView.findViewById(R.id.item_ticket_polygo_extra_container);
            polygoIconFromExpandedView = itemView.findViewById(R.id.item_ticket_polygo_expanded_image);
            savedZonesText = itemView.findViewById(R.id.item_ticket_polygo_expanded_saved_zones);
            zonesToPayText = itemView.findViewById(R.id.item_ticket_polygo_expanded_zones_to_pay);
            moreInfoText = itemView.findViewById(R.id.item_ticket_polygo_more_info_text);
            infoText = itemView.findViewById(R.id.item_ticket_polygo_info_text);
            extraInfoSeparator = itemView.findViewById(R.id.item_ticket_polygo_separator);
        }

        /**
         * Binds ticket info to layout elements.
         *
         * @param ticket Ticket representing the info to be displayed.
         */

        void bind(Ticket ticket) {
            // Defaults come from the ticket; the uid prefix chain below may overwrite the title
            // and tag. The arrow is made visible again here because one branch hides it.
            title.setText(ticket.getTitle());
            ticketType.setText(ticket.getKey());
            ticketPrice.setText(getFormattedFare(ticket.getFare()));
            expandIcon.setVisibility(View.VISIBLE);
            // A request still in flight is cancelled and its spinner hidden. Without this, its
            // onSuccess could later fill this recycled view with another ticket's details.
            if (detailsRequest != null && !detailsRequest.isDisposed()) {
                detailsRequest.dispose();
                progressBar.setVisibility(View.GONE);
                collapse();
            }
            // Clearing the text makes the next expand fetch details again, since expand only
            // fetches when infoText is empty.
            infoText.setText("");
            if (extraContainer.getVisibility() == View.VISIBLE) {
                collapse();
            }

            // Relabels tickets by uid prefix, and the first matching branch wins. "120199" must be
            // tested before "12", or those tickets would get the plain monthly labels and keep
            // their expand arrow.
            if ((ticket.getUid()).startsWith("01")) {
                // Compares getPerson with the exact string "CHILD"; any other value gets the adult
                // labels.
                if (ticket.getPerson().equals("CHILD")) {
                    title.setText(R.string.kurzstreckenticket);
                    ticketType.setText(R.string.child_dog_bike);
                } else {
                    title.setText(R.string.kurzstreckenticket);
                    ticketType.setText(R.string.einzelticket_adult);
                }
            } else if ((ticket.getUid()).startsWith("02")) {
                if (ticket.getPerson().equals("CHILD")) {
                    title.setText(R.string.child_dog_bike);
                    ticketType.setText(R.string.einzelticket_child);
                } else if (ticket.getUid().equals("026111")) {
                    title.setText(R.string.ortsbus_ticket);
                    ticketType.setText(R.string.einzelticket_adult);
                } else {
                    title.setText(R.string.erwachsene);
                    ticketType.setText(R.string.einzelticket_adult);
                }
            } else if ((ticket.getUid()).startsWith("04")) {
                // Both person variants clear the tag and differ only in title.
                if (ticket.getPerson().equals("CHILD")) {
                    title.setText(R.string.er_fahrschein_child);
                } else {
                    title.setText(R.string.er_fahrschein_adult);
                }
                ticketType.setText("");
            } else if (ticket.getUid().startsWith("11")) {
                title.setText(R.string.wochenticket);
                ticketType.setText(R.string.zeitticket);
            }
            else if (ticket.getUid().startsWith("120199")) {
                // These tickets get no arrow, which below also leaves the left side without a
                // click listener, so they cannot be expanded.
                title.setText(R.string.special_monatsticket);
                ticketType.setText(R.string.monatsticket);
                expandIcon.setVisibility(View.GONE);
            } else if (ticket.getUid().startsWith("12")) {
                title.setText(R.string.monatsticket);
                ticketType.setText(R.string.zeitticket);
            }
            else if (ticket.getUid().startsWith("41")) {
                // Prefix "41" shares the hidden savings block with "11" and "12" in
                // PolygoTicketViewHolder.
                title.setText(R.string.uhr_monatsticket);
                ticketType.setText(R.string.uhr_monatsticket_subtitle);
            }
            else if (ticket.getUid().startsWith("0502")) {
                title.setText(R.string.einzeltagesticket);
                ticketType.setText("");
            } else if (ticket.getUid().startsWith("0501")) {
                title.setText(R.string.gruppe);
                ticketType.setText("");
            } else if (ticket.getUid().startsWith("0508") || ticket.getUid().startsWith("0506")) {
                // Only the tag changes here; the title stays as getTitle gave it.
                ticketType.setText(R.string.city_ticket);
            } else if (ticket.getUid().startsWith("05225")) {
                title.setText(R.string.zehnertagesticket);
                ticketType.setText("");
            } else if (ticket.hasAttribute("displayGroup") &&
                    ticket.getAttribute("displayGroup").equals("Deutschlandticket")) {

                /* Filtering: Deutschlandticket */
                ticketType.setText("");
            }

            // The anonymous listener keeps the ticket passed to this bind, and each bind replaces
            // it.
            container_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTicketClicked(ticket);
                }
            });

            // Checked after the prefix chain, so the expand toggle is set only when no branch hid
            // the arrow. Setting null otherwise removes a toggle left from an earlier bind.
            if (expandIcon.getVisibility() == View.VISIBLE) {
                container_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (extraContainer.getVisibility() == View.VISIBLE) {
                            collapse();
                        } else {
                            expand(ticket);
                        }
                    }
                });
            } else {
                // Without this, a recycled holder could keep a toggle from a ticket that should
                // not expand.
                container_left.setOnClickListener(null);
            }
        }

        /**
         * Fills the expanded area from a details response. It finds the DTTicket row whose uid
         * equals the response id, and if several match the last one wins. Only such a row with the
         * matching displayGroup gets the comment and validity text; every other ticket gets the
         * properties description, or a fallback text when properties is null.
         */
        void setExtraInformation(TicketDetailsResponse ticketDetails) {
            Ticket ticketToSearch = null;
            for (BuyTicketsItem item : items) {
                if (item.getClass() == BuyTicketsItem.DTTicket.class) {
                    if (ticketDetails.getTicket().getId().equals(((BuyTicketsItem.DTTicket) item).ticket.getUid())) {
                        ticketToSearch = ((BuyTicketsItem.DTTicket) item).ticket;
                    }
                }
            }
            /* Filtering: Deutschlandticket */
            if (ticketToSearch != null && ticketToSearch.hasAttribute("displayGroup") && ticketToSearch.getAttribute("displayGroup").equals("Deutschlandticket")) {

                infoText.setText(ticketDetails.getTicket().getComment());
                // Overwrites the zones-to-pay line that DTTicketViewHolder.bind set, with the
                // validity area name followed by the valid string.
                zonesToPayText.setText(ticketDetails.getTicket().getNameValidityArea() + " "+itemView.getContext().getString(R.string.valid));

            } else {

                infoText.setText(ticketDetails.getTicket().getProperties() != null ? ticketDetails.getTicket().getProperties().getTicketDescription() : itemView.getContext().getString(R.string.no_additional_ticket_description));

            }
            // An empty URL hides the more-info link. The click reads the URL from the response
            // again, and on a non-empty value it starts the view activity with this item's
            // context.
            String url = ticketDetails.getTicket().getURL();
            if (url.isEmpty()) {
                moreInfoText.setVisibility(View.GONE);
            } else {
                moreInfoText.setVisibility(View.VISIBLE);
                moreInfoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(ticketDetails.getTicket().getURL()));
                        itemView.getContext().startActivity(i);
                    }
                });
            }
        }

        /**
         * True when at least one tariff zone is matched by none of the covered zones. Matching is
         * by substring, so a tariff entry counts as covered if any covered entry appears inside
         * it. For example, tariff ["1","2","3"] with covered ["1","2"] leaves "3" and returns
         * true. An empty tariff list returns false.
         */
        boolean hasZonesToPay() {
            ArrayList<String> zonesToPay = new ArrayList<>();
            for (String tariff : tariffZones) {

                Boolean hasTariffBeenFound = false;
                for (String zone : coveredZones) {
                    if (tariff.contains(zone)) {
                        hasTariffBeenFound = true;
                        break;
                    }
                }

                if (!hasTariffBeenFound) zonesToPay.add(tariff);
            }
            return zonesToPay.size() > 0;
        }

        /**
         * With fromEveryZone true every tariff zone counts as payable; otherwise the same
         * substring test as hasZonesToPay picks the uncovered ones. The result is sorted as
         * strings, so "10" comes before "2".
         */
        String buildZonesToBePaidText(boolean fromEveryZone) {
            StringBuilder zones = new StringBuilder();
            ArrayList<String> zonesToPay = new ArrayList<>();
            if (fromEveryZone) {
                zonesToPay.addAll(tariffZones);
            } else {
                for (String tariff : tariffZones) {
                    Boolean hasTariffBeenFound = false;
                    for (String zone : coveredZones) {
                        if (tariff.contains(zone)) {
                            hasTariffBeenFound = true;
                            break;
                        }
                    }
                    if (!hasTariffBeenFound) zonesToPay.add(tariff);
                }
            }
            Collections.sort(zonesToPay);
            for (String zone : zonesToPay) {
                zones.append(zone).append(", ");
            }
            // Removes only the last comma, which leaves a trailing space; for example, ["3","1"]
            // becomes "1, 3, " and then "1, 3 ".
            if (!zones.toString().isEmpty()) zones.deleteCharAt(zones.lastIndexOf(","));
            // Exactly 8 payable zones use the for_zone_all text instead of a list; more than 1
            // uses the plural string; 1 or 0 uses the singular string, with an empty list when
            // there are 0.
            if (zonesToPay.size() == 8) return itemView.getContext().getString(R.string.zones_to_be_paid_multiple, itemView.getContext().getString(R.string.for_zone_all));
            if (zonesToPay.size() > 1) return itemView.getContext().getString(R.string.zones_to_be_paid_multiple, zones.toString());
            return itemView.getContext().getString(R.string.zones_to_be_paid_single, zones.toString());
        }

        /**
         * Lists covered zones in the order given, unsorted, using the same joining and
         * trailing-space result as buildZonesToBePaidText. Exactly 8 zones are replaced by the
         * for_zone_all text.
         */
        String buildDiscountedZonesString() {
            if (coveredZones.size() == 8) return _context.getString(R.string.for_zone_all);
            StringBuilder zones = new StringBuilder();
            for (String zone : coveredZones) {
                zones.append(zone).append(", ");
            }
            if (!zones.toString().isEmpty()) zones.deleteCharAt(zones.lastIndexOf(","));
            return zones.toString();
        }

        /**
         * Turns the arrow up at once. Details are fetched only when infoText is empty, meaning
         * nothing has been loaded since the last bind; otherwise the loaded area is just shown
         * again.
         */
        void expand(Ticket ticket) {
            expandIcon.setImageResource(R.drawable.cell_arrow_up);
            if (infoText.getText().length() == 0) {
                progressBar.setVisibility(View.VISIBLE);
                // The request runs on the io scheduler and its result comes back on the main
                // thread, so setExtraInformation can touch views. The Disposable is kept so bind
                // can cancel it.
                detailsRequest = listener.getTicketInfo(ticket)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<TicketDetailsResponse>() {
                            @Override
                            public void onSuccess(TicketDetailsResponse response) {
                                setExtraInformation(response);
                                progressBar.setVisibility(View.GONE);
                                extraContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Throwable e) {
                                TicketDetailsResponse errorResponse = new TicketDetailsResponse(new TicketDetails("", new TicketProperties(itemView.getContext().getString(R.string.ticket_details_not_available))));
                                setExtraInformation(errorResponse);
                                progressBar.setVisibility(View.GONE);
                                extraContainer.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                extraContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the expanded area but keeps infoText, so a later expand reuses it without a new
         * request.
         */
        void collapse() {
            extraContainer.setVisibility(View.GONE);
            expandIcon.setImageResource(R.drawable.cell_arrow_down);
        }

        /**
         * Builds a currency formatter for the device's default locale and only swaps the currency.
         * For example, 2.5 with EUR prints "2,50 €" in a German locale and "€2.50" in a US one.
         */
        String getFormattedFare(float fare) {
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            String ticketCurrency = AppConfig.getInstance().Ticket_CurrencyCode;
            // A null configured code falls back to EUR. Currency.getInstance throws
            // IllegalArgumentException for a code it does not know.
            if (ticketCurrency == null) ticketCurrency = "EUR";
            formatter.setCurrency(Currency.getInstance(ticketCurrency));
            return formatter.format(fare);
        }
    }
}
