package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.profile.Connection;

public class ConnectionListAdapter extends ArrayAdapter<Connection> {

    /**
     * The onclick listener for the different views where this
     * is used
     */
    private View.OnClickListener listener = null;

    public View.OnClickListener getListener() {
        return listener;
    }

    public ConnectionListAdapter(Context context) {
        // Resource id 0 is never inflated, because getView builds ConnectionView instances itself.
        super(context, 0);
    }

    /**
     * Recycled views must be ConnectionViews from this adapter. The listener and the raw-pixel
     * padding are reapplied on every bind, so a listener set later reaches each view when it is
     * rebound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Connection connection = getItem(position);

        // Check if an existing view is being reused, otherwise create the view

        if (convertView == null) {
            convertView = new ConnectionView(getContext());
            ((ConnectionView) convertView).setConnection(connection);
            ((ConnectionView) convertView).setOnClickListener(listener);
            ((ConnectionView) convertView).setPadding(10, 15, 10, 15);
        } else {
            ((ConnectionView) convertView).setConnection(connection);
            convertView.setOnClickListener(listener);
            convertView.requestLayout();
            convertView.setPadding(10, 15, 10, 15);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    public void setViewOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }


}
