package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of every screen hosted by {@link RenteroActivity}: navigation, fragment transactions,
 * activity results of layout fields, runtime permissions of fields and the contact picker.
 */
public abstract class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    /**
     * Argument / extra key of the {@link FieldIdentifier} of the field that started a fragment or
     * activity.
     */
    public static final String ARG_FIELD = "de.rendavia.mticket.BaseFragment.FIELD";

    /**
     * Argument / extra key of a Bundle that is handed back unchanged with the result.
     */
    public static final String EXTRA_EXTRAS = "de.rendavia.mticket.BaseFragment.EXTRAS";

    private static final int REQUEST_CONTACT_PICKER = 0x7c01;
    private static final int REQUEST_FIELD_PERMISSIONS = 0x7c02;
    private static final int REQUEST_FRAGMENT_RESULT = 0x7c04;

    protected RenteroActivity mActivity;

    private final Set<String> mRequiredPermissions = new LinkedHashSet<>();
    private final List<Object[]> mDeferredActivityResults = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (RenteroActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen that needs a session is closed when it is shown without one (e.g. after a
        // logout). Checked on resume: fragment results (such as the login screen's type) are
        // delivered once the screen has started.
        if (isAuthenticationRequired() && !MainComponentLocator.getMainComponent(requireContext()).getSession().isAuthenticated()) {
            popBackStackOrFinishActivity();
        }
        setupNavigation();
    }

    /**
     * Returns the arguments of this fragment, creating and setting an empty Bundle first if there
     * are none.
     */
    public Bundle initArguments() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    /**
     * @return true if arguments have been set on this fragment
     */
    public boolean hasArguments() {
        return getArguments() != null;
    }

    public EosFragmentManager getEosFragmentManager() {
        return mActivity.getEosFragmentManager();
    }

    public NavigationViewController getNavigationController() {
        return mActivity.getNavigationController();
    }

    /**
     * Resets the navigation of the activity for this screen. Called on every resume, so a screen
     * gets its headline and button back when the user returns to it.
     */
    protected void setupNavigation() {
        getNavigationController().setBottomNavigationHint("");
        getNavigationController().resetActionBarElevation();
    }

    /**
     * @return true if this screen may only be shown with an authenticated session
     */
    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * Shows the given fragment on top of this one. Unless the caller chose another target, the
     * fragment reports its result to this one through {@link #deliverResult(int, Intent)}.
     */
    @SuppressWarnings("deprecation")
    public void startFragment(Fragment fragment, String tag) {
        if (fragment.getTargetFragment() == null) {
            fragment.setTargetFragment(this, REQUEST_FRAGMENT_RESULT);
        }
        getEosFragmentManager().startFragment(fragment, tag);
    }

    /**
     * Pops this screen from the back stack, or finishes the activity when it is the last one.
     */
    public void popBackStackOrFinishActivity() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    /**
     * Hands a result to the fragment that started this one (see setTargetFragment).
     */
    @SuppressWarnings("deprecation")
    public void deliverResult(int resultCode, @Nullable Intent data) {
        final Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    /**
     * Starts an activity for a layout field; the result comes back to
     * {@link #onFieldActivityResult(FieldIdentifier, int, int, Intent)}.
     */
    @SuppressWarnings("deprecation")
    public void startActivityForResult(Intent intent, FieldIdentifier fieldIdentifier, int requestCode) {
        intent.putExtra(ARG_FIELD, fieldIdentifier);
        mFieldRequests.put(requestCode, fieldIdentifier);
        startActivityForResult(intent, requestCode);
    }

    private final HashMap<Integer, FieldIdentifier> mFieldRequests = new HashMap<>();

    public void onFieldActivityResult(FieldIdentifier ident, int requestCode, int resultCode, @Nullable Intent data) {
        // nothing to do by default
    }

    @SuppressWarnings("deprecation")
    public void startContactPicker() {
        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_CONTACT_PICKER);
    }

    /**
     * Called with the data of the contact chosen in the contact picker.
     */
    public void onContactDataReceived(HashMap<String, String> contactData) {
        // nothing to do by default
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CONTACT_PICKER) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                onContactDataReceived(ContactDataLoader.load(requireContext(), data.getData()));
            }
            return;
        }
        final FieldIdentifier ident = mFieldRequests.remove(requestCode);
        if (ident != null) {
            onFieldActivityResult(ident, requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps a result that arrived while the fragment could not handle it, see
     * {@link #replayDeferredActivityResults()}.
     */
    protected void deferActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        mDeferredActivityResults.add(new Object[]{requestCode, resultCode, data});
    }

    @SuppressWarnings("deprecation")
    protected void replayDeferredActivityResults() {
        final List<Object[]> results = new ArrayList<>(mDeferredActivityResults);
        mDeferredActivityResults.clear();
        for (Object[] result : results) {
            onActivityResult((Integer) result[0], (Integer) result[1], (Intent) result[2]);
        }
    }

    protected void purgeDeferredActivityResults() {
        mDeferredActivityResults.clear();
    }

    /**
     * Action of a field (e.g. a button in a layout block). Unknown actions are logged.
     */
    public void performFieldAction(String action, ViewType viewType) {
        LogCat.w(TAG, "performFieldAction: unhandled action " + action);
    }

    /**
     * A field needs the given runtime permission; it is asked for in
     * {@link #requestRequiredPermissionsNow()}.
     */
    public void notifyFieldPermissionRequired(String permission) {
        mRequiredPermissions.add(permission);
    }

    @SuppressWarnings("deprecation")
    protected void requestRequiredPermissionsNow() {
        final List<String> missing = new ArrayList<>();
        for (String permission : mRequiredPermissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        mRequiredPermissions.clear();
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQUEST_FIELD_PERMISSIONS);
        }
    }
}
