package de.rendavia.mticket.fragment.credit

import androidx.recyclerview.widget.DiffUtil

/**
 * Credits are the same item when their product identifiers and names match.
 */
class BaseCreditDiffCallback : DiffUtil.ItemCallback<CreditListElement>() {
    override fun areItemsTheSame(oldItem: CreditListElement, newItem: CreditListElement) =
        oldItem.creditInfo.productIdentifier == newItem.creditInfo.productIdentifier && oldItem.creditInfo.name == newItem.creditInfo.name

    override fun areContentsTheSame(oldItem: CreditListElement, newItem: CreditListElement) = oldItem == newItem
}
