package de.rendavia.mticket.view.viewtypes

import android.view.View
import com.google.gson.JsonObject
import de.rendavia.mticket.common.FormatUtils
import de.rendavia.mticket.model.product.BaseLayoutField
import de.rendavia.mticket.view.LayoutFieldManager
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder

/**
 * An entry of the cart in the summary (a product or a voucher). It shows what is in the cart and
 * sends nothing itself: the cart goes with the buy request.
 */
abstract class ViewTypeSummaryItem(view: LayoutFieldManager) : ViewType(view), View.OnLongClickListener {

    init {
        viewHolder?.view?.setOnLongClickListener(this)
    }

    override fun onLongClick(v: View): Boolean = false

    override fun onViewClick(viewHolder: EosUiViewHolder) {
        // the entry itself has no action
    }

    override fun putJsonValue(json: JsonObject, validate: Boolean, onlyFavouriteEntries: Boolean) {
        // the cart is sent as a whole, not through its summary entries
    }

    override fun saveToFavorites(): Boolean = false

    /**
     * The price of the entry from the field's content ("price" and "currency"), formatted; null
     * when the content has no price.
     */
    protected fun getFieldContentPrice(field: BaseLayoutField): String? {
        val price = field.contentJson.get("price")?.takeUnless { it.isJsonNull } ?: return null
        val currency = field.contentJson.get("currency")?.takeUnless { it.isJsonNull }?.asString
        return FormatUtils.formatPrice(price.asBigDecimal, currency)
    }
}
