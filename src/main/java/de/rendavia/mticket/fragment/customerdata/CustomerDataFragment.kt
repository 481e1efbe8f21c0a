/*
 * Shows a customer-data form built from layout blocks that come from the backend, and sends the
 * edited values back through CustomerDataViewModel. When the view is created, the form is either
 * rebuilt from a saved JSON snapshot of field values or the view model is asked to fetch the data.
 * recomputeBlockViews inflates the blocks into mInflationArea and creates mFieldHandler, which
 * then receives field values, errors, activity results and permission requests. onPause snapshots
 * the values into mCustomerDataSendRequestJson so a recreated view gets them back. Saving starts
 * from the navigation button or the back-press dialog, and the message dialog after a save ends
 * the fragment with the returned username and password.
 */
package de.rendavia.mticket.fragment.customerdata

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.ContactDataLoader
import de.rendavia.mticket.RenteroActivity
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.PermissionUtils
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.helper.EosViewUtils
import de.rendavia.mticket.model.customer.CustomerDataFieldsResponse
import de.rendavia.mticket.model.customer.CustomerDataSaveResponse
import de.rendavia.mticket.model.price.LayoutFieldIdentification
import de.rendavia.mticket.model.price.ValidationError
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.tracking.Tracking
import de.rendavia.mticket.view.FieldHandler
import de.rendavia.mticket.view.FieldIdentifier
import de.rendavia.mticket.view.GeneralFieldHandler
import de.rendavia.mticket.view.LayoutBlockManager
import de.rendavia.mticket.view.LayoutFieldManager
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rentero.mobile.android.R
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Fetches CustomerData from the RenteRo Backend and presents it.
 */
class CustomerDataFragment : BaseFragment, View.OnClickListener,
    LayoutFieldManager.OnFieldValueChangedListener, RenteroActivity.OnBackPressedListener {
    private lateinit var mScrollView: ScrollView
    private lateinit var mInflationArea: LinearLayout
    /**
     * True while this class writes into fields itself, so onFieldValueChanged does not treat those
     * writes as user edits.
     */
    private var layoutFieldsInitializing = false

    @Inject
    lateinit var mobileShopSession: MobileShopSession

    /**
     * Set only when an authenticated user edits a field outside initialization. It drives the save
     * prompt in onBackPressed and brings the hint back after a rebuild.
     */
    private var userMustSave = false

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory
    /**
     * The factory lambda runs on first access, so the view model must not be touched before
     * onAttach has injected viewModelFactoryProvider.
     */
    internal val viewModel by viewModels<CustomerDataViewModel> { viewModelFactoryProvider }

    /**
     * Either take validation errors as special arguments
     * Or set mCustomerData or mCustomerDataSendRequestJson directly.
     */
    constructor() {
        // The Bundle returned by initArguments becomes the fragment arguments, which the second
        // constructor fills.
        initArguments()
    }
    constructor(accountErrors: List<ValidationError?>) {
        val args = initArguments()
        // The errors are stored in the arguments rather than a field so they survive recreation.
        // onCreate reads them back into mErrorsToShow.
        args.putParcelableArrayList(KEY_VALIDATION_ERRORS, ArrayList(accountErrors))
    }

    /**
     * Set by setupNavigation according to the registration state, and sent as the button event in
     * onClick. It stays empty until then.
     */
    private var mTrackingKey: String = ""

    /**
     * Holds the layout blocks. Null means nothing is loaded yet, which makes onCreateView trigger
     * a fetch.
     */
    internal var mCustomerData: CustomerDataFieldsResponse? = null
    /**
     * Snapshot of the field values. It is written in onPause and before each send, filled back
     * into new fields on rebuild, and cleared on contact import.
     */
    private var mCustomerDataSendRequestJson: JsonObject? = null
    /**
     * Applied once, after the next rebuild creates fields, then set to null.
     */
    private var mErrorsToShow: MutableList<ValidationError?>? = null
    /**
     * Null until recomputeBlockViews has built fields from non-null mCustomerData. Every field
     * operation is skipped while it is null.
     */
    private var mFieldHandler: FieldHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragmentArg = arguments
        if (fragmentArg != null) {
            mErrorsToShow = fragmentArg.getParcelableArrayList(KEY_VALIDATION_ERRORS)
        }

        // Launched once per fragment instance. The collection runs only while STARTED, is
        // cancelled on stop and restarts on the next start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeCustomerDataState()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.eos_ms_fragment_customerdata, container, false)

        mScrollView = view.findViewById(R.id.rentero_account_scrollview)
        mInflationArea = view.findViewById(R.id.rentero_account_inflation_area)

        hideMenuItems()

        // A snapshot exists after any earlier onPause, so a recreated view rebuilds from it at
        // once. Only with no snapshot and no data is a fetch requested.
        if (mCustomerDataSendRequestJson != null) {
            recomputeBlockViews()
        } else if (mCustomerData == null) {
            viewModel.getCustomerData()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        mActivity.setLocalOnBackPressedListener(this)
    }

    override fun onResume() {
        super.onResume()

        // The permission request runs only when a handler exists and its onResume result is
        // non-null.
        mFieldHandler?.onResume()?.also { requestRequiredPermissionsNow() }

        if (context != null) {
            // The page event name depends on whether the session is registered and authenticated.
            if (mobileShopSession.isRegisteredAndAuthenticated) {
                Tracking.getTracker()
                    .trackPageEvent(requireContext() as Activity, getString(R.string.eos_ms_rentero_tracking_view_customer_data))
            } else {
                Tracking.getTracker()
                    .trackPageEvent(requireContext() as Activity, getString(R.string.eos_ms_rentero_tracking_view_native_register))
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // createDataSendRequestJson always returns an object, so after the first pause the
        // snapshot is never null, even when it is empty.
        mCustomerDataSendRequestJson = createDataSendRequestJson()
    }

    override fun onDestroy() {
        // Clears the hint and hides the navigation that setupNavigation showed.
        navigationController.setBottomNavigationHint("")
        navigationController.hide()

        super.onDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val mainComponent = MainComponentLocator.getMainComponent(context)
        // Injection happens here, before onCreate, so mobileShopSession and the view model factory
        // are set before any lifecycle code reads them.
        mainComponent.inject(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val fieldHandler = mFieldHandler
        if (fieldHandler == null) {
            // Results that arrive before fields exist are deferred. recomputeBlockViews replays
            // them once a handler exists, or purges them if none is created.
            deferActivityResult(requestCode, resultCode, data)

            return
        }
        fieldHandler.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onFieldActivityResult(ident: FieldIdentifier, requestCode: Int, resultCode: Int, data: Intent?) {
        mFieldHandler?.onFieldActivityResult(ident, requestCode, resultCode, data)
    }

    override fun setupNavigation() {
        navigationController.show()

        val headline: String
        val buttonText: String
        // Registered sessions get the change title and button, and everyone else gets the sign-up
        // variants. This check uses isCurrentAuthTypeRegistered, while other checks use
        // isRegisteredAndAuthenticated.
        if (mobileShopSession.isCurrentAuthTypeRegistered) {
            headline = getString(R.string.eos_ms_customer_data_logged_in_title)
            buttonText = getString(R.string.eos_ms_change_sign)
            mTrackingKey = getString(R.string.eos_ms_rentero_tracking_customer_data_save)
        } else {
            headline = getString(R.string.eos_ms_customer_data_title)
            buttonText = getString(R.string.eos_ms_sign_up)
            mTrackingKey = getString(R.string.eos_ms_rentero_tracking_sign_up_save)
        }
        navigationController.setHeadline(headline)
        navigationController.updateButton(buttonText, this)
        navigationController.setBottomNavigationHint("")
    }

    private fun hideMenuItems() {
        // The provider clears every menu entry. Because it is bound to viewLifecycleOwner, it is
        // removed when the view is destroyed.
        val menuProvider: MenuProvider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.clear()
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean = false
        }
        requireActivity().addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.STARTED)
    }

    /**
     * Recompute the block views.
     * <br></br>
     * Create views for all blocks in the store `mCustomerData`.
     */
    internal fun recomputeBlockViews() {
        // Kept true through the whole rebuild, so filling the snapshot, replaying results and
        // setting errors never set userMustSave.
        layoutFieldsInitializing = true

        mCustomerData?.let { customerData ->
            mInflationArea.removeAllViews()
            val manager = LayoutBlockManager(this, mInflationArea, false)
            // The contact-fill block is added only for a session that is not registered and
            // authenticated, when the backend has the feature and contacts permission is granted.
            // It is added before the layout blocks, so it appears above them.
            if ((!mobileShopSession.isRegisteredAndAuthenticated)
                && (BackendManager.getActiveBackend().hasFeatureFillWithContactData())
                && (PermissionUtils.hasContactsPermission(activity))) {
                val inflater = LayoutInflater.from(activity)
                val v = inflater.inflate(R.layout.eos_ms_rentero_block_fillwithcontact, mInflationArea, false)
                v.findViewById<View>(R.id.rentero_fillwithcontact)
                    .setOnClickListener(this)
                mInflationArea.addView(v)
            }
            manager.addBlocks(customerData.layoutBlocks)
            // Each rebuild with data replaces the previous handler with one bound to the freshly
            // created blocks.
            mFieldHandler = GeneralFieldHandler(mActivity, manager.blocks, null, this)
        }

        // Restores the snapshot values into the newly created fields.
        mFieldHandler?.let { fieldHandler ->
            mCustomerDataSendRequestJson?.let { requestJson ->
                fieldHandler.fillFields(requestJson)
            }
        }

        if (mFieldHandler != null) {
            replayDeferredActivityResults()
        } else {
            purgeDeferredActivityResults()
        }

        // If the data arrives while resumed, the lifecycle onResume has already run without a
        // handler, so the handler's onResume and the permission request are called here.
        if (isResumed) {
            mFieldHandler?.let { fieldHandler ->
                fieldHandler.onResume()
                requestRequiredPermissionsNow()
            }
        }

        // Errors passed through the constructor are shown on the first rebuild only.
        mErrorsToShow?.also {
            setErrors(it)
            mErrorsToShow = null
        }

        if (mFieldHandler != null) {
            // userMustSave survives rebuilds, so an unsaved edit re-enables the button and shows
            // the hint again.
            if (userMustSave) {
                navigationController.setButtonEnabled(true)
                navigationController.setBottomNavigationHint(getString(R.string.eos_ms_customer_data_hint_text))
            }
        }

        layoutFieldsInitializing = false
    }

    internal fun showCustomerInfoMessage(response: CustomerDataSaveResponse) {
        // Nothing is shown if the response carries no message. The dialog cannot be cancelled, so
        // only its button finishes the fragment.
        response.message?.let { message ->
            CustomInfoDialog.build(requireContext(), message)
                .setPositiveButton(R.string.eos_ms_dialog_set) { dialog, _ ->
                    dialog.dismiss()
                    finishCustomerDataFragment(response.username, response.password)
                }
                .setCancelable(false)
                .show()
        }
    }

    fun setErrors(errors: List<ValidationError?>) {
        mFieldHandler?.setErrors(errors)
        // Scrolls mScrollView to an error field after the errors are set on the handler.
        EosViewUtils.scrollToErrorField(mFieldHandler, mScrollView)
    }

    internal fun finishCustomerDataFragment(username: String?, pass: String?) {
        if (context != null && !mobileShopSession.isRegisteredAndAuthenticated) {
            Tracking.getTracker().trackButtonEvent(getString(R.string.eos_ms_rentero_tracking_sign_up_success_done))
        }
        // The fragment is popped first, then RESULT_OK is delivered with the username and password
        // extras.
        popBackStackOrFinishActivity()
        val result = Intent()
        result.putExtra(ARG_USERNAME, username)
        result.putExtra(ARG_PASSWORD, pass)
        deliverResult(Activity.RESULT_OK, result)
    }

    override fun onClick(v: View) {
        if ((activity != null) && (requireActivity().currentFocus != null)) {
            requireActivity().currentFocus?.clearFocus()
        }

        // The contact-fill view and the navigation button share this listener. Any view other than
        // the contact-fill view triggers a save.
        if (v.id == R.id.rentero_fillwithcontact) {
            startContactPicker()
        } else {
            Tracking.getTracker().trackButtonEvent(mTrackingKey)
            executeCustomerDataSendRequest()
        }
    }

    private fun executeCustomerDataSendRequest() {
        mFieldHandler?.let { fieldHandler ->
            if (!fieldHandler.hasLocalErrors(true)) {
                mCustomerDataSendRequestJson = createDataSendRequestJson()
                viewModel.sendCustomerData(mCustomerDataSendRequestJson)
            } else {
                EosViewUtils.scrollToErrorField(fieldHandler, mScrollView)
            }
        }
    }

    /**
     * Returns an empty object when there is no handler. The flag guards against change callbacks
     * while the values are read.
     */
    private fun createDataSendRequestJson(): JsonObject {
        val json = JsonObject()
        mFieldHandler?.let { fieldHandler ->
            layoutFieldsInitializing = true
            fieldHandler.putFieldValues(json, false, false)
            layoutFieldsInitializing = false
        }
        return json
    }

    override fun onContactDataReceived(contactData: HashMap<String, String>) {
        // The snapshot is dropped so the rebuild produces blank fields, and the contact values are
        // then applied on top of them.
        mCustomerDataSendRequestJson = null
        recomputeBlockViews()
        fillContactData(contactData)
    }

    override fun notifyFieldPermissionRequired(permission: String) {
        super.notifyFieldPermissionRequired(permission)
        if (isResumed) {
            requestRequiredPermissionsNow()
        }
    }

    private fun fillContactData(contactData: HashMap<String, String>) {
        // The contact map becomes a JsonObject and is filled only into the block named "customer",
        // under the initialization flag.
        val contactDataJson = GsonUtils.getGson().toJsonTree(contactData).asJsonObject
        layoutFieldsInitializing = true
        mFieldHandler?.fillFieldsInBlock(contactDataJson, "customer", true)
        layoutFieldsInitializing = false

        ContactDataLoader.applyPhone(contactData, mFieldHandler)
        // A photo is applied to each of the three identifiers in IDENTS_PHOTO.
        for (ident in IDENTS_PHOTO) {
            ContactDataLoader.applyPhoto(contactData, mFieldHandler, ident)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only this request code is handled. For every granted camera entry, image capture starts
        // on each profile-image field that is found. super is called in every case.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            LogCat.v(TAG, "CameraPermissionResult RequestCode: $requestCode")
            // Vergleiche das erfragte Permission mit der erhaltenen Antwort
            for (i in permissions.indices) {
                if (permissions[i] == CAMERA_PERMISSION && grantResults[i] == CAMERA_PERMISSION_GRANTED) {
                    // Kamera erlaubt, starte die Bildaufnahme für alle Profilbild-Felder
                    for (ident in IDENTS_PHOTO) {
                        val view = ContactDataLoader.getViewTypeProfileImage(mFieldHandler, ident)
                        view?.startImageCapture()
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun isAuthenticationRequired(): Boolean {
        // The form is reachable without login, which allows sign-up through it.
        return false
    }

    override fun onFieldValueChanged(layoutFieldView: LayoutFieldManager) {
        // The button is enabled on every change, including changes made during initialization.
        // Only the save flag and the hint depend on the initialization flag.
        navigationController.setButtonEnabled(true)
        if (!layoutFieldsInitializing) {
            // set to true only if not initializing and user updates some field
            if (mobileShopSession.isAuthenticated) {
                // wenn der User angemeldet ist, macht es sinn, den Button/Hint zum Speichern anzuzeigen
                // wenn der User noch nicht angemeldet ist, macht es keinen Sinn
                userMustSave = true
                navigationController.setBottomNavigationHint(
                    getString(R.string.eos_ms_customer_data_hint_text)
                )
            }
        }
    }

    override fun onBackPressed(): Boolean {
        if (activity != null) {
            requireActivity().currentFocus?.clearFocus()
        }

        // Returning true consumes the back press. Choosing save in the dialog sends the data
        // without popping, while dismiss pops without saving.
        if (isVisible && userMustSave) {
            CustomInfoDialog.build(mActivity, R.string.eos_ms_customer_data_save_dialog_text)
                .setPositiveButton(R.string.eos_ms_button_save) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    executeCustomerDataSendRequest()
                }
                .setNegativeButton(R.string.eos_ms_customer_data_save_dialog_button_dismiss) { _, _ ->
                    popBackStackOrFinishActivity()
                }
                .setNeutralButton(null, null)
                .setCancelable(false)
                .show()
            return true
        }

        return false
    }

    companion object {
        const val KEY_VALIDATION_ERRORS: String = "errors"

        /**
         * The identifiers under which a profile photo field may be found. Both photo import and
         * camera capture try all of them.
         */
        private val IDENTS_PHOTO: Array<LayoutFieldIdentification> = arrayOf(
            FieldIdentifier(null, "customer_photo", "photo"),
            FieldIdentifier(null, "customer", "photo"),
            FieldIdentifier(null, "fields", "photo")
        )

        /**
         * Extra keys of the result Intent built in finishCustomerDataFragment.
         */
        const val ARG_USERNAME: String = "customerUsername"
        const val ARG_PASSWORD: String = "customerPassword"

        const val TAG: String = "CustomerDataFragment"

        private const val CAMERA_PERMISSION_REQUEST_CODE = 12
        private const val CAMERA_PERMISSION_GRANTED = 0
        private const val CAMERA_PERMISSION = Manifest.permission.CAMERA
    }
}
