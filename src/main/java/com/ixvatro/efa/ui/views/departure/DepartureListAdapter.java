/*
 * Supplies DepartureView rows to an Android list widget from a list of Departure objects, one row
 * per position, with the position used as the item id. A null list counts as empty. Recycled rows
 * are reused by casting, so each row handed back must be a DepartureView.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvatro.efa.basic.Departure;

import java.util.ArrayList;

public class DepartureListAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<Departure> departures;
	private View.OnClickListener viewOnClickListener = null;
	private final int departureViewStyle;

	public DepartureListAdapter(ArrayList<Departure> departures, Context context, final int departureViewStyle)
	{
		this.departures = departures;
		this.context = context;
		this.departureViewStyle = departureViewStyle;
	}

	@Override
	public int getCount()
	{
		return (departures != null) ? departures.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return (departures != null) ? departures.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Reuses convertView or creates a row, then sets the departure, 5 pixels of top padding and
	 * the shared click listener. A RuntimeException is printed and rethrown.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			DepartureView dv = null;
			if (convertView != null)
			{
				dv = (DepartureView)convertView;
			}
			else
			{
				dv = new DepartureView(this.context);
			}
			
			if (departures != null)
			{
				dv.setDeparture(this.departures.get(position));
				dv.setPadding(5, 5, 5, 10);
			}
			dv.setOnClickListener(viewOnClickListener);
			return dv;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	public void setViewOnClickListener(View.OnClickListener listener)
	{
		this.viewOnClickListener = listener;
	}

	/**
	 * getCount and getView read the new list on their next call.
	 */
	public void setDepartures(ArrayList<Departure> departures)
	{
		this.departures = departures;
	}

}
