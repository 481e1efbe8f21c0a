package com.ixvatro.common.contacts;

import android.content.Context;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Finds postal addresses of the device's contacts, for origin and destination suggestions.
 */
public interface IContactManager
{
    public void init(Context context);

    public ArrayList<Odv> getMatchingContactAddresses(String pattern);
}
