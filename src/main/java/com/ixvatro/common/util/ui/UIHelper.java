package com.ixvatro.common.util.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;

/**
 * Static helpers for converting between dp, sp and pixels, building layout params and simple
 * filler views, and loading an image off the UI thread.
 */
public class UIHelper {

  public static boolean UI_DEBUGGING_ENABLED = false;

  /**
   * Converts a given dp to pixel in a given context, useful to calculate View sizes
   * 
   * @param dp
   *          the dp to be converted
   * @param context
   *          the context, for example the current activity
   * @return the amount of pixels
   */
  public static float convertDpToPixel(float dp, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // Density is pixels per dp, so 16 dp at density 2.0 gives 32 px.
    return dp * (metrics.density);
  }

  /**
   * Converts a given dp to pixel in a given context, useful to calculate View sizes
   * 
   * @param dp
   *          the dp to be converted
   * @param context
   *          the context, for example the current activity
   * @return the amount of pixels
   */
  public static int convertDpToPixelAsInt(float dp, Context context) {
    // The cast truncates toward zero, not rounds: 10.5 dp at density 1.5 is 15.75 px and becomes
    // 15.
    return (int) convertDpToPixel(dp, context);
  }

  /**
   * Converts a given pixel size to dp in a given context, useful to calculate View sizes
   * 
   * @param px
   *          the pixel to be converted
   * @param context
   *          the context, for example the current activity
   * @return the amount of dps
   */
  public static float convertPixelsToDp(float px, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // Inverse of convertDpToPixel: 45 px at density 3.0 gives 15 dp.
    return px / (metrics.density);
  }

  /**
   * Converts a given pixel size to dp in a given context, useful to calculate View sizes
   * 
   * @param px
   *          the pixel to be converted
   * @param context
   *          the context, for example the current activity
   * @return the amount of dps
   */
  public static int convertPixelsToDpAsInt(float px, Context context) {
    // Truncates like convertDpToPixelAsInt, so 44 px at density 3.0 (14.67 dp) becomes 14.
    return (int) convertPixelsToDp(px, context);
  }

  /**
   * Converts a given sp size to pixel in a given context, useful to calculate the text size in buttons etc.
   * 
   * @param sp
   *          the sp to be converted
   * @param context
   *          the context, for example the current activity
   * @return the amount of pixels
   */
  public static float convertSpToPixel(float sp, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // scaledDensity includes the user's font scale, so 14 sp at density 2.0 with font scale 1.15
    // gives 32.2 px. The result differs from convertDpToPixel whenever the user changes the font
    // size.
    return sp * metrics.scaledDensity;
  }

  /**
   * This method will calculate an unused id for a view within the given ViewGroup
   * 
   * @param parent
   */
  public static int findUnusedId(ViewGroup parent) {
    // calculate a unique id
    int count = 0;
    int viewId = 0;
    while (true) {
      count++;
      // Ids are tried downward from Integer.MAX_VALUE - 1, and the first one not found under
      // parent is returned. Only parent's subtree is searched, and two calls with no view added in
      // between return the same id.
      viewId = Integer.MAX_VALUE - count;
      if (parent.findViewById(viewId) != null) {
        continue;
      }
      break;
    }
    return viewId;
  }

  /**
   * Generates LayoutParams fitting for an lineraLayout and the width fills the space of the parent and the height
   * wraps its content
   */
  public static LinearLayout.LayoutParams generateLLParamsMatchParentWrapContent() {
    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Genrates LayoutParams fitting for an lineraLayout and the width wraps its content and the height is the space of
   * the parent
   */
  public static LinearLayout.LayoutParams generateLLParamsWrapContentMatchParent() {
    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
  }

  /**
   * Generates LayoutParams fitting for an lineraLayout and the width and height wraps its content
   */
  public static LinearLayout.LayoutParams generateLLParamsWrapContentWrapContent() {
    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Generates LayoutParams fitting for a RelativeLayout and the width and height fills the space of the parent
   */
  public static RelativeLayout.LayoutParams generateRLParamsMatchParentMatchParent() {
    return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
  }

  /**
   * Generates LayoutParams fitting for a RelativeLayout and the width fills the space of the parent and the height
   * wraps its content
   */
  public static RelativeLayout.LayoutParams generateRLParamsMatchParentWarpContent() {
    return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Generates LayoutParams fitting for a RelativeLayout and the width and height wraps its content
   */
  public static RelativeLayout.LayoutParams generateRLParamsWrapContentWarpContent() {
    return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
  }

  public static ImageView generateSeparatorView(Context context) {
    final ImageView seperatorView = new ImageView(context);
    // Min and max height are raw pixels, not dp, so the separator is one physical pixel on every
    // density.
    seperatorView.setMinimumHeight(1);
    seperatorView.setMaxHeight(1);
    seperatorView.setBackgroundColor(context.getResources().getColor(R.color.separator_view_background_color));
    return seperatorView;
  }

  public static ImageView generateTransparentView(Context context, final int height) {
    final ImageView seperatorView = new ImageView(context);
    // height is in pixels; convert with convertDpToPixelAsInt first if a dp size is wanted.
    seperatorView.setMinimumHeight(height);
    seperatorView.setMaxHeight(height);
    seperatorView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
    return seperatorView;
  }

  /**
   * This method returns the standard padding of the container objects
   */
  public static float getContainerPadding(Context context) {
    // getDimension returns pixels already scaled from the resource's unit.
    return context.getResources().getDimension(R.dimen.container_margin);
  }

  public static void loadBitmapAsynchronously(final ImageView iv, final String url) {
    // A new thread per call keeps the load off the UI thread. If the same ImageView gets several
    // URLs, the result that finishes last wins.
    new Thread(new Runnable() {
      @Override
      public void run() {
        final Bitmap b = ImageHelper.loadBitmap(url);
        if (b != null) {
          // Views may only be changed on the UI thread, so the bitmap is posted back. A null
          // bitmap leaves the current image untouched.
          iv.post(new Runnable() {
            @Override
            public void run() {
              iv.setImageBitmap(b);
            }
          });
        }
      }
    }).start();
  }

}
