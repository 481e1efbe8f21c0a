/*
 * Shared entry point for searching contacts by name, which forwards to an IContactManager
 * implementation loaded by class name. getInstance creates one instance on its first call. The
 * constructor instantiates ContactManagerSDK5Up reflectively and initialises it with the context.
 */
package com.ixvatro.common.contacts;

import android.content.Context;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class ContactManager implements IContactManager
{
    private IContactManager contactManager;

    private static ContactManager instance;

    public static ContactManager getInstance(Context context)
    {
        if(instance==null)
            instance = new ContactManager(context);
        return instance;
    }

    public ContactManager(Context context)
    {
        try
        {
            // Exceptions from loading the class are only printed, and the init call that follows
            // still runs.
            contactManager = (IContactManager)Class.forName("com.ixvatro.common.contacts.ContactManagerSDK5Up").newInstance();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        contactManager.init(context);
    }

    /**
     * Empty because the delegate already received the context in the constructor.
     */
    public void init(Context context)
    {

    }

    public ArrayList<Odv> getMatchingContactAddresses(String pattern)
    {
        return contactManager.getMatchingContactAddresses(pattern);
    }
}
