/*
 * Shows favorite stops as OdvView rows using the favorite_odv_view layout, with pinned favorites
 * kept in name order. Each bind attaches the click listener, the ToggleFavoriteListener for star
 * taps, and a gesture detector that reports long presses to that same ToggleFavoriteListener. Both
 * listeners should be set before rows are bound, since each view takes the values current at bind
 * time.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.R;
import com.ixvatro.efa.profile.FavoriteOdv;

public class FavoriteOdvListAdapter extends ArrayAdapter<FavoriteOdv>{
	private View.OnClickListener onClicklistener = null;
	private OdvView.ToggleFavoriteListener toggleFavoriteListener = null;
	
	public FavoriteOdvListAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public void add(FavoriteOdv odv) {
		if (odv.isPinned()) {
            for (int i = 0; i < getCount(); ++i) {
                if (getItem(i).getName().compareTo(odv.getName()) > 0) {
                    insert(odv, i);
                    return;
                }
            }
        }
		
		super.add(odv);
	}
	
	protected void addLongPressListener(final OdvView v){
		// A new detector is built per call; the touch listener set below replaces any earlier one
		// on the view.
		final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            private boolean wasLongPress;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false from onDown keeps the press unconsumed here, so the row's own
                // touch and click handling still sees it.
                wasLongPress = false;
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The listener field is read when the press fires, not when the detector was
                // built.
                if (toggleFavoriteListener != null) {
                    toggleFavoriteListener.onLongPressed(v);
                }
                
                wasLongPress = true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // consume singletapup if the user started with a longpress
                return wasLongPress;
            }
        });
		
		v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A true result skips the view's onTouchEvent and any click it would raise.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                return false;
            }
        });
	}

	public View.OnClickListener getOnClickListener() {
		return onClicklistener;
	}
	
	public OdvView.ToggleFavoriteListener getToggleFavoriteListener() {
		return toggleFavoriteListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteOdv odv = getItem(position);

		if (convertView == null) {
			OdvView item = new OdvView(getContext(), R.layout.favorite_odv_view);
			item.setOdv(odv);
			item.setOnClickListener(onClicklistener);
			item.setToggleFavoriteListener(toggleFavoriteListener);
			item.setPadding(10, 10, 10, 10);
			addLongPressListener(item);
			return item;
		} else {
			OdvView item = (OdvView) convertView;
			item.setOdv(odv);
		}

		// Recycled rows get the listeners and a gesture detector reattached, just as new rows do
		// in the branch above.
		convertView.setOnClickListener(onClicklistener);
		((OdvView) convertView).setToggleFavoriteListener(toggleFavoriteListener);
		convertView.requestLayout();
		convertView.setPadding(10, 10, 10, 10);
		addLongPressListener((OdvView) convertView);
		return convertView;
	}

	public void setToggleFavoriteListener(OdvView.ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.onClicklistener = listener;
	}
}
