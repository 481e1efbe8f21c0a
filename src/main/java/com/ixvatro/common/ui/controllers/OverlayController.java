package com.ixvatro.common.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.OverlayView;

import java.util.ArrayList;

/**
 * Controller for manipulating an overlay. The stack of views is handled by the methods
 * pushView, popView or clearStack. You can get the views by using getViewStack which returns
 * the viewStack. You can set your own animations for the show or hide methods by calling setAnimations.
 */
public class OverlayController {

  /**
   * The last element is the top of the stack. Once posted work has run, only the top view is
   * attached to overlayContainer.
   */
  private final ArrayList<OverlayView> viewStack = new ArrayList<>();

  private final Context context;

  private final LinearLayout overlayFrame;

  private final RelativeLayout overlayContainer;

  private final Handler handler;

  private Animation showOverlayAnimation;

  private Animation hideOverlayAnimation;

  private Animation rightInAnimation;

  private Animation rightOutAnimation;

  private Animation leftInAnimation;

  private Animation leftOutAnimation;

  private boolean justHiddenByClickingOutside;

  private OverlayControllerListener listener=null;

  private LinearLayout overlayBreadcrumbs;

  /**
   * Initialize the OverlayController
   * 
   * @param context 
   *    the current context
   * @param overlayBackFrame
   *    The background frame of the overlay.
   */
  public OverlayController(Context context, LinearLayout overlayBackFrame, RelativeLayout overlayContainer) {
    this(context, overlayBackFrame, overlayContainer, true);
  }
  
  /**
   * Initialize the OverlayController
   * 
   * @param context
   *    the current context
   * @param overlayBackFrame
   *    The background frame of the overlay.
   * @param overlayContainer
   *    The container in which the overlays will show themselves
   * @param hideOnOutsideClick
   *    If this is <code>true</code> the overlay will hide itself when the user clicks outside the frame.
   */
  public OverlayController(Context context, LinearLayout overlayBackFrame, RelativeLayout overlayContainer, boolean hideOnOutsideClick) {
      this(context, overlayBackFrame, null, overlayContainer, hideOnOutsideClick);
  }

  public OverlayController(Context context, LinearLayout overlayBackFrame, LinearLayout overlayBreadcrumbs, RelativeLayout overlayContainer, boolean hideOnOutsideClick) {
      this.context = context;
      // The Handler binds to the Looper of the constructing thread, so all posted container
      // changes run on that thread.
      this.handler = new Handler();
      this.overlayFrame = overlayBackFrame;

      // An outside click hides the overlay but keeps the stack, so a later show() brings back the
      // same top view.
      if (hideOnOutsideClick) {
          overlayBackFrame.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                  hide(false);
                  justHiddenByClickingOutside = true;
              }
          });
      }

      this.overlayBreadcrumbs = overlayBreadcrumbs;

      this.overlayContainer = overlayContainer;
      overlayContainer.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
              // This is just for suppressing clicks on the container. These should
              // not be passed to the background view, because then the overlay would be hidden.
          }
      });

      initDefaultAnimations();
  }

    /**
     * The animations are shared fields. A listener set here stays on that Animation instance, and
     * a later call that passes no runnable leaves it in place.
     */
    protected void animate(View view, Animation animation, final Runnable runnable) {
        if (runnable!=null) {
            AnimationListener listener = new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    runnable.run();
                }
            };
            animation.setAnimationListener(listener);
        }
        view.startAnimation(animation);
    }

  protected void initDefaultAnimations() {
    showOverlayAnimation = AnimationUtils.loadAnimation(context, R.anim.down_in_animation);
    hideOverlayAnimation = AnimationUtils.loadAnimation(context, R.anim.up_out_animation);
    rightInAnimation = AnimationUtils.loadAnimation(context, R.anim.right_in_animation);
    rightOutAnimation = AnimationUtils.loadAnimation(context, R.anim.right_out_animation);
    leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.left_in_animation);
    leftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.left_out_animation);
  }

  /**
   * Clears the stack of views.
   */
  public void clearStack() {
      // Only the top view gets onGoingInBackground. The frame's visibility is not changed here.
      if (hasViews()) {
          viewStack.get(viewStack.size() - 1).onGoingInBackground();
          viewStack.clear();
          overlayContainer.removeAllViews();
          overlayFrame.postInvalidate();
      }
      updateBreadcrump();
  }
  
  /**
   * Only the top view goes through popView with its animation. For any other view, only the
   * container removal is posted.
   */
  public void detachView(OverlayView view) {
      
      if (viewStack.size() == 0) return;

      if (viewStack.get(viewStack.size() - 1) == view) {
          popView();
      } else {
          removeView(view);
      }
      
      updateBreadcrump();
  }

  /**
   * Returns the controllers listener.
   * 
   * @return the listener
   */
  public OverlayControllerListener getListener() {
    return listener;
  }

  public boolean hasViews() {
      return viewStack.size()>0;
  }

  /**
   * Hides the overlay with the hide animation.
   * @param removeAllViews Indicates if the current view stack should be cleared or not 
   */
  public void hide(final boolean removeAllViews) {
      // When visible, the stack is cleared and the listener is told only after the hide animation
      // ends. When already hidden, clearing happens at once and no listener call is made.
      if (overlayFrame.getVisibility() == View.VISIBLE) {
          if (viewStack.size() > 0) viewStack.get(viewStack.size() - 1).onGoingInBackground();
          final ArrayList<OverlayView> hiddenViews = new ArrayList<>(viewStack);
          animate(overlayFrame, hideOverlayAnimation, new Runnable() {
              @Override
              public void run() {
                  if (removeAllViews) {
                      viewStack.removeAll(hiddenViews);
                      // A view pushed while the animation ran keeps the overlay open.
                      if (viewStack.size() > 0) {
                          updateBreadcrump();
                          return;
                      }
                      overlayContainer.removeAllViews();
                  }
                  overlayFrame.setVisibility(View.GONE);
                  if (listener != null) listener.onOverlayHidden(OverlayController.this);
              }
          });
      } else {
          if (removeAllViews) {
              overlayContainer.removeAllViews();
              viewStack.clear();
          }
      }

      // This runs before the animation ends, so with removeAllViews the breadcrumbs still show the
      // old stack until the next update.
      updateBreadcrump();
  }

  private void updateBreadcrump() {

      if(overlayBreadcrumbs != null){
        overlayBreadcrumbs.removeAllViews();

        // Breadcrumbs appear only with two or more views, with ">>" between entries. A view
        // without a breadcrumb view is skipped, together with its separator.
        if (viewStack.size() > 1) {
            for (int i = 0; i < viewStack.size(); i++) {
                final OverlayView ov = viewStack.get(i);
                View breadcrumbView = ov.getBreadcrumbView();
                if (breadcrumbView != null) {
                    breadcrumbView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popViewStackTo(ov);
                        }
                    });
                    overlayBreadcrumbs.addView(breadcrumbView);
                    if (i < viewStack.size() - 1) {
                        TextView v = new TextView(context);
                        v.setTextColor(Color.LTGRAY);
                        v.setText(">>");
                        overlayBreadcrumbs.addView(v);
                    }
                }
            }

            overlayBreadcrumbs.setVisibility(View.VISIBLE);
            overlayBreadcrumbs.requestLayout();
        } else {
            overlayBreadcrumbs.setVisibility(View.GONE);
        }
      }
  }

    /**
     * ov must be in the stack. Otherwise popping empties it, and get(size()-1) fails.
     */
    private void popViewStackTo(OverlayView ov) {
        while (viewStack.get(viewStack.size()-1) != ov) {
            popView();
        }
        updateBreadcrump();
    }

  public boolean isShowing() {
    return overlayFrame.getVisibility() == View.VISIBLE;
  }
  
  /**
   * This flag returns true, when the last hiding of the overlay was initiated by clicking
   * on the background frame outside the overlay.
   */
  public boolean isJustHiddenByClickingOutside() {
      return justHiddenByClickingOutside;
  }

  /**
   * Pops the current view and switches animated back to the parent view.
   * 
   * @return The view you popped with this action or null when there is no view
   */
  public OverlayView popView() {
      OverlayView view = null;

      if (viewStack.size() > 0) {
          view = viewStack.remove(viewStack.size() - 1);
      }

      // Popping the last view hides the overlay and clears the stack instead of animating.
      if (viewStack.size() > 0) {
          final OverlayView currentView = viewStack.get(viewStack.size() - 1);

          if (view != null) {
              final OverlayView oldView = view;
              animate(view, rightOutAnimation, new Runnable() {
                  @Override
                  public void run() {
                      removeView(oldView);
                  }
              });
          }

          addView(currentView);
          animate(currentView, leftInAnimation, null);
      } else {
          if (view != null && isShowing()) view.onGoingInBackground();
          hide(true);
      }

      updateBreadcrump();
      return view;
  }

  public void pushView(OverlayView view) {
      pushView(view, false);
  }

  /**
   * Pushes a view onto the view stack. When the stack already contains views
   * the change is animated.
   * 
   * @param view
   *            The view to push onto the stack.
   * @param clearStack
   *            Clears the stack before pushing the view.
   */
  public void pushView(final OverlayView view, boolean clearStack) {

    // show() does nothing while the stack is empty. For the first view, the overlay appears
    // through the show() call below, after the view has been added.
    if (overlayFrame.getVisibility() == View.GONE) {
      show();
    }

    if (clearStack) viewStack.clear();
    viewStack.add(view);
    addView(view);

    // With an earlier view present, the new view slides in from the right and the previous one
    // slides out to the left. The previous view is detached only when its animation ends.
    if (viewStack.size() > 1) {

    animate(view, rightInAnimation, null);

      final OverlayView previous = viewStack.get(viewStack.size() - 2);
    animate(previous, leftOutAnimation, new Runnable() {
        @Override
        public void run() {
            removeView(previous);
        }
    });

    }else if(!this.isShowing()){
        show();
    }

    updateBreadcrump();
  }

    /**
     * The old top leaves the list with no animation or onGoingInBackground call. For example,
     * replacing B in [A,B] with C gives [A,C], and the push animates C in and A out.
     */
    public void replaceTopView(OverlayView view) {
        if (viewStack.size() > 0) {
            viewStack.remove(viewStack.size()-1);
        }
        pushView(view);
    }

  /**
   * Calls onComingToFront on the top view of the stack.
   */
  public void refreshView() {
      OverlayView overlayView = null;

      if (viewStack.size() > 0) {
          overlayView = viewStack.get(viewStack.size() - 1);
      }

      if (overlayView != null) overlayView.onComingToFront();

      updateBreadcrump();
  }

  // Adds and removes the view from the containing frame via the handler
  private void addView(final OverlayView o) {
      // Posting defers the change until after the current call returns. removeAllViews leaves this
      // view as the only child of the container.
      handler.post(new Runnable() {
          @Override
          public void run() {
              o.onComingToFront();
              overlayContainer.removeAllViews();
              overlayContainer.addView(o);
              overlayFrame.postInvalidate();
          }
      });
  }

  private void removeView(final OverlayView o) {
      handler.post(new Runnable() {
          @Override
          public void run() {
              o.onGoingInBackground();
              overlayContainer.removeView(o);
              overlayFrame.postInvalidate();
          }
      });
  }

  /**
   * Set animations for the showing and hiding of the overlay
   */
  public void setAnimations(int showAnimationResource, int hideAnimationResource) {
    this.showOverlayAnimation = AnimationUtils.loadAnimation(context, showAnimationResource);
    this.hideOverlayAnimation = AnimationUtils.loadAnimation(context, hideAnimationResource);
  }

    public void setListener(OverlayControllerListener listener) {
      this.listener = listener;
    }

    /**
     * Shows the overlay when the stack contains views.
     */
    public void show() {
        // On an empty stack only the breadcrumbs are updated. Showing also resets the
        // outside-click flag.
        if (viewStack.size() > 0) {
            overlayFrame.startAnimation(showOverlayAnimation);
            overlayFrame.setVisibility(View.VISIBLE);
            if (viewStack.size() > 0) viewStack.get(viewStack.size() - 1).onComingToFront();
            if (listener != null) listener.onOverlayShowing(this);
            justHiddenByClickingOutside = false;
        }
        updateBreadcrump();
    }

  /**
   * Returns the live list. Changing it directly skips view attachment and the breadcrumb update.
   */
  public ArrayList<OverlayView> getViewStack() {
    return viewStack;
  }

/**
 * onOverlayShowing comes from show(). onOverlayHidden comes only after an animated hide finishes.
 */
public static interface OverlayControllerListener {
    void onOverlayShowing(OverlayController controller);
    void onOverlayHidden(OverlayController controller);
}

}
