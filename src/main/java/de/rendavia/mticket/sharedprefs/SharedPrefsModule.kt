package de.rendavia.mticket.sharedprefs

import android.content.Context
import android.content.SharedPreferences
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class SharedPrefsModule {

    /**
     * The shop's preference file, shared with the static [SharedPrefs] access.
     */
    @Provides
    @Singleton
    fun provideSharedPreferences(context: Context): SharedPreferences = SharedPrefs.getInstance(context)
}
