/*
 * Correction whose corrected value is another product identifier, written to the parcel after the
 * base Correction fields.
 */
package de.rendavia.mticket.model.price;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.ProductIdentifier;

public class SubProductCorrection extends Correction {

    private ProductIdentifier corrected_value;

    /**
     * Chains to super() and then readFromParcel. The override reads the base fields and then the
     * identifier, in the same order writeToParcel writes them.
     */
    public SubProductCorrection(Parcel in) {
        super();
        readFromParcel(in);
    }

    public SubProductCorrection() {

    }

    public ProductIdentifier getCorrectedValue() {
        return corrected_value;
    }

    public void setCorrectedValue(ProductIdentifier correctedValue) {
        this.corrected_value = correctedValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.corrected_value = in.readParcelable(ProductIdentifier.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable accepts null and records it, so readParcelable restores a null corrected
        // value as null.
        dest.writeParcelable(corrected_value, flags);
    }

    /**
     * Framework entry point for unparcelling; it goes through the parcel constructor above.
     */
    public static final Parcelable.Creator<SubProductCorrection> CREATOR = new Parcelable.Creator<SubProductCorrection>() {
        @Override
        public SubProductCorrection createFromParcel(Parcel in) {
            return new SubProductCorrection(in);
        }

        @Override
        public SubProductCorrection[] newArray(int size) {
            return new SubProductCorrection[size];
        }
    };

    @Override
    public String toString() {
        return "SubProductCorrection [" + super.toString() + ", corrected_value=" + corrected_value + "]";
    }


}
