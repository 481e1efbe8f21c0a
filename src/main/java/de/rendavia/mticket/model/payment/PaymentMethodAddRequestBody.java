/*
 * Builds the request body for adding a payment method: an id, a map of payment method parameters
 * and an optional map of browser parameters. It can be passed between Android components as a
 * Parcelable. toPaymentAddRequestDto turns it into a PaymentAddRequestDto.
 */
package de.rendavia.mticket.model.payment;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.payment.dto.PaymentAddRequestDto;
import de.rendavia.mticket.model.EosRequestBody;

import java.util.HashMap;
import java.util.Map;

public class PaymentMethodAddRequestBody extends EosRequestBody implements Parcelable {
    public static final String TAG = "PaymentMethodAddRequestBody";
    private String id;
    private Map<String, String> payment_method;
    private Map<String, String> browser_parameters;

    public PaymentMethodAddRequestBody(String id, Map<String, String> payment_method) {
        // Leaves browser_parameters null.
        this(id, payment_method, null);
    }

    public PaymentMethodAddRequestBody(String id, Map<String, String> payment_method, Map<String, String> browser_parameters) {
        this.id = id;
        this.payment_method = payment_method;
        this.browser_parameters = browser_parameters;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Each map is filled into a new
     * HashMap, using this class's class loader for the values.
     */
    public PaymentMethodAddRequestBody(Parcel in) {
        id = in.readString();

        payment_method = new HashMap<>();
        in.readMap(payment_method, this.getClass().getClassLoader());

        browser_parameters = new HashMap<>();
        in.readMap(browser_parameters, this.getClass().getClassLoader());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getPaymentMethod() {
        return payment_method;
    }

    public void setPaymentMethod(Map<String, String> paymentMethod) {
        this.payment_method = paymentMethod;
    }

    /**
     * Looks up the done_url entry of the payment method map and parses it. It returns null when
     * either the map or that entry is missing. Uri.parse does not validate its input, so any
     * string yields a Uri.
     */
    public Uri getPaymentDoneUri() {
        if (payment_method == null) {
            return null;
        }
        String done_url = payment_method.get("done_url");
        if (done_url == null) {
            return null;
        }
        return Uri.parse(done_url);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeMap(payment_method);
        dest.writeMap(browser_parameters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PaymentMethodAddRequestBody> CREATOR = new Creator<PaymentMethodAddRequestBody>() {
        @Override
        public PaymentMethodAddRequestBody createFromParcel(Parcel in) {
            return new PaymentMethodAddRequestBody(in);
        }

        @Override
        public PaymentMethodAddRequestBody[] newArray(int size) {
            return new PaymentMethodAddRequestBody[size];
        }
    };

    /**
     * Only id and payment_method are passed on; browser_parameters is not part of the resulting
     * DTO.
     */
    public static PaymentAddRequestDto toPaymentAddRequestDto(PaymentMethodAddRequestBody requestBody) {
        return new PaymentAddRequestDto(requestBody.id, requestBody.payment_method);
    }
}
