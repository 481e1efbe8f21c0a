/*
 * Lays out child views in rows, wrapping to a new row when the next child would pass the available
 * width, and can split a TextView's text into one cloned TextView per word so a long label wraps
 * word by word. onMeasure and onLayout apply the same row-breaking arithmetic: the first sizes the
 * group and the second places each child. Both skip GONE children and children measured with zero
 * width or height. When isRightAligned is set, both walk the children from last to first and fill
 * each row from the right edge leftwards.
 */
package com.ixvatro.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.util.ui.UIHelper;

public class FlowLayout extends ViewGroup {
    /**
     * Both constructors set this to 5 dp converted to pixels, while verticalSpacing stays 0 unless
     * its setter is called.
     */
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private boolean isRightAligned=false;

    public FlowLayout(Context context) {
        super(context);
        this.horizontalSpacing = UIHelper.convertDpToPixelAsInt(5.0f, getContext());
    }

    public FlowLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.horizontalSpacing = UIHelper.convertDpToPixelAsInt(5.0f, getContext());

        // Only an android:gravity value exactly equal to Gravity.RIGHT turns on right alignment; a
        // combined value such as right|center_vertical does not match.
        if(attributes.getAttributeIntValue("http://schemas.android.com/apk/res/android", "gravity", 0x00)==Gravity.RIGHT){
            this.isRightAligned=true;
        }

    }


    /**
     * Inserts one clone of textView per space-separated word beside textView, each tagged
     * "CLONED_VIEW", and leaves textView itself in place; without a prior removeClonedViews call,
     * earlier clones stay.
     */
    public void addWordWrapForTextView(String str_text, TextView textView) {


        boolean rightAlign=isRightAligned;

        // Text made only of these Latin letters, umlauts, ß, digits, dots and spaces always uses
        // left-to-right insertion order, even when the layout is right-aligned.
        if(str_text.matches("^[ÄÖÜA-Zäöüßa-z0-9. ]+$")){
            rightAlign=false;
        }

        int baseViewIndex=indexOfChild(textView);

        String str_tracknumber="";
        // Left-to-right order starts just after textView and advances the index per word, so the
        // words keep their order. Right-to-left order inserts every word at textView's old index:
        // "A B C" ends as C, B, A, textView, and the backwards layout walk then places textView at
        // the right edge with A, B and C to its left.
        if(!rightAlign){
            baseViewIndex++;
        }

        // Keeps a parenthesised track label in one piece. For "Abfahrt (Gleis 3)", the last
        // "(...)" span is swapped for "placeHolder", the split yields "Abfahrt" and "placeHolder",
        // and the loop restores "(Gleis 3)". Nothing is swapped when no ")" follows the last "(".
        if(AppConfig.getInstance().TripEvents_UseWordWrapForGateNumbers){
          if (str_text.length() > 0) {
            if ((str_text.contains("(") && str_text.contains("Gleis")) || (str_text.contains("(") && str_text.contains("Platform"))) {
                int iBeginTrackNumber = str_text.lastIndexOf("(");
                int iEndTrackNumber = str_text.lastIndexOf(")");
                if (iEndTrackNumber > iBeginTrackNumber) {
                    str_tracknumber = str_text.substring(iBeginTrackNumber, iEndTrackNumber + 1);
                    str_text = str_text.replace(str_tracknumber, "placeHolder");
                }
            }
          }
        }

        String[] pieces = TextHelper.split(str_text," ").toArray(new String[0]);
        for (String str_piece : pieces) {

          // ignore empty pieces
          if (str_piece.length()==0) continue;

          TextView cloneTextView = cloneTextView(textView);
          cloneTextView.setTag("CLONED_VIEW");

          if(str_piece.contains("placeHolder"))str_piece = str_piece.replace("placeHolder",str_tracknumber);
          cloneTextView.setText(str_piece);

          addView(cloneTextView,baseViewIndex);

          if(!rightAlign){
            baseViewIndex++;
          }
        }

    }

    // override the checkLayoutParams() method
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // The parameter already has this type, so any non-null params pass and only null is
        // rejected.
        if (p instanceof LayoutParams) {
            return true;
        }
        return false;
    }
    /**
     * Copies layout params (the same instance is assigned), padding, text size, colours and
     * background, but not typeface, gravity or listeners.
     */
    private TextView cloneTextView(TextView textView) {
        TextView result = new TextView(textView.getContext());
        result.setLayoutParams(textView.getLayoutParams());
        result.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                textView.getPaddingRight(), textView.getPaddingBottom());
        // getTextSize returns pixels while setTextSize(float) expects sp: 36 px at a scaledDensity
        // of 2 becomes 18 sp, which renders at 36 px again.
        result.setTextSize(textView.getTextSize()/getContext().getResources().getDisplayMetrics().scaledDensity);
        result.setTextColor(textView.getTextColors());
        Drawable background = textView.getBackground();
        // A drawable made from the constant state gives each clone its own instance for bounds and
        // state; a background without a constant state is shared as it is.
        if (background != null && background.getConstantState() != null) {
            background = background.getConstantState().newDrawable();
        }
        result.setBackgroundDrawable(background);
        return result;
    }

    // override the generateDefaultLayoutParams() method
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(1, 1);
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public boolean isRightAligned() {
        return isRightAligned;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int count = getChildCount();

        int maxWidth = (r - l) - getPaddingRight();

        int x = getPaddingLeft();
        int x_righted = maxWidth;
        int y = getPaddingTop();
        int lineHeight = 0;


        if(!isRightAligned){
          for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
              int childw = child.getMeasuredWidth();
              int childh = child.getMeasuredHeight();

                if(childw>0 && childh>0){

                  // lineHeight holds the tallest child on the current row plus verticalSpacing and
                  // becomes the step down to the next row.
                  lineHeight = Math.max(lineHeight, childh + verticalSpacing);

                  // With no padding, width 300 and spacing 10, children of width 100 land at x 0
                  // and 110, x becomes 220, and a third child (220 + 100 = 320 > 300) moves to x 0
                  // on the next row.
                  if (x + childw > maxWidth) {
                    x = getPaddingLeft();
                    y += lineHeight;
                    lineHeight = childh + verticalSpacing;
                  }

                  child.layout(x, y, x + childw, y + childh);
                  x += childw + horizontalSpacing;

                }

            }
          }

        }else{
          // Each child's right edge goes at x_righted, starting from maxWidth; a row wraps only
          // when a child's left edge would fall below 0.
          for (int i = count-1; i >=0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
              int childw = child.getMeasuredWidth();
              int childh = child.getMeasuredHeight();

                if(childw>0 && childh>0){

                lineHeight = Math.max(lineHeight, childh + verticalSpacing);

                if (x_righted - childw < 0) {
                    x_righted = maxWidth;
                    y += lineHeight;
                    lineHeight = childh + verticalSpacing;
                }
                int left=x_righted-childw;
                int top=y;
                int right=x_righted - childw + childw;
                int bottom=y + childh;

                child.layout(left, top, right, bottom);

                x_righted=x_righted-childw - horizontalSpacing;
                }

            }
          }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int count = getChildCount();
        int lineHeight = 0;


        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        int childHeightMeasureSpec;
        // Under an AT_MOST parent, children may be as tall as the inner height; otherwise,
        // including EXACTLY, they are measured without a height limit.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }




        if(!isRightAligned){
          for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {


              child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);

              int childw = child.getMeasuredWidth();

              int childh = child.getMeasuredHeight();


              if(childw>0 && childh>0){
                lineHeight = Math.max(lineHeight, childh + verticalSpacing);

                // Mirrors the wrap test in onLayout to count rows; ypos ends at the top of the
                // last row, so ypos + lineHeight is the content bottom.
                if (xpos + childw > width) {
                  xpos = getPaddingLeft();
                  ypos += lineHeight;
                  lineHeight = childh + verticalSpacing;
                }
                xpos += childw + horizontalSpacing;

              }

            }
          }
        }else{

          // Only the row count matters here, so this pass tracks the next free right edge and, on
          // a wrap, restarts it at width minus the child's width.
          int xpos_right = width;

          for (int i = count-1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {



              child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);

              int childw = child.getMeasuredWidth();
              int childh = child.getMeasuredHeight();

              int left=xpos_right - childw;

                if(childw>0 && childh>0){
                  lineHeight = Math.max(lineHeight, childh + verticalSpacing);
                if (xpos_right - childw < 0) {
                    left=width - childw;
                    ypos += lineHeight;
                    lineHeight = childh + verticalSpacing;
                }

                xpos_right=left-horizontalSpacing;
                }

            }
          }

        }

        // ypos already includes the top padding, so height is compared with the top padding added,
        // and setMeasuredDimension adds the bottom padding. Example: UNSPECIFIED, no padding, two
        // rows of 40 px children and verticalSpacing 0 give ypos 40 + lineHeight 40 = 80. Under
        // EXACTLY the spec size comes back unchanged.
        height += getPaddingTop();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = ypos + lineHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (ypos + lineHeight < height) {
                height = ypos + lineHeight;
            }
        }
        // Width is always the full spec size whatever the mode, so a wrap_content FlowLayout takes
        // all the width its parent offers.
        setMeasuredDimension(width+getPaddingLeft()+getPaddingRight(), height+getPaddingBottom());
    }

    public void removeClonedViews() {
        // Walks from the end so that removing a child does not shift indices still to be visited.
        for (int j = getChildCount() - 1 ; j >= 0; j--){
            View v = getChildAt(j);
            if (v.getTag()!=null && v.getTag().equals("CLONED_VIEW")){
                removeView(v);
            }
        }

    }

    /**
     * This setter and the two below only store the value; it is used on the next measure and
     * layout pass, which they do not request.
     */
    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public void setRightAligned(boolean isRightAligned) {
        this.isRightAligned = isRightAligned;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }
}
