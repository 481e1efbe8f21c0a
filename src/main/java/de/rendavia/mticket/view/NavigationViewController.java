package de.rendavia.mticket.view;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.rentero.mobile.android.R;

/**
 * Navigation of the screens of a RenteroActivity: the headline in the action bar, the divider
 * below it and the bottom navigation with its hint and proceed button below the fragment
 * container.
 */
public class NavigationViewController {

    private final AppCompatActivity mActivity;
    private final View mBottomNavigation;
    private final Button mButton;
    private final TextView mHint;
    private final View mDivider;
    private final float mDefaultElevation;
    private String mHeadline;

    public NavigationViewController(AppCompatActivity activity, FrameLayout fragmentContainer) {
        mActivity = activity;
        mBottomNavigation = activity.findViewById(R.id.rentero_bottom_navigation);
        mButton = activity.findViewById(R.id.rentero_bottom_navigation_button);
        mHint = activity.findViewById(R.id.rentero_bottom_navigation_hint);
        mDivider = activity.findViewById(R.id.rentero_toolbar_divider);
        final ActionBar actionBar = activity.getSupportActionBar();
        mDefaultElevation = actionBar != null ? actionBar.getElevation() : 0f;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public void setHeadline(String headline) {
        mHeadline = headline;
        final ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(headline);
        } else {
            mActivity.setTitle(headline);
        }
        if (mDivider != null) {
            mDivider.setVisibility(View.VISIBLE);
        }
    }

    public void setHeadline(int headlineResId) {
        setHeadline(mActivity.getString(headlineResId));
    }

    /**
     * Hides the bottom navigation.
     */
    public void hide() {
        mBottomNavigation.setVisibility(View.GONE);
    }

    /**
     * Shows the bottom navigation.
     */
    public void show() {
        mBottomNavigation.setVisibility(View.VISIBLE);
    }

    public void updateButton(String text, View.OnClickListener listener) {
        mButton.setText(text);
        mButton.setOnClickListener(listener);
    }

    public void setButtonEnabled(boolean enabled) {
        mButton.setEnabled(enabled);
    }

    /**
     * An empty hint hides the hint line.
     */
    public void setBottomNavigationHint(String hint) {
        mHint.setText(hint);
        mHint.setVisibility(hint == null || hint.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void hideDivider() {
        if (mDivider != null) {
            mDivider.setVisibility(View.GONE);
        }
    }

    public void resetActionBarElevation() {
        final ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(mDefaultElevation);
        }
    }
}
