package de.rendavia.mticket.fragment.login

import android.os.Parcel
import android.os.Parcelable

import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.payment.Payment

/**
 * Data holder for purchase confirmation
 *
 * @property cartPriceResponse Information about price in cart
 * @property payment Currently selected payment
 * @property hasOnlyCredits State marking that only credits are used for the payment
 */
data class PurchaseConfirmationData(
        val cartPriceResponse: CartPriceResponse,
        val payment: Payment,
        val hasOnlyCredits: Boolean
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<PurchaseConfirmationData> {
        /**
         * Reads fields in the same order writeToParcel writes them. A null cart price fails here
         * with an exception.
         */
        override fun createFromParcel(parcel: Parcel) = PurchaseConfirmationData(
                parcel.readParcelable<CartPriceResponse>(PurchaseConfirmationData::class.java.classLoader)!!,
                Payment.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0
        )

        override fun newArray(size: Int, ): Array<PurchaseConfirmationData?> {
            return arrayOfNulls(size)
        }
    }


    override fun describeContents() = 0


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(cartPriceResponse, flags)
        // Payment is written without a class header, so it is read back directly through
        // Payment.CREATOR.
        payment.writeToParcel(parcel, flags)
        // Stored as 1 or 0 and read back as a nonzero test.
        parcel.writeInt(if (hasOnlyCredits) 1 else 0)
    }
}
