/*
 * Lets the user enter or scan a voucher code, prices it against the current cart, and then opens a
 * product screen or the cart summary depending on what the voucher unlocks. When the backend
 * supports QR scanning, the camera icon runs a permission check and then starts
 * BarcodeScannerFragment. Its result is written to shared prefs in onActivityResult, read back and
 * applied in onStart, and deleted in onStop. The continue button stores the code in mVoucherCode
 * and asks the view model for a cart price. The response then comes back through
 * handleCartPriceResponse, which matches vouchers against that stored code and passes control to
 * checkAndRedeemVoucher and the view model's product filter.
 */
package de.rendavia.mticket.buyticket.productvoucher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.rendavia.mticket.BaseCartFragment
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.barcodescanner.BarcodeScannerFragment
import de.rendavia.mticket.buyticket.product.ProductFragment
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.UriHelper
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.helper.EosViewUtils
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.cartprice.Voucher
import de.rendavia.mticket.model.cartprice.VoucherProduct
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.request.HttpResponseStatus
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.tracking.Tracking
import de.rendavia.ticketkauf.helper.EosInterfaces
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiButton
import eos.uptrade.ui_components.EosUiSearchField
import eos.uptrade.ui_components.EosUiText
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The fragment is its own click listener for the continue button, and as an error listener it
 * forwards HTTP error statuses to the base class error handling.
 */
class ProductVoucherFragment : BaseCartFragment(), View.OnClickListener, EosInterfaces.OnErrorOccurredListener {
    private lateinit var rootView: View
    private lateinit var voucherInput: EosUiSearchField
    internal lateinit var continueButton: EosUiButton
    /**
     * This is set by handleVoucherUri or executeCartPriceRequest and read by
     * handleCartPriceResponse, so one of them must run before a response is handled, because
     * reading an unassigned lateinit throws.
     */
    private lateinit var mVoucherCode: String

    /**
     * The delegate creates the view model lazily on first access, using a factory that receives
     * this fragment and its arguments.
     */
    private val viewModel: ProductVoucherViewModel by viewModels {
        viewModelFactoryProvider.create(this, arguments)
    }

    @Inject
    lateinit var sharedPrefsWrapper: SharedPrefsWrapper

    @Inject
    lateinit var mobileShopSession: MobileShopSession

    /**
     * Injection runs before super.onAttach, so the injected fields are already set when
     * BaseCartFragment's own attach logic runs.
     */
    override fun onAttach(context: Context) {
        val mainComponent = MainComponentLocator.getMainComponent(context)
        mainComponent.inject(this)
        super.onAttach(context)
    }

    /**
     * Tells BaseCartFragment that this screen does not require authentication.
     */
    override fun isAuthenticationRequired(): Boolean {
        return false
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        // The block restarts each time the fragment reaches STARTED and is cancelled when it drops
        // below, so onCreateCollector only runs while the fragment is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.onCreateCollector(this@ProductVoucherFragment)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstance)
        this.rootView = inflater.inflate(R.layout.eos_ms_fragment_product_voucher, container, false)

        val description = this.rootView.findViewById<EosUiText>(R.id.description)
        this.voucherInput = this.rootView.findViewById(R.id.rentero_product_voucher_input)
        this.continueButton = this.rootView.findViewById(R.id.continue_button)

        // The backend feature flag decides both the description text and whether the end icon is a
        // camera that launches scanning.
        if (BackendManager
                .getActiveBackend()
                .hasFeatureProductVoucherQRCodeScan()
        ) {
            description.setText(R.string.eos_ms_text_product_voucher_with_qr)

            this.voucherInput.iconSearch =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.eos_ui_ic_camera,
                    requireContext().theme,
                )
            voucherInput.setEndIconOnClickListener {
                checkCameraPermissionBeforeBarcodeScan()
            }
        } else {
            // In this branch an empty drawable replaces the icon and no end-icon listener is set,
            // so the icon has no action from this code.
            this.voucherInput.iconSearch =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.eos_ms_empty,
                    requireContext().theme,
                )
            description.setText(R.string.eos_ms_text_product_voucher_without_qr)
        }

        this.continueButton.setOnClickListener(this)

        setMenuItems()

        return this.rootView
    }

    override fun setupNavigation() {
        getNavigationController().hide()
        getNavigationController().setHeadline(R.string.eos_ms_headline_product_voucher)
    }

    /**
     * here we check if a voucher link / code is saved in the shared preferences.
     * If so than we can use it.
     */
    override fun onStart() {
        super.onStart()
        // The scanned value reaches the input only here, not in onActivityResult, so it is applied
        // once the fragment is started again.
        val stringPreference: String? = sharedPrefsWrapper.getStringPreference(MobileShopPrefKey.VOUCHER_LINK_URI, null)
        if (stringPreference != null) {
            val uri: Uri = Uri.parse(stringPreference)
            handleVoucherUri(uri)
        }
    }

    /**
     * before leaving this fragment remove the saved voucher link from the shared prefs
     */
    override fun onStop() {
        // Together with onStart, this means a stored link is applied during a single started
        // period and is not picked up again on a later start.
        sharedPrefsWrapper.removePreference(MobileShopPrefKey.VOUCHER_LINK_URI)
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only a RESULT_OK result with non-null data is stored, and any other request code
            // goes to the base implementation.
            REQUEST_BARCODE_SCANNER ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // we got a voucher link / code now we save it to the shared prefs
                    val uri: Uri =
                        Uri.parse(data.getStringExtra(BarcodeScannerFragment.KEY_SCAN_RESULT))

                    sharedPrefsWrapper.putStringPreference(
                        MobileShopPrefKey.VOUCHER_LINK_URI,
                        uri.toString(),
                    )
                }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * If the URI host matches the active backend host, the extracted code fills the input field;
     * otherwise an error dialog is shown and the input is left unchanged. No price request is sent
     * from here, and pressing continue overwrites mVoucherCode with the trimmed input text.
     */
    private fun handleVoucherUri(uri: Uri) {
        if (UriHelper.isBackendMatchingUriHost(uri, BackendManager.getActiveBackend().host)) {
            mVoucherCode = UriHelper.getVoucherCodeID(uri)
            voucherInput.text = mVoucherCode
        } else {
            val message =
                getString(R.string.eos_ms_rentero_barcode_contains_no_voucher)
            CustomErrorDialog.build(requireContext(), message).show()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.continue_button -> {
                // The predicate strips every leading and trailing character whose code is at or
                // below a space, which includes control characters, so "\tAB12 \n" becomes "AB12".
                executeCartPriceRequest(voucherInput.text.toString().trim { it <= ' ' })
            }
        }
    }

    /**
     * The provider clears the activity menu while the view is RESUMED and is bound to
     * viewLifecycleOwner so it is removed with the view; returning false leaves menu item
     * selections unconsumed.
     */
    private fun setMenuItems() {
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menu.clear()
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    return false
                }
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED,
        )
    }

    /**
     * Setting the target fragment with REQUEST_BARCODE_SCANNER is what sends the scanner's result
     * back into onActivityResult under that code.
     */
    private fun startBarcodeScannerFragment() {
        LogCat.v(TAG, "startBarcodeScannerFragment requestCode= $REQUEST_BARCODE_SCANNER")
        val barcodeScannerFragment = BarcodeScannerFragment()
        barcodeScannerFragment.setTargetFragment(this, REQUEST_BARCODE_SCANNER)
        startFragment(barcodeScannerFragment, "BarcodeScannerFragment")
    }

    /**
     * A permission request is made when there is no context or the camera is not granted, and the
     * answer arrives in onRequestPermissionsResult.
     */
    private fun checkCameraPermissionBeforeBarcodeScan() {
        // if camera permission was not granted, request permission from user
        if (context != null && ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startBarcodeScannerFragment()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQ_CODE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        if (requestCode == CAMERA_PERMISSION_REQ_CODE) {
            // Only the first result is checked because only CAMERA was requested, and a denial
            // does nothing further.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted - show barcode scanner

                startBarcodeScannerFragment()
            }
        }
    }

    private fun executeCartPriceRequest(voucherCode: String) {
        // The code is stored so handleCartPriceResponse can find the matching voucher in the
        // response.
        mVoucherCode = voucherCode

        viewModel.getCartPrice(mVoucherCode)
    }

    /**
     * A null summary counts as no errors. Without errors, the voucher whose code equals
     * mVoucherCode exactly is redeemed, and if none matches a generic error is shown at the input.
     * With errors, exactly one error shows its own message, while two or more, for example three,
     * show the generic message instead.
     */
    internal fun handleCartPriceResponse(cartResponse: CartPriceResponse) {
        val summary = cartResponse.cart.summary
        val errors = summary?.errors ?: emptyList()
        if (errors.isEmpty()) {
            val voucherList: List<Voucher> = cartResponse.cart.vouchers

            val mVoucher: Voucher? =
                voucherList.firstNotNullOfOrNull { it.takeIf { voucher -> voucher.code == mVoucherCode } }

            if (mVoucher != null) {
                checkAndRedeemVoucher(mVoucher)
            } else {
                showErrorAtInput(
                    resources.getString(R.string.eos_ms_text_product_voucher_dialog_error_message),
                )
            }
        } else {
            LogCat.e(TAG, "handleCartPriceResponse cartResponse.getCart().getSummary().getErrors() != null")
            val errorString = if (errors.size == 1) {
                errors[0].errorMessage
            } else {
                getString(R.string.eos_ms_text_product_voucher_dialog_error_message)
            }
            showErrorAtInput(errorString)
        }
    }

    private fun checkAndRedeemVoucher(voucher: Voucher) {
        val products: List<VoucherProduct> = voucher.products
        if (products.isEmpty()) {
            // The cart context is persisted before the dialog, and confirming it pops this screen
            // or finishes the activity.
            viewModel.persistCartContext()

            CustomInfoDialog.build(
                requireContext(),
                R.string.eos_ms_text_no_product_voucher_dialog_title,
                R.string.eos_ms_text_no_product_voucher_dialog_message,
            )
                .setPositiveButton(
                    "OK",
                ) { _, _ ->
                    voucherInput.requestFocus()
                    popBackStackOrFinishActivity()
                }
                .show()
        } else {
            viewModel.filterAvailableProducts(
                products,
                object : ProductVoucherViewModel.VoucherProductsFilteredCallback {
                    override fun onVoucherFiltered(data: Pair<List<VoucherProduct>, List<String>>) {
                        // The chooser below lists availableProdNames and maps the tapped index
                        // into filteredProducts, so the two lists have to line up by position.
                        val (filteredProducts, availableProdNames) = data

                        // After this error the size checks below both fail, so nothing else
                        // happens for an empty list.
                        if (filteredProducts.isEmpty()) {
                            val errorMessage =
                                getString(R.string.eos_ms_text_product_voucher_product_not_found_error_message)
                            showErrorAtInput(errorMessage)
                        }

                        // With exactly one product, the cart summary opens if that product is
                        // already in the cart, and otherwise its product screen opens.
                        if (filteredProducts.size == 1) {
                            val p = filteredProducts[0]
                            val alreadyAdded: Boolean = isProductAlreadyInCart(p)
                            if (alreadyAdded) {
                                jumpToSummaryFragment()
                            } else {
                                val productIdentifier: ProductIdentifier = p.productIdentifier
                                jumpToProductFragment(productIdentifier)
                            }
                        } else if (filteredProducts.size > 1) {
                            // Check if at least one of the products is in cart
                            // if yes > shortcut to cart
                            for (vp: VoucherProduct in products) {
                                val alreadyAddedB: Boolean = isProductAlreadyInCart(vp)
                                if (alreadyAddedB) {
                                    jumpToSummaryFragment()
                                    return
                                }
                            }
                            // The single-choice dialog preselects index 0, and tapping an entry
                            // opens that product right away and closes the dialog.
                            val arrayAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
                                requireContext(),
                                android.R.layout.simple_list_item_1,
                                availableProdNames,
                            )
                            val builder: MaterialAlertDialogBuilder =
                                MaterialAlertDialogBuilder(requireContext())
                                    .setTitle(R.string.eos_ms_text_product_voucher_dialog_choose_product_title)

                            builder.setSingleChoiceItems(
                                arrayAdapter,
                                0,
                            ) { dialog, which ->
                                val vp: VoucherProduct = filteredProducts[which]
                                val productIdentifier: ProductIdentifier = vp.productIdentifier
                                jumpToProductFragment(productIdentifier)
                                dialog.dismiss()
                                voucherInput.requestFocus()
                            }

                            builder.show()
                        }
                    }
                },
            )
        }
    }

    private fun isProductAlreadyInCart(vp: VoucherProduct): Boolean {
        // This is a linear scan that compares product identifiers with equals against the products
        // in the cart price request body.
        for (p in cartContextProvider.cartContext.cartPriceRequestBody.cart.products) {
            if (p.productIdentifier.equals(vp.productIdentifier)) {
                return true
            }
        }
        return false
    }

    private fun jumpToProductFragment(productIdentifier: ProductIdentifier) {
        // The cart context is persisted before leaving, and the new ProductFragment gets an
        // "origin" argument of "direct".
        viewModel.persistCartContext()

        // fragment jump
        val productFragment = ProductFragment(productIdentifier, null)
        productFragment
            .initArguments().apply {
                putString(
                    "origin",
                    "direct",
                )
            }

        // The eos fragment manager pops its back stack and then performs a transaction to the
        // product fragment, with true as the second argument.
        mActivity.eosFragmentManager.popBackStack()
        mActivity.eosFragmentManager.performFragmentTransaction(
            productFragment,
            true,
            "ProductFragment",
        )
    }

    private fun jumpToSummaryFragment() {
        // The cart context is persisted before the base class shows the summary.
        viewModel.persistCartContext()
        showSummaryFragment()
    }

    @Suppress("SameParameterValue")
    private fun showErrorAtInput(message: String) {
        // The message is shown on the input field and also tracked as an error event under the
        // "global" category.
        voucherInput.setError(message)
        Tracking.getTracker().trackErrorEvent("global", message)
    }

    override fun onDestroyView() {
        // The keyboard is hidden while the activity is still reachable, before the base class
        // tears down the view.
        EosViewUtils.hideKeyboard(activity)
        super.onDestroyView()
    }

    companion object {
        /**
         * The permission request code, 250, and the scanner request code, 30, are kept distinct so
         * their results can be told apart.
         */
        private const val CAMERA_PERMISSION_REQ_CODE: Int = 250
        const val TAG: String = "ProductVoucherFragment"

        private const val REQUEST_BARCODE_SCANNER: Int = 30
    }

    /**
     * The HTTP status is passed on unchanged to BaseCartFragment's onError.
     */
    override fun onErrorOccurred(status: HttpResponseStatus) {
        super.onError(status)
    }
}
