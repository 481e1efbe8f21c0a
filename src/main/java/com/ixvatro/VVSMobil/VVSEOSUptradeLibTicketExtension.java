/*
 * Records the origin stop for the ticket extension, storing a normalised numeric stop ID in the
 * inherited originStopId and the stop's full name without platform in originStopName.
 */
package com.ixvatro.VVSMobil;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLibTicketExtension;

public class VVSEOSUptradeLibTicketExtension extends RendaViaLibTicketExtension {

    @Override
    public void setOriginStop(Odv originStop) {
        // A null stop leaves both fields with their previous values.
        if (originStop != null)  {
            // Integer.parseInt throws NumberFormatException if the ID is not a plain decimal
            // number.
            int originStopIdInt = Integer.parseInt(originStop.getID());
            // 7 digit stop IDs beginning with 1 are turned into the corresponding 6 digit number.
            originStopId = String.valueOf(originStopIdInt > 1000000 && originStopIdInt < 2000000 ? originStopIdInt - 1000000 : originStopIdInt);
            originStopName = originStop.getFullNameWithoutPlatform();
        }
    }
}
