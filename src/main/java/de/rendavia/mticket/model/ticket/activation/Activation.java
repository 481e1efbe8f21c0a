/*
 * Wraps the optional return-trip activation details of a ticket. Gson fills it from the
 * return_trip key, or fromDto builds it from a service DTO. Equality and hashing rest only on the
 * return trip item.
 */
package de.rendavia.mticket.model.ticket.activation;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mobileservice.ticket.dto.TicketActivationDto;

import java.time.Instant;
import java.util.Objects;

public class Activation {

    @SerializedName("return_trip")
    private ActivationItem returnTrip;


    /**
     * True exactly when a return trip item is present; otherwise getReturnTrip returns null.
     */
    public boolean hasReturnTrip() {
        if (returnTrip != null) {
            return true;
        }
        return false;
    }

    public ActivationItem getReturnTrip() {
        return returnTrip;
    }

    public void setReturnTrip(ActivationItem returnTrip) {
        this.returnTrip = returnTrip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Activation)) return false;

        Activation that = (Activation) o;

        return Objects.equals(returnTrip, that.returnTrip);

    }

    @Override
    public int hashCode() {
        return returnTrip != null ? returnTrip.hashCode() : 0;
    }

    /**
     * Needs API 26 because java.time.Instant is available only from that level. The server time is
     * passed unchanged to ActivationItem.fromDto for the item's date conversion.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Activation fromDto(TicketActivationDto ticketActivationDto, Instant serverTime) {
        Activation activation = new Activation();
        activation.setReturnTrip(ActivationItem.fromDto(ticketActivationDto.getReturnTrip(), serverTime));
        return activation;
    }
}
