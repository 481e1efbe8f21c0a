/*
 * Carries Google Pay setup values (gateway, merchant identifiers, key, currency and accepted card
 * networks) across Android component boundaries as a Parcelable subtype of InitParameters. The
 * parcel constructor and writeToParcel must handle fields in the same order. Base-class fields
 * come first through super, then the six strings, then a presence byte and the optional list. An
 * instance built with the public constructor has every field of this class null, because only the
 * parcel constructor assigns them.
 */
package de.rendavia.mticket.model.payment.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class InitParametersGooglePay extends InitParameters {

    /**
     * Used by the Android framework to rebuild instances; createFromParcel delegates to the
     * private parcel constructor, so the read order lives in one place.
     */
    public static final Parcelable.Creator<InitParametersGooglePay> CREATOR =
            new Parcelable.Creator<InitParametersGooglePay>() {

                @Override
                public InitParametersGooglePay createFromParcel(Parcel source) {
                    return new InitParametersGooglePay(source);
                }

                @Override
                public InitParametersGooglePay[] newArray(int size) {
                    return new InitParametersGooglePay[size];
                }

            };

    private String gateway;
    private String gatewayMerchantId;
    private String merchantId;
    private String merchantName;
    private String publicKey;
    private String currency;
    private List<String> supportedCardNetworks;

    public InitParametersGooglePay() {
        super();
    }

    /**
     * Reads in exactly the order writeToParcel writes. Moving or adding a field on only one side
     * shifts every later read and corrupts the object.
     */
    private InitParametersGooglePay(Parcel source) {
        super(source);
        gateway = source.readString();
        gatewayMerchantId = source.readString();
        merchantId = source.readString();
        merchantName = source.readString();
        publicKey = source.readString();
        currency = source.readString();
        // presence flag of supportedCardNetworks
        byte exists = source.readByte();
        // Only a byte of 1 restores a list; 0 means the sender had null. This way null and an
        // empty list survive the round trip as different values.
        if (exists == 1) {
            supportedCardNetworks = new ArrayList<String>();
            source.readList(supportedCardNetworks, String.class.getClassLoader());
        } else {
            supportedCardNetworks = null;
        }
    }

    public String getGateway() {
        return gateway;
    }

    public String getGatewayMerchantId() {
        return gatewayMerchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are visible through this
     * object.
     */
    public List<String> getSupportedCardNetworks() {
        return supportedCardNetworks;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base-class fields go first so that the super(source) call in the parcel constructor
        // reads them before this class's strings.
        super.writeToParcel(dest, flags);
        dest.writeString(gateway);
        dest.writeString(gatewayMerchantId);
        dest.writeString(merchantId);
        dest.writeString(merchantName);
        dest.writeString(publicKey);
        dest.writeString(currency);
        // presence flag of supportedCardNetworks
        if (supportedCardNetworks == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(supportedCardNetworks);
        }
    }

    @Override
    public String toString() {
        return "InitParametersGooglePay"
                + "{type='" + getType() + '\''
                + ", gateway='" + gateway + '\''
                + ", gatewayMerchantId='" + gatewayMerchantId + '\''
                + ", merchantId='" + merchantId + '\''
                + ", merchantName='" + merchantName + '\''
                + ", publicKey='" + publicKey + '\''
                + ", currency='" + currency + '\''
                + ", supportedCardNetworks=" + supportedCardNetworks
                + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
