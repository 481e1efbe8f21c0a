package de.rendavia.mticket.fragment.ticketuser

import android.content.Context
import dagger.Module
import dagger.Provides
import java.io.File

/**
 * Where the photos of the ticket users are stored.
 */
@Module
interface TicketUserModule {
    companion object {
        @Provides
        fun fileDir(context: Context): File = File(context.filesDir, "ticketusers")
    }
}
