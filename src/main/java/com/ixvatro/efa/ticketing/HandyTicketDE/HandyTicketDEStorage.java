/*
 * Stores purchased HandyTicketDE tickets in a single SQLite table. The schema comes from
 * getUpdates as a create statement followed by an added column. Beyond the common ticket data,
 * this class writes and reads a barcode, a security feature and a description, and keeps each
 * row's primary key in the ticket's HandyTicketDETicketExtension, which links Ticket objects to
 * rows. Insert and delete take a startNewTransaction flag: savePurchasedTicket and deleteTicket
 * open their own transaction, while syncTickets passes false so the nested steps join its single
 * transaction. loadPurchasedTickets deletes expired rows as it reads them.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.List;

public class HandyTicketDEStorage extends TicketingStorage
{
    private final static String TABLE_NAME = "HandyTicketDETickets";
    
    private final static String COL_ID = "_id";
    
    private final static String COL_BARCODE = "barcode";
    private final static String COL_SECURITY_FEATURE = "securityFeature";
    private final static String COL_DESCRIPTION = "description";
    
    /**
     * The name and icon are stamped onto every ticket that loadPurchasedTickets builds.
     */
    private final String backendName;
    private int backendIconResId = -1;
    
    private final String statement0 = "create table " + TABLE_NAME + "(" 
            + COL_ID + " integer primary key autoincrement, "
            + "title text, " 
            + COL_DESCRIPTION + " text, "
            + "validFrom integer, "  
            + "validTo integer, "  
            + "fare real, "  
            + "currencyCode text, "  
            + "purchasedAt integer, "  
            + COL_BARCODE +  " text, "
            + COL_SECURITY_FEATURE +  " text, "
            + "tariffInfo text,"
            + "ticketId text,"
            + "area text,"                
            + "origin text,"                                                                                              
            + "destination text,"
            + "via text,"
            + "owner text,"
            + "orgId text,"
            + "providerIconResId integer"
            + ")";

    /**
     * This class neither writes nor reads trafficNetwork itself.
     */
    private final String statement1 = "alter table " + TABLE_NAME + " add column trafficNetwork text";
    
    public HandyTicketDEStorage(SQLiteDatabase db, String backendName, int backendIconResId)
    {
        super(db);
        
        this.backendName = backendName;
        this.backendIconResId = backendIconResId;
    }
    
    @Override
    public void deleteTicket(Ticket ticket) throws TicketingStorageException
    {
        deleteTicket(ticket, true);
    }
    
    /**
     * When startNewTransaction is false, the caller must already have a transaction open and is
     * responsible for committing it. A ticket whose extension is not a
     * HandyTicketDETicketExtension fails the cast, which is rethrown as a
     * TicketingStorageException.
     */
    protected void deleteTicket(Ticket ticket, boolean startNewTransaction) throws TicketingStorageException
    {
        MDVLogger.d("TicketingStorage", "deleting ticket: " + ticket);
        
        try
        {
            if(startNewTransaction)
            {
                db.beginTransaction();
            }
        
            // get the extension
            HandyTicketDETicketExtension extension = (HandyTicketDETicketExtension)ticket.getTicketExtension();
            
            long primKeyForDeletion = extension.getPrimaryKey();

            int affectedEntries = db.delete(TABLE_NAME, COL_ID + " = ?", new String[] {String.valueOf(primKeyForDeletion)});
            
            // Exactly one row must match the key. A count of 0, for example from an extension
            // whose key was never set (it defaults to 0), is treated as failure.
            if(affectedEntries != 1)
            {
                throw new TicketingStorageException("Deletion of ticket failed!");
            }
            
            if(startNewTransaction)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        catch (Exception e)
        {
            if(startNewTransaction)
            {
                // Only a transaction opened by this call is ended here. Ending it without
                // setTransactionSuccessful rolls back the delete.
                if(db.inTransaction())
                {
                    db.endTransaction();
                }
            }
            
            MDVLogger.e("TicketingStorage", e.getLocalizedMessage(), e);
            
            throw new TicketingStorageException(e.getLocalizedMessage());
        }
    }
    
    @Override
    protected String[] getUpdates()
    {
        // Order matters: the alter in statement1 needs the table created by statement0.
        return new String[] {statement0, statement1};
    }

    protected void insertTicket(Ticket ticket, boolean startNewTransaction) throws TicketingStorageException
    {
        long primaryKey = -1;
        
        try
        {
            if(startNewTransaction)
            {
                db.beginTransaction();
            }
            
            ContentValues values = new ContentValues();
            
            saveCommonData(values, ticket);
            
            // A ticket without this extension is stored with common data only, and no primary key
            // is recorded for it.
            if(ticket.getTicketExtension() != null && ticket.getTicketExtension() instanceof HandyTicketDETicketExtension)
            {
                HandyTicketDETicketExtension extension = (HandyTicketDETicketExtension)ticket.getTicketExtension();
                values.put(COL_BARCODE, extension.getBarcode());
                values.put(COL_SECURITY_FEATURE, extension.getSecurityFeature());
                values.put(COL_DESCRIPTION, extension.getDescription());
            }
            
            primaryKey = db.insert(TABLE_NAME, null, values);
            
            // SQLiteDatabase.insert returns -1 on failure, so -1 here means no row was written.
            if(primaryKey == -1)
            {
                throw new TicketingStorageException("Ticket couldn't stored into DB " + ticket.toString());
            }
            
            if(startNewTransaction)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
    
            // The key is recorded only after a successful insert. When an outer transaction is in
            // use, the key points to a row that is not committed until the caller commits.
            if(ticket.getTicketExtension() != null && ticket.getTicketExtension() instanceof HandyTicketDETicketExtension)
            {
                HandyTicketDETicketExtension extension = (HandyTicketDETicketExtension)ticket.getTicketExtension();
                extension.setPrimaryKey(primaryKey);
            }
        }
        catch (Exception e)
        {
            if(startNewTransaction && db.inTransaction())
            {
                db.endTransaction();
            }
            
            e.printStackTrace();
            throw new TicketingStorageException(e.getLocalizedMessage());
        }
    }
    
    @Override
    public List<Ticket> loadPurchasedTickets() throws TicketingStorageException
    {
        List<Ticket> tickets = new ArrayList<Ticket>();
        
        Cursor c = null;
        
        try
        {
            // Reads every row and column; no filter and no ordering.
            c = db.query(TABLE_NAME, null, null, null, null, null, null);
            
            while(c.moveToNext())
            {
                String barcode = c.getString(c.getColumnIndex(COL_BARCODE));
                String securityFeature = c.getString(c.getColumnIndex(COL_SECURITY_FEATURE));
                String description = c.getString(c.getColumnIndex(COL_DESCRIPTION));
                
                long primaryKey = c.getLong(c.getColumnIndex(COL_ID));
                
                Ticket ticket = new Ticket();
                
                ticket.setSelectedTicketingBackend(backendName);
                
                ticket.setTicketingBackendIconResId(new int[] { backendIconResId });
                
                loadCommonData(c, ticket);
                
                HandyTicketDETicketExtension extension = new HandyTicketDETicketExtension();
                
                ticket.setTicketExtension(extension);
                
                extension.setBarcode(barcode);
                extension.setSecurityFeature(securityFeature);
                extension.setPrimaryKey(primaryKey);
                extension.setDescription(description);

                // A ticket whose validTo is earlier than the current time, for example by 1000 ms,
                // is deleted in its own transaction and left out of the result.
                if(ticket.getValidTo().getTime() < System.currentTimeMillis())
                {
                    MDVLogger.d("HandyTicketDE", "#purchased ticket is now invalid....deleting...: " + ticket.getDescription(null));
                    
                    deleteTicket(ticket);
                }
                else
                {                
                    tickets.add(ticket);
                    
                    MDVLogger.d("HandyTicketDE", "#purchased ticket: " + ticket.getDescription(null));
                }                
            }
            
            // The cursor is closed on success here and in the catch block on failure.
            c.close();
        }
        catch (Exception e)
        {
            if(c != null)
            {
                c.close();
            }
            
            e.printStackTrace();
            throw new TicketingStorageException(e.getLocalizedMessage());
        }
        
        return tickets;
    }
    
    @Override
    public void savePurchasedTicket(Ticket ticket) throws TicketingStorageException
    {
        insertTicket(ticket, true);
    }
    
    /**
     * Looks for an existing row with the same barcode and security feature pair and copies its key
     * into the extension. Only the first match is used. With no match, the ticket is inserted
     * inside the caller's transaction.
     */
    protected void serverTicketAlreadyInDB(Ticket ticket) throws TicketingStorageException
    {
        HandyTicketDETicketExtension extension = (HandyTicketDETicketExtension)ticket.getTicketExtension();
        
        Cursor c = db.query(HandyTicketDEStorage.TABLE_NAME, 
                new String[] {COL_ID }, 
                HandyTicketDEStorage.COL_BARCODE + " = ? and " + HandyTicketDEStorage.COL_SECURITY_FEATURE + " = ?", 
                new String[] { extension.getBarcode(), extension.getSecurityFeature() }, null, null, null);
        
        if(c.moveToNext())
        {
            // primary key already exists in DB, propagate the status to the ticket extension
            long primKey = c.getLong(c.getColumnIndex(COL_ID));
            
            extension.setPrimaryKey(primKey);
        }
        else
        {
            try
            {
                insertTicket(ticket, false);
            }
            catch (TicketingStorageException e)
            {
                // The cursor is closed before the insert failure is rethrown.
                c.close();
                throw e;
            }
        }
        
        c.close();
    }
    
    /**
     * All steps run in one transaction. Every ticket in both server lists is looked up or inserted
     * so that it carries a primary key. All rows are then loaded, which also removes expired ones,
     * and each row whose key is in the deletion list is deleted. A ticket in the deletion list
     * that was not yet stored is therefore inserted and deleted again before the commit. Any
     * exception ends the transaction without success, so nothing is committed.
     */
    public void syncTickets(List<Ticket> serverTicketList, List<Ticket> serverTicketListForDeletion) throws TicketingStorageException
    {
        db.beginTransaction();
        
        try
        {
            List<Long> primaryKeysServerTicketList = new ArrayList<Long>();
            
            // process the server ticket list
            for(Ticket ticket : serverTicketList)
            {
                // this method handles already inserted tickets as well as non-inserted ones
                serverTicketAlreadyInDB(ticket);
                
                long primKey = ((HandyTicketDETicketExtension)ticket.getTicketExtension()).getPrimaryKey();
                
                primaryKeysServerTicketList.add(primKey);
            }
            
            List<Long> primaryKeysServerTicketListForDeletion = new ArrayList<Long>();
            
            // handle the list of tickets which needs to be deleted
            for(Ticket ticket : serverTicketListForDeletion)
            {
                // this method handles already inserted tickets as well as non-inserted ones
                serverTicketAlreadyInDB(ticket);
                
                long primKey = ((HandyTicketDETicketExtension)ticket.getTicketExtension()).getPrimaryKey();
                
                primaryKeysServerTicketListForDeletion.add(primKey);
            }
            
            // check which of the purchased tickets are marked for deletion
            List<Ticket> purchasedTicketsFromDB = loadPurchasedTickets();
            
            for(Ticket purchasedTicket : purchasedTicketsFromDB)
            {
                // delete the ticket if it is marked in the list for deletion
                if(primaryKeysServerTicketListForDeletion.contains(((HandyTicketDETicketExtension)purchasedTicket.getTicketExtension()).getPrimaryKey()))
                {
                    deleteTicket(purchasedTicket, false);
                }
            }
        }
        catch(Exception e)
        {
            if(db.inTransaction())
            {
                db.endTransaction();
            }
            
            throw new TicketingStorageException(e);
        }
        
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
    /**
     * Returns true whenever the query on the table succeeds. If the table is missing, the query
     * fails and this method throws instead of returning false.
     */
    public boolean tablePresent() throws TicketingStorageException
    {
        Cursor c = null;
        
        try
        {
            db.beginTransaction();
            
            c = db.query(TABLE_NAME, 
                    null, 
                    null, 
                    null, null, null, null);
            
            c.close();
            
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception e)
        {
            if(db.inTransaction())
            {                 
                db.endTransaction();
            }
            
            if(c != null)
            {
                c.close();
            }
            
            throw new TicketingStorageException(e.getLocalizedMessage());
        }        
        
        return true;
    }
}
