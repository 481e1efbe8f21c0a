/*
 * Lets the user choose which lines of one means of transport trigger push notifications, with a
 * header row that checks or unchecks them all. The constructor puts a synthetic header line with
 * id "*" at the front of the caller's list. It keeps an unfiltered copy of that list and derives
 * the header's checked state from the shared status map. getView renders header rows and line rows
 * with separate layouts. Checking the header rewrites every status entry and reports through the
 * callback, while a line checkbox reports a single line. filter narrows the displayed rows by line
 * number.
 */
package com.ixvatro.stuttgartjourneyplanner.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PushNotificationFilterListViewAdapter extends BaseAdapter {


    public final int STATUS_REMOVE_ALL = 1;
    public final int STATUS_ADD_ALL = 2;
    public final int STATUS_NORMAL = 0;
    /**
     * When true, rows whose id is "*" get the header view type. The constructor sets it.
     */
    public boolean showHeader = false;
    protected boolean allBranchSelected = false;
    public int allButtonStatus = STATUS_NORMAL;
    /**
     * The rows currently displayed. This is the caller's own list object, so the header insertion
     * and filter change the caller's list too.
     */
    private final ArrayList<Line> lines;
    private final PushNotificationLineSelectionCallback callback;
    Context mContext;
    LayoutInflater inflater;
    /**
     * Checked state per line, including the header entry. It is the caller's map until setStatus
     * swaps in a copy.
     */
    private HashMap<Line, Boolean> status;


    /**
     * Full row set including the header, used to rebuild lines when filtering.
     */
    private final ArrayList<Line> listOfLines;

    /**
     * The list must be non-empty, since the header takes its means of transport from the first
     * line.
     */
    public PushNotificationFilterListViewAdapter(Context context, PushNotificationLineSelectionCallback callback, ArrayList<Line> lines, HashMap<Line, Boolean> status, boolean callButton) {

        this.mContext = context;
        this.callback = callback;
        this.lines = lines;

        // header row that selects or deselects all lines of this means of transport
        Line header = new Line();
        header.setNumber("");
        header.setMotType(lines.get(0).getMotType());
        header.setId("*");
        // Mot types 1, 2, 3 and 6 get a header name. Any other value leaves the name unset.
        switch (lines.get(0).getMotType()) {

            case 1: {
                header.setName("Stadtbahn");
                break;
            }
            case 2: {
                header.setName("S-Bahn");
                break;
            }
            case 3: {
                header.setName("Bus");
                break;
            }
            case 6: {
                header.setName("R-Bahn");
                break;
            }
        }


        lines.add(0, header);




        inflater = LayoutInflater.from(mContext);
        this.listOfLines = new ArrayList<>();
        this.listOfLines.addAll(lines);

        this.status = status;
        showHeader = true;

        // Starts true and turns false at the first non-header entry that is false. An empty map
        // therefore leaves every line shown as selected.
        allBranchSelected = true;
        for(Line l: status.keySet()){
            if (!status.get(l) && !"*".equalsIgnoreCase(l.getId())){
                allBranchSelected = false;
                break;
            }
        }

        if(allBranchSelected){
            this.status.put(header, true);
        } else {
            this.status.put(header, false);
        }


    }


    static class ViewHolder {
        TextView lineName;
        TextView lineDescription;
        ImageView motIcon;
        CheckBox selection;
    }

    // Filters the lines by their number
    public void filter(String charText) {
        // Both the query and each number are lower-cased, so matching ignores case. The header's
        // number is empty, so any non-empty query drops it, and an empty query restores every row.
        // Example: "4" keeps lines numbered 42 and 14.
        charText = charText.toLowerCase(Locale.getDefault());
        lines.clear();
        if (charText.length() == 0) {
            lines.addAll(listOfLines);
        }
        else
        {
            for (Line t : listOfLines) {
                if (t.getNumber().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    lines.add(t);
                }
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return lines.size();
    }

    public Drawable getDrawable(String name){
        // The drawable is resolved by name at runtime, for example "mot3" for bus rows.
        int resourceId = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        return mContext.getResources().getDrawable(resourceId);
    }

    @Override
    public Line getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns: 0 for the header and 1 for a line.
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        if (showHeader){
            return ("*".equalsIgnoreCase(getItem(position).getId()) ? 0 : 1);
        } else {
            return 1;
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        View v;
        int type = getItemViewType(position);
        // ListView passes back only a recycled view of the same type, so the holder fields set for
        // that layout are present.
        if (view == null) {

            holder = new ViewHolder();

            switch (type) {

                case 0:
                    v = inflater.inflate(R.layout.departure_filter_row, parent, false);
                    view = v;
                    holder.lineName = view.findViewById(R.id.departure_filter_title);
                    holder.selection = view.findViewById(R.id.departure_filter_checkbox);
                    holder.motIcon = view.findViewById(R.id.departure_filter_icon);
                    break;

                case 1:
                    v = inflater.inflate(R.layout.lines_filter_row, parent, false);
                    view = v;
                    holder.lineName = view.findViewById(R.id.line_filter_title);
                    holder.selection = view.findViewById(R.id.line_filter_checkbox);
                    holder.lineDescription = view.findViewById(R.id.line_filter_subtitle);
                    holder.motIcon = view.findViewById(R.id.line_filter_icon);
                    break;
            }

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        switch (getItemViewType(position)) {

            case 0:

                holder.lineName.setText(lines.get(position).getName());
                holder.motIcon.setImageDrawable(getDrawable("mot" + Integer.toString(lines.get(position).getMotType())));
                holder.motIcon.setVisibility(View.VISIBLE);

                holder.selection.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Line l = listOfLines.get(0);
                        CheckBox cb = (CheckBox) v;
                        // The checkbox has already toggled when the click arrives. Every status
                        // entry, the header included, is set to the new state before the callback
                        // runs, and the refresh redraws the line rows to match.
                        if (cb.isChecked()) {
                            allBranchSelected = true;
                            for(Line line: status.keySet()) {
                                status.put(line, true);
                            }
                            callback.onAllLinesChecked(true);
                        } else {
                            allBranchSelected = false;
                            for(Line line: status.keySet()) {
                                status.put(line, false);
                            }
                            callback.onAllLinesChecked(false);
                        }

                        notifyDataSetChanged();
                    }
                });

                if (allBranchSelected) {
                    holder.selection.setChecked(true);
                } else {
                    holder.selection.setChecked(false);
                }

                break;

            case 1:

                holder.lineName.setText(lines.get(position).getNumber());
                holder.lineDescription.setText(lines.get(position).getDescription());

                // position indexes the filtered list, so the line reported is the one currently
                // shown at that row.
                holder.selection.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            callback.onLineChecked(true, lines.get(position));
                        } else {
                            allBranchSelected = false;
                            callback.onLineChecked(false, lines.get(position));
                        }

                    }
                });

                // This listener is attached before setChecked below, so a bind that changes the
                // box's state also writes that state into status.
                holder.selection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            status.put(getItem(position), true);
                        } else {
                            status.put(getItem(position), false);
                        }

                        notifyDataSetChanged();

                    }
                });

                // While the header is selected, every line shows checked whatever its own entry
                // says. A line missing from status shows unchecked.
                if (allBranchSelected) {
                    holder.selection.setChecked(true);
                } else {
                    if (status.get(getItem(position)) != null) {
                        holder.selection.setChecked(status.get(getItem(position)));
                    } else {
                        holder.selection.setChecked(false);
                    }
                }

                break;

            default:

                break;

        }

        return view;
    }

    public interface PushNotificationLineSelectionCallback {
        void onAllLinesChecked(boolean all);
        void onLineChecked(boolean checked, Line line);
    }

    public void setStatus(HashMap<Line, Boolean> status1) {
        // A shallow copy, so later toggles inside the adapter leave the passed map's entries
        // unchanged, though both maps share the same Line keys.
        status = (HashMap<Line, Boolean>) status1.clone();
    }
}
