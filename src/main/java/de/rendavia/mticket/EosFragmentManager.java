package de.rendavia.mticket;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;

/**
 * Shows the screens of a {@link RenteroActivity} in its fragment container, each on the back
 * stack under its tag.
 */
public class EosFragmentManager {

    /**
     * Request code under which the web view login reports to the fragment that started it.
     */
    public static final int REQUEST_WEBVIEW_LOGIN = 0x7c03;

    private final FragmentManager mFragmentManager;
    private final int mContainerId;

    public EosFragmentManager(Activity activity, FragmentManager fragmentManager, int containerId) {
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    /**
     * Replaces the current screen by the given one; back returns to the current screen.
     */
    public void performFragmentTransaction(Fragment fragment, String tag) {
        if (mFragmentManager.isStateSaved()) {
            return;
        }
        mFragmentManager.beginTransaction()
                .replace(mContainerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Like {@link #performFragmentTransaction(Fragment, String)}; without addToBackStack the
     * current screen is replaced for good, so back does not return to it.
     */
    public void performFragmentTransaction(Fragment fragment, boolean addToBackStack, String tag) {
        if (addToBackStack) {
            performFragmentTransaction(fragment, tag);
        } else if (!mFragmentManager.isStateSaved()) {
            mFragmentManager.beginTransaction()
                    .replace(mContainerId, fragment, tag)
                    .commit();
        }
    }

    public void startFragment(Fragment fragment, String tag) {
        performFragmentTransaction(fragment, tag);
    }

    /**
     * Shows the given fragment with the given arguments. With clearBackStack the back stack is
     * emptied first, so the fragment becomes the root screen and back leaves the activity.
     */
    public void showFragment(Fragment fragment, Bundle args, boolean clearBackStack, String tag) {
        if (args != null) {
            Bundle arguments = fragment.getArguments();
            if (arguments == null) {
                fragment.setArguments(args);
            } else {
                arguments.putAll(args);
            }
        }
        if (mFragmentManager.isStateSaved()) {
            return;
        }
        if (clearBackStack) {
            mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragmentManager.beginTransaction()
                    .replace(mContainerId, fragment, tag)
                    .commit();
        } else {
            performFragmentTransaction(fragment, tag);
        }
    }

    /**
     * Starts the login in the backend's web view; the result goes to the given fragment under
     * {@link #REQUEST_WEBVIEW_LOGIN}.
     */
    @SuppressWarnings("deprecation")
    public void showWebViewLogin(Fragment target) {
        final TConnectBrowserFragment fragment = new TConnectBrowserFragment();
        if (target != null) {
            fragment.setTargetFragment(target, REQUEST_WEBVIEW_LOGIN);
        }
        performFragmentTransaction(fragment, "TConnectBrowserFragment");
    }

    public Fragment getFragment(String tag) {
        return mFragmentManager.findFragmentByTag(tag);
    }

    public Fragment getCurrentFragment() {
        return mFragmentManager.findFragmentById(mContainerId);
    }

    public void popBackStack() {
        if (!mFragmentManager.isStateSaved()) {
            mFragmentManager.popBackStack();
        }
    }

    /**
     * Goes back to the screen that was put on the back stack under the given tag.
     */
    public void popBackStack(String tag) {
        if (!mFragmentManager.isStateSaved()) {
            mFragmentManager.popBackStack(tag, 0);
        }
    }
}
