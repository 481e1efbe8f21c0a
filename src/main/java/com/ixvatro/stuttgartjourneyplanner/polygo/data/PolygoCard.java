/*
 * Parcelable value of one time ticket, holding owner data, validity texts, zones, tariff and
 * class. getValidity, getDaysUntilExpiration and getExpirationStatus parse the date texts anew on
 * every call and compare them with the start of the current day in the default time zone.
 * getExpirationStatus builds on the day count. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, so both must change together.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A time ticket held on the user's chip card, scanned over NFC or entered by hand. Validity dates
 * are kept as "dd.MM.yyyy" texts; a card is valid from the start of validFrom to the end of
 * validTo.
 */
public class PolygoCard implements Parcelable {

    /**
     * Shared with the manual input screen, which writes its picked dates in this pattern.
     */
    public static final String DATE_FORMAT = "dd.MM.yyyy";

    public enum PolygocardValidity {
        VALID,
        VALID_IN_THE_FUTURE,
        EXPIRED
    }

    /**
     * value is the number of days left that the status stands for.
     */
    public enum ExpirationStatus {
        /**
         * -1 marks a card that is not within two weeks of its end; the search in
         * getExpirationStatus never selects it.
         */
        DOES_NOT_EXPIRE_SOON(-1),
        EXPIRES_IN_TWO_WEEKS(14),
        EXPIRES_IN_ONE_WEEK(7),
        EXPIRES_IN_THREE_DAYS(3),
        EXPIRES_IN_ONE_DAY(1);

        public final int value;

        ExpirationStatus(int value) {
            this.value = value;
        }
    }

    private String uid;
    private String orderId;
    private String firstName;
    private String lastName;
    private String birthDate;
    private Gender gender;
    private String validFrom;
    private String validTo;
    private int[] validZones;
    private int cardTypeResourceId;
    private int tariffId;
    private boolean isFirstClass;

    public PolygoCard(String uid, String orderId, String firstName, String lastName, String birthDate,
                      Gender gender, String validFrom, String validTo, int[] validZones,
                      int cardTypeResourceId, int tariffId) {
        this.uid = uid;
        this.orderId = orderId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthDate = birthDate;
        this.gender = gender;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.validZones = validZones;
        this.cardTypeResourceId = cardTypeResourceId;
        this.tariffId = tariffId;
    }

    protected PolygoCard(Parcel in) {
        uid = in.readString();
        orderId = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        birthDate = in.readString();
        int g = in.readInt();
        // -1 stands for no gender; any other number is an ordinal, so reordering Gender changes
        // what parcelled values mean.
        gender = g < 0 ? null : Gender.values()[g];
        validFrom = in.readString();
        validTo = in.readString();
        // A null zones array written by writeIntArray comes back as null.
        validZones = in.createIntArray();
        cardTypeResourceId = in.readInt();
        tariffId = in.readInt();
        isFirstClass = in.readByte() != 0;
    }

    public static final Creator<PolygoCard> CREATOR = new Creator<PolygoCard>() {
        @Override
        public PolygoCard createFromParcel(Parcel in) {
            return new PolygoCard(in);
        }

        @Override
        public PolygoCard[] newArray(int size) {
            return new PolygoCard[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(orderId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(birthDate);
        dest.writeInt(gender == null ? -1 : gender.ordinal());
        dest.writeString(validFrom);
        dest.writeString(validTo);
        dest.writeIntArray(validZones);
        dest.writeInt(cardTypeResourceId);
        dest.writeInt(tariffId);
        dest.writeByte((byte) (isFirstClass ? 1 : 0));
    }

    /**
     * Malformed text gives null, and so does a null text through the caught NullPointerException;
     * a parsed day lies at midnight.
     */
    private static Date parse(String day) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.GERMANY).parse(day);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    private static Date startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * @param date the day to check, or null for now
     */
    public PolygocardValidity getValidity(Date date) {
        // The day and the parsed dates all sit at midnight, so on the last day the day equals to
        // and the card is still VALID; a day later it is EXPIRED.
        Date day = startOfDay(date == null ? new Date() : date);
        Date from = parse(validFrom);
        Date to = parse(validTo);
        // A missing or unreadable start sets no lower bound.
        if (from != null && day.before(from)) {
            return PolygocardValidity.VALID_IN_THE_FUTURE;
        }
        // A missing or unreadable end makes the card expired.
        if (to == null || day.after(to)) {
            return PolygocardValidity.EXPIRED;
        }
        return PolygocardValidity.VALID;
    }

    /**
     * Whole days from today until the last valid day; 0 on that day, negative once expired.
     */
    public long getDaysUntilExpiration() {
        Date to = parse(validTo);
        if (to == null) {
            // An unreadable end gives the same -1 as a card that ended the day before.
            return -1;
        }
        long millis = to.getTime() - startOfDay(new Date()).getTime();
        // Rounding rather than truncating absorbs days of 23 or 25 hours: an end three days ahead
        // across a clock change is 71 hours away, 2.96 days, which rounds to 3.
        return Math.round(millis / (double) TimeUnit.DAYS.toMillis(1));
    }

    public ExpirationStatus getExpirationStatus() {
        long days = getDaysUntilExpiration();
        // Already expired or more than 14 days away means nothing is due soon.
        if (days < 0 || days > ExpirationStatus.EXPIRES_IN_TWO_WEEKS.value) {
            return ExpirationStatus.DOES_NOT_EXPIRE_SOON;
        }
        // Picks the smallest value not below days: 5 days skips 3 and 1 and gives
        // EXPIRES_IN_ONE_WEEK, 0 days gives EXPIRES_IN_ONE_DAY, and 14 keeps EXPIRES_IN_TWO_WEEKS.
        ExpirationStatus status = ExpirationStatus.EXPIRES_IN_TWO_WEEKS;
        for (ExpirationStatus s : ExpirationStatus.values()) {
            if (s.value >= days && s.value < status.value) {
                status = s;
            }
        }
        return status;
    }

    public String getUid() {
        return uid;
    }

    public int[] getValidZones() {
        return validZones;
    }

    /**
     * The zones joined for display, e.g. {1, 2} gives "1, 2".
     */
    public String getValidZonesAsString() {
        StringBuilder sb = new StringBuilder();
        for (int zone : validZones) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(zone);
        }
        return sb.toString();
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public int getCardTypeResourceId() {
        return cardTypeResourceId;
    }

    public boolean getIsFirstClass() {
        return isFirstClass;
    }

    public void setIsFirstClass(boolean isFirstClass) {
        this.isFirstClass = isFirstClass;
    }

    public int getTariffId() {
        return tariffId;
    }

    /**
     * The tariff id as the journey planner's ticket details know a hand-entered card: the tariff
     * followed by its number of zones, e.g. tariff 2 over 3 zones gives 23.
     */
    public int getTariffIdWithZones() {
        return tariffId * 10 + validZones.length;
    }
}
