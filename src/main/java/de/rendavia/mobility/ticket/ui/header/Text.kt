package de.rendavia.mobility.ticket.ui.header

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.rendavia.mobility.ticket.api.TextProperties

/**
 * Displays an [TextUi] element as a composable
 *
 * @param element The element to be displayed
 * @param modifier Modifiers to apply to the root element
 */
@Composable
fun TextComposable(element: TextUi, modifier: Modifier = Modifier) {
    with(element) {
        SimpleTextComposable(
            text,
            textProperties,
            modifier,
        )
    }
}

/**
 * Displays a text element with given `properties` as a composable
 *
 * This advanced method is mainly meant to be used in custom element implementations
 * For simply displaying an element, preferably use [TextComposable]
 *
 * @param text The text to be displayed
 * @param properties The properties to be applied
 * @param modifier Modifiers to apply to the root element
 */
@Composable
fun SimpleTextComposable(text: String, properties: TextPropertiesUi, modifier: Modifier = Modifier) {
    // Off yields a fixed 1f state so both branches give a State<Float> for the delegate. On runs 0
    // to 1 and back without end, so a 500 ms duration gives a full 1 s cycle that starts
    // invisible.
    val fadingAlpha by when (val fading = properties.fading) {
        TextProperties.Fading.Off -> remember { mutableStateOf(1f) }
        is TextProperties.Fading.On -> {
            // Durations are truncated to whole milliseconds.
            rememberInfiniteTransition()
                .animateFloat(
                    0f,
                    1f,
                    infiniteRepeatable(
                        animation = tween(fading.duration.inWholeMilliseconds.toInt()),
                        repeatMode = RepeatMode.Reverse,
                    ),
                )
        }
    }

    val borderModifier = when (val border = properties.border) {
        TextProperties.Border.None -> modifier
        is TextProperties.Border.Spec -> {
            // Padding comes after the border so the content sits inside it with a 2 dp gap: a
            // width of 5 gives a 5 dp border and a 7 dp inset.
            modifier
                .border(border.width.dp, Color(border.color))
                .padding(border.width.dp + 2.dp)
        }
    }
    // The Box centres the text vertically; horizontal placement comes from textAlign because the
    // Text fills the width.
    Box(modifier = borderModifier, contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Read inside the layer block, so animation frames update only the layer
                    // without recomposing the Text.
                    alpha = fadingAlpha
                },
            color = properties.color,
            fontSize = properties.size.toUnscaledSp(),
            fontStyle = if (properties.italic) FontStyle.Italic else null,
            fontWeight = if (properties.bold) FontWeight.Bold else null,
            textAlign = properties.alignment,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Calculates the text size in sp, without applying the system font scale
 */
@Composable
private fun TextUnit.toUnscaledSp(): TextUnit {
    val density = LocalDensity.current // Current density and font scale settings
    // Sp is later multiplied by the font scale, so dividing first cancels it: 14 sp at scale 1.3
    // becomes about 10.77 sp, drawn at the size 14 sp has at scale 1.
    return (value / density.fontScale).sp
}

@Preview
@Composable
fun TextElementPreview() {
    TextComposable(
        TextUi(
            "This is an example text",
            TextPropertiesUi(
                Color.Red,
                14.sp,
                bold = true,
                italic = true,
                TextAlign.Left,
                fading = TextProperties.Fading.Off,
                TextProperties.Border.Spec(5, 0xFF00FF00),
            ),
            rowWeight = 1,
            PaddingValues(2.dp),
        ),
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(6.dp),
    )
}
