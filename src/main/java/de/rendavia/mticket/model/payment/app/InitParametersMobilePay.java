/*
 * Adds a MobilePay app redirect URI to the common InitParameters and moves it through an Android
 * Parcel, after the base-class fields.
 */
package de.rendavia.mticket.model.payment.app;

import android.os.Parcel;
import android.os.Parcelable;

public class InitParametersMobilePay extends InitParameters {

    public static final Parcelable.Creator<InitParametersMobilePay> CREATOR = new Parcelable.Creator<InitParametersMobilePay>() {
        @Override
        public InitParametersMobilePay createFromParcel(Parcel source) {
            return new InitParametersMobilePay(source);
        }

        @Override
        public InitParametersMobilePay[] newArray(int size) {
            return new InitParametersMobilePay[size];
        }
    };

    private String mobilePayAppRedirectUri;

    public InitParametersMobilePay() {
    }

    /**
     * Must read the base fields through super(source) before the URI, mirroring writeToParcel, or
     * the string would be read from the wrong position.
     */
    public InitParametersMobilePay(Parcel source) {
        super(source);
        mobilePayAppRedirectUri = source.readString();
    }

    public String getMobilePayAppRedirectUri() {
        return mobilePayAppRedirectUri;
    }

    public void setMobilePayAppRedirectUri(String mobilePayAppRedirectUri) {
        this.mobilePayAppRedirectUri = mobilePayAppRedirectUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mobilePayAppRedirectUri);
    }
}
