/*
 * Provides a themed list row that lays out caller content horizontally, plus previews of it.
 * EosUiListItem wraps the content in a Row whose modifier chain insets it, clips it and can make
 * it clickable. It then supplies a default content color and text style from EosUiTheme, so plain
 * Text children pick them up. The four previews render one, two or three stacked text lines, and a
 * label beside a stepper, each inside EosUiPreviewTheme.
 */
package de.rendavia.ui.compose.elements

import androidx.annotation.RestrictTo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.rendavia.ui.compose.theme.EosUiPreviewTheme
import de.rendavia.ui.compose.theme.EosUiTheme

/**
 * The default list item element with configurable content. The content should be passed into
 * a [Row].
 */
@Composable
public fun EosUiListItem(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // The modifier order matters. The outer 4dp padding sits outside the clip, so the rounded
    // click highlight is inset from the row edge. The inner 12dp by 8dp padding comes after
    // clickable, so it belongs to the touch area. Horizontally the content ends up 4dp plus 12dp,
    // which is 16dp, from the row edge. When onClick is null the row is not clickable and shows no
    // ripple.
    Row(
        modifier = modifier
            .padding(horizontal = 4.dp)
            .clip(RoundedCornerShape(4.dp))
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Children that set no color of their own inherit the primary font color here. Text that
        // passes an explicit color, as the secondary lines in the previews below do, overrides
        // this default.
        CompositionLocalProvider(
            LocalContentColor provides EosUiTheme.colors.eosUiColorFontPrimary,
        ) {
            // title2 applies only where a child Text passes no style. The first line in each
            // preview uses it, while the smaller lines set their own style.
            ProvideTextStyle(EosUiTheme.typography.title2) {
                content()
            }
        }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Preview(
    showBackground = true,
    backgroundColor = 0xFFFFFFFF,
)
@Composable
private fun EosUiListItemPreviewSingleRow() {
    EosUiPreviewTheme {
        Column {
            EosUiListItem(
                onClick = {},
            ) {
                Text(
                    text = "Lorem Ipsum is simply dummy text of the printing and typesetting " +
                        "industry.",
                )
            }
        }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Preview(
    showBackground = true,
    backgroundColor = 0xFFFFFFFF,
)
@Composable
private fun EosUiListItemPreviewDoubleRow() {
    EosUiPreviewTheme {
        Column {
            EosUiListItem(
                onClick = {},
            ) {
                // A Column is needed because content runs inside a Row; without it these lines
                // would sit side by side instead of stacking.
                Column {
                    Text(
                        text = "Lorem Ipsum is simply dummy text of the printing and " +
                            "typesetting industry.",
                    )
                    Text(
                        modifier = Modifier.padding(
                            top = EosUiTheme.spacings.xs,
                            bottom = EosUiTheme.spacings.xs,
                        ),
                        text = "Contrary to popular belief.",
                        style = EosUiTheme.typography.textS,
                        color = EosUiTheme.colors.eosUiColorTextPlaceholder,
                    )
                }
            }
        }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Preview(
    showBackground = true,
    backgroundColor = 0xFFFFFFFF,
)
@Composable
private fun EosUiListItemPreviewTripleRow() {
    EosUiPreviewTheme {
        Column {
            EosUiListItem(
                onClick = {},
            ) {
                Column {
                    Text(
                        text = "Lorem Ipsum is simply dummy text of the printing and " +
                            "typesetting industry.",
                    )
                    Text(
                        modifier = Modifier.padding(
                            top = EosUiTheme.spacings.xs,
                            bottom = EosUiTheme.spacings.xs,
                        ),
                        text = "Contrary to popular belief, Lorem Ipsum is not simply " +
                            "random text. It has roots in a piece ...",
                        style = EosUiTheme.typography.textS,
                        color = EosUiTheme.colors.eosUiColorTextPlaceholder,
                    )
                    Text(
                        text = "May 19, 2020, 10:50 am",
                        style = EosUiTheme.typography.textXS,
                        color = EosUiTheme.colors.eosUiColorFontSecondary,
                    )
                }
            }
        }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Preview(
    showBackground = true,
    backgroundColor = 0xFFFFFFFF,
)
@Composable
private fun EosUiListItemPreviewStepper() {
    EosUiPreviewTheme {
        Column {
            EosUiListItem(
                onClick = {},
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = "2 people")
                    // The count is fixed and the callbacks do nothing, so the stepper only renders
                    // a static state here.
                    EosUiStepper(
                        count = 2,
                        onCountIncrease = {},
                        onCountDecrease = {},
                    )
                }
            }
        }
    }
}
