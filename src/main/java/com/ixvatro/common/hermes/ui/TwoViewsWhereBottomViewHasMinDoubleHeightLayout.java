package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.util.ui.UIHelper;

/** if you have two views in your layout, your preferred view height you want to provide to this layout and
 * the bottom view will get as much height it can to get nice accessible this view again,
 * without loosing your preferred view height for the first one...
 *
 */
public class TwoViewsWhereBottomViewHasMinDoubleHeightLayout extends LinearLayout {

/**
 * Should be set before the first layout. Left at 0, the bottom view gets all the unused height.
 */
private int preferredViewHeight;
	
	int viewMargin = UIHelper.convertDpToPixelAsInt(30, getContext());

	int expandedHeight =  -1;
	
	int oldParentHeight = -1;
	
	
	
	
	

    
    public TwoViewsWhereBottomViewHasMinDoubleHeightLayout(Context context) {
		super(context);
	
	}
    public TwoViewsWhereBottomViewHasMinDoubleHeightLayout(Context context, AttributeSet attrs) {
	   super(context, attrs);
   }
    /**
     * Recomputes only when the parent height changes, so a new preferred height takes effect only
     * after that. The parent must be a View and there must be at least one child. Bottom height is
     * max(unused - preferred, 2 * preferred), where unused is the parent height minus padding and
     * viewMargin. With unused 940, preferred 300 gives 640; preferred 400 gives 800.
     */
    private void determineHeight(){
		int parentHeight = ((View)this.getParent()).getHeight();
		if(oldParentHeight == parentHeight) return;
		
		oldParentHeight = parentHeight;
		
		
		
		int unusedHeight = parentHeight - getPaddingBottom() - getPaddingTop() - viewMargin;		
		
		int preheight = this.preferredViewHeight;
		
		expandedHeight = Math.max(unusedHeight - preheight, preheight * 2);
		
		getChildAt(getChildCount()-1).getLayoutParams().height = expandedHeight;
		getChildAt(getChildCount()-1).requestLayout();
		
		
	}
    public int getExpandedHeight() {
		return expandedHeight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	
    	// Height is set before super.onLayout so the children are laid out with it.
    	determineHeight();
    	super.onLayout(changed, l, t, r, b);
    	
    }

	/**
	 * Replaced by determineHeight at the next change of parent height.
	 */
	public void setExpandedHeight(int neededHeight) {
		this.expandedHeight = neededHeight;
	}

	public void setPreferredViewHeight(final int preferredViewHeight) {
		this.preferredViewHeight = preferredViewHeight;
		
	}

    
}
