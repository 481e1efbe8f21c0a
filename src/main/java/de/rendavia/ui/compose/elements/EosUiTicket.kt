/*
 * Renders a clickable ticket card that shows a title, an optional subtitle, a 48dp avatar, a
 * validity progress bar and an optional caller-supplied footer, and adds previews of it. Every
 * color in the card comes from one EosUiTicketColors value, so a different ticket state is shown
 * by passing another set from EosUiTicketDefaults rather than by changing the layout. Content
 * flows top to bottom: the header row with text and avatar, then the progress bar, then
 * bottomContent under a default body text style. The private preview functions call EosUiTicket
 * with sample data for the active, expiring, upcoming, expired, other-device and QR-button cases.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import de.rendavia.ui.compose.theme.EosUiPreviewTheme
import de.rendavia.ui.compose.theme.EosUiTheme

/**
 * validityProgress is drawn as the filled share of the bar, so 0.35f fills roughly a third of the
 * track and 0f shows only the track. The avatar, title and footer are all caller content, and this
 * function adds only the layout, spacing, shape and colors around them.
 */
@Composable
public fun EosUiTicket(
    title: String,
    subtitle: String?,
    avatarContent: @Composable BoxScope.() -> Unit,
    validityProgress: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: EosUiTicketColors = EosUiTicketDefaults.activeColors(),
    bottomContent: @Composable () -> Unit = {
        // Empty by default
    },
) {
    // width(IntrinsicSize.Max) sizes the card to the widest maximum intrinsic width of its
    // children, so a long title or footer widens the card instead of the card filling its parent.
    // The caller's modifier comes before it in the chain. Card content color is set from
    // colors.contentColor, so any Text without its own color inherits it.
    ElevatedCard(
        modifier = modifier.width(IntrinsicSize.Max),
        onClick = onClick,
        colors = CardDefaults.elevatedCardColors(
            containerColor = colors.containerColor,
            contentColor = colors.contentColor,
        ),
        shape = TicketShape(),
    ) {
        // Bottom padding is 12dp against 16dp at the top, and spacedBy(8.dp) puts gaps only
        // between the children that are actually emitted.
        Column(
            modifier = Modifier
                .padding(
                    start = 20.dp,
                    end = 20.dp,
                    top = 16.dp,
                    bottom = 12.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column whatever width is left after the fixed 48dp
                // avatar and the 16dp gap, which keeps the avatar pinned to the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = title,
                        style = EosUiTheme.typography.title1,
                    )

                    // With a null subtitle no second Text is emitted, so the column is only as
                    // tall as the title and the row height follows the avatar or the title,
                    // whichever is taller.
                    subtitle?.let {
                        Text(
                            text = subtitle,
                            style = EosUiTheme.typography.subtitle1,
                        )
                    }
                }

                // avatarContent runs in BoxScope, so the caller can align its content inside the
                // fixed 48dp box; its colors come from the avatar pair of the ticket colors, not
                // the card's.
                EosUiAvatar(
                    modifier = Modifier.size(48.dp),
                    containerColor = colors.avatarContainerColor,
                    contentColor = colors.avatarContentColor,
                    content = avatarContent,
                )
            }

            // The 8dp top padding adds to the column's 8dp spacing, giving 16dp above the bar and
            // only 8dp below it.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = colors.progressIndicatorColor,
                progress = validityProgress,
                trackColor = colors.progressTrackColor,
                strokeCap = StrokeCap.Round,
            )

            // ProvideTextStyle only sets a default, so a Text in bottomContent with no explicit
            // style renders in body4. With the default empty lambda nothing is emitted, so
            // spacedBy adds no trailing gap and the card ends at the progress bar.
            ProvideTextStyle(
                value = EosUiTheme.typography.body4,
            ) {
                bottomContent()
            }
        }
    }
}

/**
 * Preview of the default active colors at 0.35f progress, with a counter text and an action button
 * spread across the footer.
 */
@PreviewLightDark
@Composable
private fun EosUiTicketPreview() {
    EosUiPreviewTheme {
        EosUiTicket(
            title = "Weekly Pass",
            subtitle = "From 12. Sep, 00:01 PM to 21. Sep, 00:01 PM",
            onClick = { /*no-op*/ },
            avatarContent = {
                CompositionLocalProvider(
                    LocalTextStyle provides EosUiTheme.typography.title1.copy(textAlign = TextAlign.Center),
                ) {
                    // maxLines = 1 with ellipsis cuts a long label inside the 48dp avatar instead
                    // of wrapping it onto a second line.
                    Text(text = "WEEKLY", overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            },
            validityProgress = 0.35f,
            bottomContent = {
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                ) {
                    // The text color is set explicitly here instead of being inherited from the
                    // card's content color.
                    val contentColor = EosUiTheme.huerColors.ticketActiveContent
                    // could be taken from ticket card as param
                    Text(
                        text = "2/5 Activ",
                        color = contentColor,
                    )
                    EosUiButton(onClick = { /*no-op*/ }) {
                        Text("Ticket aktivieren")
                    }
                }
            },
        )
    }
}

/**
 * Same content as the active preview, but with the expiring color set and progress at 0.9f.
 */
@PreviewLightDark
@Composable
private fun EosUiTicketPreviewExpiring() {
    EosUiPreviewTheme {
        EosUiTicket(
            title = "Weekly Pass",
            subtitle = "From 12. Sep, 00:01 PM to 21. Sep, 00:01 PM",
            onClick = { /*no-op*/ },
            colors = EosUiTicketDefaults.expiringColors(),
            avatarContent = {
                CompositionLocalProvider(
                    LocalTextStyle provides EosUiTheme.typography.title1.copy(textAlign = TextAlign.Center),
                ) {
                    Text(text = "WEEKLY", overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            },
            validityProgress = 0.9f,
            bottomContent = {
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                ) {
                    val contentColor = EosUiTheme.huerColors.ticketActiveContent
                    // could be taken from ticket card as param
                    Text(
                        text = "2/5 Activ",
                        color = contentColor,
                    )

                    EosUiButton(onClick = { /*no-op*/ }) {
                        Text("Ticket aktivieren")
                    }
                }
            },
        )
    }
}

/**
 * No bottomContent is passed, so this preview shows the card ending directly below an empty
 * progress track.
 */
@PreviewLightDark
@Composable
private fun EosUiTicketPreviewUpcoming() {
    EosUiPreviewTheme {
        EosUiTicket(
            title = "Weekly Pass",
            subtitle = "From 12. Sep, 00:01 PM to 21. Sep, 00:01 PM",
            onClick = { /* no-op */ },
            colors = EosUiTicketDefaults.upcomingColors(),
            avatarContent = {
                CompositionLocalProvider(
                    LocalTextStyle provides EosUiTheme.typography.title3,
                ) {
                    // title3 is provided as the local style, so this Text needs no style argument
                    // of its own.
                    Text(
                        text = "36€",
                    )
                }
            },
            validityProgress = 0f,
        )
    }
}

/**
 * expiredColors with an empty bar and no footer; the avatar shows a price written in a different
 * format from the upcoming preview.
 */
@PreviewLightDark
@Composable
private fun EosUiTicketPreviewFailed() {
    EosUiPreviewTheme {
        EosUiTicket(
            title = "Weekly Pass",
            subtitle = "From 12. Sep, 00:01 PM to 21. Sep, 00:01 PM",
            onClick = { /* no-op */ },
            colors = EosUiTicketDefaults.expiredColors(),
            avatarContent = {
                CompositionLocalProvider(
                    LocalTextStyle provides EosUiTheme.typography.title3,
                ) {
                    Text(
                        text = "36,00€",
                    )
                }
            },
            validityProgress = 0f,
        )
    }
}

/**
 * otherDeviceColors with a full bar at 1f and an icon as the avatar. The footer row has a single
 * Text, so SpaceBetween places it at the start.
 */
@PreviewLightDark
@Composable
private fun EosUiTicketPreviewOtherDevice() {
    EosUiPreviewTheme {
        EosUiTicket(
            title = "Weekly Pass",
            subtitle = "From 12. Sep, 00:01 PM to 21. Sep, 00:01 PM",
            onClick = { /* no-op */ },
            colors = EosUiTicketDefaults.otherDeviceColors(),
            avatarContent = {
                Icon(
                    imageVector = EosUiIcons.Storefront,
                    contentDescription = null,
                )
            },
            validityProgress = 1f,
            bottomContent = {
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                ) {
                    val contentColor = EosUiTheme.huerColors.ticketActiveContent
                    // could be taken from ticket card as param
                    Text(
                        text = "Ticket wird auf dem Gerät „PJ60Z86E“ genutzt",
                        color = contentColor,
                    )
                }
            },
        )
    }
}

/**
 * Expiring colors at 0.99f progress, with a remaining-time text on one side of the footer and a
 * bordered icon button on the other.
 */
@PreviewLightDark
@Composable
private fun EosUiTicketPreviewQrCodeButton() {
    EosUiPreviewTheme {
        EosUiTicket(
            title = "Weekly Pass",
            subtitle = "From 12. Sep, 00:01 PM to 21. Sep, 00:01 PM",
            onClick = { /* no-op */ },
            colors = EosUiTicketDefaults.expiringColors(),
            avatarContent = {
                CompositionLocalProvider(
                    LocalTextStyle provides EosUiTheme.typography.title3,
                ) {
                    Text(
                        text = "36€",
                    )
                }
            },
            validityProgress = 0.99f,
            bottomContent = {
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                ) {
                    val contentColor = EosUiTheme.huerColors.ticketActiveContent
                    // could be taken from ticket card as param
                    Text(
                        text = "Noch 21 Stunden",
                        color = contentColor,
                    )

                    // The icon button gets an explicit 2dp border in the theme's buttonContainer
                    // color, which draws its outline on the card background.
                    EosUiIconButton(
                        onClick = { /*no-op*/ },
                        border = BorderStroke(
                            width = 2.dp,
                            color = EosUiTheme.huerColors.buttonContainer,
                        ),
                        content = {
                            Icon(
                                imageVector = EosUiIcons.QrCode2,
                                contentDescription = null,
                            )
                        },
                    )
                }
            },
        )
    }
}
