/*
 * Renders one voucher line of a cart summary as a bordered list item with a discount icon, and
 * lets the user remove the voucher by long-pressing it. Removal goes through a confirmation
 * dialog, then writes an edited copy of the shared cart context back to storage and asks the
 * layout manager to refresh. The voucher is identified by the model's name.
 */
package de.rendavia.mticket.view.viewtypes

import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.model.product.BaseLayoutField
import de.rendavia.mticket.view.LayoutFieldManager
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderListItem
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiListItem

class ViewTypeSummaryItemVoucher(view: LayoutFieldManager) : 
    ViewTypeSummaryItem(view) {

    /**
     * May be null; removeVoucher receives it unchanged.
     */
    private val code: String?
        get() = model.name

    override fun onCreateView(inflater: LayoutInflater, field: BaseLayoutField): EosUiViewHolder {
        val item = EosUiListItem(
            context,
            null,
            R.attr.eosUiListItemIconLabelStyle
        )
        val holder = EosUiViewHolderListItem(item)

        val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        item.hasBorder = true
        val value = TypedValue()
        // The horizontal margin comes from a theme attribute; getDimension converts it to pixels
        // using the system display metrics, and toInt drops any fraction.
        context.theme.resolveAttribute(R.attr.eosUiDimListItemMarginHorizontal, value, true)
        val dimension = value.getDimension(Resources.getSystem().displayMetrics).toInt()
        params.marginStart = dimension
        params.marginEnd = dimension
        item.layoutParams = params

        // If the item has no left icon view, no icon is set.
        item.leftIconView?.setIconDrawableRes(R.drawable.eos_ui_ic_discount)

        // The headline shows the field's name, not its label.
        item.headlineText = field.name

        return holder
    }

    override fun onLongClick(v: View): Boolean {
        // Returning true consumes the long press; when the row cannot be changed, false lets the
        // event pass on.
        if (isChangable) {
            removeVoucher()
            return true
        }
        return false
    }

    private fun removeVoucher() {
        CustomInfoDialog.build(
            context,
            R.string.eos_ms_dialog_cart_remove_voucher_title,
            R.string.eos_ms_dialog_cart_remove_voucher
        )
            .setPositiveButton(R.string.eos_ms_dialog_set) { _, _ ->
                val cartContextStorage = MainComponentLocator.getMainComponent(context).cartContextStorage
                // The same copy, edit and write-back sequence as product removal, followed by
                // onValueChanged so the layout reflects the edited cart.
                var cartContext = cartContextStorage.cartContext
                cartContext = cartContext.copy()
                cartContext.cartPriceRequestBody.cart.removeVoucher(this@ViewTypeSummaryItemVoucher.code)
                cartContextStorage.cartContext = cartContext
                layoutFieldManager.onValueChanged()
            }
            .setNegativeButton(R.string.eos_ms_dialog_cancel, null)
            .show()
    }

    override fun updateView(holder: EosUiViewHolder, value: String?, updateState: Int) {
        super.updateView(holder, value, updateState)
        // Runs after the base update so the row's enabled state follows mEnabled on each refresh.
        holder.view.isEnabled = mEnabled
    }

    companion object {
        private val TAG: String = ViewTypeSummaryItemVoucher::class.java.simpleName
    }
}
