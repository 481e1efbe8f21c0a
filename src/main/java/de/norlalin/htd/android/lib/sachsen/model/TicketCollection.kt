package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.math.BigDecimal

/**
 * Represents a collection of tickets which consitute the order
 */
data class TicketCollection(
    /**
     * Tickets which are in shopping cart
     */
    @SerializedName("tickets") val tickets: List<Ticket>,

    /**
     * Index used to build basket
     */
    @SerializedName("index") val index: Int,

    /**
     * Value containing the current caption for
     * the TicketQuantity and the totalPrice for display.
     * Is to be disregarded.
     */
    @SerializedName("value") val value: List<String>?
) : Serializable {

    /**
     * Calculates the total price of all tickets
     */
    fun getTotalPrice(): BigDecimal {
        // Starting from zero makes an empty ticket list total 0 at scale 0. BigDecimal sums stay
        // exact, and the scale follows the widest operand: 2.50 plus 1.2 gives 3.70.
        var amount = BigDecimal(0)
        if (tickets.isNotEmpty()) {
            tickets.forEach {
                amount = amount.add(it.decimalPrice())
            }
        }
        return amount
    }
}
