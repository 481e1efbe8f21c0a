package de.rendavia.mticket.common

import dagger.Module
import dagger.Provides
import io.ktor.serialization.kotlinx.json.DefaultJson
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Module
interface DefaultJsonModule {

    companion object {
        /**
         * The Json the shop stores its data with; the same settings as its readers'
         * (DefaultJson).
         */
        @Provides
        @Singleton
        fun networkComponent(): Json = DefaultJson
    }
}
