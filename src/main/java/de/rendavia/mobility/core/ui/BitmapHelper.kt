/*
 * Decodes a whole byte array into a Bitmap, either on the injected compute context or by blocking
 * the caller.
 */
package de.rendavia.mobility.core.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import de.rendavia.mobility.core.coroutines.ComputeContext

import javax.inject.Inject

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.withContext

class BitmapHelper @Inject constructor(@ComputeContext val computeContext: CoroutineContext) {

    /**
     * Switches to the compute context so that decoding does not block the caller's thread.
     */
    suspend fun createBitmap(byteArray: ByteArray): Bitmap =
        withContext(computeContext) { createBitmapBlocking(byteArray) }

    companion object {
        fun createBitmapBlocking(byteArray: ByteArray): Bitmap =
            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }
}
