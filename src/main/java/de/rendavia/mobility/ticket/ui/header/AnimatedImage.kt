/*
 * Draws an image that animates without end, either sliding sideways or spinning.
 * AnimatedImageComposable picks one of two private composables from the element's animation type.
 * Both drive a value through an infinite transition with a 4000 ms linear tween and the element's
 * repeat mode. The linear variant draws the image on a Canvas and moves it along the x axis. The
 * circular variant rotates an Image through its graphics layer. Two previews show one variant
 * each.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.rendavia.mobility.ticket.api.AnimatedImageElement
import de.rendavia.mobility.ticket.api.ImageData
import de.rendavia.mobility.ticket.ui.R

@Composable
fun AnimatedImageComposable(
    element: AnimatedImageUi,
    modifier: Modifier = Modifier
) {
    // Each branch passes the element's image and repeat mode, and the caller's modifier, through
    // unchanged.
    when (element.animationType) {
        AnimatedImageElement.AnimationType.LINEAR ->
            LinearAnimatedImageComposable(element.image, element.repeatMode, modifier)
        AnimatedImageElement.AnimationType.CIRCULAR ->
            CircularAnimatedImageComposable(element.image, element.repeatMode, modifier)
    }
}

@Composable
private fun LinearAnimatedImageComposable(
    imageData: ImageData,
    repeatMode: RepeatMode,
    modifier: Modifier = Modifier
) {
    val painter = imageData.asPainter()
    // Without an intrinsic size the image cannot be scaled, so only reserve the space
    if (painter.intrinsicSize == Size.Unspecified) {
        Spacer(modifier)
        return
    }

    // progress runs from 0 to 1 every 4 s; with Reverse it runs back to 0, and with Restart it
    // jumps back to 0.
    val infiniteTransition = rememberInfiniteTransition()
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 4000,
                easing = LinearEasing
            ),
            repeatMode = repeatMode
        )
    )

    Canvas(
        modifier = modifier
    ) {
        // Scales the image to the canvas height and keeps its aspect ratio, e.g. a 200x50 image on
        // a 60 px high canvas is drawn 240 px wide.
        val imageWidth = painter.intrinsicSize.width / painter.intrinsicSize.height * size.height
        // On a 400 px wide canvas that 240 px image moves from 0 to 160 px, so at progress 1 its
        // right edge meets the canvas edge; an image wider than the canvas gives negative offsets.
        val xOffset = progress * (size.width - imageWidth)
        translate(xOffset) {
            with(painter) {
                // The explicit size makes the painter scale into the computed box instead of
                // drawing at its intrinsic size.
                draw(Size(imageWidth, size.height))
            }
        }
    }
}

@Composable
private fun CircularAnimatedImageComposable(
    imageData: ImageData,
    repeatMode: RepeatMode,
    modifier: Modifier = Modifier
) {
    val infiniteTransition = rememberInfiniteTransition()
    // One full turn per cycle; with Restart, 360 and 0 degrees look the same, so the spin shows no
    // jump.
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 4000,
                easing = LinearEasing
            ),
            repeatMode = repeatMode
        )
    )
    // Unlike the linear variant, this one does not check for an unspecified intrinsic size.
    val painter = imageData.asPainter()
    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier.graphicsLayer {
            // progress is read inside the layer block, so each frame changes only the layer's
            // rotation.
            rotationZ = progress
        }
    )
}

@Preview
@Composable
private fun LinearAnimatedImagePreview() {
    AnimatedImageComposable(
        element = AnimatedImageUi(
            image = ImageData.Resource(R.drawable.eos_ui_paypal_logo),
            animationType = AnimatedImageElement.AnimationType.LINEAR,
            repeatMode = RepeatMode.Reverse
        ),
        modifier = Modifier
            .height(60.dp)
            .fillMaxWidth()
    )
}

@Preview
@Composable
private fun CircularAnimatedImagePreview() {
    AnimatedImageComposable(
        element = AnimatedImageUi(
            image = ImageData.Resource(R.drawable.eos_ui_paypal_logo),
            animationType = AnimatedImageElement.AnimationType.CIRCULAR,
            repeatMode = RepeatMode.Restart
        ),
        modifier = Modifier.size(300.dp, 300.dp)
    )
}
