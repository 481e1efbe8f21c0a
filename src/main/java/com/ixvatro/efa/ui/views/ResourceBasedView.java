/*
 * Base for frame layouts whose content is one inflated layout resource: subclasses call init with
 * a layout id, look up children with findView and implement refreshView to update what is shown.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class ResourceBasedView extends FrameLayout {
    
    public ResourceBasedView(Context context) {
        super(context);
    }


    public ResourceBasedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ResourceBasedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    abstract protected void refreshView();
    

    protected void init(int resourceId) {
        // Removes existing children so a later init call swaps the content instead of adding to
        // it.
        this.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dhv = inflater.inflate(resourceId, null);
        this.addView(dhv);
    }
    

    /**
     * Any exception from the lookup becomes null, so callers only need to handle null.
     */
    protected View findView(int id) {
        try {
            return this.findViewById(id);
        }
        catch (Exception e) {
            return null;
        }
    }
}
