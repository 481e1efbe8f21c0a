/*
 * Holds the result of setting a default payment method: the method concerned and the updated list
 * of methods. fromPaymentSetDefaultResponseDto builds it from the service DTO by converting each
 * PaymentDto with Payment.fromDto. The Parcel constructor and writeToParcel move the same two
 * fields in the same order.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.payment.dto.PaymentDto;
import de.rendavia.mobileservice.payment.dto.PaymentSetDefaultResponseDto;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodSetDefaultResponse implements PaymentListContainer {
    private Payment method;

    private List<Payment> methods;

    /**
     * Stores the given list as it is, without copying, so later changes to that list show through
     * getPaymentList.
     */
    public PaymentMethodSetDefaultResponse(Payment paymentMethod, List<Payment> methods) {
        this.method = paymentMethod;
        this.methods = methods;
    }

    public PaymentMethodSetDefaultResponse(Parcel in) {
        method = in.readParcelable(Payment.class.getClassLoader());

        // After unparcelling, methods is always a new list, possibly empty.
        methods = new ArrayList<>();
        in.readList(methods, Payment.class.getClassLoader());
    }

    public Payment getPaymentMethod()
    {
        return method;
    }

    public void setPaymentMethod(Payment paymentMethod) {
        this.method = paymentMethod;
    }

    @Override
    public boolean hasPaymentList() {
        // A null list and an empty list both report false.
        return methods != null && methods.size() > 0;
    }

    @Override
    public List<Payment> getPaymentList() {
        return methods;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(method, flags);
        dest.writeList(methods);
    }

    public static final Parcelable.Creator<PaymentMethodSetDefaultResponse> CREATOR = new Parcelable.Creator<PaymentMethodSetDefaultResponse>() {
        @Override
        public PaymentMethodSetDefaultResponse createFromParcel(Parcel in) {
            return new PaymentMethodSetDefaultResponse(in);
        }

        @Override
        public PaymentMethodSetDefaultResponse[] newArray(int size) {
            return new PaymentMethodSetDefaultResponse[size];
        }
    };

    public static PaymentMethodSetDefaultResponse fromPaymentSetDefaultResponseDto(PaymentSetDefaultResponseDto dto) {
        // A null method or null method list in the DTO stays null here instead of becoming an
        // empty value.
        return new PaymentMethodSetDefaultResponse(
                dto.getMethod() == null ? null : Payment.fromDto(dto.getMethod()),
                dto.getMethods() != null ? mapMethods(dto.getMethods()) : null
        );
    }

    private static List<Payment> mapMethods(List<PaymentDto> methods) {
        // Presized to the source count. The caller guarantees a non-null list, and each element is
        // converted in source order.
        List<Payment> targetList = new ArrayList<>(methods.size());
        for(PaymentDto dto : methods) {
            targetList.add(Payment.fromDto(dto));
        }
        return targetList;
    }
}
