/*
 * Finds contacts whose display name starts with a pattern, ignoring case, and returns their postal
 * addresses as contact-type Odv entries, using the older Contacts provider. For each matching
 * person it runs a second query for postal contact methods. As a result, one person can yield
 * several entries, and a person without an address yields none. Errors are logged and whatever was
 * collected so far is returned.
 */
package com.ixvatro.common.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.util.Log;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class ContactManagerSDK4 implements IContactManager
{
    private Context context;

    public void init(Context context)
    {
        this.context = context;
    }

    public ArrayList<Odv> getMatchingContactAddresses(String pattern)
    {
        ArrayList<Odv> contacts = new ArrayList<Odv>();
        // Both sides are upper-cased so the prefix match ignores case; an empty pattern matches
        // every named contact.
        pattern = pattern.toUpperCase();
        try
        {
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(Contacts.People.CONTENT_URI,
                    null, null, null, null);
            try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String name = cur.getString(cur.getColumnIndex(
                            Contacts.People.DISPLAY_NAME));
                    if(name != null && name.toUpperCase().startsWith(pattern))
                    {
                        String id = cur.getString(cur.getColumnIndex(Contacts.People._ID));

                        // Filters by person ID and postal kind through bound arguments rather than
                        // text in the selection.
                        Cursor postals = cr.query( Contacts.ContactMethods.CONTENT_URI,
                                null,
                                Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = ?",
                                new String[]{id, Contacts.ContactMethods.CONTENT_POSTAL_ITEM_TYPE},
                                null);

                        while(postals.moveToNext())
                        {
                            String address = postals.getString(postals.getColumnIndex(Contacts.ContactMethods.DATA));
                            Odv contact = new Odv();
                            contact.setName(name);
                            contact.setPlaceName(address);
                            contact.setType("contact");
                            contact.getTags().add("DONT_SAVE_IN_PROFILE");
                            // Entries with a null or empty address are built but dropped.
                            if(address!=null && address.length()>0) {
                                contacts.add(contact);
                            }
                        }
                        postals.close();
                    }
                }
            }
            } finally {
                // Closes the people cursor even when a lookup throws.
                cur.close();
            }
        }
        catch(Exception ex)
        {
            Log.e("Contacts", ex.toString());
            ex.printStackTrace();
        }

        return contacts;
    }
}
