/*
 * Holds an error message and the dialog actions offered with it, and parcels both in the same
 * order. Each action goes through DialogActionInfo's own Parcelable code.
 */
package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public class ErrorDialogInfo implements Parcelable {
    private String message;
    private List<DialogActionInfo> actions;

    ErrorDialogInfo() {}

    public String getMessage() {
        return message;
    }

    public List<DialogActionInfo> getActions() {
        // Never returns null: a missing list comes back as an immutable empty list, so callers can
        // iterate freely but must not add to it.
        return actions == null ? Collections.<DialogActionInfo>emptyList() : actions;
    }

    public ErrorDialogInfo(Parcel in) {
        this.message = in.readString();
        // The class loader lets the parcel find DialogActionInfo's CREATOR for each element; a
        // list written as null reads back as null, which getActions covers.
        this.actions = in.readArrayList(DialogActionInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.message);
        dest.writeList(this.actions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ErrorDialogInfo> CREATOR = new Parcelable.Creator<ErrorDialogInfo>() {
        @Override
        public ErrorDialogInfo createFromParcel(Parcel in) {
            return new ErrorDialogInfo(in);
        }

        @Override
        public ErrorDialogInfo[] newArray(int size) {
            return new ErrorDialogInfo[size];
        }
    };

}
