/*
 * Carries one action of an error dialog, made of a label, a type and an optional map of extra
 * content, across an Android Parcel. The Parcel constructor must read the fields in the same order
 * that writeToParcel writes them. A leading int tells the reader whether a content map follows.
 */
package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.JsonValueMap;

import java.util.HashMap;

public class DialogActionInfo implements Parcelable {

    public static final String TYPE_CANCEL = "cancel";
    public static final String TYPE_ACTION = "action";

    public static final String ID_RESUBMIT_REG_MAIL = "resubmit-registration-mail";

    private String label;
    private String type;
    private JsonValueMap content;

    public DialogActionInfo() {}

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public HashMap<String, Object> getContent() {
        return this.content;
    }

    public DialogActionInfo(Parcel in) {
        this.label = in.readString();
        this.type = in.readString();

        // a negative size marks a missing content map
        int contentSize = in.readInt();
        if (contentSize < 0) {
            this.content = null;
        } else {
            JsonValueMap map = new JsonValueMap();
            // The size int only marks presence; readMap reads the entry count that writeMap
            // stored, then fills the new map from the stream.
            in.readMap(map, DialogActionInfo.class.getClassLoader());
            this.content = map;
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeString(this.type);

        // Null content is written as -1 with no map after it and reads back as null, while an
        // empty map writes 0 and reads back as an empty map.
        if (this.content == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(this.content.size());
            dest.writeMap(this.content);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DialogActionInfo> CREATOR = new Parcelable.Creator<DialogActionInfo>() {
        @Override
        public DialogActionInfo createFromParcel(Parcel in) {
            return new DialogActionInfo(in);
        }

        @Override
        public DialogActionInfo[] newArray(int size) {
            return new DialogActionInfo[size];
        }
    };
}
