/*
 * Adds one string, mdvExtra, to the platform preference category, which callers store with
 * setMdvExtra and read back with getMdvExtra; the three constructors pass their arguments
 * unchanged to PreferenceCategory.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public class MDVPreferenceCategory extends PreferenceCategory {

    public MDVPreferenceCategory(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    public MDVPreferenceCategory(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public MDVPreferenceCategory(Context context)
    {
        super(context);
    }

    /**
     * Starts as null, and has no access modifier, so classes in this package can also read or set
     * it directly.
     */
    String mdvExtra;

    public String getMdvExtra() {
        return mdvExtra;
    }

    public void setMdvExtra(String mdvExtra) {
        this.mdvExtra = mdvExtra;
    }
}
