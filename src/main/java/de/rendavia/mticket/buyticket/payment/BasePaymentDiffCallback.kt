package de.rendavia.mticket.buyticket.payment

import androidx.recyclerview.widget.DiffUtil
import de.rendavia.mticket.model.payment.Payment

/**
 * Payments are the same item when their ids match, and unchanged when what a row shows of them
 * matches too (Payment has no equals of its own).
 */
class BasePaymentDiffCallback : DiffUtil.ItemCallback<Payment>() {
    override fun areItemsTheSame(oldItem: Payment, newItem: Payment) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Payment, newItem: Payment) =
        oldItem.name == newItem.name && oldItem.hintText == newItem.hintText &&
            oldItem.fee?.hintText == newItem.fee?.hintText &&
            oldItem.logoUrl == newItem.logoUrl && oldItem.logoResourceIdentifier == newItem.logoResourceIdentifier &&
            oldItem.isCustomerDefault == newItem.isCustomerDefault && oldItem.isDefaultSettable == newItem.isDefaultSettable
}
