package de.rendavia.mticket.fragment.ticketuser

import android.content.Context
import dagger.Module
import dagger.Provides
import java.io.File

@Module
interface TicketUserModule {

    companion object {
        /** The directory of the ticket users' photos. */
        @Provides
        fun fileDir(context: Context): File = File(context.filesDir, "ticketusers")
    }
}
