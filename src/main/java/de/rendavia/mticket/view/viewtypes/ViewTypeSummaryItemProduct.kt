/*
 * Renders one product line of a cart summary and lets the user remove or reopen that product.
 * onCreateView builds the row and wires the delete button. deleteCartProduct asks for confirmation
 * before taking the product out of the shared cart context held by the main component. onViewClick
 * opens the product screen for editing. The product is found in the cart by the model's name, used
 * as its GUID, and a private coroutine scope carries the removal tracking call and is cancelled in
 * onDestroy.
 */
package de.rendavia.mticket.view.viewtypes

import android.view.LayoutInflater
import android.view.View
import de.rendavia.mticket.buyticket.product.ProductFragment
import de.rendavia.mticket.buyticket.product.ProductRepositoryWrapperImpl
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.model.product.BaseLayoutField
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.tracking.Tracking
import de.rendavia.mticket.tracking.TrackingProduct
import de.rendavia.mticket.view.LayoutFieldManager
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderListItemCartProduct
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiListItemCartProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ViewTypeSummaryItemProduct(view: LayoutFieldManager) : ViewTypeSummaryItem(view) {

    /**
     * SupervisorJob keeps one failed tracking coroutine from cancelling the whole scope; no
     * dispatcher is given, so launches run on Dispatchers.Default.
     */
    private val viewScope = CoroutineScope(SupervisorJob())

    /**
     * The cart is keyed by this value; a model without a name falls back to an empty string
     * instead of null.
     */
    private fun getGuid(): String {
        return model.name.orEmpty()
    }

    override fun onCreateView(inflater: LayoutInflater, field: BaseLayoutField): EosUiViewHolder {
        val listItem = EosUiListItemCartProduct(context)
        val deleteBtn = listItem.deleteProductButton
        // Deleting is offered only when the active backend supports a shopping cart and the row is
        // changeable; otherwise the button is set to GONE so it takes no space in the row.
        if (BackendManager.getActiveBackend().hasFeatureShoppingCart() && isChangable) {
            deleteBtn.setOnClickListener { deleteCartProduct() }
        } else {
            deleteBtn.visibility = View.GONE
        }
        val itemHolder = EosUiViewHolderListItemCartProduct(listItem, context)

        itemHolder.headlineText = field.label
        itemHolder.priceText = getFieldContentPrice(field)
        return itemHolder
    }

    private fun deleteCartProduct() {
        CustomInfoDialog.build(
            context,
            context.getString(R.string.eos_ms_dialog_cart_remove_product, model.label)
        )
            .setTitle(R.string.eos_ms_dialog_cart_remove_product_title)
            .setPositiveButton(R.string.eos_ms_dialog_set) { _, _ ->
                val cartContextStorage = MainComponentLocator.getMainComponent(context).cartContextStorage
                // If no product with this GUID is in the cart, the whole block is skipped: nothing
                // is tracked, removed or refreshed.
                cartContextStorage.cartContext.cartPriceRequestBody.cart.getProduct(getGuid())
                    ?.let {
                        //tracking
                        viewScope.launch {
                            val trackingProduct =
                                TrackingProduct.getTrackingProduct(it, ProductRepositoryWrapperImpl(context))
                            Tracking.getTracker().trackCartEvent(
                                context.getString(R.string.eos_ms_rentero_tracking_remove_product_from_cart),
                                trackingProduct
                            )
                        }
                        // The copy is edited and written back to the storage, and onValueChanged
                        // then lets the layout react to the updated cart.
                        var cartContext = cartContextStorage.cartContext
                        cartContext = cartContext.copy()
                        cartContext.cartPriceRequestBody.cart.removeProduct(getGuid())
                        cartContextStorage.cartContext = cartContext
                        //update activity view
                        layoutFieldManager.onValueChanged()
                    }
            }
            .setNegativeButton(R.string.eos_ms_dialog_cancel, null)
            .show()
    }

    override fun onViewClick(v: EosUiViewHolder) {
        val productIdentifier =
            ProductIdentifier.fromDto(model.content.identifier)
        // Products whose identifier type is external get no product screen, so clicks on them are
        // ignored.
        if (productIdentifier?.type == "external") {
            return
        }

        // With the feature off the click does nothing; otherwise the fragment receives both the
        // identifier and the GUID so it works on this particular cart entry.
        if (BackendManager.getActiveBackend().hasFeatureCanUpdateCartProducts()) {
            startFragment(
                ProductFragment(productIdentifier!!, getGuid()),
                "ProductFragment"
            )
        }
    }

    override fun updateView(holder: EosUiViewHolder, value: String?, updateState: Int) {
        super.updateView(holder, value, updateState)
        // Runs after the base update so the row's enabled state follows mEnabled on every refresh.
        holder.view.isEnabled = mEnabled
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any tracking coroutine still running once the view is destroyed.
        viewScope.cancel()
    }

    companion object {
        private const val TAG = "ViewTypeSummaryItemProd"
    }
}
