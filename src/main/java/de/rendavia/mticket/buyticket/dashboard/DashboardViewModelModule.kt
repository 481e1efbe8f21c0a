package de.rendavia.mticket.buyticket.dashboard

import android.content.Context
import androidx.work.WorkManager
import dagger.Module
import dagger.Provides

@Module
interface DashboardViewModelModule {

    companion object {
        /** The WorkManager whose sync work the screens watch. */
        @Provides
        fun workManager(context: Context): WorkManager = WorkManager.getInstance(context)
    }
}
