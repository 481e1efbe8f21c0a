/*
 * Abstract FrameLayout base for tiles, with an edit-mode flag and two optional listeners. Clicks
 * are routed through onBeingClicked: in edit mode they go to the edit listener or else to the
 * subclass's settings dialog, otherwise to the click listener. Setting edit mode calls
 * refreshView; heartbeat and sidebar hooks do nothing by default.
 */
package com.ixvatro.efa.ui.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvatro.common.util.MainLoop;

public abstract class TileView extends FrameLayout implements MainLoop.HeartbeatListener, View.OnClickListener
{
	public interface TileViewEditDialogListener
	{
		void onTileClickedInEditMode(TileView tileView);
	}
	
	private boolean isEditModeEnabled;
	private TileViewEditDialogListener editListener = null;
	private OnClickListener clickListener = null;

	public TileView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public TileView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public TileView(Context context)
	{
		super(context);
	}
	
	public TileViewEditDialogListener getListener()
	{
		return editListener;
	}
	
	public boolean isEditModeEnabled()
	{
		return isEditModeEnabled;
	}

	public void onBeingClicked()
	{
		// Without an edit listener, the tile opens its own settings dialog.
		if (isEditModeEnabled == true)
		{
			if (editListener != null)
			{
				editListener.onTileClickedInEditMode(this);
			}
			else
			{
				showSettingsDialog();
			}
		}
		else
		{
			if (clickListener != null)
			{
				clickListener.onClick(this);
			}
		}
	}
	
	
	@Override
	public void onClick(View v)
	{
		// Only clicks on the tile itself are routed; subclasses handle clicks on child views.
		if (v == this)
		{
			onBeingClicked();
		}
		
		// implement this method in the concrete TileView if you want to use
		// this listener
	}
	
	public void setEditModeEnabled(boolean enabled)
	{
		isEditModeEnabled = enabled;

		// Lets the subclass show or hide its edit-mode layer at once.
		refreshView();
	}

	public void setListeners(OnClickListener clickListener, TileViewEditDialogListener editDialogListener)
	{
		this.clickListener = clickListener;
		editListener = editDialogListener;
	}
	
	@Override
	public void onHeartbeat(long counter) {}

	public void onSidebarClosed(){}

	public void onSidebarOpened(){}

	public void refreshData(){}

	protected abstract void refreshView();

	public void resetMainData(){}

	protected abstract void showSettingsDialog();

	public void noCurrentLocation() {
		// may be overridden, if needed
	}
}
