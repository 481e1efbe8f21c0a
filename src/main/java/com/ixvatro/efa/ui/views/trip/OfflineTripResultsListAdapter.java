package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.content.OfflineTripResultsManager;

/**
 * Adapter class used to display listing of offline storage trip items.
 *
 */
public class OfflineTripResultsListAdapter extends
		ArrayAdapter<OfflineTripResultsManager.OfflineTripResults> {

	/**
	 * Shared by every row. Re-applied on each bind, so a later setViewOnClickListener reaches
	 * recycled rows.
	 */
	private View.OnClickListener listener = null;
	private OfflineTripResultsListener tripResultListener = null;
	
	
	/**
	 * Interface for classes that want to handle long-press events on
	 * a OfflineTripResultsView.
	 */
	public interface OfflineTripResultsListener {
		/**
		 * Receives the pressed row, so the handler can read its trip with getOfflineTrip().
		 */
		void onLongPressed(OfflineTripResultsView view);
	}	
	
	public OfflineTripResultsListAdapter(Context context) {
		super(context, 0);
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	/**
	 * Lets a long press on the row reach the trip result listener.
	 */
	protected void addLongPressListener(final OfflineTripResultsView v) {
		
		final GestureDetector gt = new GestureDetector(getContext(),
			new GestureDetector.OnGestureListener() {
			
				private boolean wasLongPress;
			
				@Override
				public boolean onDown(MotionEvent e) {
					// Reset at the start of every gesture so only the current touch counts as a
					// long press.
					this.wasLongPress = false;
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					if (tripResultListener!=null)
						tripResultListener.onLongPressed(v);
					this.wasLongPress = true;
					// Clearing the pressed state keeps the row from treating the later up event
					// as a click.
					v.setPressed(false);
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// The detector does not call this after a long press; onLongPress clears the
					// row's pressed state so its click listener does not also fire.
					return this.wasLongPress;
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
				// Unconsumed events fall through to normal view handling, including clicks.
				if(gt.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		});			
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {

		// getView always builds or reuses an OfflineTripResultsView, so any recycled view passed
		// back here must be one.
		final OfflineTripResultsManager.OfflineTripResults item = getItem(position);

		if (convertView == null) {
			OfflineTripResultsView cv = new OfflineTripResultsView(getContext());
			cv.setOfflineTrip(item);
			cv.setOnClickListener(listener);
			cv.setPadding(10, 15, 10, 15);
			addLongPressListener(cv);
			return cv;
		} else {
			OfflineTripResultsView cv = (OfflineTripResultsView) convertView;
			cv.setOfflineTrip(item);
			convertView.setOnClickListener(listener);
            convertView.requestLayout();
			convertView.setPadding(10, 15, 10, 15);
			// Replaces the previous touch listener, so recycling never stacks detectors.
			addLongPressListener(cv);
			return convertView;
		}
	}



	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public OfflineTripResultsListener getTripResultListener() {
		return tripResultListener;
	}

	public void setTripResultListener(
			OfflineTripResultsListener tripResultListener) {
		this.tripResultListener = tripResultListener;
	}
}
