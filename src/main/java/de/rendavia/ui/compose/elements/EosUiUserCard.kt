/*
 * Draws a clickable rounded card row that holds an avatar, a headline with an optional subtitle,
 * and a trailing slot supplied by the caller, taking its colours and text styles from EosUiTheme
 * tokens. The row sets the container colour and the click handling, then provides the content
 * colour to everything inside it, while the avatar gets its own container and content colours
 * passed explicitly. Two private previews render the same sample card under the light and dark
 * preview annotations.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.rendavia.ui.compose.theme.EosUiPreviewTheme
import de.rendavia.ui.compose.theme.EosUiTheme
import de.rendavia.ui.compose.theme.toColor

/**
 * Renders a cool EOS Ui UI element called [EosUiUserCard].
 *
 * @param headline The headline of the card
 * @param subtitle The subtitle of the card
 * @param avatarContent Content for the avatar placed in a [Box]
 * @param onClick What should happen on click
 */
@Composable
fun EosUiUserCard(
    headline: String,
    subtitle: String?,
    avatarContent: @Composable BoxScope.() -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trailingContent: @Composable () -> Unit = { },
) {
    // Modifier order matters here. The caller's modifier comes first. The clip comes before
    // background and clickable, so both the fill and the press indication stay inside the 5dp
    // corners. Padding comes last, so the padded margin still belongs to the click area. With
    // enabled false, the card keeps its look but ignores taps.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(EosUiTheme.tokens.userCard.containerColor.toColor())
            .clickable(enabled = enabled, onClick = onClick)
            .padding(start = 12.dp, top = 12.dp, end = 20.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Text and trailing content that set no colour of their own inherit the userCard content
        // colour from here.
        CompositionLocalProvider(LocalContentColor provides EosUiTheme.tokens.userCard.contentColor.toColor()) {
            EosUiAvatar(
                containerColor = EosUiTheme.tokens.userCard.avatarContainerColor.toColor(),
                contentColor = EosUiTheme.tokens.userCard.avatarContentColor.toColor(),
                content = avatarContent
            )

            // weight(1f) gives the text column all the width left after the avatar, the spacing
            // and the trailing content, so the trailing content sits at the end edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Text(
                    text = headline,
                    style = EosUiTheme.typography.title2,
                )
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = EosUiTheme.typography.subtitle1,
                    )
                }
            }

            trailingContent.invoke()
        }
    }
}

@EosUiPreview
@Composable
private fun EosUiUserCardPreview() {
    EosUiPreviewTheme {
        EosUiUserCard(
            headline = "19,19 Euro",
            subtitle = "Guthaben",
            avatarContent = {},
            onClick = {}
        )
    }
}

@DarkEosUiPreview
@Composable
private fun EosUiUserCardPreviewDark() {
    EosUiPreviewTheme {
        EosUiUserCard(
            headline = "19,19 Euro",
            subtitle = "Guthaben",
            avatarContent = {},
            onClick = {}
        )
    }
}
