package de.rendavia.mticket.common

import android.content.Context
import dagger.Module
import dagger.Provides
import de.rendavia.networktime.NetworkTimeProvider
import de.rendavia.networktime.TimeProvider
import de.rentero.mobile.android.R

@Module
interface NetworkTimeModule {

    companion object {

        @Volatile
        private var timeProvider: TimeProvider? = null

        /**
         * The app's one trusted clock, asking the NTP servers of the setting
         * networktime_ntp_servers. It is created and started once: its reference is persisted in
         * a single file, which only one instance may hold.
         */
        @Provides
        fun timeProvider(context: Context): TimeProvider =
            timeProvider ?: synchronized(this) {
                timeProvider ?: NetworkTimeProvider(
                    context.applicationContext,
                    context.resources.getStringArray(R.array.networktime_ntp_servers).toList(),
                ).also {
                    it.startup()
                    timeProvider = it
                }
            }
    }
}
