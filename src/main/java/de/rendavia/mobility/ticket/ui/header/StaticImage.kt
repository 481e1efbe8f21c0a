/*
 * Draws an ImageData through its painter as a decorative image, with a preview that shows one
 * drawable resource at 60 dp high and full width.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.rendavia.mobility.ticket.api.ImageData
import de.rendavia.mobility.ticket.ui.R

@Composable
fun StaticImageComposable(
    imageData: ImageData,
    modifier: Modifier = Modifier,
) {
    // A null content description makes accessibility services skip the image, and ContentScale.Fit
    // scales it to fit inside the modifier's bounds while keeping its aspect ratio.
    Image(
        painter = imageData.asPainter(),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

@Preview
@Composable
private fun StaticImagePreview() {
    StaticImageComposable(
        imageData = ImageData.Resource(R.drawable.eos_ui_ic_alarm),
        modifier = Modifier
            .height(60.dp)
            .fillMaxWidth()
    )
}
