/*
 * Serves fixed contacts through a content provider registered under the contacts authority and
 * runs ContactManager.getMatchingContactAddresses against it. Contacts answers three kinds of
 * query, told apart by URI: the contact list, a contact's photo, and the postal addresses for the
 * contact id given as first selection argument. The helper addresses formats each returned Odv as
 * text, so one string compares the whole result in order. The second provider puts a contact with
 * a null name first, to check that the others still match after it.
 */
package com.ixvatro.common.contacts;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Addresses from the device's contacts for the origin and destination suggestions: contacts whose
 * name starts with the typed text, in any case, give one suggestion per postal address; a contact
 * without address gives none.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    /** The device's contacts: three people with photos, two of them with postal addresses. */
    public static class Contacts extends ContentProvider {
        /**
         * An exact match with the contacts URI gives the people table, any path ending in /photo
         * gives a photo, and every other URI is treated as a postal query.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                people.addRow(new Object[]{1, "Max Muster"});
                people.addRow(new Object[]{2, "Maria Beispiel"});
                people.addRow(new Object[]{3, "Erika Muster"});
                return people;
            }
            // Every photo query returns the same one-row blob, whichever contact it is for.
            if (uri.getPath().endsWith("/photo")) {
                MatrixCursor photo = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO});
                photo.addRow(new Object[]{Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGMwTpsJAAICATNWh+JUAAAAAElFTkSuQmCC", Base64.DEFAULT)});
                return photo;
            }
            // Postal rows are chosen by args[0], the contact id. Id 1 gets two addresses, id 3
            // gets one and id 2 gets none.
            MatrixCursor postals = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, ContactsContract.CommonDataKinds.StructuredPostal.CITY});
            if ("1".equals(args[0])) {
                postals.addRow(new Object[]{"Königstraße 1", "70173", "Stuttgart"});
                // A row with only a city checks that a missing street and postcode leave just the
                // city, Esslingen, as the place.
                postals.addRow(new Object[]{null, null, "Esslingen"});
            } else if ("3".equals(args[0])) {
                // There is no postcode here, so the expected place is street and city only:
                // Marktplatz 3 Ludwigsburg.
                postals.addRow(new Object[]{"Marktplatz 3", null, "Ludwigsburg"});
            }
            return postals;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The same contacts behind one saved without a name (a bare phone number). */
    public static class ContactsWithANamelessOne extends Contacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The nameless contact comes first, so its null name is met before any contact that
            // matches.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                people.addRow(new Object[]{4, null});
                people.addRow(new Object[]{1, "Max Muster"});
                return people;
            }
            // Photos and addresses come from Contacts, so contact 1 still gives two addresses.
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    /**
     * Formats each suggestion as name: place (type); contact results print their type as contact.
     */
    private static List<String> addresses(ContactManager contacts, String typed) {
        List<String> found = new ArrayList<>();
        for (Odv odv : contacts.getMatchingContactAddresses(typed)) {
            found.add(odv.getName() + ": " + odv.getPlaceName() + " (" + odv.getType() + ")");
        }
        return found;
    }

    @Test
    public void contactsStartingWithTheTextGiveTheirAddresses() {
        // Registers Contacts under the contacts authority, so the application's content resolver
        // sends contact queries to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContactManager contacts = new ContactManager(ApplicationProvider.getApplicationContext());

        assertEquals("[Max Muster: Königstraße 1 70173 Stuttgart (contact), Max Muster: Esslingen (contact)]",
                addresses(contacts, "max").toString());
        // Matching ignores case, so ERI finds the contact whose name starts with Eri.
        assertEquals("[Erika Muster: Marktplatz 3 Ludwigsburg (contact)]", addresses(contacts, "ERI").toString());
        // Maria matches contact 2, but that contact has no postal rows, so the list stays empty.
        assertEquals("[]", addresses(contacts, "Maria").toString());
    }

    @Test
    public void aContactWithoutNameHidesNoneOfTheOthers() {
        Robolectric.setupContentProvider(ContactsWithANamelessOne.class, ContactsContract.AUTHORITY);
        ContactManager contacts = new ContactManager(ApplicationProvider.getApplicationContext());

        assertEquals("[Max Muster: Königstraße 1 70173 Stuttgart (contact), Max Muster: Esslingen (contact)]",
                addresses(contacts, "max").toString());
    }
}
