/*
 * Draws a bordered card whose header shows an image beside a headline and an optional subtitle. A
 * thick grey bar sits under the header, and the caller's own content follows below it. If the
 * given image yields no drawable, a ticket drawable is used instead. The preview shows the card
 * with no subtitle and empty extra content.
 */
package de.rendavia.mobility.subscription.ui.elements

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import de.rendavia.mobility.core.ui.DisplayableImage
import de.rendavia.mobility.core.ui.DisplayableText
import de.rendavia.mobility.core.ui.DrawableResImage
import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.subscription.ui.R
import de.rendavia.mobility.subscription.ui.displayableText
import de.rendavia.ui.compose.theme.EosUiCompatTheme
import de.rendavia.ui.compose.theme.EosUiTheme

@Composable
fun SubscriptionCardComposable(
    headline: DisplayableText,
    subtitle: DisplayableText?,
    image: DisplayableImage,
    modifier: Modifier = Modifier,
    cardAdditionComposable: @Composable () -> Unit,
) {
    // Corner radius of the card; the 1 dp border follows it because both go to the same Card.
    val shape = RoundedCornerShape(4.dp)

    // The container uses the theme background instead of Card's default color, so only the grey
    // border sets the card apart from the screen.
    Card(
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
        border = BorderStroke(
            width = 1.dp,
            color = EosUiTheme.colors.eosUiColorGrey200,
        ),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxWidth(),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The drawable is resolved with the current context; a null result falls back to
                // the ticket resource. A null content description marks the image as decorative,
                // and the fixed 40 by 62 dp box keeps the header the same size whatever the
                // image's own size.
                Image(
                    painter = rememberDrawablePainter(
                        drawable = image.getDrawable(LocalContext.current)
                            ?: DrawableResImage(R.drawable.eos_ui_ic_ticket).getDrawable(LocalContext.current),
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .height(40.dp)
                        .width(62.dp),
                )

                Column {
                    Text(
                        text = headline.displayableText(),
                        color = EosUiTheme.colors.eosUiColorFontPrimary,
                        style = EosUiTheme.typography.title2,
                    )
                    // With no subtitle the text column holds only the headline, which is then
                    // centered vertically against the image.
                    if (null != subtitle) {
                        Text(
                            text = subtitle.displayableText(),
                            color = EosUiTheme.colors.eosUiColorFontSecondary,
                            style = EosUiTheme.typography.subtitle1,
                        )
                    }
                }
            }
            // Padding comes before clip, so the 8 dp rounding applies to the 4 dp bar itself and
            // not to its 16 dp top and 8 dp bottom spacing.
            HorizontalDivider(
                modifier = Modifier
                    .padding(top = 16.dp, bottom = 8.dp)
                    .clip(RoundedCornerShape(8.dp)),
                thickness = 4.dp,
                color = EosUiTheme.colors.eosUiColorGrey200,
            )
            // Caller content shares the column's 16 dp horizontal inset; an empty lambda leaves
            // the bar as the last element.
            cardAdditionComposable()
        }
    }
}

@Preview
@Composable
private fun SubscriptionCardComposablePreview() {
    // The compat theme is needed so EosUiTheme colors and typography resolve in the preview.
    EosUiCompatTheme {
        SubscriptionCardComposable(
            headline = LiteralText("Big Card"),
            subtitle = null,
            image = DrawableResImage(R.drawable.eos_ui_ic_ticket),
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            cardAdditionComposable = {},
        )
    }
}
