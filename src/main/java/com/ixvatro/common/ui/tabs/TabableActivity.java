package com.ixvatro.common.ui.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.content.MdvTabActivity;

/**
 * An Activity that can also run as a tab inside a MdvTabActivity. As a tab it is never attached to
 * Android: the host creates it with onCreateAsTab and forwards its lifecycle, key, touch and menu
 * calls. Those calls then skip the Activity's own handling, which needs an attached window.
 */
public abstract class TabableActivity extends Activity {
	private boolean created = false;

	/**
	 * Builds the tab's content into rootView, which the host shows as the tab.
	 */
	public abstract void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup rootView, Bundle savedInstanceState);

	/**
	 * @return true once the tab has been shown (resumed) after onCreateAsTab
	 */
	public boolean isCreated() {
		return created;
	}

	public void setCreated(boolean created) {
		this.created = created;
	}

	/**
	 * Not attached to Android: running as a tab.
	 */
	private boolean isTab() {
		return getBaseContext() == null;
	}

	@Override
	public Context getApplicationContext() {
		if (isTab())
			return ContextProvider.getInstance().getContext().getApplicationContext();

		return super.getApplicationContext();
	}

	@Override
	public Resources getResources() {
		if (isTab())
			return ContextProvider.getInstance().getResources();

		return super.getResources();
	}

	@Override
	public Object getSystemService(String name) {
		if (isTab())
			return getApplicationContext().getSystemService(name);

		return super.getSystemService(name);
	}

	@Override
	public void onResume() {
		created = true;

		if (!isTab())
			super.onResume();
	}

	@Override
	public void onPause() {
		if (!isTab())
			super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (!isTab())
			super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (!isTab())
			super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return !isTab() && super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return !isTab() && super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return !isTab() && super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !isTab() && super.onTouchEvent(event);
	}
}
