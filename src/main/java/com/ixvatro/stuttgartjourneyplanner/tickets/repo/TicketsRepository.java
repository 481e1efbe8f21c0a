package com.ixvatro.stuttgartjourneyplanner.tickets.repo;

import android.content.Context;

import com.ixvatro.stuttgartjourneyplanner.tickets.data.Ticket;

import java.util.ArrayList;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

public class TicketsRepository {

    private static TicketsRepository INSTANCE;
    private ArrayList<Ticket> validTickets = new ArrayList<>();

    /**
     * Created on the first call. Every later caller gets the same instance.
     */
    public static TicketsRepository getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TicketsRepository();
        }
        return INSTANCE;
    }

    private TicketsRepository() {

    }

    /**
     * The shop's tickets that are valid now or later, as loadValidTickets read them last.
     */
    public ArrayList<Ticket> getValidTickets(Context context){
        return validTickets;
    }

    /**
     * Reads the tickets that the shop library holds, keeps those not yet expired for
     * getValidTickets and then runs onLoaded on the main thread.
     */
    public void loadValidTickets(Context context, Runnable onLoaded) {
        RenteroLibrary.getTickets(context, metas -> {
            ArrayList<Ticket> tickets = new ArrayList<>();
            for (BaseTicketMeta meta : metas) {
                if (!meta.isExpired(System.currentTimeMillis())) {
                    tickets.add(new Ticket(meta.getTitle(), meta.getDescription(), meta.getValidityBegin(), meta.getValidityEnd(),
                            new int[0], meta.getPurchaseId(), meta.getMetaId()));
                }
            }
            validTickets = tickets;
            onLoaded.run();
        });
    }

}
