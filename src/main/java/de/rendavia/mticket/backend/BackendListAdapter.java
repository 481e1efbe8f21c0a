package de.rendavia.mticket.backend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;

/**
 * Rows of the backend chooser for long lists: the layout's radio button shows the checked row.
 */
class BackendListAdapter extends ArrayAdapter<CharSequence> {

    private final int mRadioButtonId;

    BackendListAdapter(final Context context, final int layout, final int radioButtonId, final CharSequence[] items) {
        super(context, layout, radioButtonId, items);
        mRadioButtonId = radioButtonId;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final View radio = view.findViewById(mRadioButtonId);
        if (radio instanceof Checkable && parent instanceof ListView) {
            final ListView list = (ListView) parent;
            // The list's positions are shifted by its header views.
            ((Checkable) radio).setChecked(list.isItemChecked(position + list.getHeaderViewsCount()));
        }
        return view;
    }
}
