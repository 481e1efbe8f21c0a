package de.rendavia.mticket.buyticket.product

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.viewModels
import de.rendavia.mticket.BaseCartFragment
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.ticket.action.TicketActionExternal
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rentero.mobile.android.R
import javax.inject.Inject

/**
 * Loads a product that an external reference (a relation, a favourite or a personal top seller of
 * an external product) points to. As screen it then shows the product screen for it; as child of
 * the product screen ([forParentCallback]) it hands the product to its parent.
 */
class ExternalProductFragment : BaseCartFragment() {

    /**
     * The product screen that started the lookup as its child.
     */
    interface ResultCallback {
        fun onExternalProductLoaded(origin: String?, product: BaseProduct)

        fun onExternalProductError(origin: String?)
    }

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory

    @Inject
    lateinit var favoriteManagerFactory: FavoriteManager.Factory

    internal val viewModel: ExternalProductViewModel by viewModels { viewModelFactoryProvider }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    /**
     * The product of a personal top seller of an external product.
     */
    fun setTicketAction(ticketAction: TicketActionExternal) {
        initArguments().putParcelable(ARG_TICKET_ACTION, ticketAction)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val identifier = getProductIdentifier()
        if (identifier == null) {
            onError()
            return
        }
        viewModel.loadProductByProductIdentifier(identifier) { product ->
            if (product == null) onError() else onLoaded(product)
        }
    }

    private fun getProductIdentifier(): ProductIdentifier? {
        val args = arguments ?: return null
        args.getString(ARG_PRODUCT_IDENTIFIER)?.let {
            return GsonUtils.getGson().fromJson(it, ProductIdentifier::class.java)
        }
        @Suppress("DEPRECATION")
        val ticketAction = args.getParcelable<TicketActionExternal>(ARG_TICKET_ACTION)
        return ticketAction?.cartProduct?.productIdentifier
    }

    private val origin: String?
        get() = arguments?.getString(ARG_ORIGIN)

    private fun onLoaded(product: BaseProduct) {
        val parent = parentFragment
        if (arguments?.getBoolean(ARG_FOR_PARENT) == true && parent is ResultCallback) {
            parent.onExternalProductLoaded(origin, product)
            parentFragmentManager.beginTransaction().remove(this).commit()
            return
        }
        val args = Bundle(arguments ?: Bundle())
        args.putParcelable(EXTERNAL_BASE_PRODUCT, product)
        val productFragment = ProductFragment()
        productFragment.arguments = args
        // The product screen takes this screen's place, so back leads to the screen before.
        eosFragmentManager.popBackStack()
        eosFragmentManager.performFragmentTransaction(productFragment, "ProductFragment")
    }

    private fun onError() {
        val parent = parentFragment
        if (arguments?.getBoolean(ARG_FOR_PARENT) == true && parent is ResultCallback) {
            parent.onExternalProductError(origin)
            parentFragmentManager.beginTransaction().remove(this).commit()
            return
        }
        CustomErrorDialog.build(requireContext(), R.string.eos_ms_rentero_product_not_found)
            .setOnDismissListener { popBackStackOrFinishActivity() }
            .show()
    }

    companion object {
        const val ARG_EXTERNAL_IDENTIFIER = "external_identifier"
        const val ARG_FAVORITE = "favorite"
        private const val ARG_TICKET_ACTION = "ticket_action_external"
        private const val ARG_PRODUCT_IDENTIFIER = "product_identifier"
        private const val ARG_ORIGIN = "origin"
        private const val ARG_FOR_PARENT = "for_parent"
        private const val EXTERNAL_BASE_PRODUCT = "EXTERNAL_BASE_PRODUCT"

        /**
         * A lookup without a view of its own whose result goes to the parent fragment, which must
         * implement [ResultCallback].
         */
        @JvmStatic
        fun forParentCallback(args: Bundle): ExternalProductFragment =
            ExternalProductFragment().apply {
                arguments = Bundle(args).apply { putBoolean(ARG_FOR_PARENT, true) }
            }
    }
}
