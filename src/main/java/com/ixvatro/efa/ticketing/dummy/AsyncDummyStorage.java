/*
 * Stores the dummy backend's purchased tickets in one SQLite table that holds only name and fare.
 * The base class receives the table's create statement through getUpdates and supplies db.
 * savePurchasedTicket inserts a row, and loadPurchasedTickets rebuilds plain Ticket objects from
 * every row.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.List;

public class AsyncDummyStorage extends TicketingStorage {

	static final String TABLE_NAME    = "TicketsAsyncDummy";
    /**
     * Fare is a non-null real column; the autoincrement _id is never read back.
     */
    private final String statement0 = "create table " + TABLE_NAME + "(_id integer primary key autoincrement, name text not null, fare real not null)";

    public AsyncDummyStorage(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected String[] getUpdates() {
        return new String[] {
                statement0,
        };
    }

    @Override
    public void savePurchasedTicket(Ticket ticket) throws TicketingStorageException {
        try {
            String name = ticket.getName();
            Float fare = ticket.getFare();

            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("fare", fare);
            db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is logged and rethrown as a TicketingStorageException that carries only
            // the message.
            throw new TicketingStorageException(e.getLocalizedMessage());
        }
    }

    @Override
    public List<Ticket> loadPurchasedTickets() throws TicketingStorageException {
        List<Ticket> result = new ArrayList<Ticket>();

        try {
            String orderBy = null;
            // All columns of all rows are read; with a null orderBy, SQLite decides the row order.
            Cursor c = db.query(TABLE_NAME, null, null, null, null, null, orderBy);

            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));
                float fare = c.getFloat(c.getColumnIndex("fare"));

                // Restored tickets carry only name and fare; every other field keeps the default
                // of a new Ticket.
                Ticket ticket = new Ticket();
                ticket.setName(name);
                ticket.setFare(fare);
                result.add(ticket);
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw new TicketingStorageException(e.getLocalizedMessage());
        }
        return result;
    }

}
