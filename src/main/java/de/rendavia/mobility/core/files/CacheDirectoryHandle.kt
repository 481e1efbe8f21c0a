package de.rendavia.mobility.core.files

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import de.rendavia.mobility.core.coroutines.IoContext

import java.io.File

import kotlin.coroutines.CoroutineContext
import kotlin.io.deleteRecursively

import kotlinx.coroutines.withContext

/**
 * A handle to a cache directory.
 *
 * @param directory the [File] that this handle points to
 */
class CacheDirectoryHandle @AssistedInject constructor(
    @Assisted val directory: File,
    @IoContext private val ioContext: CoroutineContext,
) {

    /**
     * Removes the whole directory (recursively).
     */
    suspend fun clear() {
        // Recursive deletion is blocking file I/O, so it runs on the injected I/O context instead
        // of the caller's.
        withContext(ioContext) {
            directory.deleteRecursively()
        }
    }

    /**
     * Callers supply only the directory; Dagger fills in the I/O context.
     */
    @AssistedFactory
    interface Factory {
        fun create(directory: File): CacheDirectoryHandle
    }
}
