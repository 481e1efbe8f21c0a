/*
 * Shows the user's payment methods in two lists, the stored ones and the ones that can still be
 * added, and decides what a tap on an entry leads to. Data comes from PaymentViewModel: while the
 * view is at least STARTED the fragment collects the payment list, a loading counter, errors and
 * payment results, and each new list is split by isStored and handed to the two adapters.
 * selectPayment branches on whether the fragment runs standalone or inside a purchase. From there
 * it adds the payment through the view model, opens the parameter fragment, opens or returns to
 * the summary, or finishes the activity with the chosen payment id. Adding a payment may need a
 * browser step, and its result returns through onActivityResult and triggers a reload.
 */
package de.rendavia.mticket.buyticket.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.FeatureChecker
import de.rendavia.mticket.buyticket.summary.SummaryFragment
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.customtabs.CustomtabsAccessor
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.fragment.context.CartContextStorage
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment
import de.rendavia.mticket.helper.EosViewUtils
import de.rendavia.mticket.magnes.MagnesAccessor
import de.rendavia.mticket.model.BrowserData
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.model.payment.PaymentMethodAddRequestBody
import de.rendavia.mticket.model.payment.PaymentMethodAddResponse
import de.rendavia.mticket.model.payment.PaymentMethodSetDefaultResponse
import de.rendavia.mticket.modelutils.BlockUtils
import de.rendavia.mticket.tracking.Tracking
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rendavia.mticket.xixo.XiXoAccessor
import de.rentero.mobile.android.R

import eos.uptrade.ui_components.EosUiEmptyCard
import eos.uptrade.ui_components.EosUiText

import javax.inject.Inject

import kotlinx.coroutines.launch

class PaymentListFragment : BaseFragment, SwipeRefreshLayout.OnRefreshListener {

    @JvmOverloads
    constructor(standalone: Boolean, typeFilter: List<String> = emptyList()) {
        val args = initArguments()
        args.putBoolean(ARG_STANDALONE, standalone)
        if (typeFilter.isNotEmpty()) {
            args.putStringArrayList(XiXoAccessor.paymentTypeFilterExtraKey, ArrayList(typeFilter))
        }
    }

    /**
     * Leaves the arguments untouched, so onCreate reads standalone as false (purchase mode) and
     * typeFilter is empty; fragments also need a public no-argument constructor so the framework
     * can re-create them.
     */
    constructor()

    /**
     * Created on first access with the injected factory, so nothing may touch viewModel before
     * onAttach has run the injection.
     */
    internal val viewModel: PaymentViewModel by viewModels { viewModelFactoryProvider }
    private lateinit var storedPaymentList: RecyclerView
    private lateinit var availablePaymentList: RecyclerView
    private lateinit var availablePaymentsSubtitle: EosUiText
    private lateinit var mEmptyView: EosUiEmptyCard
    private var storedPaymentListAdapter: StoredPaymentListAdapter? = null
    private var availablePaymentListAdapter: AvailablePaymentListAdapter? = null
    /**
     * Read from the arguments on every access. Neither constructor here writes this key, so it is
     * true only when a caller puts ARG_XIXO_SELECTION into the arguments itself.
     */
    private val isXixoSelection: Boolean
        get() = arguments?.getBoolean(ARG_XIXO_SELECTION, false) == true

    /**
     * Evaluated once, when the adapters are built in onCreateView. Example: ["credit_card"]
     * becomes ["credit_card", "amex", "mastercard", "visa"], and a list that already contains
     * "visa" ends up holding it twice.
     */
    private val typeFilter: List<String> by lazy {
        val list = arguments?.getStringArrayList(XiXoAccessor.paymentTypeFilterExtraKey) ?: emptyList()
        // "credit_card" stands for all supported card brands
        if (list.contains("credit_card")) list + listOf("amex", "mastercard", "visa") else list
    }

    /**
     * Authentication is required only in standalone mode; the value comes from the view model
     * state that onCreate sets.
     */
    override fun isAuthenticationRequired(): Boolean = viewModel.isCalledStandalone.value

    @Inject
    lateinit var cartContextStorage: CartContextStorage

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory

    internal lateinit var paymentRefreshLayout: SwipeRefreshLayout

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so the factory and cart storage are ready before
        // any lifecycle code reaches viewModel.
        MainComponentLocator.getMainComponent(context).inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument counts as purchase mode (false).
        viewModel.setStandalone(arguments?.getBoolean(ARG_STANDALONE) ?: false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.eos_ms_fragment_paymentlist, container, false)
        paymentRefreshLayout = view.findViewById(R.id.paymentRefreshLayout)
        paymentRefreshLayout.setColorSchemeColors(EosViewUtils.getThemeColor(context, R.attr.eosUiColorPrimary))
        mEmptyView = view.findViewById(R.id.payment_list_empty)
        paymentRefreshLayout.setOnRefreshListener(this)

        storedPaymentList = view.findViewById(R.id.storedPaymentList)
        val height = resources.getDimension(R.dimen.eos_ms_eos_payment_list_vertical_element_space).toInt()
        storedPaymentList.addItemDecoration(PaymentListDivider(height))
        // Stored entries report taps to selectPayment and default-change requests straight to the
        // view model; the result comes back through the observed flows.
        storedPaymentListAdapter = StoredPaymentListAdapter(::selectPayment, viewModel::setDefaultPayment, typeFilter)
        storedPaymentList.adapter = storedPaymentListAdapter

        availablePaymentsSubtitle = view.findViewById(R.id.availablePaymentsSubtitle)

        availablePaymentList = view.findViewById(R.id.availablePaymentList)
        availablePaymentListAdapter = AvailablePaymentListAdapter(::selectPayment, typeFilter)
        availablePaymentList.adapter = availablePaymentListAdapter
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observePaymentResult()
    }

    private fun observePaymentResult() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The four collectors are cancelled when the view drops below STARTED and restarted
            // when it returns. Each runs in its own launch so that one flow that never completes
            // cannot block the others.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.paymentResult.collect(PaymentResultCollector(this@PaymentListFragment))
                }
                launch {
                    viewModel.paymentList.collect { onPaymentListChanged(it) }
                }
                launch {
                    // loading is a count of outstanding requests: 2 or 1 keeps the spinner
                    // running, and 0 stops it.
                    viewModel.loading.collect { paymentRefreshLayout.isRefreshing = it > 0 }
                }
                launch {
                    viewModel.error.collect { event ->
                        event.once { CustomErrorDialog.build(requireContext(), it).show() }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The adapter is always set in onCreateView, which runs before onResume. This only hides
        // the empty card; showing it is left to onPaymentListChanged.
        if (storedPaymentListAdapter!!.itemCount > 0) {
            mEmptyView.visibility = View.GONE
        }
        FeatureChecker.clearCache()
        Tracking.getTracker().trackPageEvent(context as Activity?, getString(R.string.eos_ms_rentero_tracking_view_payment_list))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only a successful browser step removes the registered done URI and refetches the
            // cart context; a cancelled one leaves the list as it is.
            REQUEST_BROWSER_PAYMENT_ADD -> if (resultCode == Activity.RESULT_OK) {
                mActivity.removeDoneUri(data)
                viewModel.fetchCartContext()
            }
            // The list is reloaded after the parameter fragment whatever its result code, so
            // stored payments reflect any change made there; in a purchase it comes from the cart,
            // which is priced anew.
            REQUEST_PAYPARAMETER -> if (viewModel.isCalledStandalone.value) viewModel.loadPaymentList() else viewModel.fetchCartContext()
            else -> {
                // Any other request code is passed to the base class unchanged.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun setupNavigation() {
        this.navigationController.headline = getString(R.string.eos_ms_headline_payment_list)
        this.navigationController.hide()
    }

    /**
     * Selects a payment.
     *
     *
     * Behaves differently if this fragment is used standalone or as part of a purchase.
     *
     *
     * A payment not yet stored in the backend account has to be added first; if it needs
     * parameters, these are entered in a separate fragment.
     *
     * @param payload Payment data object to select
     */
    internal fun selectPayment(payload: Payment) {
        // Decision example: standalone + stored + not XiXo opens the parameter fragment; purchase
        // + stored goes to the summary; purchase + unstored but not storable standalone also goes
        // to the summary, without being added.
        val tracker = Tracking.getTracker()
        tracker.trackListItemEvent(getString(R.string.eos_ms_rentero_tracking_payment_list_listitem_payment), payload.id)

        if (viewModel.isCalledStandalone.value) {
            if (payload.isStored) {
                if (isXixoSelection) {
                    finishWithSelectedBillingPayment(payload)
                } else {
                    showPaymentParameterFragment(payload)
                }
            } else if (payload.isStorableStandalone) {
                addPayment(payload)
            } else {
                LogCat.e(TAG, "selectPayment: no action for payment $payload")
            }
        } else {
            if (!payload.isStored && payload.isStorableStandalone) {
                addPayment(payload)
            } else {
                showSummaryFragment(payload)
            }
        }
    }

    /**
     * Adds a new payment.
     *
     *
     * Shows the parameter fragment if the payment has visible fields, otherwise
     * requests adding the payment with its hidden fields.
     *
     * @param payment payment to add, must not be stored
     */
    private fun addPayment(payment: Payment) {
        // Stored payments are never added again, whichever caller passes them in.
        if (payment.isStored) {
            return
        }

        // Visible fields need user input in the parameter fragment. Otherwise PaymentUtil fills
        // only the hidden fields into the map, and the add request is sent at once.
        if (payment.hasLayoutBlocks() && BlockUtils.containsVisibleFields(payment.layoutBlocks)) {
            showPaymentParameterFragment(payment)
        } else {
            val fieldValues = HashMap<String, String>(3)
            PaymentUtil.fillHiddenFields(mActivity, payment, fieldValues)
            val requestBody = PaymentMethodAddRequestBody(payment.id, fieldValues)
            viewModel.addPayment(requestBody)
        }
    }

    private fun showPaymentParameterFragment(payment: Payment) {
        val parameterFragment = PaymentParameterFragment(payment, viewModel.isCalledStandalone.value)
        // The target and request code route the parameter fragment's result to the
        // REQUEST_PAYPARAMETER branch of onActivityResult, which reloads the list.
        parameterFragment.setTargetFragment(this, REQUEST_PAYPARAMETER)
        eosFragmentManager.performFragmentTransaction(parameterFragment, "PaymentParameterFragment")
    }

    private fun showSummaryFragment(payment: Payment) {
        // If a summary is already on the back stack, it gets the new payment and the stack pops
        // back to it. Otherwise the payment is written into the cart context and a new summary is
        // opened.
        val summaryFragment = eosFragmentManager.getFragment("SummaryFragment")
        if (summaryFragment != null) {
            (summaryFragment as SummaryFragment).setPayment(payment)
            eosFragmentManager.popBackStack("SummaryFragment")
        } else {
            // copy replaces the stored cart context with a new instance that carries the payment,
            // instead of changing the old one.
            cartContextStorage.cartContext = cartContextStorage.cartContext.copy(payment = payment)
            eosFragmentManager.performFragmentTransaction(SummaryFragment(), "SummaryFragment")
        }
    }

    internal fun onPaymentListChanged(responseList: List<Payment>) {
        // Only a purchase keeps the cart in sync, and an empty response never overwrites the
        // cart's methods.
        if (responseList.isNotEmpty() && !viewModel.isCalledStandalone.value) {
            updatePaymentListInCartContext(responseList)
        }

        // partition keeps the server order within each group.
        val (storedPaymentList, unstoredPaymentList) = responseList.partition { it.isStored }
        storedPaymentListAdapter?.submitList(storedPaymentList)

        val storedPaymentListEmpty = storedPaymentList.isEmpty()
        if (!storedPaymentListEmpty) {
            mEmptyView.visibility = View.GONE
        } else {
            // An empty stored list is tracked as an error every time a list arrives, not just the
            // first time.
            Tracking.getTracker().trackErrorEvent("global", getString(R.string.eos_ms_error_no_payment_methods))
            mEmptyView.visibility = View.VISIBLE
        }

        if (viewModel.isCalledStandalone.value) {
            // Standalone only offers methods that can be stored without a purchase, while a
            // purchase offers every unstored one, because selectPayment can pass those straight to
            // the summary.
            val storablePayments = unstoredPaymentList.filter { it.isStorableStandalone }
            if (storablePayments.isNotEmpty()) {
                availablePaymentsSubtitle.visibility = View.VISIBLE
                availablePaymentListAdapter?.submitList(storablePayments)
            } else {
                availablePaymentsSubtitle.visibility = View.GONE
            }
        } else {
            if (unstoredPaymentList.isNotEmpty()) {
                availablePaymentsSubtitle.visibility = View.VISIBLE
                availablePaymentListAdapter?.submitList(unstoredPaymentList)
            } else {
                availablePaymentsSubtitle.visibility = View.GONE
            }
        }
    }

    private fun updatePaymentListInCartContext(responseList: List<Payment>) {
        val cart = cartContextStorage.cartContext

        // The cart's method list is replaced only when the cart already holds payment methods.
        if (cart.hasPaymentMethods()) {
            cart.setPaymentMethods(responseList)
        }
    }

    override fun onRefresh() {
        // Pull-to-refresh reloads through the view model, and the loading flow drives the spinner.
        viewModel.loadPaymentList()
    }

    /**
     * The confirmation dialog appears only when the response names the method; the list is
     * refreshed either way.
     */
    internal fun onDefaultPaymentSet(response: PaymentMethodSetDefaultResponse) {
        val paymentMethod = response.paymentMethod
        if (paymentMethod != null) {
            val text = getString(R.string.eos_ms_info_payment_method_set_default, paymentMethod.name)
            CustomInfoDialog.build(mActivity, text)
                    .setTitle(R.string.eos_ms_menu_set_default)
                    .show()
        }
        val responseList = response.paymentList
        onPaymentListChanged(responseList)
    }

    internal fun onPaymentAdded(requestBody: PaymentMethodAddRequestBody, paymentAddResponse: PaymentMethodAddResponse) {
        // Browser data means the add needs an external step. Otherwise the response list is
        // scanned, countStored counts the stored methods and newPayment ends up as the last stored
        // one.
        if (paymentAddResponse.hasBrowserData()) {
            val browserData = paymentAddResponse.browserData
            handleBrowserData(browserData!!, requestBody)
        } else {
            var newPayment: Payment? = null
            var countStored = 0
            for (paymentMethod in paymentAddResponse.paymentList) {
                if (paymentMethod.isStored) {
                    countStored++
                    newPayment = paymentMethod
                }
            }
            val responseList = paymentAddResponse.paymentList

            onPaymentListChanged(responseList)

            // If there is exactly one stored payment method, continue directly with it.
            if (countStored == 1) {
                // Exactly one stored method after an add, for example the user's first one,
                // continues straight away. A purchase uses the response's paymentMethod for the
                // cart and summary, and a XiXo selection finishes with the stored method. A plain
                // standalone call stays on the list.
                if (!viewModel.isCalledStandalone.value) {
                    cartContextStorage.cartContext.payment = paymentAddResponse.paymentMethod
                    showSummaryFragment(paymentAddResponse.paymentMethod)
                } else if (isXixoSelection) {
                    finishWithSelectedBillingPayment(newPayment!!)
                }
            }
        }
    }

    private fun handleBrowserData(browserData: BrowserData, requestBody: PaymentMethodAddRequestBody) {
        val extras = Bundle()
        extras.putParcelable(EXTRA_PAYMENT_ADD_BODY, requestBody)

        // Type "browser" opens an external custom tab. The done URI is registered with the
        // activity under REQUEST_BROWSER_PAYMENT_ADD only if the request body carries one, and a
        // PayPal token initialises MagnesAccessor before the tab opens.
        if ("browser" == browserData.type) {
            if (browserData.paypalToken != null) {
                MagnesAccessor.getInstance().init(requireContext(), browserData.paypalToken)
            }
            val doneUri = requestBody.paymentDoneUri
            if (doneUri != null) {
                mActivity.putBrowserData(doneUri, this, REQUEST_BROWSER_PAYMENT_ADD, extras)
            }
            CustomtabsAccessor.getInstance().startBrowser(requireActivity(), Uri.parse(browserData.redirectUrl))
        } else {
            // Any other type runs inside the app in a BrowserInteractionFragment, whose redirect
            // URL the activity builds; the request body travels in the extras so it can come back
            // with the result.
            val doneUri = mActivity.generateRedirectUrl(browserData, this, REQUEST_BROWSER_PAYMENT_ADD, requestBody)
            val headline = getString(R.string.eos_ms_headline_payment_list)
            val fragment: BaseFragment = BrowserInteractionFragment(doneUri.toString(), browserData.doneUrl, browserData.cancelUrl, headline, true)
            fragment.initArguments().putParcelable(BaseFragment.EXTRA_EXTRAS, extras)
            fragment.setTargetFragment(this, REQUEST_BROWSER_PAYMENT_ADD)
            mActivity.eosFragmentManager.performFragmentTransaction(fragment, "BrowserInteractionFragment")
        }
    }

    private fun finishWithSelectedBillingPayment(payment: Payment) {
        // The caller gets RESULT_OK with the payment id under a fixed key, and then the whole
        // activity closes.
        requireActivity().setResult(
                Activity.RESULT_OK,
                Intent().putExtra("de.rendavia.mobility.billing.PAYMENT_METHOD_ID", payment.id)
        )
        requireActivity().finish()
    }

    companion object {
        const val TAG: String = "PaymentListFragment"
        private val ARG_STANDALONE = PaymentListFragment::class.java.name + ".STANDALONE"
        const val ARG_XIXO_SELECTION = "de.rendavia.mticket.buyticket.payment.XIXO_SELECTION"
        private val EXTRA_PAYMENT_ADD_BODY = PaymentListFragment::class.java.name + ".PAYMENT_ADD_BODY"

        /**
         * Request codes for child fragments count up from 31; REQUEST_PAYPARAMETER is 31 + 0 = 31,
         * one above the browser code 30, so the two never collide.
         */
        const val REQUEST_FIRST_SUB = 31
        private const val REQUEST_BROWSER_PAYMENT_ADD = 30
        private const val REQUEST_PAYPARAMETER = REQUEST_FIRST_SUB + 0

        /**
         * An empty list allows every payment. Otherwise the type must match exactly, so ["visa"]
         * accepts type "visa" and rejects "mastercard".
         */
        fun allowedByFilter(payment: Payment, allowedTypes: List<String>): Boolean {
            if (allowedTypes.isEmpty()) {
                return true
            }

            return allowedTypes.contains(payment.type)
        }
    }
}
