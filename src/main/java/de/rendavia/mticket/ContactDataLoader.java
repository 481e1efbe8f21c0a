/*
 * Reads a picked contact into a string map. It takes the contact id from the URI, runs separate
 * queries for name, email, phone and postal address, and reads only the first row of each. Then it
 * adds the contact photo as a Base64 PNG. Values are trimmed and blank ones are dropped, so a
 * missing detail means an absent key, never an empty string. applyPhone and applyPhoto then push
 * those values into a form through a FieldHandler.
 */
package de.rendavia.mticket;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.price.LayoutFieldIdentification;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.viewtypes.ViewTypeProfileImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a contact the customer picked in the address book into the field names of the customer
 * data ("first_name", "last_name", "email", "phone", "street", "zip", "city", "photo").
 */
public final class ContactDataLoader {

    /**
     * Used both as the map key and as the JSON property that fillByRole receives.
     */
    public static final String KEY_PHONE = "phone";
    public static final String KEY_PHOTO = "photo";

    private ContactDataLoader() {
    }

    public static HashMap<String, String> load(Context context, Uri contactUri) {
        final HashMap<String, String> data = new HashMap<>();
        final ContentResolver resolver = context.getContentResolver();
        final String contactId = contactUri.getLastPathSegment();
        // Without an id no query runs, and the caller gets an empty map.
        if (contactId == null) {
            return data;
        }
        final String[] selectionArgs = {contactId};
        // The generic Data table holds rows of every kind for a contact, so the name query must
        // also filter by MIMETYPE. The kind-specific URIs below only need the contact id.
        final String byContact = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME},
                byContact, new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            // Only the first row counts. With no sort order given, a contact with several entries
            // yields whichever one the provider returns first.
            if (c != null && c.moveToFirst()) {
                put(data, "first_name", c.getString(0));
                put(data, "last_name", c.getString(1));
            }
        }
        try (Cursor c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", selectionArgs, null)) {
            if (c != null && c.moveToFirst()) {
                put(data, "email", c.getString(0));
            }
        }
        try (Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", selectionArgs, null)) {
            if (c != null && c.moveToFirst()) {
                put(data, KEY_PHONE, c.getString(0));
            }
        }
        try (Cursor c = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY},
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?", selectionArgs, null)) {
            if (c != null && c.moveToFirst()) {
                put(data, "street", c.getString(0));
                put(data, "zip", c.getString(1));
                put(data, "city", c.getString(2));
            }
        }
        // The photo is opened from the contact URI. A stream that cannot be decoded leaves the
        // photo key absent, and an IOException is ignored.
        try (InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri)) {
            if (photo != null) {
                final Bitmap bitmap = BitmapFactory.decodeStream(photo);
                if (bitmap != null) {
                    put(data, KEY_PHOTO, encode(bitmap));
                }
            }
        } catch (java.io.IOException e) {
            // the contact has no readable photo
        }
        return data;
    }

    private static void put(HashMap<String, String> data, String key, String value) {
        // For example, "  Berlin " is stored as "Berlin", while "   " or null stores nothing.
        if (value != null && !value.trim().isEmpty()) {
            data.put(key, value.trim());
        }
    }

    /**
     * A photo as value of a photo field: the PNG as Base64.
     */
    public static String encode(Bitmap bitmap) {
        // PNG is lossless, so the quality value 100 has no effect. NO_WRAP keeps the Base64 on one
        // line, without line breaks.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The phone number goes into the customer's phone field, whatever block holds it.
     */
    public static void applyPhone(HashMap<String, String> contactData, FieldHandler fieldHandler) {
        // Does nothing without a phone number or a handler. Otherwise the number is wrapped as a
        // one-property JSON object for fillByRole.
        final String phone = contactData.get(KEY_PHONE);
        if (phone == null || fieldHandler == null) {
            return;
        }
        final JsonObject json = new JsonObject();
        json.addProperty(KEY_PHONE, phone);
        fieldHandler.fillByRole(json);
    }

    public static void applyPhoto(HashMap<String, String> contactData, FieldHandler fieldHandler, LayoutFieldIdentification ident) {
        // The photo is set only when the map has one and the identified field is a profile image
        // field.
        final String photo = contactData.get(KEY_PHOTO);
        final ViewTypeProfileImage view = getViewTypeProfileImage(fieldHandler, ident);
        if (photo != null && view != null) {
            view.setValue(photo);
        }
    }

    /**
     * Returns null when there is no handler, no field for ident, or the field's view type is not a
     * ViewTypeProfileImage.
     */
    public static ViewTypeProfileImage getViewTypeProfileImage(FieldHandler fieldHandler, LayoutFieldIdentification ident) {
        if (fieldHandler == null) {
            return null;
        }
        final LayoutFieldManager field = fieldHandler.findField(ident);
        return field != null && field.getViewType() instanceof ViewTypeProfileImage ? (ViewTypeProfileImage) field.getViewType() : null;
    }
}
