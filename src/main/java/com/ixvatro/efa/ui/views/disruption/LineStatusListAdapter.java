package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.util.AppConfig;

import java.util.HashMap;

/**
 * Extends an ArrayAdapter that handles line status view. The contained elements are ordered
 * by favorite state and motType.
 *
 */
public class LineStatusListAdapter extends ArrayAdapter<LineStatus>
{
	private View.OnClickListener listener = null;	
	private LineStatusView.ToggleLineStatusListener toggleListener = null;
	private final HashMap<String, Integer> lineToNumber = new HashMap<String, Integer>(); 
	
	/**
	 * Constructor.
	 * 
	 * @param context	The Android context.
	 */
	public LineStatusListAdapter(Context context)
	{		
		super(context, 0);		
	}
		
	/**
	 * Keeps the list ordered: favorites first, then by ascending combined mot, then numbered names
	 * by number, numbered before unnumbered, then by name. The item goes before the first element
	 * it sorts ahead of, otherwise to the end, so equal items keep the order they were added in.
	 */
	@Override
	public synchronized void add(LineStatus lineStatus)
	{
		int combinedMot = AppConfig.getInstance().getCombinedMot(lineStatus.getLine().getMotType());
		
		// Test if we can insert the lineStatus somewhere and don't need to just add it at the end of the list.
		for (int i = 0; i < getCount(); i++)
		{
			LineStatus lineStatusCompare = getItem(i);
			int combinedMotCompare = AppConfig.getInstance().getCombinedMot(lineStatusCompare.getLine().getMotType());
			
			if(lineStatus.isFavorite() && !lineStatusCompare.isFavorite())
			{
				insert(lineStatus, i);
				return;
			}
			else if (!lineStatus.isFavorite() && lineStatusCompare.isFavorite())
			{
				// Non-favorites are never placed before favorites.
			}
			else if(combinedMot < combinedMotCompare)
			{
				insert(lineStatus, i);
				return;
			}
			else if(combinedMot <= combinedMotCompare)
			{				
				// Test if we can handle it as number.
				int number = getLineNumberPart(lineStatus.getLine().getName());
				int numberCompare = getLineNumberPart(lineStatusCompare.getLine().getName());
				
				boolean handled = false;
				
				// When both names have numbers, only the number decides; equal numbers place the
				// new item after, without comparing names.
				if(number != -1 && numberCompare != -1)
				{
					handled = true;
					
					if(number < numberCompare)
					{
						insert(lineStatus, i);
	
						return;
					}
				}				
				
				if(!handled)
				{
					if((number != -1 && numberCompare == -1))
					{
						insert(lineStatus, i);
						return;
					}
					else if(number == -1 && numberCompare != -1)
					{
						
					}
					else
					{						
						int compare = lineStatus.getLine().getName().compareTo(lineStatusCompare.getLine().getName());
						
						if(compare < 0)
						{
							insert(lineStatus, i);
							return;
						}
					}
				}
			}
		}

		super.add(lineStatus);
	}	
		
	/**
	 * Returns the number part in a line name.
	 * 
	 * @param lineName	The line name.
	 * @return			The number in the line name.
	 */
	protected int getLineNumberPart(String lineName)
	{				
		// Every result is cached per name, -1 included, and the cache is never cleared.
		if(lineToNumber.containsKey(lineName))
			return lineToNumber.get(lineName);
		
		String str = lineName;
		int result = -1;
		
		// Try to find a number at the beginning.
		boolean found = false;
		// First the longest numeric prefix is tried, e.g. "12A" gives 12; only if none exists, the
		// longest numeric suffix, e.g. "S7" gives 7; "ABC" gives -1. A prefix too large for int is
		// shortened until it fits, so "12345678901" gives 1234567890.
		while(!found && str.length() > 0)
		{
			try
			{
				result = Integer.parseInt(str);		
				found = true;
			}
			catch(NumberFormatException ex)
			{
				str = str.substring(0, str.length()-1);
			}
		}
		
		// If there is no number at the beginning, search for a number at the ending.
		if(!found)
		{
			str = lineName;
			
			while(!found && str.length() > 0)
			{
				try
				{
					result = Integer.parseInt(str);		
					found = true;
				}
				catch(NumberFormatException ex)
				{
					str = str.substring(1, str.length());
				}
			}			
		}
		
		if(!found)				
			result = -1;
		
		lineToNumber.put(lineName, result);
		
		return result;
	}
	
	/**
	 * Returns the listener that is attached to the disruptions.
	 * 
	 * @return	The listener that is attached to the disruptions.
	 */
	public View.OnClickListener getListener() 
	{
		return listener;
	}
	
	/**
	 * Returns the toggle state listener attached to the line status views.
	 * 
	 * @return	The ToggleLineStatusListener attached to the line status views. 
	 */
	public LineStatusView.ToggleLineStatusListener getToggleListener()
	{
		return toggleListener;
	}

	@Override	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LineStatus lineStatus = getItem(position);
		
		LineStatusView lineStatusView = null;
		
		if(convertView == null)	
			lineStatusView = new LineStatusView(getContext());	
		else
			lineStatusView = (LineStatusView) convertView;
	
		lineStatusView.setLineStatus(lineStatus);
		lineStatusView.setOnClickListener(listener);
		lineStatusView.setToggleFavoriteListener(toggleListener);
		// Padding is set on every bind, so it overrides padding a recycled view had before.
		lineStatusView.setPadding(5, 5, 5, 10);
		
		return lineStatusView;
	}
						
	/**
	 * Sets the ToggleLineStatusListener that listens to favorite state changes.
	 *  
	 * @param listener The ToggleLineStatusListener that handles favorite state changes.
	 */
	public void setToggleListener(LineStatusView.ToggleLineStatusListener listener)
	{
		this.toggleListener = listener;
	}
	
	/**
	 * Sets a listener that will be attached to all individual disruption views.
	 * 
	 * @param listener 	The listener that should be attached to the disruption views.
	 */
	public void setViewOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}		
}
