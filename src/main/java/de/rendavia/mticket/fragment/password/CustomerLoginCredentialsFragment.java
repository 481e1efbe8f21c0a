/*
 * Shows a server-defined form for changing the customer's login credentials, tracks whether the
 * user edited it, and submits the values back. On each start, executeFieldsRequest fetches the
 * field definitions, and inflateLayoutBlocks renders them and builds mFieldHandler. Edits reach
 * onFieldValueChanged, which marks the form dirty and enables the save button. The save button, or
 * the save choice in the back-press dialog, calls executeSaveRequest. That request shows
 * validation errors, an error dialog or a success dialog, stores a changed username, and can end
 * the session when the server asks for a logout. While edits are unsaved, back presses are
 * intercepted.
 */
package de.rendavia.mticket.fragment.password;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.google.gson.JsonObject;

import de.rendavia.mobileservice.customer.login.CustomerLoginRequestHandler;
import de.rendavia.mobileservice.customer.login.dto.CustomerLoginFieldsResponseDto;
import de.rendavia.mobileservice.customer.login.dto.CustomerLoginSaveResponseDto;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.dialog.CustomInfoDialog;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.LoggingLogoutCallback;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.GeneralFieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rentero.mobile.android.R;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class CustomerLoginCredentialsFragment extends BaseFragment implements View.OnClickListener,
        LayoutFieldManager.OnFieldValueChangedListener, RenteroActivity.OnBackPressedListener {

    public static final String TAG = "CustomerLoginCredentialsFragment";

    @Inject
    public CustomerLoginRequestHandler requestHandler;
    @Inject
    public MobileShopSession mobileShopSession;
    @Inject
    public SharedPrefsWrapper sharedPrefs;
    private LinearLayout mInflationArea;
    private LayoutBlockManager mLayoutBlockManager;
    private FieldHandler mFieldHandler;
    /**
     * Stays true while blocks are cleared and added, so field-change callbacks raised by filling
     * the form do not mark it as edited.
     */
    private boolean layoutFieldsInitializing;
    /**
     * Set by the first real edit. It gates the unsaved-changes dialog in onBackPressed and
     * restores the save hint after the form is fetched again.
     */
    private boolean userMustSave;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection has to happen here, before onStart uses requestHandler, mobileShopSession and
        // sharedPrefs.
        MainComponentLocator.getMainComponent(context).inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eos_ms_fragment_passwordchange, container, false);
        mInflationArea = view.findViewById(R.id.rentero_passwordchange_inflation_area);
        mLayoutBlockManager = new LayoutBlockManager(this, mInflationArea, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        removeMenuItems();
    }

    private void removeMenuItems() {
        // The provider is bound to the view lifecycle at STARTED. The info item is therefore
        // removed only while this view is started, and the provider is dropped when the view is
        // destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.removeItem(R.id.rentero_main_menu_info);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return true;
            }

        }, getViewLifecycleOwner(), Lifecycle.State.STARTED);
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().show();
        getNavigationController().setHeadline(R.string.eos_ms_headline_passwordchange);
        getNavigationController().updateButton(getString(R.string.eos_ms_button_save), this);
        // Saving is impossible until the fields have loaded and a field handler exists.
        getNavigationController().setButtonEnabled(false);
        getNavigationController().setBottomNavigationHint("");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment fetches the fields again and
        // rebuilds the form.
        executeFieldsRequest();
        mActivity.setLocalOnBackPressedListener(this);
    }

    @Override
    public void onClick(View v) {
        // clear focus before saving
        final View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
        executeSaveRequest();
    }

    private void executeFieldsRequest() {
        // The button stays disabled while the request runs and is enabled again only by a callback
        // that finds the fragment visible.
        getNavigationController().setButtonEnabled(false);
        getNavigationController().setBottomNavigationHint("");
        CustomerLoginCredentialsFragmentUtils.executeFieldsRequest(this, requestHandler,
                (requestResult) -> {
                    final CustomerLoginFieldsResponseDto result = requestResult.getResult();
                    // The response can arrive after the fragment has left the screen; in that case
                    // no UI is touched.
                    if (isVisible()) {
                        getNavigationController().setButtonEnabled(true);
                        // If the user had edited the form before this fetch, the save hint is
                        // shown again even though the rebuilt fields no longer hold those edits.
                        if (userMustSave) {
                            getNavigationController().setButtonEnabled(true);
                            getNavigationController().setBottomNavigationHint(getString(R.string.eos_ms_customer_data_hint_text));
                        }
                        // Only status 200 builds the form. Any other status, for example 500,
                        // shows an error dialog whose button leaves the screen.
                        if (requestResult.getStatusCode() == 200) {
                            inflateLayoutBlocks(result.getLayoutBlocks().stream()
                                    .map(BaseLayoutBlock::fromDto)
                                    .collect(Collectors.toList()));
                        } else {
                            CustomErrorDialog.build(mActivity, new HttpResponseStatus(requestResult.getStatusCode()))
                                    .setPositiveButton(R.string.eos_ms_dialog_set, (dialog, which) -> popBackStackOrFinishActivity())
                                    .show();
                        }
                    }
                    return null;
                },
                e -> {
                    CustomErrorDialog.build(mActivity, e)
                            .setPositiveButton(R.string.eos_ms_dialog_set, (dialog, which) -> popBackStackOrFinishActivity())
                            .show();
                    return null;
                }
        );
    }

    private void executeSaveRequest() {
        // Nothing is sent before a handler exists or while local validation reports errors.
        if (mFieldHandler == null || mFieldHandler.hasLocalErrors(true)) {
            return;
        }

        getNavigationController().setButtonEnabled(false);
        // Touches are blocked for the length of the request. Only the response callback unblocks
        // them, and only when the fragment is still visible.
        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
        getNavigationController().setBottomNavigationHint("");

        final JsonObject jsonObject = new JsonObject();
        // Collects the current field values into the JSON body that is sent as a string below.
        mFieldHandler.putFieldValues(jsonObject, false, false);

        LogCat.v(TAG, "executeSaveRequest()");

        CustomerLoginCredentialsFragmentUtils.executeFieldSaveRequest(this, requestHandler, jsonObject.toString(),
                (requestResult) -> {
                    final CustomerLoginSaveResponseDto result = requestResult.getResult();
                    // Becomes true when the success dialog will navigate back, so the logout
                    // branch does not navigate a second time.
                    boolean backPressHandled = false;
                    if (isVisible()) {
                        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
                        getNavigationController().setButtonEnabled(true);

                        // A save fails when the status is not 200 or the errors list is not empty.
                        // If there are field errors and a handler exists, they are shown on the
                        // fields. Otherwise, for example status 400 with no errors, a dialog built
                        // from the status is shown.
                        if (requestResult.getStatusCode() != 200 || !result.getErrors().isEmpty()) {
                            if (mFieldHandler != null && !result.getErrors().isEmpty()) {
                                // Handle validation errors.
                                mFieldHandler.setErrors(result.getErrors()
                                        .stream().map(ValidationError::fromDto)
                                        .collect(Collectors.toList()));
                            } else {
                                // Handle error dialog box.
                                CustomErrorDialog.build(mActivity, new HttpResponseStatus(requestResult.getStatusCode())).show();
                            }
                        } else {
                            // Handle success.
                            // Show custom dialog box and go back when confirmed.
                            backPressHandled = true;
                            // The built-in text is a fallback; a non-blank message from the server
                            // replaces it.
                            String msg = getString(R.string.eos_ms_passwordchange_saved_successful_msg);
                            if (result.getMessage() != null && !result.getMessage().isBlank()) {
                                msg = result.getMessage();
                            }
                            // A non-blank username means the login name changed. It is stored in
                            // the session and as the last login attempt username.
                            if (result.getUsername() != null && !result.getUsername().isBlank()) {
                                // User changed their login username.
                                MainComponentLocator.getMainComponent(mActivity)
                                        .getSession().saveUsername(result.getUsername());
                                sharedPrefs.putStringPreference(MobileShopPrefKey.LAST_LOGIN_ATTEMPT_USERNAME,
                                        result.getUsername());
                            }
                            CustomInfoDialog.build(requireContext(), msg)
                                    .setPositiveButton(R.string.eos_ms_dialog_set, (dialog, which) -> popBackStackOrFinishActivity())
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                    // This check runs even when the fragment is not visible, and it matches the
                    // action case-insensitively.
                    if (result.getNextActionDto() != null && "LOGOUT".equalsIgnoreCase(result.getNextActionDto().getAction())) {
                        LogCat.w(TAG, "Logout requested by server!");
                        // The server may request a logout in its response.
                        if (mobileShopSession.isCurrentAuthTypeRegistered()) {
                            mobileShopSession.logout(true, new LoggingLogoutCallback());
                        }
                        if (!backPressHandled) {
                            popBackStackOrFinishActivity();
                        }
                    }
                    return null;
                },
                e -> {
                    CustomErrorDialog.build(mActivity, e).show();
                    return null;
                }
        );
    }

    /**
     * Inflates the layout blocks where the layout fields are located.
     * This will be done after fields info from the backend were fetched.
     */
    private void inflateLayoutBlocks(List<BaseLayoutBlock> blocks) {
        // The flag is set before clearing so that callbacks raised during the clear are ignored
        // too. With null blocks the form stays empty and no handler is built.
        layoutFieldsInitializing = true;
        mLayoutBlockManager.clear();

        if (blocks == null) {
            LogCat.e(TAG, "Server returning invalid response");
            return;
        }

        mLayoutBlockManager.addBlocks(blocks);
        // The handler works on the blocks the manager holds and reports value changes back to this
        // fragment.
        mFieldHandler = new GeneralFieldHandler(mActivity, mLayoutBlockManager.getBlocks(), null, this);
        layoutFieldsInitializing = false;
    }

    @Override
    public void onFieldValueChanged(LayoutFieldManager layoutFieldView) {
        // Ignores changes made while the form is being filled in.
        if (layoutFieldsInitializing) {
            return;
        }

        userMustSave = true;
        getNavigationController().setButtonEnabled(true);
        getNavigationController().setBottomNavigationHint(getString(R.string.eos_ms_customer_data_hint_text));
    }

    @Override
    public boolean onBackPressed() {
        // Returning false lets the activity handle the back press normally when nothing needs
        // saving.
        if (!isVisible() || !userMustSave) {
            return false;
        }

        // The dialog cannot be cancelled, so the user must either save, which runs the normal save
        // path, or leave and discard the edits.
        CustomInfoDialog.build(mActivity, R.string.eos_ms_customer_data_save_dialog_text)
                .setPositiveButton(R.string.eos_ms_button_save, (dialog, which) -> {
                    dialog.dismiss();
                    // clear focus before saving
                    final View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                    executeSaveRequest();
                })
                .setNegativeButton(R.string.eos_ms_customer_data_save_dialog_button_dismiss, (dialog, which) -> popBackStackOrFinishActivity())
                .setCancelable(false)
                .show();
        return true;
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Only authenticated users may open this screen.
        return true;
    }
}
