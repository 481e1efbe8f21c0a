package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.basic.Note;

/**
 * Extends an ArrayAdapter that handles disruptions. 
 *
 */
public class DisruptionListAdapter extends ArrayAdapter<Note>
{
	private View.OnClickListener listener = null;	
	private final int style;

	/**
	 * Constructor.
	 * 
	 * @param context	The Android context.
	 * @param style		The style to use for the disruptions.
	 */
	public DisruptionListAdapter(Context context, int style)
	{
		// Resource id 0 is passed because getView builds every row itself and never inflates a
		// layout from the adapter.
		super(context, 0);		
		this.style = style;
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
	
	@Override	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Note disruption = getItem(position);
						
		// A recycled row is cast to DisruptionView, so this adapter's list must only ever hold
		// rows it created here.
		if(convertView == null)
		{
			DisruptionView disruptionView = new DisruptionView(getContext(), disruption, style);
			disruptionView.setOnClickListener(listener);
			
			return disruptionView;
		}
		else
		{
			DisruptionView disruptionView = (DisruptionView) convertView;			
			disruptionView.setNote(disruption);
			// The listener is set on both paths so a recycled row carries the listener current at
			// bind time, not the one from its first use.
			disruptionView.setOnClickListener(listener);
			// The new note can need a different height, and setNote alone does not trigger a new
			// measure.
			disruptionView.requestLayout();
			
			return convertView;			
		}		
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
