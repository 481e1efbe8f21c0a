package com.ixvatro.efa.ticketing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.Date;
import java.util.List;

/**
 * Abstract implementation of a database backend to save and load ticket information
 *
 */
public abstract class TicketingStorage {

    protected static final String COL_AREA = "area";
    protected static final String COL_TITLE = "title";
    protected static final String COL_FARE = "fare";
    protected static final String COL_CURRENCY_CODE = "currencyCode";
    protected static final String COL_VALID_FROM = "validFrom";
    protected static final String COL_VALID_TO = "validTo";
    protected static final String COL_PURCHASED_AT = "purchasedAt";
    protected static final String COL_TICKET_ID = "ticketId";
    protected static final String COL_ORIGIN = "origin";
    protected static final String COL_DESTINATION = "destination";
    protected static final String COL_VIA = "via";
    protected static final String COL_OWNER_TYPE = "owner";
    protected static final String COL_TARIFF_INFO = "tariffInfo";
    protected static final String COL_ORG_ID = "orgId";
    protected static final String COL_TRAFFIC_NETWORK = "trafficNetwork";
	
    protected SQLiteDatabase db;

    /**
     * Creates a new TicketingStorage instance, based on a {@link SQLiteDatabase} to save ticket information
     * @param db
     */
    public TicketingStorage(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The returned list of sql scripts needs to persist in order to represent the changes with each new update.
     * {@link TicketingStorage#update(int)} executes the scripts that have not been run yet.
     *
     * @return An array of sql scripts to update the containing database with new tables or columns after a new app version
     */
    protected abstract String[] getUpdates();

    /**
     * Saves a single ticket in the database
     * @param t
     * @throws TicketingStorageException
     */
    public abstract void savePurchasedTicket(Ticket t) throws TicketingStorageException;

    /**
     * Loads all purchased tickets form the database
     * @return
     * @throws TicketingStorageException
     */
    public abstract List<Ticket> loadPurchasedTickets() throws TicketingStorageException;

    /**
     * Deletes a single ticket from the database. Does nothing by default.
     *
     * @param purchasedTicket
     * @throws TicketingStorageException
     */
    public void deleteTicket(Ticket purchasedTicket) throws TicketingStorageException {}


    /**
     * Updates the storage with new tables or colmn definitions. The return value of this can later on be used to know where to continue
     *
     * @param startingVersion index of the first update script to execute
     * @return the number of available update scripts
     */
    public int update(final int startingVersion) throws TicketingStorageException {

        final String[] updates = getUpdates();

        try {
            for(int i = startingVersion; i < updates.length; i++) {
                db.execSQL(updates[i]);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new TicketingStorageException("couldn't execute update scripts! " + ex.getLocalizedMessage());
        }

        return updates.length;
    }

    protected void loadCommonData(Cursor linksCursor, Ticket ticket) {
        final String title = linksCursor.getString(linksCursor.getColumnIndex(COL_TITLE));
        final float fare = linksCursor.getFloat(linksCursor.getColumnIndex(COL_FARE));
        final String currencyCode = linksCursor.getString(linksCursor.getColumnIndex(COL_CURRENCY_CODE));
        final long validFrom = linksCursor.getLong(linksCursor.getColumnIndex(COL_VALID_FROM));
        final long validTo = linksCursor.getLong(linksCursor.getColumnIndex(COL_VALID_TO));
        final long purchasedAt = linksCursor.getLong(linksCursor.getColumnIndex(COL_PURCHASED_AT));
        final String ticketId = linksCursor.getString(linksCursor.getColumnIndex(COL_TICKET_ID));
        final String area = linksCursor.getString(linksCursor.getColumnIndex(COL_AREA));

        final String origin = linksCursor.getString(linksCursor.getColumnIndex(COL_ORIGIN));
        final String destination = linksCursor.getString(linksCursor.getColumnIndex(COL_DESTINATION));
        final String via = linksCursor.getString(linksCursor.getColumnIndex(COL_VIA));

        final String ownerType = linksCursor.getString(linksCursor.getColumnIndex(COL_OWNER_TYPE));
        final String tariffInfo = linksCursor.getString(linksCursor.getColumnIndex(COL_TARIFF_INFO));

        final String orgId = linksCursor.getString(linksCursor.getColumnIndex(COL_ORG_ID));
        final String trafficNetwork = linksCursor.getString(linksCursor.getColumnIndex(COL_TRAFFIC_NETWORK));

        ticket.setName(title);
        ticket.setFare(fare);
        ticket.setCurrencyCode(currencyCode);
        if (validFrom > 0) {
            ticket.setValidFrom(new Date(validFrom));
        }
        if (validTo > 0) {
            ticket.setValidTo(new Date(validTo));
        }
        if (purchasedAt > 0) {
            ticket.setPurchasedAt(new Date(purchasedAt));
        }
        ticket.setUid(ticketId);
        ticket.setTariffArea(area);
        Odv originOdv = new Odv();
        originOdv.setName(origin);
        ticket.setOrigin(originOdv);
        Odv destinationOdv = new Odv();
        destinationOdv.setName(destination);
        ticket.setDestination(destinationOdv);
        ticket.setVia(via);

        ticket.setOwnerType(ownerType);
        ticket.setTariffInfo(tariffInfo);

        ticket.setOrgId(orgId);
        ticket.setTrafficNetworkId(trafficNetwork);
    }

    protected void saveCommonData(ContentValues cv, Ticket t) {
        cv.put(COL_TITLE, t.getTitle());
        cv.put(COL_FARE, t.getFare());
        cv.put(COL_CURRENCY_CODE, t.getCurrencyCode());
        if (t.getValidFrom() != null) {
            cv.put(COL_VALID_FROM,t.getValidFrom().getTime());
        }
        if (t.getValidTo() != null) {
            cv.put(COL_VALID_TO,t.getValidTo().getTime());
        }
        if (t.getPurchasedAt() != null) {
            cv.put(COL_PURCHASED_AT,t.getPurchasedAt().getTime());
        }
        cv.put(COL_TICKET_ID,t.getUid());
        cv.put(COL_AREA,t.getTariffArea());

        if (t.getOrigin() != null) {
            cv.put(COL_ORIGIN,t.getOrigin().getName());
        }
        if (t.getDestination() != null) {
            cv.put(COL_DESTINATION,t.getDestination().getName());
        }
        cv.put(COL_VIA,t.getVia());
        cv.put(COL_OWNER_TYPE,t.getOwnerType());
        cv.put(COL_TARIFF_INFO,t.getTariffInfo());
        cv.put(COL_ORG_ID,t.getOrgId());
        cv.put(COL_TRAFFIC_NETWORK,t.getTrafficNetworkId());
    }
}
