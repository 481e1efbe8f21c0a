/*
 * Builds the list rows for favourite stops. getView either inflates a new row and caches its child
 * views in a FavouriteOdvAdapterViewHolder stored as the view's tag, or reuses a recycled row and
 * its cached holder. It then fills in the name, the label, an arrival or departure summary with
 * the selected line numbers, and an icon. The holder also keeps the item it was last bound to, so
 * the click listener given to setViewOnClickListener can find the clicked favourite through the
 * view's tag.
 */
package com.ixvatro.stuttgartjourneyplanner.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPFavoriteOdv;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavouriteOdvAdapter extends ArrayAdapter<SJPFavoriteOdv> {

	private Context ctx;
	private int resource;
	private List<SJPFavoriteOdv> items;
	private LayoutInflater inflater;
	private View.OnClickListener listener = null;
	
	public FavouriteOdvAdapter(Context context, int resource, List<SJPFavoriteOdv> objects) {
		
		super(context, resource, objects);
		ctx = context;
		this.resource = resource;
		this.items = objects;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 	   
    	FavouriteOdvAdapterViewHolder holder = null;
    	
    	View view = convertView;
    	
        // A recycled row already carries its holder as its tag, so the findViewById lookups are
        // done only once per inflated row.
        if(view != null) {
        	holder = (FavouriteOdvAdapterViewHolder)view.getTag();
        } else {
     	   
     	   view = inflater.inflate(R.layout.odv_view_favourite, parent, false);
     	   holder = new FavouriteOdvAdapterViewHolder();
     	   holder.additionalInformation = (TextView)view.findViewById(R.id.favourite_column_additional_information);
     	   holder.stopLabel = (TextView)view.findViewById(R.id.favourite_column_label);
     	   holder.stopText = (TextView)view.findViewById(R.id.favourite_column_name);
     	   holder.icon = (ImageView)view.findViewById(R.id.odv_type_icon);
     	   
     	   // Column visibility is set only when the row is inflated, because recycled rows keep
     	   // these settings.
     	   view.findViewById(R.id.favourite_column).setVisibility(View.VISIBLE);
     	   view.findViewById(R.id.middle_column).setVisibility(View.GONE);
     	   
     	   view.setTag(holder);
        }
        
        // fill data into holder
        holder.stopText.setText(getItem(position).getFullNameWithoutPlatform());
        holder.stopLabel.setText(getItem(position).getLabel());
        
        // The summary starts with the arrival or departure word, chosen by isArrival; a null lines
        // map leaves only this word.
        String additionalInformationText = getItem(position).additionalInformation.isArrival ? getContext().getString(R.string.arrival) : getContext().getString(R.string.departure);
		if (getItem(position).additionalInformation.lines != null)
		{
			Iterator<Map.Entry<Line, Boolean>> linesSelectionIterator;
			linesSelectionIterator = getItem(position).additionalInformation.lines.entrySet().iterator();
			
			ArrayList<Line> selectedLines = new ArrayList<Line>();
			boolean firstPrinted = true;
			boolean isAllLinesSelected = true;
			// Entries mapped to true are collected, and any false entry clears isAllLinesSelected;
			// an empty map therefore counts as all lines selected.
			while (linesSelectionIterator.hasNext())
			{
				@SuppressWarnings("rawtypes")
				Map.Entry lineSelection = (Map.Entry)linesSelectionIterator.next();
				if ((boolean)lineSelection.getValue())
					selectedLines.add((Line) lineSelection.getKey());
				else isAllLinesSelected = false;
			}
			if (isAllLinesSelected)
				additionalInformationText += ", " + getContext().getString(R.string.push_notification_settings_all_lines_selection);
			else
			{
				// Selected lines are sorted into natural order, and the HashSet rejects a number
				// it has already seen, so entries sharing a line number appear once.
				Collections.sort(selectedLines, new NaturalOrderComparatorForLines());
				// each line number is listed only once
				String selectedLinesText = "";
				HashSet<String> listedNumbers = new HashSet<String>();
				for (Line line : selectedLines)
				{
					if (listedNumbers.add(line.getNumber()))
					{
						if (firstPrinted)
						{
							selectedLinesText += ", ";
							firstPrinted = false;
						}
						else
							selectedLinesText += ",";
						selectedLinesText += line.getNumber();
					}
				}
				additionalInformationText += selectedLinesText;
			}
		}
        holder.additionalInformation.setText(additionalInformationText);
        
        // The item's own bitmap is preferred; otherwise ImageHelper supplies one based on the
        // item's type.
        Bitmap icon = null;
        if (getItem(position).getIcon() != null)
        	icon = getItem(position).getIcon();
      	else
      		icon = ImageHelper.getBitmap(getContext(), getItem(position).getType());
        holder.icon.setImageBitmap(icon);
    		
        // The holder's item is refreshed on every bind, so a reused row's tag points to the
        // favourite it now shows, not the one it showed before.
        holder.odv = getItem(position);
        
        if (listener != null)
        	view.setOnClickListener(listener);
        
        return view;
    }
    
    
    
    
    
    /**
     * Caches a row's child views and, through the public odv field, the favourite currently bound
     * to that row.
     */
    public static class FavouriteOdvAdapterViewHolder
    {
       TextView stopText;
       TextView stopLabel;
       TextView additionalInformation;
       ImageView icon;
       public SJPFavoriteOdv odv;
    }
}
