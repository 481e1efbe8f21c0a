/*
 * Correction whose corrected value is a date-time string, with helpers that parse it into a Date
 * or into epoch milliseconds. Parsing uses one static formatter, shared by all instances, with the
 * pattern yyyy-MM-dd HH:mm:ss and the US locale.
 */
package de.rendavia.mticket.model.price;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.LogCat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateCorrection extends Correction {

    private static final transient String TAG = "DateCorrection";
    private static transient SimpleDateFormat mDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private String corrected_value;
    public static final Parcelable.Creator<DateCorrection> CREATOR =
            new Parcelable.Creator<DateCorrection>() {
                @Override
                public DateCorrection createFromParcel(Parcel in) {
                    return new DateCorrection(in);
                }

                @Override
                public DateCorrection[] newArray(int size) {
                    return new DateCorrection[size];
                }
            };

    public DateCorrection() {

    }

    /**
     * readFromParcel is overridden below, so this call reads the base Correction fields first and
     * then corrected_value.
     */
    public DateCorrection(Parcel in) {
        super();
        readFromParcel(in);
    }

    public String getCorrectedValue() {
        return corrected_value;
    }

    /**
     * Never returns null. A null value and a string the formatter rejects both yield the current
     * time, so callers cannot tell a missing date from a real one except through the log.
     */
    public Date getCorrectedValueAsDate() {
        if (corrected_value == null) {
            LogCat.e(TAG, "corrected_value is null in  getCorrectedValueAsDate()");
            return new Date();
        }
        try {
            // parse(String) reads from the start of the text and may stop after a matching
            // date-time, so trailing characters do not trigger the fallback.
            return mDateFormat.parse(corrected_value);
        } catch (ParseException e) {
            final Date currentDate = new Date();
            LogCat.e(TAG, e.getClass().getSimpleName() + " in  getCorrectedValueAsDate():"
                    + e.getMessage());
            return currentDate;
        }
    }

    public long getCorrectedValueAsTimestamp() {
        return getCorrectedValueAsDate().getTime();
    }

    public void setCorrectedValue(String correctedValue) {
        this.corrected_value = correctedValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        corrected_value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(corrected_value);
    }

    @Override
    public String toString() {
        return "DateCorrection [" + super.toString() + ", corrected_value=" + corrected_value + "]";
    }

}
