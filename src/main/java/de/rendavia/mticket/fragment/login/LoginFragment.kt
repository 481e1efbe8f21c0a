/*
 * Runs a login screen with five modes, set by the LoginType held in the view model: plain login,
 * password confirmation, purchase, purchase with registration forced, and purchase confirmation.
 * The mode arrives as a fragment result under "LOGIN_TYPE_REQUEST_KEY". A collector tied to the
 * view lifecycle then shapes the buttons, headline and fields for that mode, and also reacts to
 * the TConnect server list, login outcomes and errors. A password login goes from a click or
 * keyboard action through onClick and onClickLogin to onLogin. onLogin locks the view, shows
 * loading and asks the view model to log in. The outcome comes back on the view model's flows,
 * where onPostLogin unlocks the screen and onLoginSuccessful reports "LOGIN_SUCCESS" and leaves,
 * unless the mode is a purchase. Views are looked up in onCreateView and read with !!, so nearly
 * every method needs onCreateView to have run first.
 */
package de.rendavia.mticket.fragment.login

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordRequestDto
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordResponseDto
import de.rendavia.mobileservice.login.dto.AuthorizationCredentialsDto
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mticket.BaseCartFragment
import de.rendavia.mticket.FeatureChecker
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.biometric.BiometricConfirmationAccessor
import de.rendavia.mticket.buyticket.login.LoginViewModel
import de.rendavia.mticket.common.FormatUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.ServiceUtils
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.fragment.context.CartContextStorage
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment
import de.rendavia.mticket.fragment.web.interaction.RegistrationDoneUrlParser
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment
import de.rendavia.mticket.googlepay.GooglePayAccessor
import de.rendavia.mticket.helper.HapticFeedbackHandler
import de.rendavia.mticket.helper.EosViewUtils
import de.rendavia.mticket.helper.JWTHelper
import de.rendavia.mticket.helper.WindowFlagManagerUtil
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.model.tconnect.TConnectServer
import de.rendavia.mticket.peer.storage.StorageRepositoryWrapper
import de.rendavia.mticket.request.password.ForgotPasswordResponseCallback
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.tracking.Tracking
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiButton
import eos.uptrade.ui_components.EosUiCheckbox
import eos.uptrade.ui_components.EosUiInputPassword
import eos.uptrade.ui_components.EosUiTextInput
import java.math.BigDecimal
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The fragment passes itself as the listener to its buttons, the password field, the TConnect
 * adapter, BiometricConfirmationAccessor and the forgot-password request. onClick is overloaded:
 * the View form handles buttons by id, and the TConnectDisplayItem form handles rows in the server
 * sheet.
 */
class LoginFragment : BaseCartFragment(), View.OnClickListener, TextView.OnEditorActionListener,
    TConnectListItemCallback, BiometricConfirmationCallback, ForgotPasswordResponseCallback {

    /**
     * Injected in onAttach. doAnonymousPurchase reads the cart context from here and stores a copy
     * back with the anonymous flag set.
     */
    @Inject
    lateinit var cartContextStorage: CartContextStorage
    /**
     * This field and the view fields below are assigned in onCreateView and dereferenced with !!
     * throughout, so a call that reaches them before the view is inflated throws.
     */
    private var mEditTextInputUsername: EosUiTextInput? = null
    private var mEditTextInputPassword: EosUiInputPassword? = null
    /**
     * Stays null unless setupPurchaseConfirmation inflates a wallet or PayPal button, which is why
     * setViewEnabled and onEditorAction check it before use.
     */
    private var mButtonPurchase: View? = null
    private var mCheckboxSkipPurchaseConfirmation: EosUiCheckbox? = null
    private var mButtonForgotPassword: EosUiButton? = null
    private var mButtonLoginNative: EosUiButton? = null
    private var mButtonLoginNativeAndTConnect: EosUiButton? = null
    private var mButtonRegister: EosUiButton? = null
    private var mOrRegisterDivider: View? = null
    private var mButtonContainer: FrameLayout? = null
    private var mButtonBuyUnregistered: EosUiButton? = null
    /**
     * The username field is enabled only when both mViewEnabled and mAllowNameChange are true.
     * setViewEnabled and setAllowNameChange each recompute it from the stored value of the other
     * flag, so the order in which they are called does not matter.
     */
    private var mViewEnabled = true
    private var mAllowNameChange = true
    /**
     * Only written by setBuyAnonEnabled. A false value hides the unregistered-purchase button, and
     * a true value leaves its visibility as the layout set it.
     */
    private var mBuyAnonEnabled = false
    /**
     * When these are null, onClickLogin and onClick use the default tracking strings. Only the
     * password-confirmation and purchase-confirmation setups set them.
     */
    private var mTrackLoginButton: String? = null
    private var mTrackForgotPasswordButton: String? = null

    /**
     * Optional. When it is null, doAnonymousPurchase and onLoginSuccessful skip the listener calls
     * but still report the fragment result and leave.
     */
    private var mLoginCallback: LoginFinishedListener? = null

    @Inject
    lateinit var mobileShopSession: MobileShopSession

    @Inject
    lateinit var storageRepository: StorageRepositoryWrapper

    @Inject
    lateinit var sharedPrefsWrapper: SharedPrefsWrapper

    /**
     * Created in onCreateView and filled with the server list sheet. The second half of the double
     * button shows it, and a tap on a server row dismisses it.
     */
    private var tConnectBottomSheetDialog: BottomSheetDialog? = null
    private var mTConnectRecyclerView: RecyclerView? = null
    /**
     * Built in onCreateView before the view is returned. The list collector that submits servers
     * to it only starts in onViewCreated, so it is initialised by then.
     */
    internal lateinit var mTConnectAdapter: TConnectServerListAdapter

    /**
     * Scoped to this fragment. The factory receives the fragment arguments, so the view model can
     * read the same launch data the fragment does.
     */
    internal val viewModel by viewModels<LoginViewModel> {
        viewModelFactoryProvider.create(this, arguments)
    }

    fun setLoginCallback(callback: LoginFinishedListener) {
        mLoginCallback = callback
    }

    /**
     * Marks the session anonymous, sets isAnonymousConfirmed on the cart of a copied cart context,
     * and stores that copy back in cartContextStorage, which then holds a new context instance.
     */
    private fun doAnonymousPurchase() {
        mobileShopSession.setAnonymous(true)
        val cartContext = cartContextStorage.cartContext.copy()
        cartContext.cartPriceRequestBody.cart.isAnonymousConfirmed = true
        cartContextStorage.cartContext = cartContext
        mLoginCallback?.apply {
            onLoginSkippedForAnonymousPurchase()
            onPreLogin()
        }

        // Report the result and leave, unless this is a purchase login
        if (viewModel.loginType.value != LoginType.PURCHASE) {
            // In PURCHASE mode nothing is reported and the screen stays, with only the listener
            // calls above having run. In other modes this result goes to whoever listens on
            // "LOGIN_RESULT_REQUEST_KEY", and then the fragment pops or ends its activity.
            val result = Bundle().apply {
                putString(
                    "LOGIN_RESULT_BUNDLE_KEY",
                    "LOGIN_UNREGISTERED",
                )
            }
            eosFragmentManager.fragmentManager.setFragmentResult(
                "LOGIN_RESULT_REQUEST_KEY",
                result,
            )
            popBackStackOrFinishActivity()
        }
    }

    /**
     * Stored under CHECKBOX_LOGIN. onLogin passes the stayLoggedIn value here, and onClickLogin
     * fills that value from the skip-purchase-confirmation checkbox.
     */
    private fun saveCheckboxState(checked: Boolean) {
        sharedPrefsWrapper.putBooleanPreference(MobileShopPrefKey.CHECKBOX_LOGIN, checked)
    }

    /**
     * Injection runs before super.onAttach, so the injected fields are set before the base class's
     * attach logic runs.
     */
    override fun onAttach(context: Context) {
        MainComponentLocator.getMainComponent(context).inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The adapter reports row taps back to onClick(TConnectDisplayItem) on this fragment.
        mTConnectAdapter = TConnectServerListAdapter(this)

        val v = inflater.inflate(R.layout.eos_ms_rentero_fragment_login, container, false) as ViewGroup
        mEditTextInputUsername = v.findViewById(R.id.rentero_login_email_input)
        // The username is prefilled from the session first, then from the last attempted username
        // saved in preferences, then from an empty default.
        val username = mobileShopSession.getUsername()
        mEditTextInputUsername!!.text =
            username ?: sharedPrefsWrapper.getStringPreference(
                MobileShopPrefKey.LAST_LOGIN_ATTEMPT_USERNAME,
                "",
            )
        // Both fields share mTextWatcher, so an edit in either one re-evaluates whether the login
        // buttons are enabled.
        mEditTextInputUsername!!.getEditText()!!.addTextChangedListener(mTextWatcher)

        mEditTextInputPassword = v.findViewById(R.id.rentero_login_password_input)
        mEditTextInputPassword!!.getEditText()!!.addTextChangedListener(mTextWatcher)
        // Keyboard actions from the password field go to onEditorAction. setupPurchaseConfirmation
        // sets the same listener again after it adds its custom action label.
        mEditTextInputPassword!!.getEditText()!!.setOnEditorActionListener(this)

        mCheckboxSkipPurchaseConfirmation = v.findViewById(R.id.rentero_skip_purchase_confirmation)

        mButtonForgotPassword = v.findViewById(R.id.rentero_login_forgot_password_button)

        mButtonLoginNative = v.findViewById(R.id.rentero_login_login_button)
        // Starts disabled. The text watcher and setViewEnabled enable it only once both fields
        // hold text.
        mButtonLoginNative!!.isEnabled = false
        mButtonLoginNative!!.visibility = View.VISIBLE
        mButtonLoginNative!!.setOnClickListener(this)

        mButtonBuyUnregistered = v.findViewById(R.id.rentero_login_buy_unregistered_button)
        mButtonBuyUnregistered!!.setOnClickListener(this)
        mButtonRegister = v.findViewById(R.id.rentero_login_register_button)
        mButtonRegister!!.setOnClickListener(this)
        mOrRegisterDivider = v.findViewById(R.id.rentero_login_divider)
        mButtonContainer = v.findViewById(R.id.button_container)

        mButtonLoginNativeAndTConnect = v.findViewById(R.id.rentero_login_login_button_double)
        mButtonLoginNativeAndTConnect!!.visibility = View.GONE
        // The primary half of the double button is routed to onClick, which matches its id
        // eos_ui_button_two_primary as a login click.
        mButtonLoginNativeAndTConnect!!.findViewById<View>(R.id.eos_ui_button_two_primary)
            ?.setOnClickListener(this)
        tConnectBottomSheetDialog = BottomSheetDialog(requireContext())
        // The second half of the double button opens the TConnect server sheet instead of logging
        // in.
        mButtonLoginNativeAndTConnect!!.buttonTwo().setOnClickListener {
            tConnectBottomSheetDialog!!.show()
        }

        mButtonForgotPassword!!.setOnClickListener(this)

        // The sheet layout is inflated with v as parent only to get layout parameters, with
        // attachToRoot false, and then becomes the dialog's content.
        val contentView = layoutInflater
            .inflate(R.layout.eos_ms_rentero_fragment_login_tconnect_bottom_sheet, v, false)
        mTConnectRecyclerView = contentView.findViewById(R.id.tconnect_recycler)
        mTConnectRecyclerView?.adapter = mTConnectAdapter
        tConnectBottomSheetDialog!!.setContentView(contentView)

        // Saved field values override the username prefilled above.
        if (savedInstanceState != null) {
            restoreTextViewInstanceState(savedInstanceState)
        }
        return v
    }

    /**
     * Plain login: hides the unregistered-purchase button, sets the login headline and then hides
     * the navigation controller.
     */
    private fun setupLogin() {
        setBuyAnonEnabled(false)
        mButtonLoginNative!!.isClickable = true
        navigationController.setHeadline(getString(R.string.eos_ms_headline_login))
        navigationController.hide()
    }

    /**
     * Password confirmation: locks the username, hides the register, unregistered-purchase,
     * checkbox and divider views, relabels the login button as confirm, and sets custom tracking
     * names.
     */
    private fun setupPasswordConfirmation() {
        setTrackLoginButton(getString(R.string.eos_ms_rentero_tracking_password_confirmation_button_confirm_password))
        setTrackForgotPasswordButton(getString(R.string.eos_ms_rentero_tracking_password_confirmation_button_forgot_password))
        setBuyAnonEnabled(false)
        setAllowNameChange(false)
        hideRegisterButtons()
        mCheckboxSkipPurchaseConfirmation!!.visibility = View.GONE
        mOrRegisterDivider!!.visibility = View.GONE
        mButtonLoginNative!!.text = getString(R.string.eos_ms_login_btn_confirm)
        navigationController.setHeadline(R.string.eos_ms_rentero_title_fingerprint_enable)
    }

    /**
     * The unregistered-purchase button survives only if the mode allows it and isAnonPurchasable
     * holds. For example, PURCHASE_FORCE_REGISTERED passes false, so the button is hidden whatever
     * the backend supports.
     */
    private fun setupPurchase(anonymousBuyable: Boolean) {
        setBuyAnonEnabled(anonymousBuyable && isAnonPurchasable)
        navigationController.setHeadline(R.string.eos_ms_headline_login)
    }

    private val isAnonPurchasable: Boolean
        /**
         * Returns false at the first failing check, in this order: backend feature, the anonymous
         * type from ServiceUtils equal to "none", then the cart's own flag. Only if all three pass
         * is the result true.
         */
        private get() = when {
            !BackendManager.getActiveBackend().hasFeatureAnonymousPurchase() -> false
            "none" == ServiceUtils.getAnonymousType(mActivity) -> false
            !globalCartContext.cartPriceRequestBody.cart.isAnonPurchaseable -> false
            else -> true
        }

    /**
     * Purchase confirmation: locks the username, hides the register buttons, and reads
     * PurchaseConfirmationData from the arguments, throwing if it is missing. The payment in that
     * data then picks which button starts the purchase.
     */
    private fun setupPurchaseConfirmation() {
        navigationController.setHeadline(
            mActivity.resources.getString(R.string.eos_ms_headline_confirm),
        )
        setTrackLoginButton(getString(R.string.eos_ms_rentero_tracking_purchase_confirmation_login_button_buy))
        setTrackForgotPasswordButton(getString(R.string.eos_ms_rentero_tracking_purchase_confirmation_login_button_forgot_password))
        setBuyAnonEnabled(false)
        setAllowNameChange(false)
        hideRegisterButtons()
        val data: PurchaseConfirmationData = arguments?.getParcelable("LOGIN_PURCHASE_CONFIRMATION_DATA_KEY")
            ?: throw IllegalArgumentException("Required value was null.")

        val payment = data.payment
        val cartResponse = data.cartPriceResponse
        val hasOnlyCredits = data.hasOnlyCredits

        // If the availability status is not 0 or isReadyToPay is false, nothing here changes. The
        // native button then keeps its layout text, because the price text further down is set
        // only in the last branch.
        if (payment.id.equals("logpay_wallet_google_pay", ignoreCase = true)) {
            val isAvailable = GooglePayAccessor.getInstance().isAvailable(requireContext())
            if (isAvailable.status == 0) {
                if (GooglePayAccessor.getInstance().isReadyToPay) {
                    // The container is cleared before inflating because this setup runs again
                    // whenever the loginType collector restarts, and the old buttons would
                    // otherwise stack.
                    mButtonContainer!!.removeAllViews()
                    val layoutInflater = getLayoutInflater()
                    mButtonPurchase = layoutInflater.inflate(
                        R.layout.eos_ms_buy_with_googlepay_button,
                        mButtonContainer,
                        false,
                    )
                    // This lambda calls onClickLogin directly, so unlike the PayPal button it
                    // needs no special id for onClick to recognise it.
                    mButtonPurchase!!.setOnClickListener { onClickLogin() }
                    mButtonContainer!!.addView(mButtonPurchase)
                    mButtonContainer!!.visibility = View.VISIBLE
                    mButtonLoginNative!!.visibility = View.GONE
                }
            }
        } else if (payment.type.equals("paypal", ignoreCase = true)) {
            // Reads the nullable context property once into a local, so the null check and the use
            // below see the same value.
            val context = context
            if (context != null) {
                val paypalAvailableStatus = FeatureChecker.isAvailable(
                    context,
                    payment.neededFeatures,
                )
                if (paypalAvailableStatus.status == 0) {
                    mButtonContainer!!.removeAllViews()
                    // A stored payment gets the buy layout and any other gets the proceed layout.
                    // Both are inflated with attachToRoot true, which returns the container, so
                    // findViewById picks the button out of what was just added.
                    mButtonPurchase = if (payment.isStored) {
                        val layoutInflaterForButtons = getLayoutInflater()
                        layoutInflaterForButtons.inflate(
                            R.layout.eos_ms_rentero_button_paypal_buy,
                            mButtonContainer,
                            true,
                        ).findViewById(R.id.btn_paypal_buy)
                    } else {
                        val layoutInflaterForButtons = getLayoutInflater()
                        layoutInflaterForButtons.inflate(
                            R.layout.eos_ms_rentero_button_paypal_proceed,
                            mButtonContainer,
                            true,
                        ).findViewById(R.id.btn_paypal_proceed)
                    }
                    // Both PayPal layouts get the fixed BUTTON_ID_PAYPAL id, so onClick treats
                    // either one as a login click.
                    mButtonPurchase!!.id = BUTTON_ID_PAYPAL
                    mButtonContainer!!.visibility = View.VISIBLE
                    mButtonPurchase!!.setOnClickListener(this)
                    mButtonLoginNative!!.visibility = View.GONE
                }
            }
        } else {
            // Every other payment type keeps the native button and labels it with
            // getBuyButtonText.
            mButtonLoginNative!!.text = getBuyButtonText(cartResponse, payment, hasOnlyCredits)
            mButtonLoginNative!!.visibility = View.VISIBLE
            mButtonLoginNative!!.isClickable = true
        }

        // The custom id IME_ACTION_ID_CUSTOM is accepted by onEditorAction in the same way as
        // IME_ACTION_DONE.
        mEditTextInputPassword!!.editText!!.setImeActionLabel(
            resources.getString(R.string.eos_ms_login_btn_buy_short),
            IME_ACTION_ID_CUSTOM,
        )
        mEditTextInputPassword!!.editText!!.setOnEditorActionListener(this)
        mCheckboxSkipPurchaseConfirmation!!.visibility = View.VISIBLE
        // Looks up the same divider view that is held in mOrRegisterDivider.
        requireView().findViewById<View>(R.id.rentero_login_divider).visibility = View.GONE
    }

    /**
     * Picks the label in a fixed order. Payments with an additional step get the confirm label,
     * and a missing cart gets the short buy label. A zero total gets the validate label when only
     * credits are used, and the zero-price label otherwise. Every other case gets the "buy for"
     * label with a formatted price.
     */
    private fun getBuyButtonText(
        cartResponse: CartPriceResponse,
        payment: Payment,
        hasOnlyCredits: Boolean,
    ): String {
        if (payment.hasAdditionalStep()) {
            return getString(R.string.eos_ms_login_btn_confirm)
        }

        val cart = cartResponse.cart ?: return getString(R.string.eos_ms_login_btn_buy_short)

        // compareTo ignores scale, so a total of 0.00 counts as zero here, which BigDecimal.equals
        // would not accept against ZERO.
        if (cart.totalPrice.compareTo(BigDecimal.ZERO) == 0) {
            return if (hasOnlyCredits) {
                getString(R.string.eos_ms_login_btn_buy_validate)
            } else {
                getString(R.string.eos_ms_login_btn_buy_price_zero)
            }
        }

        // A fee's own total price takes precedence over the cart total. For example, a cart total
        // of 10.00 with a fee total of 10.50 shows 10.50 in the button text, and without a fee
        // total it shows 10.00.
        val fee = if (payment.hasFee()) payment.fee else null
        val pricing = if (fee?.hasTotalPrice() == true) {
            FormatUtils.formatPrice(
                fee.totalPrice,
                cart.currency,
            )
        } else {
            FormatUtils.formatPrice(
                cart.totalPrice,
                cart.currency,
            )
        }
        return String.format(getString(R.string.eos_ms_login_btn_buy_for), pricing)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Re-applies the stored enabled state to the freshly inflated views, because mViewEnabled
        // lives on the fragment and outlasts a recreated view.
        hideMenuItems()
        setViewEnabled(mViewEnabled)

        // Listen for the login type passed in as a fragment result
        setFragmentResultListener("LOGIN_TYPE_REQUEST_KEY") { _, bundle ->
            val loginType = bundle.getString(
                "LOGIN_TYPE_BUNDLE_KEY",
                LoginType.LOGIN.name,
            )
            // A missing key falls back to LOGIN. A name that matches no LoginType makes valueOf
            // throw.
            viewModel.setLoginType(LoginType.valueOf(loginType))
        }

        // repeatOnLifecycle on the view lifecycle cancels the collectors when the view drops below
        // STARTED and restarts them on the next start. Each restart runs setUpUi again with the
        // current login type.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectLoginState(viewLifecycleOwner, view)
            }
        }
    }

    /**
     * Collects the view model while the view is started, each flow in its own coroutine: the login
     * type sets the screen up, the TConnect servers fill the bottom sheet (the double button offers
     * it when there are any), and the outcome of a login is handled. The collectors end with the
     * scope of the lifecycle owner.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun CoroutineScope.collectLoginState(lifecycleOwner: LifecycleOwner, view: View) {
        launch {
            viewModel.loginType.collect { setUpUi(it) }
        }
        launch {
            viewModel.tConnectServerList.collect { servers ->
                mTConnectAdapter.submitList(servers)
                // The switch happens only while the native button is still visible. In purchase
                // confirmation with a wallet or PayPal button, the native button is gone, so the
                // double button never appears. An empty list leaves both buttons as they were.
                if (servers.isNotEmpty() && mButtonLoginNative!!.visibility == View.VISIBLE) {
                    mButtonLoginNative!!.visibility = View.GONE
                    mButtonLoginNativeAndTConnect!!.visibility = View.VISIBLE
                }
            }
        }
        launch {
            viewModel.loginStatus.collect { event ->
                event.once { loginStatus ->
                    onPostLogin()
                    // onPostLogin unlocks the screen before the status is examined. Statuses other
                    // than the two handled here only unlock it.
                    when (loginStatus) {
                        is MobileShopSession.LoginStatus.Success -> onLoginSuccessful()
                        is MobileShopSession.LoginStatus.XiXoLoginFailed ->
                            CustomErrorDialog.build(requireContext(), loginStatus.throwable).show()
                    }
                }
            }
        }
        launch {
            viewModel.error.collect { event ->
                event.once { error ->
                    if (error is RenteRoException && error.statusCode == 401) {
                        HapticFeedbackHandler.performErrorFeedback(view)
                    }
                    CustomErrorDialog.build(requireContext(), error).show()
                    onPostLogin()
                }
            }
        }
    }

    internal fun setUpUi(loginType: LoginType?) {
        // A null type or any unlisted value leaves the screen unchanged.
        when (loginType) {
            LoginType.LOGIN -> setupLogin()
            LoginType.PASSWORD_CONFIRMATION -> setupPasswordConfirmation()
            LoginType.PURCHASE -> setupPurchase(true)
            LoginType.PURCHASE_FORCE_REGISTERED -> setupPurchase(false)
            LoginType.PURCHASE_CONFIRMATION -> setupPurchaseConfirmation()
            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Activity results that onActivityResult deferred while the fragment was not resumed are
        // handled here, before tracking.
        replayDeferredActivityResults()
        Tracking.getTracker().trackPageEvent(
            context as Activity?,
            getString(R.string.eos_ms_rentero_tracking_view_login),
        )
        // The biometric prompt is attempted on every resume while in purchase confirmation mode,
        // not just on the first one.
        if (viewModel.loginType.value == LoginType.PURCHASE_CONFIRMATION) {
            showBiometricPrompt()
        }
    }

    private fun hideMenuItems() {
        // Registered against the view lifecycle at STARTED, so the provider is removed when the
        // view is destroyed. onPrepareMenu hides every item each time the menu is prepared.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}

                override fun onPrepareMenu(menu: Menu) {
                    for (i in 0 until menu.size()) {
                        menu.getItem(i).isVisible = false
                    }
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean = false
            },
            viewLifecycleOwner,
            Lifecycle.State.STARTED,
        )
    }

    private fun showBiometricPrompt() {
        val enableForPurchase = sharedPrefsWrapper.getBooleanPreference(
            MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION,
            true,
        )
        val permissionAvailable = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.USE_FINGERPRINT,
        ) == PackageManager.PERMISSION_GRANTED
        val backendHasFeatureFingerprint = BackendManager.getActiveBackend().hasFeatureFingerprint()
        val jwtIsLongLasting = JWTHelper.isJWTLongLasting(context)
        // The prompt needs all four conditions: the fingerprint permission granted, the
        // confirmation preference on (it defaults to true when unset), the backend feature, and a
        // long-lasting JWT. Any one missing returns silently.
        if (!permissionAvailable || !enableForPurchase || !backendHasFeatureFingerprint || !jwtIsLongLasting) {
            return
        }
        // The fragment is passed as the callback, so a successful prompt reaches
        // onBiometricAuthenticationSuccessful and counts as a login without any password request.
        val biometricConfirmationAccessor = BiometricConfirmationAccessor(
            activity,
            this,
            this,
        )
        if (biometricConfirmationAccessor.canAuthenticate()) {
            biometricConfirmationAccessor.showBiometricPrompt()
        }
    }

    private fun onClickLogin() {
        if (mTrackLoginButton != null) {
            Tracking.getTracker().trackButtonEvent(mTrackLoginButton!!)
        } else {
            Tracking.getTracker().trackButtonEvent(
                getString(R.string.eos_ms_rentero_tracking_login_button_login),
            )
        }
        // The trim lambda strips every character up to and including the space character, which
        // covers control characters as well as spaces, at both ends.
        val username = mEditTextInputUsername!!.text.toString().trim { it <= ' ' }
        val password = mEditTextInputPassword!!.text.toString().trim { it <= ' ' }
        onLogin(
            username,
            password,
            mCheckboxSkipPurchaseConfirmation!!.isChecked,
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves both trimmed fields only while the fragment is visible. onCreateView restores them
        // under the same class-name-prefixed keys.
        if (isVisible) {
            outState.putString(
                KEY_USERNAME,
                mEditTextInputUsername!!.text.toString().trim { it <= ' ' },
            )
            outState.putString(
                KEY_PASSWORD,
                mEditTextInputPassword!!.text.toString().trim { it <= ' ' },
            )
        }
    }

    override fun isAuthenticationRequired(): Boolean {
        val loginType = viewModel.loginType.value
        // Only LOGIN, PURCHASE and PURCHASE_FORCE_REGISTERED skip authentication. A null type
        // passes all three inequalities, so it returns true, as do both confirmation modes.
        return loginType != LoginType.LOGIN &&
            loginType != LoginType.PURCHASE &&
            loginType != LoginType.PURCHASE_FORCE_REGISTERED
    }

    // Deprecated
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive while the fragment is not resumed are queued, and onResume replays
        // them.
        if (!isResumed) {
            deferActivityResult(requestCode, resultCode, data)
            return
        }
        if (requestCode == REQUEST_REGISTRATION) {
            if (resultCode == Activity.RESULT_OK) {
                val email = data?.getStringExtra("customerUsername")
                val password = data?.getStringExtra("customerPassword")
                // TextUtils.isGraphic is false for empty or whitespace-only strings. If both
                // extras have visible characters, the app logs in at once. If only the email does,
                // it is put into the username field for a manual login.
                if (email != null && TextUtils.isGraphic(email) && password != null &&
                    TextUtils.isGraphic(password)
                ) {
                    viewModel.executeLoginRequest(
                        LoginRequestDto(
                            AuthorizationCredentialsDto(
                                password,
                                email,
                            ),
                        ),
                        true,
                        true,
                    )
                } else if (email != null && TextUtils.isGraphic(email)) {
                    mEditTextInputUsername!!.text = email
                }
            }
        } else if (requestCode == REQUEST_TCONNECT) {
            // The browser login has logged the session in already.
            if (resultCode == Activity.RESULT_OK) {
                // Only a RESULT_OK ends the login. Any other result code leaves the screen as it
                // is.
                onLoginSuccessful()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun restoreTextViewInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.getString(KEY_USERNAME)
            ?.let { mEditTextInputUsername!!.text = it }
        savedInstanceState.getString(KEY_PASSWORD)
            ?.let { mEditTextInputPassword!!.text = it }
    }

    private fun setAllowNameChange(allow: Boolean) {
        mAllowNameChange = allow
        // The field follows the new flag combined with the current view-enabled state, so a
        // disabled view keeps it off even when allow is true.
        mEditTextInputUsername!!.isEnabled = mViewEnabled && allow
    }

    private fun hideVirtualKeyboard() {
        val inputMethodManager =
            mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the password field's window token. HIDE_NOT_ALWAYS leaves the keyboard up if the
        // user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(
            mEditTextInputPassword!!.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS,
        )
    }

    private fun showRegistrationFragment() {
        Tracking.getTracker().trackButtonEvent(
            getString(R.string.eos_ms_rentero_tracking_login_button_sign_up),
        )
        hideVirtualKeyboard()
        // Backends with webview registration open a browser flow whose done URL is built from the
        // registration URL. All others use the native CustomerDataFragment.
        if (BackendManager.getActiveBackend().usesWebviewRegistration()) {
            val title = getString(R.string.eos_ms_headline_register)
            val browserInteractionFragment = BrowserInteractionFragment(
                BackendManager.getActiveBackend().webviewRegistrationUrl,
                RegistrationDoneUrlParser.getDoneURLWithPath(
                    BackendManager.getActiveBackend().webviewRegistrationUrl,
                    BackendManager.getActiveBackend().webviewRegistrationDoneUrl,
                ),
                "",
                title,
                false,
                false,
                getString(R.string.eos_ms_rentero_tracking_view_browser_register),
            )
            eosFragmentManager.performFragmentTransaction(
                browserInteractionFragment,
                "BrowserInteractionFragment",
            )
        } else {
            val customerDataFragment = CustomerDataFragment()
            // The target fragment and REQUEST_REGISTRATION route the new customer's credentials
            // back to onActivityResult, which logs in with them.
            customerDataFragment.setTargetFragment(this, REQUEST_REGISTRATION)
            eosFragmentManager.performFragmentTransaction(
                customerDataFragment,
                "CustomerDataFragment",
            )
        }
    }

    /**
     * Sets every input and button to the given state. The username field also respects
     * mAllowNameChange, and the purchase button is touched only if one was inflated.
     */
    private fun setViewEnabled(enabled: Boolean) {
        mViewEnabled = enabled
        mEditTextInputUsername!!.isEnabled = enabled && mAllowNameChange
        mEditTextInputPassword!!.isEnabled = enabled
        mCheckboxSkipPurchaseConfirmation!!.isEnabled = enabled
        if (mButtonPurchase != null) {
            mButtonPurchase!!.isEnabled = enabled
        }

        // The login buttons need both the enabled argument and filled fields.
        setLoginButtonEnabled(enabled && isEmailAndPasswordFilled)
        mButtonBuyUnregistered!!.isEnabled = enabled
        mButtonForgotPassword!!.isEnabled = enabled

        mTConnectRecyclerView?.isEnabled = enabled
    }

    private val isEmailAndPasswordFilled: Boolean
        get() {
            // Checks the raw, untrimmed text. A field holding only spaces counts as filled, which
            // enables the button, but onClickLogin trims it to empty and
            // isUsernameAndPasswordValid then marks it as required.
            val pwStr = mEditTextInputPassword!!.editText!!.text
            if (TextUtils.isEmpty(pwStr)) {
                return false
            }
            val userStr = mEditTextInputUsername!!.editText!!.text
            if (TextUtils.isEmpty(userStr)) {
                return false
            }
            return true
        }

    private fun setLoginButtonEnabled(enabled: Boolean) {
        // Both login variants are kept in step, since either may be the one currently shown.
        mButtonLoginNative!!.isEnabled = enabled
        mButtonLoginNativeAndTConnect!!.isEnabled = enabled
    }

    private fun hideRegisterButtons() {
        mButtonBuyUnregistered!!.visibility = View.GONE
        mButtonRegister!!.visibility = View.GONE
    }

    private fun setBuyAnonEnabled(enabled: Boolean) {
        mBuyAnonEnabled = enabled
        if (!mBuyAnonEnabled) {
            mButtonBuyUnregistered!!.visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        LogCat.w(TAG, "onClick")
        val id = view.id
        val username = mEditTextInputUsername!!.text.toString().trim { it <= ' ' }
        // Four ids start a login: btn_login, the PayPal id, the native login button and the
        // primary half of the double button. The trimmed username read above is used only by the
        // forgot-password branch.
        if (id == R.id.btn_login ||
            id == BUTTON_ID_PAYPAL ||
            id == R.id.rentero_login_login_button ||
            id == R.id.eos_ui_button_two_primary
        ) {
            onClickLogin()
        } else if (id == R.id.rentero_login_forgot_password_button) {
            if (mTrackForgotPasswordButton != null) {
                Tracking.getTracker().trackButtonEvent(mTrackForgotPasswordButton!!)
            } else {
                Tracking.getTracker().trackButtonEvent(
                    getString(R.string.eos_ms_rentero_tracking_login_button_forgot_password),
                )
            }
            // The backend decides between a browser flow and a native dialog. Only the native
            // dialog is prefilled with the typed username.
            if (BackendManager.getActiveBackend().usesWebviewForgotPassword()) {
                onForgotPasswordWebview()
            } else {
                onForgotPasswordNative(username)
            }
        } else if (id == R.id.rentero_login_buy_unregistered_button) {
            // Locks the screen and shows loading before the anonymous purchase. In PURCHASE mode
            // the fragment stays in this locked state, because doAnonymousPurchase does not leave
            // then.
            onPreLogin()
            doAnonymousPurchase()
        } else if (id == R.id.rentero_login_register_button) {
            showRegistrationFragment()
        }
    }

    private fun startTConnectFragment(server: TConnectServer) {
        val fragment = TConnectBrowserFragment(server.id)
        // The result comes back through onActivityResult; a successful browser login ends this
        // login like a password login.
        fragment.setTargetFragment(this, REQUEST_TCONNECT)
        // The result reaches onActivityResult under REQUEST_TCONNECT, where RESULT_OK ends the
        // login as a success.
        startFragment(fragment, null)
    }

    private fun onForgotPasswordWebview() {
        val url = BackendManager.getActiveBackend().webviewForgotPasswordUrl
        val doneUrl = BackendManager.getActiveBackend().webviewForgotPasswordDoneUrl
        val title = getString(R.string.eos_ms_password_reset_title)
        // Unlike the registration flow, the done URL is passed straight from the backend without
        // being built from the start URL.
        val fragment = BrowserInteractionFragment(
            url,
            doneUrl,
            null,
            title,
            false,
        )
        eosFragmentManager.performFragmentTransaction(
            fragment,
            "BrowserInteractionFragment",
        )
    }

    private fun onForgotPasswordNative(username: String) {
        val layoutInflater = requireActivity().layoutInflater
        val dialogLayout = layoutInflater.inflate(R.layout.eos_ms_dialog_forgot_password, null)
        val editText = dialogLayout.findViewById<EosUiTextInput>(R.id.forgotpassword_username)
        // A non-empty username is copied into the dialog field, with the cursor moved to its end.
        if (editText != null && username.isNotEmpty()) {
            editText.text = username
            editText.editText!!.setSelection(username.length)
        }

        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setView(dialogLayout)
        // The buttons are given null listeners and the positive one is replaced after show,
        // because getButton returns the button only once the dialog is shown. The replacement also
        // stops the dialog from closing on its own.
        builder.setPositiveButton(R.string.eos_ms_dialog_set, null)
        builder.setNegativeButton(R.string.eos_ms_dialog_cancel, null)
        val dialog = builder.show()

        // Overwriting positive button onClick so the dialog stays open while the field is empty
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener {
            if (editText != null) {
                val email = editText.text.toString()
                if (email.isNotEmpty()) {
                    dialog.dismiss()
                    // The window stops taking touches and the buttons show loading until
                    // onForgotPasswordResponse reverses both. If the dialog field is missing, the
                    // positive button does nothing.
                    WindowFlagManagerUtil.setWindowFlagsNotTouchable(activity)
                    updateButtonLoading(true)
                    viewModel.executeForgotPasswordRequest(
                        ForgotPasswordRequestDto(email),
                        this@LoginFragment,
                    )
                } else {
                    editText.error = getString(R.string.eos_ms_field_required)
                }
            }
        }
        EosViewUtils.setKeyboardFocusAndCursorToEnd(editText?.editText)
    }

    public override fun onForgotPasswordResponse(
        responseResult: MobileServiceResponse.ResponseResult<ForgotPasswordResponseDto?>,
    ) {
        // The loading state and touch lock are cleared before the status is checked, so the screen
        // unlocks whether the request succeeded or not.
        updateButtonLoading(false)
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(activity)
        // Only status code 200 shows a dialog, and the result is dereferenced with !! then. Any
        // other status, or a 200 without a message, ends with no dialog.
        if (responseResult.statusCode == 200) {
            val msg = responseResult.result!!.message
            if (msg != null) {
                showForgotPasswordMessageDialog(msg)
            } else {
                LogCat.e(TAG, "Password reset response has no message")
            }
        }
    }

    private fun showForgotPasswordMessageDialog(message: String) {
        CustomInfoDialog.build(
            requireContext(),
            message,
        ).show()
    }

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Fires for the custom action id, IME_ACTION_DONE, or an Enter key-down. In those cases it
        // returns true and consumes the event even if no button was enabled to click.
        if (actionId == IME_ACTION_ID_CUSTOM ||
            actionId == EditorInfo.IME_ACTION_DONE ||
            event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER
        ) {
            // The inflated purchase button and the native login button are each clicked when
            // enabled, both through onClick.
            if (mButtonPurchase != null && mButtonPurchase!!.isEnabled) {
                onClick(mButtonPurchase!!)
            }
            if (mButtonLoginNative!!.isEnabled) {
                onClick(mButtonLoginNative!!)
            }
            return true
        }
        return false
    }

    private fun onLogin(username: String, password: String, stayLoggedIn: Boolean) {
        // Invalid input only marks the empty fields and returns, leaving the view enabled.
        if (!isUsernameAndPasswordValid(username, password)) {
            return
        }
        // The view stays locked until onPostLogin runs from the loginStatus or error collector.
        setViewEnabled(false)
        updateButtonLoading(true)
        saveCheckboxState(stayLoggedIn)
        hideVirtualKeyboard()
        // The password is the first constructor argument and the username the second.
        val credentialsDto = AuthorizationCredentialsDto(
            password,
            username,
        )
        viewModel.executeLoginRequest(
            LoginRequestDto(credentialsDto),
            stayLoggedIn,
        )
    }

    private fun updateButtonLoading(loading: Boolean) {
        mButtonLoginNative!!.isLoading = loading
        mButtonLoginNativeAndTConnect!!.isLoading = loading
    }

    private fun isUsernameAndPasswordValid(username: String?, password: String?): Boolean {
        var result = true
        // Both checks always run, so two empty fields show two errors at once. A null value is
        // treated like an empty one.
        if (username == null || username.isEmpty()) {
            result = false
            mEditTextInputUsername!!.error = mActivity.resources.getString(
                R.string.eos_ms_field_required,
            )
        }
        if (password == null || password.isEmpty()) {
            result = false
            mEditTextInputPassword!!.error = mActivity.resources.getString(
                R.string.eos_ms_field_required,
            )
        }
        return result
    }

    private fun setTrackLoginButton(trackName: String) {
        mTrackLoginButton = trackName
    }

    private fun setTrackForgotPasswordButton(trackName: String) {
        mTrackForgotPasswordButton = trackName
    }

    private fun onPreLogin() {
        // Locks input and shows loading while a login is in flight. onPostLogin reverses this.
        setViewEnabled(false)
        updateButtonLoading(true)
    }

    internal fun onPostLogin() {
        // Does nothing once the fragment is detached, since the steps below need a context and
        // views.
        if (context == null) {
            return
        }
        // Removes LAST_TICKET_SYNC after every finished login attempt, whether it succeeded or
        // failed.
        sharedPrefsWrapper.removePreference(MobileShopPrefKey.LAST_TICKET_SYNC)
        setViewEnabled(true)
        updateButtonLoading(false)
        navigationController.setButtonEnabled(true)
    }

    override fun onClick(item: TConnectDisplayItem) {
        // The sheet is dismissed before the browser login starts for the chosen server.
        tConnectBottomSheetDialog!!.dismiss()
        startTConnectFragment(item.tConnectServer)
    }

    internal fun onLoginSuccessful() {
        // Only in purchase confirmation is the skip-confirmation checkbox written to the session.
        if (viewModel.loginType.value == LoginType.PURCHASE_CONFIRMATION) {
            mobileShopSession.setPurchaseConfirmation(mCheckboxSkipPurchaseConfirmation!!.isChecked)
        }
        mLoginCallback?.apply {
            onLoginFinished()
            onPreLogin()
        }

        // Report the result and leave, unless this is a purchase login
        if (viewModel.loginType.value != LoginType.PURCHASE &&
            viewModel.loginType.value != LoginType.PURCHASE_FORCE_REGISTERED
        ) {
            val result = Bundle().apply {
                putString("LOGIN_RESULT_BUNDLE_KEY", "LOGIN_SUCCESS")
            }
            eosFragmentManager.fragmentManager.setFragmentResult(
                "LOGIN_RESULT_REQUEST_KEY",
                result,
            )
            popBackStackOrFinishActivity()
        }
    }

    public override fun onBiometricAuthenticationSuccessful() {
        // A successful biometric check goes straight to the success path, with no login request
        // and no onPostLogin.
        onLoginSuccessful()
    }

    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(textObject: Editable?) {}

        override fun beforeTextChanged(
            textObject: CharSequence?,
            start: Int,
            count: Int,
            after: Int,
        ) {
        }

        // Ignores mViewEnabled. While the view is disabled, the fields are disabled too, so typing
        // cannot reach it then.
        override fun onTextChanged(textObject: CharSequence?, start: Int, before: Int, count: Int) {
            setLoginButtonEnabled(isEmailAndPasswordFilled)
        }
    }

    companion object {
        const val TAG = "LoginFragment"

        /**
         * These request codes are passed to setTargetFragment and matched in onActivityResult.
         */
        const val REQUEST_REGISTRATION = 30
        const val REQUEST_TCONNECT = 31
        const val REQUEST_FIRST_SUB = 32

        /**
         * The class name prefix keeps these keys apart from other entries in the same saved-state
         * bundle.
         */
        private val KEY_USERNAME = LoginFragment::class.java.name + ".username"
        private val KEY_PASSWORD = LoginFragment::class.java.name + ".password"

        /**
         * Assigned at runtime to whichever PayPal button is inflated, and matched in onClick.
         */
        private const val BUTTON_ID_PAYPAL = 4321

        /**
         * Custom editor action ID for the password field.
         */
        private const val IME_ACTION_ID_CUSTOM = 101
    }
}
