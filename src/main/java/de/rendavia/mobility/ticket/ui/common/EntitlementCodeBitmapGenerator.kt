/*
 * Encodes raw entitlement bytes as an Aztec code and renders it into a bitmap on the injected
 * compute context. Set modules become black pixels and the others white, and the row loop checks
 * for cancellation as it goes.
 */
package de.rendavia.mobility.ticket.ui.common

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.aztec.encoder.Encoder
import de.rendavia.mobility.core.coroutines.ComputeContext
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class EntitlementCodeBitmapGenerator @Inject constructor(
    @param:ComputeContext private val computeContext: CoroutineContext,
) {
    suspend fun generateBitmap(entitlementData: ByteArray): Bitmap {
        return withContext(computeContext) {
            // Each module in the Aztec matrix becomes exactly one pixel, so the bitmap is not
            // scaled. A 15x15 matrix gives a 15x15 bitmap.
            val bitMatrix = Encoder.encode(entitlementData)
            val matrix = bitMatrix.matrix
            val width = matrix.width
            val height = matrix.height
            // The pixels are filled row by row, so pos equals y * width + x. For example, a 15x15
            // matrix fills 225 ints.
            val pixels = IntArray(width * height)
            var pos = 0
            for (y in 0 until height) {
                // check for cancellation every fourth row
                if (y and 0x3 == 0) {
                    ensureActive()
                }

                for (x in 0 until width) {
                    pixels[pos++] = if (matrix[x, y]) {
                        Color.BLACK
                    } else {
                        Color.WHITE
                    }
                }
            }
            Bitmap.createBitmap(pixels, width, matrix.height, Bitmap.Config.ARGB_8888)
        }
    }
}
