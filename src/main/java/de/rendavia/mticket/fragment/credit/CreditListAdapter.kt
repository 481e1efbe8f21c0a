/*
 * Shows credits as rows of a RecyclerView, with ListAdapter diffing each submitted list through
 * BaseCreditDiffCallback. The factory in the view holder builds each row with a border, a ticket
 * icon and list margins. bind fills in the headline, label and subtitle. A credit with a product
 * identifier forwards row clicks to the CreditListItemCallback; any other credit gets a row that
 * cannot be clicked.
 */
package de.rendavia.mticket.fragment.credit

import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import de.rentero.mobile.android.R

import eos.uptrade.ui_components.EosUiListItem

class CreditListAdapter(private val onClick: CreditListItemCallback) :
    ListAdapter<CreditListElement, RecyclerView.ViewHolder>(BaseCreditDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The lambda passes the clicked element on to the interface callback.
        return CreditListItemViewHolder.from(parent) { onClick.onClick(it) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only this holder type.
        val itemHolder = holder as CreditListItemViewHolder
        val item = getItem(position)
        itemHolder.bind(item)
    }

    private class CreditListItemViewHolder(private val view: EosUiListItem, private val onClick: (creditListElement: CreditListElement) -> Unit) :
        RecyclerView.ViewHolder(view) {
        fun bind(item: CreditListElement) {
            view.headlineText = item.creditInfo.name
            view.label = item.creditInfo.creditText

            var usageHint: CharSequence = item.creditInfo.description

            if (item.creditInfo.productIdentifier != null) {
                // Example: a base product that is present but not in the category tree and is
                // purchasable via timetable shows the timetable hint. A missing base product shows
                // the general hint.
                if (item.baseProduct == null || !item.existsInCategoryTree) {
                    usageHint = if (item.baseProduct != null && item.baseProduct.isPurchasableViaTimetable) {
                        view.context.getText(R.string.eos_ms_rentero_credit_notpurchasable_timetable_hint)
                    } else {
                        view.context.getText(R.string.eos_ms_rentero_credit_notpurchasable_hint)
                    }
                }

                // The row stays clickable even when the hint says the credit is not purchasable.
                // Setting a listener also makes the view clickable again after a recycled row was
                // turned off.
                view.setOnClickListener { onClick(item) }
            } else {
                // Rows are recycled, so a listener left from an earlier binding is removed here.
                view.setOnClickListener(null)
                view.isClickable = false
            }

            view.subtitleText = usageHint
        }

        companion object {
            fun from(parent: ViewGroup, onClick: (creditListElement: CreditListElement) -> Unit): CreditListItemViewHolder {
                val item = EosUiListItem(parent.context, null, R.attr.eosUiListItemIconLabelStyle)
                item.hasBorder = true
                item.leftIconView?.setIconDrawableRes(R.drawable.eos_ui_ic_ticket)

                val params = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // getDimension returns pixels as a float, and toInt drops the fraction.
                val lateralMargin = parent.context.resources.getDimension(R.dimen.eos_ms_eos_default_list_item_margin_horizontal).toInt()
                val verticalMargin = parent.context.resources.getDimension(R.dimen.eos_ms_eos_default_list_item_margin_vertical).toInt()
                // There is no top margin, so only the bottom margin separates the rows.
                params.setMargins(
                    lateralMargin, 0,
                    lateralMargin, verticalMargin
                )

                item.layoutParams = params

                return CreditListItemViewHolder(item, onClick)
            }
        }
    }
}
