package de.rendavia.mobility.subscription.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import de.rendavia.mobility.core.ui.DisplayableText

/**
 * Resolves the text with the composition's context.
 */
@Composable
fun DisplayableText.displayableText(): String = getText(LocalContext.current).toString()
