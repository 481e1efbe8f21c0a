package com.ixvatro.stuttgartjourneyplanner.tickets.repo;

import android.content.Context;

import com.ixvatro.stuttgartjourneyplanner.tickets.data.Ticket;

import java.util.ArrayList;

public class TicketsRepository {

    private static TicketsRepository INSTANCE;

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

    public ArrayList<Ticket> getValidTickets(Context context){
        return new ArrayList<>();
    }

}
