package de.rendavia.mticket.model.payment.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parameters a payment app needs to start a payment; {@link #getType()} names the app (see
 * the ID_ constants of {@link PaymentApp}) and so the subclass.
 */
public abstract class InitParameters implements Parcelable {

    private String type;

    protected InitParameters() {
    }

    protected InitParameters(Parcel source) {
        type = source.readString();
    }

    public String getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
    }
}
