package com.ixvatro.common.ui.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.content.MdvTabActivity;

/**
 * A screen that runs either as an activity of its own or as a tab of an {@link MdvTabActivity}.
 * As a tab it is created with new and never attached by Android: the host hands it its content
 * view through onCreateAsTab and its lifecycle calls, and the context calls go to the application.
 */
public abstract class TabableActivity extends Activity {

	private boolean created = false;

	/**
	 * Builds the tab into the given content view of the host.
	 */
	public abstract void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup group, Bundle savedInstanceState);

	public boolean isCreated() {
		return created;
	}

	public void setCreated(boolean created) {
		this.created = created;
	}

	/**
	 * True when Android runs this screen as an activity of its own.
	 */
	protected boolean isStandalone() {
		return getBaseContext() != null;
	}

	@Override
	public Context getApplicationContext() {
		return isStandalone() ? super.getApplicationContext() : ContextProvider.getInstance().getContext();
	}

	@Override
	public Resources getResources() {
		return isStandalone() ? super.getResources() : ContextProvider.getInstance().getResources();
	}

	@Override
	public Object getSystemService(String name) {
		return isStandalone() ? super.getSystemService(name) : getApplicationContext().getSystemService(name);
	}

	@Override
	public String getPackageName() {
		return isStandalone() ? super.getPackageName() : getApplicationContext().getPackageName();
	}

	@Override
	public void runOnUiThread(Runnable action) {
		if (isStandalone())
			super.runOnUiThread(action);
		else if (Looper.myLooper() == Looper.getMainLooper())
			action.run();
		else
			new Handler(Looper.getMainLooper()).post(action);
	}

	@Override
	public void onResume() {
		if (isStandalone())
			super.onResume();
	}

	@Override
	public void onPause() {
		if (isStandalone())
			super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (isStandalone())
			super.onDestroy();
	}
}
