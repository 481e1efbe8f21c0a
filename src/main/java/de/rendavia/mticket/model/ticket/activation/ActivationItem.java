/*
 * Describes one activation option: a button label, a duration and the latest end of validity. Gson
 * fills it from the JSON keys, or fromDto copies it from a service DTO and converts the validity
 * end using the server time. equals and hashCode compare the label and the duration but not the
 * validity end.
 */
package de.rendavia.mticket.model.ticket.activation;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mobileservice.ticket.dto.TicketActivationItemDto;
import de.rendavia.mticket.common.LegacyDateUtils;

import java.time.Instant;
import java.util.Date;

public class ActivationItem {

    @SerializedName("button_text")
    private String buttonText;
    /**
     * It has no SerializedName, so Gson maps it from the JSON key that matches the field name.
     */
    private long duration;

    @SerializedName("max_validity_end")
    private Date maxValidityEnd;

    public ActivationItem() {
    }

    public String getButtonText() {
        return this.buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ActivationItem)) return false;

        ActivationItem that = (ActivationItem) o;

        // maxValidityEnd is not compared, so two items that differ only in validity end are equal.
        if (duration != that.duration) return false;
        return buttonText != null ? buttonText.equals(that.buttonText) : that.buttonText == null;

    }

    @Override
    public int hashCode() {
        int result = buttonText != null ? buttonText.hashCode() : 0;
        // Folds the 64-bit duration into an int by XOR of its high and low halves. For example, a
        // duration of 2^32 has high half 1 and low half 0, so it contributes 1.
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

    public Date getMaxValidityEnd() {
        return maxValidityEnd;
    }

    public void setMaxValidityEnd(Date maxValidityEnd) {
        this.maxValidityEnd = maxValidityEnd;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ActivationItem fromDto(TicketActivationItemDto ticketActivationItemDto, Instant serverTime) {
        ActivationItem activationItem = new ActivationItem();
        activationItem.setButtonText(ticketActivationItemDto.getButtonText());
        activationItem.setDuration(ticketActivationItemDto.getDuration());
        // The DTO's validity end and the server time both go to LegacyDateUtils.toDate, which
        // yields the Date stored here.
        activationItem.setMaxValidityEnd(LegacyDateUtils.toDate(ticketActivationItemDto.getMaxValidityEnd(), serverTime));
        return activationItem;
    }
}
