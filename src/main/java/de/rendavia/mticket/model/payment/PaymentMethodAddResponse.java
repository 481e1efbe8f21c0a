/*
 * Holds the result of adding a payment method: validation errors, browser data, the added method
 * and the list of methods. Instances come either from a service DTO through
 * fromPaymentAddResponseDto or from a parcel. The parcel constructor reads the fields in the same
 * order that writeToParcel writes them.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.rendavia.mobileservice.payment.dto.PaymentAddResponseDto;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.price.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodAddResponse implements PaymentListContainer {
    private List<ValidationError> errors;
    private BrowserData browser;
    private Payment method;

    private List<Payment> methods;

    PaymentMethodAddResponse() { }

    /**
     * A null error list and an empty one both count as no errors.
     */
    public boolean hasErrors() {
        return errors != null && errors.size() > 0;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }

    public boolean hasBrowserData() {
        return browser != null;
    }

    public BrowserData getBrowserData() {
        return browser;
    }

    public Payment getPaymentMethod() {
        return method;
    }

    public void setPaymentMethod(Payment method) {
        this.method = method;
    }

    @Override
    public boolean hasPaymentList() {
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
        // Each list is written with writeList and each single object with writeParcelable.
        // Changing either the order or the method breaks the parcel constructor.
        dest.writeList(errors);
        dest.writeParcelable(browser, flags);
        dest.writeParcelable(method, flags);
        dest.writeList(methods);
    }

    public PaymentMethodAddResponse(Parcel in) {
        // Both lists are read into new ArrayLists, so after unparcelling errors and methods are
        // never null.
        errors = new ArrayList<>();
        in.readList(errors, ValidationError.class.getClassLoader());
        this.browser = in.readParcelable(BrowserData.class.getClassLoader());
        this.method = in.readParcelable(Payment.class.getClassLoader());

        this.methods = new ArrayList<>();
        in.readList(this.methods, Payment.class.getClassLoader());
    }

    public static final Parcelable.Creator<PaymentMethodAddResponse> CREATOR = new Parcelable.Creator<PaymentMethodAddResponse>() {
        @Override
        public PaymentMethodAddResponse createFromParcel(Parcel in) {
            return new PaymentMethodAddResponse(in);
        }

        @Override
        public PaymentMethodAddResponse[] newArray(int size) {
            return new PaymentMethodAddResponse[size];
        }
    };

    /**
     * Converts by a round trip through JSON. The DTO is written with lower_case_with_underscores
     * naming, so a DTO field named paymentMethod would appear as payment_method, matching the
     * snake_case names this class uses. The text is then parsed with the shared Gson from
     * GsonUtils.
     */
    public static PaymentMethodAddResponse fromPaymentAddResponseDto(PaymentAddResponseDto dto) {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        return GsonUtils.getGson().fromJson(gson.toJson(dto), PaymentMethodAddResponse.class);
    }
}
