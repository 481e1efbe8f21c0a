package de.rendavia.mticket.model.payment;

import android.os.Parcelable;

import java.util.List;

/**
 * A server response that carries the customer's updated list of payment methods.
 */
public interface PaymentListContainer extends Parcelable {

    boolean hasPaymentList();

    List<Payment> getPaymentList();
}
