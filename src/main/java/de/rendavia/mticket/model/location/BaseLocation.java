/*
 * Holds a place with its id, name, region, display name, search query, coordinates and a time
 * value, for Gson lists and for Parcel transport. The display name is built lazily from name and
 * region when it is blank. Equality goes by id when both sides have one, otherwise by complete
 * name or by name and region. The time is transient, so Gson leaves it out, while the parcel
 * carries it.
 */
package de.rendavia.mticket.model.location;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.model.BaseModel;

import java.lang.reflect.Type;
import java.util.List;

public class BaseLocation extends BaseModel implements Parcelable {

    /**
     * A TypeToken captures the generic List<BaseLocation> type, which a class literal can't
     * express, so Gson can read a whole JSON list of locations.
     */
    public static final Type TYPE_LOCATION_LIST = new TypeToken<List<BaseLocation>>() {
    }.getType();

    private int type;
    private String id;
    private String name;
    private String region;

    /**
     * should be a complete name like "Stadthalle, Aachen" for the name="Stadthalle"
     * and region="Aachen"
     */
    private String complete_name;

    private String query;
    private float lon;
    private float lat;

    /**
     * Transient keeps this value out of Gson output; writeToParcel still carries it.
     */
    private transient long mtTime;

    public BaseLocation() {
        this.type = 0;
    }

    protected BaseLocation(Parcel in) {
        this.type = 0;
        this.type = in.readInt();

        this.id = in.readString();
        this.name = in.readString();
        this.region = in.readString();
        this.complete_name = in.readString();
        this.query = in.readString();

        // Latitude is read before longitude, as writeToParcel writes them; swapping the order on
        // one side would quietly exchange the two.
        this.lat = in.readFloat();
        this.lon = in.readFloat();

        this.mtTime = in.readLong();
    }

    /**
     * The query is left null here.
     */
    public BaseLocation(int type, String id, String name, String region, String complete_name, float latitude, float longitude, long time) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.region = region;
        this.complete_name = complete_name;
        this.lat = latitude;
        this.lon = longitude;
        this.mtTime = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCompleteName() {
        // This getter can change state, because it fills complete_name the first time it finds it
        // blank.
        buildCompleteName();
        return complete_name;
    }

    public void buildCompleteName() {

        // isGraphic is false for an empty or whitespace-only string, so both count as missing.
        // With name "Stadthalle" and region "Aachen" this builds "Stadthalle, Aachen"; with a
        // blank or null region it builds "Stadthalle".
        if (complete_name == null || !TextUtils.isGraphic(complete_name)) {

            String name_loc = name;
            if (region != null && TextUtils.isGraphic(region)) {
                name_loc += ", " + region;
            }

            this.setCompleteName(name_loc);
        }
    }
    public void setCompleteName(String complete_name) {
        this.complete_name = complete_name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public float getLatitude() {
        return lat;
    }

    public void setLatitude(float value) {
        this.lat = value;
    }

    public float getLongitude() {
        return lon;
    }

    public void setLongitude(float value) {
        this.lon = value;
    }

    public boolean hasLocation() {
        // A zero in either coordinate counts as unset, so lat 0 or lon 0 alone makes this false.
        return lat != 0 && lon != 0;
    }

    public void setTime(long time){
        this.mtTime = time;
    }

    public long getTime() {
        return this.mtTime;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof BaseLocation)) {
            return false;
        }

        BaseLocation other = (BaseLocation) obj;

        // When both ids are set, they alone decide: two locations with the same id but different
        // names are equal.
        if (this.id != null && other.id != null)
            return this.id.equals(other.id);

        // Without a complete name on either side, name and region must both match, with null
        // matching only null.
        if (this.complete_name == null || other.complete_name == null) {
            if (this.name == null ? other.name != null : !this.name.equals(other.name))
                return false;

            return this.region == null ? other.region == null : this.region.equals(other.region);
        }

        // With complete names on both sides, they alone decide, and name and region are ignored.
        return this.complete_name.equals(other.complete_name);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // Hashes the id when it is set, as equals compares ids alone; otherwise complete_name when it
        // is present, otherwise name and region.
        if (this.id != null) {
            result = prime * result + this.id.hashCode();
        } else if (this.complete_name == null) {
            result = prime * result + (this.name == null ? 0 : this.name.hashCode());
            result = prime * result + (this.region == null ? 0 : this.region.hashCode());
        } else {
            result = prime * result + (this.complete_name.hashCode());
        }

        return result;
    }

    @Override
    public String toString() {
        // Fields that are null are left out, while type, lat and lon always appear; query and time
        // never appear.
        StringBuilder result = new StringBuilder();
        result.append("BaseLocation{");
        result.append("type=" + this.type + ", ");
        if (this.id != null) {
            result.append("id=" + this.id + ", ");
        }
        if (this.name != null) {
            result.append("name=" + this.name + ", ");
        }
        if (this.region != null) {
            result.append("region=" + this.region + ", ");
        }
        if (this.complete_name != null) {
            result.append("complete_name=" + this.complete_name + ", ");
        }
        result.append("lat=" + this.lat + ", lon="
                + this.lon + "}");
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is type, five strings, lat, lon, time, and the Parcel constructor must read
        // them in exactly this order.
        dest.writeInt(this.type);

        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.region);
        dest.writeString(this.complete_name);
        dest.writeString(this.query);

        dest.writeFloat(this.lat);
        dest.writeFloat(this.lon);

        dest.writeLong(this.mtTime);
    }

    /**
     * CREATOR always builds a plain BaseLocation, whatever class wrote the parcel.
     */
    public static final Parcelable.Creator<BaseLocation> CREATOR = new Parcelable.Creator<BaseLocation>() {
        @Override
        public BaseLocation createFromParcel(Parcel in) {
            return new BaseLocation(in);
        }

        @Override
        public BaseLocation[] newArray(int size) {
            return new BaseLocation[size];
        }
    };
}
