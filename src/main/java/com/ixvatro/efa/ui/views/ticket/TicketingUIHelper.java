package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper methods to build the Ticketing UI.
 */
public class TicketingUIHelper {

    /**
     * Helper method to add a ticketing title view to a layout.
     *
     * @param parent         The parent view to which the title must be added
     * @param text           The title text
     * @param includePadding Whether the title view keeps its padding
     */
    public static void addTitleView(final LinearLayout parent, final String text, boolean includePadding) {
        // Inflated without a root, so the layout's own layout_* attributes are not applied.
        // addView gives it the parent's default layout params.
        LinearLayout titleView = (LinearLayout) View.inflate(
                parent.getContext(),
                R.layout.ticketing_title_view,
                null);

        // This only clears the padding. Passing true keeps whatever padding the layout defines.
        if (!includePadding) {
            titleView.setPadding(0, 0, 0, 0);
        }

        TextView title = (TextView) titleView.findViewById(R.id.title);

        title.setText(text);

        parent.addView(titleView);
    }


    /**
     * Draws a purchased ticket.
     *
     * @param context   This activity's context.
     * @param parent    The layout to which the purchased ticket view belongs.
     * @param purchased The purchased ticket to draw.
     * @return The instantiated ticket view.
     */
    public static View createPurchasedTicketView(final Context context, final ViewGroup parent, final Ticket purchased) {
        // Month abbreviation in the default locale. It is shown upper-cased when more than a day
        // of validity remains.
        Format df = new SimpleDateFormat("MMM");
        Calendar cal = Calendar.getInstance();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.ticket_list_item_purchased, parent, false);

        TextView remainderView = (TextView) view.findViewById(R.id.remainder);
        TextView remainderUnitView = (TextView) view.findViewById(R.id.remainderUnit);

        long validUntil = purchased.getValidTo().getTime();

        // Remaining validity in ms. Zero or negative means the ticket has expired.
        long diff = validUntil - System.currentTimeMillis();

        cal.setTime(purchased.getValidTo());

        // The thresholds are 86,400,000 ms (one day), 3,600,000 ms (one hour) and 60,000 ms (one
        // minute). With more than a day left, the row shows the expiry day of month and month,
        // e.g. "14" "MAR". Below that, whole units are truncated: 5,400,000 ms shows "1" hours,
        // 150,000 ms shows "2" minutes, and anything under a minute shows "0" minutes. An expired
        // ticket leaves both fields empty.
        if(diff > 86400000) {
            remainderView.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            remainderUnitView.setText(df.format(purchased.getValidTo()).toUpperCase());
        } else if(diff > 3600000) {
            remainderView.setText(String.valueOf(diff / 3600000));
            remainderUnitView.setText(context.getString(R.string.hours_abbreviation).toUpperCase());
        } else if(diff > 0) {
            remainderView.setText(String.valueOf(diff / 60000));
            remainderUnitView.setText(context.getString(R.string.minutes_abbreviation).toUpperCase());
        } else {
            remainderView.setText("");
            remainderUnitView.setText("");
        }

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(purchased.getName());

        TextView descrView = (TextView) view.findViewById(R.id.description);
        descrView.setText(purchased.getDescription(context));

        TextView purchasedView = (TextView) view.findViewById(R.id.purchasedDate);

        // Distance to the purchase time in either direction. The last argument is true when the
        // purchase is more than a day away.
        diff = Math.abs(purchased.getPurchasedAt().getTime() - System.currentTimeMillis());

        purchasedView.setText(context.getString(R.string.ticket_purchased_at) + " " +
                DateTimeHelper.getLocalizedDateTime(purchased.getPurchasedAt(),
                        Locale.getDefault().getLanguage(),
                        diff > 86400000));


        //------------------------------------------------------------------------------------------------

        String validity = "";
        // These defaults are used when validFrom has already been reached and when validTo has
        // passed.
        String from = context.getString(R.string.ticket_valid) + " ";
        String to = context.getString(R.string.ticket_invalid);
        String separator = " " + context.getString(R.string.to_time).toLowerCase() + " ";

        // A future start replaces the generic "valid" text with "from <date>". The last argument
        // is again true when that start is more than one day away.
        if (purchased.getValidFrom().getTime() > System.currentTimeMillis()) {
            diff = Math.abs(purchased.getValidFrom().getTime() - System.currentTimeMillis());
            from = context.getString(R.string.from_time) + " "
                    + DateTimeHelper.getLocalizedDateTime(purchased.getValidFrom(),
                    Locale.getDefault().getLanguage(),
                    diff > 86400000);
        }

        // The resulting text is "<from> <to> <end date>" while the ticket is valid. Once validTo
        // has passed, only the invalid text is shown, whatever validFrom is.
        if (purchased.getValidTo().getTime() > System.currentTimeMillis()) {
            diff = Math.abs(purchased.getValidTo().getTime() - System.currentTimeMillis());
            to =
                    DateTimeHelper.getLocalizedDateTime(purchased.getValidTo(),
                            Locale.getDefault().getLanguage(),
                            diff > 86400000);
            validity = from;
        } else {
            // an expired ticket only shows the "invalid" text
            separator = "";
        }

        TextView validDateView = (TextView) view.findViewById(R.id.validDate);
        validDateView.setText(validity + separator + to);

        //------------------------------------------------------------------------------------------------

        // hide the provider icon if there is no drawable for the ticket's traffic network
        ImageView iconView = (ImageView) view.findViewById(R.id.providerIcon);

        // Looks up a drawable named "tn_" plus the traffic network id; getIdentifier returns 0
        // when none exists. INVISIBLE keeps the icon's space, so the row layout does not shift.
        int resID = context.getResources().getIdentifier("tn_" + purchased.getTrafficNetworkId(), "drawable",
                context.getPackageName());

        if (resID > 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(resID);
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }

        ImageView icon2View = (ImageView) view.findViewById(R.id.backendIcon);

        // Only the first entry of the icon array is shown. A null array hides the icon but keeps
        // its space.
        if (purchased.getTicketingBackendIconResId() == null) {
            icon2View.setVisibility(View.INVISIBLE);

        } else {
            icon2View.setVisibility(View.VISIBLE);
            icon2View.setImageResource(purchased.getTicketingBackendIconResId()[0]);
        }
        return view;
    }


    /**
     * Generates an information view for the ticketing dialog. It has
     * the basic layout that is suitable for informations.
     *
     * @param context     The context of this application activity
     * @param information The information to draw
     * @return The view containing this information.
     */
    public static TextView generateInformationView(final Context context, final String information) {
        // Plain TextView with default layout params and text size; only the colour is set.
        TextView informationView = new TextView(context);

        informationView.setText(information);
        informationView.setTextColor(Color.DKGRAY);

        return informationView;
    }


    /**
     * This helper method sorts all tickets according to the ticket list given in the app config.
     *
     * @param tickets   A list of all tickets that must be sorted
     * @param trip      The trip this ticket purchase is for
     * @return A Map where the keys denote the sections and the values are list of tickets
     */
    public static Map<String, List<Ticket>> sectionizeTicketListByName(List<Ticket> tickets, Trip trip) {
        // LinkedHashMap keeps the sections in the order of the configured list.
        Map<String, List<Ticket>> ticketMap = new LinkedHashMap<String, List<Ticket>>();
        // Entries wrapped in angle brackets are section headers. Every other entry is a ticket key
        // and goes into the section of the nearest header above it, so the list must begin with a
        // header.
        String[] Ticket_List = AppConfig.getInstance().Ticket_List;
        String currentTicketSection = null;

        String vgnZoneName = null;

        // If several VGN single tickets match, the last one wins. Its units decide the name of the
        // zone placeholder below.
        for(Ticket ticket : tickets) {
            if("SINGLE_TICKET".equalsIgnoreCase(ticket.getKey()) &&
                    "vgn".equals(ticket.getTrafficNetworkId())) {
                vgnZoneName = ticket.getUnits();
            }
        }

        for (int i = 0; i < Ticket_List.length; i++) {
            if (Ticket_List[i].startsWith("<")) {
                // Strips the first and last character, e.g. "<Ticket.Zones>" becomes
                // "Ticket.Zones". A repeated header replaces the earlier list but keeps the first
                // position.
                currentTicketSection = Ticket_List[i].substring(1, Ticket_List[i].length() - 1);
                ticketMap.put(currentTicketSection, new ArrayList<Ticket>());
                // For the zones section the customizer fills the list first. A placeholder is
                // added only if the customizer returns false and a trip is known.
                if(trip != null && Ticket_List[i].equals("<Ticket.Zones>")
                        && !AppConfig.getInstance().Ticketing_Customizer.customizeTicketZones(tickets,
                        ticketMap.get(currentTicketSection), trip)) {
                    StringBuilder tariffZonesLabelBuilder = new StringBuilder();

                    // Joins the trip's tariff zones with commas, e.g. [A, B, C] gives "A, B, C".
                    for(int j = 0; j < trip.getTariffZones().size(); j ++) {
                        if(j > 0 ) {
                            tariffZonesLabelBuilder.append(", ");
                        }
                        tariffZonesLabelBuilder.append(trip.getTariffZones().get(j));
                    }
                    // Not purchasable; it only labels the zones the trip crosses.
                    Ticket dummyTicketZONE = new Ticket();
                    dummyTicketZONE.setPurchasable(false);
                    if("10".equals(vgnZoneName)) {
                        dummyTicketZONE.setName("VGN-Gesamtraum");
                    } else {
                        dummyTicketZONE.setName(tariffZonesLabelBuilder.toString());
                    }
                    ticketMap.get(currentTicketSection).add(dummyTicketZONE);
                }
            } else {
                // The key match is case-sensitive, and tickets keep the input order. A key listed
                // under several headers puts the same ticket into each section. Tickets whose key
                // is not listed are left out.
                for (Ticket ticket : tickets) {
                    if (ticket.getKey().equals(Ticket_List[i])) {
                            ticketMap.get(currentTicketSection).add(ticket);
                    }
                }
            }
        }
        return ticketMap;
    }

    /**
     * This helper method groups all tickets by their traffic networks. Tickets without a traffic network
     * go into the generic ticket section. If only one traffic network is used, its tickets are moved into
     * the generic ticket section as well.
     *
     * @param tickets   A list of all tickets that have been retrieved by a ticketing backend
     *
     * @return A Map where the keys denote the sections (the traffic networks) and the values are list of tickets
     */
    public static Map<String, List<Ticket>> sectionizeTicketListByTrafficNetwork(List<Ticket> tickets) {

        // Sections appear in the order their first ticket appears in the input. Empty input gives
        // an empty map.
        Map<String, List<Ticket>> ticketsPerTrafficNetwork = new LinkedHashMap<String, List<Ticket>>();

        // Distinct non-null network ids in first-seen order, used only to count the networks.
        List<String> trafficNetworkIds = new ArrayList<String>();

        for(Ticket ticket : tickets) {
            String trafficNetworkId = ticket.getTrafficNetworkId();
            if(trafficNetworkId != null && !trafficNetworkIds.contains(trafficNetworkId)) {
                trafficNetworkIds.add(trafficNetworkId);
            } else if(trafficNetworkId == null) {
                // ticket without a traffic network. We use the generic ticket section for that.
                trafficNetworkId = AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY;
            }

            List<Ticket> ticketsForSection = null;
            if(ticketsPerTrafficNetwork.containsKey(trafficNetworkId)) {
                ticketsForSection = ticketsPerTrafficNetwork.get(trafficNetworkId);
            } else {
                ticketsForSection = new ArrayList<Ticket>();
            }
            ticketsForSection.add(ticket);
            // Inserts a new key; re-putting an existing key keeps its position.
            ticketsPerTrafficNetwork.put(trafficNetworkId, ticketsForSection);
        }

        // With exactly one network, its tickets are shown under the generic key instead of their
        // own section.
        if(trafficNetworkIds.size() == 1){
            // remove the grouping by the traffic network in case we only have one
            List<Ticket> dummySectionForTickets = ticketsPerTrafficNetwork.get(trafficNetworkIds.get(0));

            ticketsPerTrafficNetwork.remove(trafficNetworkIds.get(0));
            if(ticketsPerTrafficNetwork.containsKey(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY)) {
                dummySectionForTickets.addAll(0, ticketsPerTrafficNetwork.get(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY));
            }
            ticketsPerTrafficNetwork.put(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY, dummySectionForTickets);
        }
        return ticketsPerTrafficNetwork;
    }


    /**
     * Animates a view by making it smaller and then bigger again
     *
     * @param view The view to animate
     */
    public static void startFancyScaleAnimation(final View view) {
        // Shrinks to 80% around the pixel point (1, 1) over 200 ms. The second animation starts
        // only when this one ends.
        ScaleAnimation shrink = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, 1f, 1f);
        shrink.setDuration(200);
        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation rescale = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, 1f, 1f);
                rescale.setDuration(200);
                view.startAnimation(rescale);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(shrink);
    }
}
