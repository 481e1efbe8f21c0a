/*
 * Draws an image scaled to the canvas height and shifts it horizontally by a float state offset.
 * While the lifecycle is at least STARTED, a coroutine collects positionUpdates from a remembered
 * AccelerometerHelper into that state. On each draw the offset is then set from updateSpace, given
 * the canvas width and scaled image width, before the image is translated.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import de.rendavia.mobility.ticket.api.ImageData
import de.rendavia.mobility.ticket.ui.R

@Composable
fun AccelerometerImageComposable(
    imageData: ImageData,
    modifier: Modifier = Modifier
){
    val context = LocalContext.current
    val painter = imageData.asPainter()

    // Without an intrinsic size there is no aspect ratio to scale by, so an empty Spacer fills the
    // modifier's area instead.
    if (painter.intrinsicSize == Size.Unspecified){
        // No proper size set
        Spacer(modifier)
        return
    }

    // Remembered so the offset survives recomposition.
    val positionCommand = remember {
        mutableFloatStateOf(0F)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // One helper per composition, shared by the collector and the draw pass.
    val accelerometerHelper = remember {
        AccelerometerHelper(context)
    }
    // The Unit key starts this once; repeatOnLifecycle stops collecting below STARTED and restarts
    // it on return.
    LaunchedEffect(key1 = Unit, block = {

        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED){
            accelerometerHelper.positionUpdates()
                .collect(){
                    //TODO: Filter based on posibility / check jitter
                    positionCommand.floatValue = it
                }
        }

    })

    Canvas(modifier = modifier) {
        // For example, a 200x50 image in a 60-high canvas gives ratio 4 and a scaled width of 240.
        val aspectRatio = painter.intrinsicSize.width/painter.intrinsicSize.height
        val scaledWidth = aspectRatio * size.height

        val translateX = accelerometerHelper.updateSpace(size.width, scaledWidth)
        positionCommand.floatValue = translateX

        // Read the state here so the canvas redraws when the sensor offset changes
        translate(positionCommand.floatValue) {
            with(painter) {
                draw(Size(scaledWidth, size.height))
            }
        }
    }

}

@Preview
@Composable
private fun AccelerometerImagePreview(){
    AccelerometerImageComposable(
        imageData = ImageData.Resource(resId = R.drawable.eos_ui_paypal_logo),
        modifier = Modifier
            .height(60.dp)
            .fillMaxWidth()
    )
}
