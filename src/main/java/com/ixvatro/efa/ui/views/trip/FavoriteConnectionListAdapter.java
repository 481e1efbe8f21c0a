/*
 * Shows each FavoriteConnection as a padded ConnectionView row and passes the stored click and
 * toggle-favorite listeners to every row it builds or rebinds. Each row also gets a touch listener
 * that feeds a GestureDetector. A long press calls the toggle listener's onLongPressed with that
 * row, and the touch listener then swallows the matching up event so the same gesture does not
 * also count as a click.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.profile.FavoriteConnection;

public class FavoriteConnectionListAdapter extends ArrayAdapter<FavoriteConnection> {

	private View.OnClickListener onClicklistener = null;
	private ConnectionView.ToggleFavoriteListener  toggleFavoriteListener = null;

	
	public FavoriteConnectionListAdapter(Context context) {
		// The resource id is 0 because getView builds every row itself and never inflates a
		// layout.
		super(context, 0);
	}

	protected void addLongPressListener(final ConnectionView v) {

		// A one-element array gives the anonymous listeners one mutable flag per row: onDown
		// clears it, onLongPress sets it and the touch listener reads it on the up event.
		final boolean[] wasLongPress = { false };
		final GestureDetector gt = new GestureDetector(getContext(),
				new GestureDetector.OnGestureListener() {	

					@Override
					public boolean onDown(MotionEvent e) {
						wasLongPress[0] = false;
						// For a down event the detector returns this value, so returning false
						// lets the down event reach the view's own press and click handling.
						return false;
					}
					@Override
					public void onLongPress(MotionEvent e) {
						if (toggleFavoriteListener!=null)
							toggleFavoriteListener.onLongPressed(v);
						wasLongPress[0] = true;
					}
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// The detector does not call this after a long press; the touch listener
						// consumes that up event, so the view's own click handling does not run.
						return wasLongPress[0];
					}
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}
					@Override
					public void onShowPress(MotionEvent e) {
					}
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

				});

		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(gt.onTouchEvent(event)) {
					return true;
				}
				if (event.getActionMasked() == MotionEvent.ACTION_UP && wasLongPress[0]) {
					return true;
				}
				// Any other event returns false, so the view's default handling runs as usual.
				return false;
			}
		});		
	}
	
	public View.OnClickListener getListener() {
		return onClicklistener;
	}

	public ConnectionView.ToggleFavoriteListener getToggleFavoriteLsitener() {
		return toggleFavoriteListener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		final FavoriteConnection cg = getItem(position);

		// A recycled row still holds the previous item's connection and listeners, so both
		// branches set every one of them again.
		if (convertView == null) {

			ConnectionView cv = new ConnectionView(getContext());
			cv.setConnection(cg);
			cv.setPadding(10, 15, 10, 15);
			cv.setOnClickListener(onClicklistener);
			cv.setToggleFavoriteListener(this.toggleFavoriteListener);
			addLongPressListener(cv);
			return cv;
		} else {

			ConnectionView cv = (ConnectionView) convertView;
			cv.setConnection(cg);
			convertView.setPadding(10, 15, 10, 15);
			convertView.setOnClickListener(onClicklistener);
			cv.setToggleFavoriteListener(this.toggleFavoriteListener);
       		// Asks for a new layout pass because the new connection may change the row's size.
       		convertView.requestLayout();
			// setOnTouchListener replaces the listener from the earlier binding, so each binding
			// gets a fresh detector and a cleared long-press flag.
			addLongPressListener(cv);
			return convertView;
		}
	}
	
	/**
	 * The value is copied into rows only in getView, so rows already on screen keep the old
	 * listener until they are bound again.
	 */
	public void setToggleFavoriteListener(
			ConnectionView.ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}
	
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.onClicklistener = listener;
	}
}
