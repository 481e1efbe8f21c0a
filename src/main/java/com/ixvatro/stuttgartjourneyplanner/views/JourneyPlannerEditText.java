/*
 * An EditText that shows one trailing icon: a clear icon, a current-position icon or an action
 * drawable, on the right or on the left in right-to-left layouts. updateDrawables picks the icon
 * from the action state, focus, text length and the location-icon switch, and runs again after
 * every text change and after each setter. It also sets iconType, which onTouchEvent reads when a
 * tap lands in the icon zone, either clearing the text or forwarding the type to
 * drawableClickListener.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.stuttgartjourneyplanner.R;

public class JourneyPlannerEditText extends EditText {

	/**
	 * Must be set for taps on the current-position icon to reach a listener; with none set, those
	 * taps fall through to normal text handling.
	 */
	public JourneyPlannerEditTextClickListener drawableClickListener;
	private JourneyPlannerEditTextClickListener.DrawableType iconType;

	private int actionDrawable = -1;
	private boolean isActionShown;
	
	private int leftDrawable = 0;
	private int rightDrawable = 0;

	private Drawable drawableBottom;
	private Drawable drawableLeft;
	private Drawable drawableRight;
	private Drawable drawableTop;

	private Bitmap clearImage; 

	private boolean showCurrentLocationIcon = true;
	
	public JourneyPlannerEditText(Context context) {
		super(context);
		init();
	}

	public JourneyPlannerEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public JourneyPlannerEditText(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init();
	}
	
	/**
	 * Drops the references to the compound drawables before the superclass finalizer runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		drawableRight = null;
		drawableBottom = null;
		drawableLeft = null;
		drawableTop = null;
		
		super.finalize();
	}


	protected void init() {
		clearImage = ImageHelper.getBitmap(getContext(), "textbox_clear");
		// CLEAR is only the starting value; the updateDrawables call below switches it to
		// CURRENT_POSITION when the view has no focus and the location icon is enabled.
		iconType = JourneyPlannerEditTextClickListener.DrawableType.CLEAR;
		updateDrawables();
		
		addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateDrawables();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	int actionX, actionY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no clear bitmap loaded, every touch is refused, including normal text editing.
		if (clearImage == null) return false;		

		// The icon zone is sized from the clear bitmap; in left-to-right layouts with a view width
		// of 600 and a 48px bitmap, it covers x > 532, the extra 20px widening the target.
		if (( AppConfig.getInstance().Layout_RTL && event.getX() < clearImage.getWidth()) ||
			(!AppConfig.getInstance().Layout_RTL && event.getX() > this.getWidth() - clearImage.getWidth() - 20)) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if(iconType == JourneyPlannerEditTextClickListener.DrawableType.CLEAR) {
					// Clearing the text triggers afterTextChanged, so updateDrawables immediately
					// swaps the clear icon for the position icon when that icon is enabled.
					this.setText("");
				}
				else if(isActionShown) {
				}
				else if((drawableClickListener != null && iconType == JourneyPlannerEditTextClickListener.DrawableType.CURRENT_POSITION) || 
						( iconType == JourneyPlannerEditTextClickListener.DrawableType.ODV_SELECTION)) {
					drawableClickListener.onDrawableClick(iconType);
					return true;
				}
			}
		}

		// Reached for every touch not consumed above, so the cursor and selection still work.
		postInvalidate();
		return super.onTouchEvent(event);
	}

	public void setActionShown(boolean isActionShown) {
		this.isActionShown = isActionShown;
		updateDrawables();
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// Only non-null arguments replace the stored drawables, so a null keeps the earlier one in
		// its field even though the superclass receives null.
		if (left != null) this.drawableLeft = left;
		if (right != null) this.drawableRight = right;
		if (top != null) this.drawableTop = top;
		if (bottom != null) this.drawableBottom = bottom;

		setCompoundDrawablePadding(2);
		super.setCompoundDrawables(left, top, right, bottom);
	}

	public void setShowCurrentLocationIcon(boolean showCurrentLocationIcon) {
		this.showCurrentLocationIcon = showCurrentLocationIcon;
		updateDrawables();
	}	
	
	public void updateDrawables() {
		// Both sides are reset on each call, so at most one side carries an icon; 0 means no
		// drawable for that side.
		leftDrawable = 0;
		rightDrawable = 0;
		
		// The action drawable wins over every other icon, but only when one has been set, i.e.
		// while it is not -1; iconType is left unchanged in this case.
		if (isActionShown && actionDrawable != -1) {
			if(AppConfig.getInstance().Layout_RTL) {
				leftDrawable = actionDrawable;
			}
			else {
				rightDrawable = actionDrawable;
			}
		}
		else if (hasFocus()) {
			// While focused, any text shows the clear icon, so a tap empties the field.
			if (getText().length() > 0) {
				iconType = JourneyPlannerEditTextClickListener.DrawableType.CLEAR;
				
				if(AppConfig.getInstance().Layout_RTL) {
					leftDrawable = R.drawable.textbox_clear;
				}
				else {
					rightDrawable = R.drawable.textbox_clear;
				}
				
			} else {
				// The position icon goes on the right, or on the left in RTL. When it is disabled,
				// iconType keeps its previous value.
				if(showCurrentLocationIcon) {
					if(AppConfig.getInstance().Layout_RTL) {
						leftDrawable = R.drawable.icon_position;
					}
					else {
						rightDrawable = R.drawable.icon_position;
					}
					iconType = JourneyPlannerEditTextClickListener.DrawableType.CURRENT_POSITION;
				}
			}
		}
		else {
			// Without focus the position icon shows whatever the text; when it is disabled, both
			// sides stay empty.
			if(showCurrentLocationIcon) {
				if(AppConfig.getInstance().Layout_RTL) {
					leftDrawable = R.drawable.icon_position;
				}
				else {
					rightDrawable = R.drawable.icon_position;
				}
				iconType = JourneyPlannerEditTextClickListener.DrawableType.CURRENT_POSITION;
			}
		}

		setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, rightDrawable, 0);
	}

	/**
	 * Callback for taps on the icon zone; onDrawableClick receives the type that updateDrawables
	 * last chose.
	 */
	public interface JourneyPlannerEditTextClickListener {
		public enum DrawableType {
			CLEAR,
			CURRENT_POSITION,
			ODV_SELECTION
		}
		public void onDrawableClick(DrawableType type);
		public void onViewClicked();
	}
}
