/*
 * Runs the same name-prefix contact search as the older variant, but on ContactsContract: contacts
 * come from the Contacts table and their structured postal rows from the Data table. Each postal
 * row becomes a contact-type Odv. Its address is assembled from street, postcode and city, and the
 * contact photo becomes its icon. Exceptions are logged and the entries gathered so far are
 * returned.
 */
package com.ixvatro.common.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.Log;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class ContactManagerSDK5Up implements IContactManager
{
    private Context context;

    public void init(Context context)
    {
        this.context = context;
    }

    public ArrayList<Odv> getMatchingContactAddresses(String pattern)
    {
        ArrayList<Odv> contacts = new ArrayList<Odv>();
        // Upper-casing here and on each name makes the prefix test ignore case; an empty pattern
        // matches all contacts that have a display name.
        pattern = pattern.toUpperCase();
        try
        {
            ContentResolver cr = context.getContentResolver();

            Cursor cur = cr.query( ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {

                    String id = cur.getString(cur.getColumnIndex( ContactsContract.Contacts._ID ));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    if(name != null && name.toUpperCase().startsWith(pattern))
                    {
                        // Selects only this contact's rows whose MIME type is a structured postal
                        // address, passing the ID and type as bound arguments.
                        Cursor postals = cr.query(ContactsContract.Data.CONTENT_URI, null,
                                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null);

                        while(postals.moveToNext())
                        {
                            String street = postals.getString(postals.getColumnIndex(
                                    ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                            String city = postals.getString(postals.getColumnIndex(
                                    ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                            String zipcode = postals.getString(postals.getColumnIndex(
                                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                            // The photo is read once per postal row, using the contact ID parsed
                            // as a long to build the contact URI.
                            Bitmap picture = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(cr,
                                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id))));

                            // Joins the non-null parts with spaces: street "A 1", postcode "12345"
                            // and city "B" give "A 1 12345 B"; without a city the result ends in a
                            // space.
                            String address = "";
                            if(street!=null)
                                address += street + " ";
                            if(zipcode!=null)
                                address += zipcode + " ";
                            if(city!=null)
                                address += city;
                            Odv contact = new Odv();
                            contact.setName(name);
                            contact.setPlaceName(address);
                            contact.setType("contact");
                            contact.setIcon(picture);
                            contact.getTags().add("DONT_SAVE_IN_PROFILE");
                            // A postal row with no street, postcode or city leaves the address
                            // empty, and the entry is skipped.
                            if(contact.getPlaceName()!=null && contact.getPlaceName().length() > 0) {
                                contacts.add(contact);
                            }
                        }
                        postals.close();
                    }
                }
            }
            cur.close();
        }
        catch(Exception ex)
        {
            Log.e("Contacts", ex.toString());
            ex.printStackTrace();
        }
        return contacts;
    }
}
