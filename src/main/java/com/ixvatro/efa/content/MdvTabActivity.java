/*
 * Base for tab screens that keeps an action bar controller set by subclasses and requires
 * subclasses to show a tab for a given purpose. It also offers a single-choice dialog whose chosen
 * entry is reported to a listener as a navigation command.
 */
package com.ixvatro.efa.content;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;

import com.ixvatro.common.util.ActionBarController;

import java.util.ArrayList;

public abstract class MdvTabActivity extends TabActivity {

	private ActionBarController actionBar;
	public ActionBarController getActionBarController() {
		return actionBar;
	}
	protected void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}
	
	public abstract void showTab(String purpose);
	
	public interface DialogResponseListener{
		public void onItemSelected(String navCommand);
		public void onCancel();
	}
	
	/**
	 * options and navCommands are parallel lists, so tapping the second label sends
	 * navCommands.get(1). A null or empty options list returns without showing a dialog, and an
	 * index past the end of navCommands is caught and only printed, so the listener gets no call.
	 */
	public void showDialogChoice(String title, final ArrayList<String> options, final ArrayList<String> navCommands, final DialogResponseListener listener){
		if (options==null || options.size()==0) return;
		CharSequence[] items = new CharSequence[options.size()];
		for (int i=0;i<options.size();i++){
			items[i]=options.get(i);
		}
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) 
		    {
		    	try{
		    		dialog.dismiss();
		    		if (listener != null)
		    			listener.onItemSelected(navCommands.get(item));
		    	}catch (Exception e){
		    		e.printStackTrace();
		    	}
		    }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try{
					dialog.dismiss();
					if (listener != null)
						listener.onCancel();
		    	}catch (Exception e){}
			}
		});
        AlertDialog alert = builder.create();
        alert.show();
	}
}
