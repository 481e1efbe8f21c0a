package de.rendavia.mticket.model.ticket.security

import android.content.Context
import dagger.Module
import dagger.Provides
import de.rendavia.mticket.backend.BackendManager

@Module
interface TicketSecurityModule {

    companion object {
        /**
         * The active backend's ticket security provider, or null when the backend secures no
         * tickets.
         */
        @Provides
        fun securityProvider(context: Context): TicketSecurityProvider? =
            BackendManager.getActiveBackend().getTicketSecurityProvider(context)
    }
}
