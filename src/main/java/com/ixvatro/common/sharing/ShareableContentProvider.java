package com.ixvatro.common.sharing;

import android.content.Context;

/**
 * SharingManager creates implementations reflectively and passes the context through setContext
 * right after construction.
 */
public interface ShareableContentProvider {

    ShareableContentProviderType getType();

    void setContext(Context context);

    /**
     * @return True, if sharing this content has been possible
     */
    boolean share();
    enum ShareableContentProviderType {
        ShareTripEmail, ShareTripCalendar, ShareTripNFC, ShareTripSMS, ShareTripThreema, ShareTripWhatsApp
    }

}
