package de.rendavia.mticket.fragment.ticketlist

import de.rendavia.mticket.buyticket.product.ExternalProductFragment
import de.rendavia.mticket.buyticket.product.ProductFragment
import de.rendavia.mticket.fragment.receipt.ReceiptFragment

/**
 * Opens the screens a ticket row leads to: its receipt, or its product to buy it again.
 */
interface TicketViewHolderCallback {
    fun showReceiptFragment(fragment: ReceiptFragment)

    fun showProductFragment(fragment: ProductFragment)

    fun showExternalProductFragment(fragment: ExternalProductFragment)
}
