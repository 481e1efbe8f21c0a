package de.rendavia.mobility.core.ui

import androidx.navigation.NavGraphBuilder

/**
 * Adds a feature's destinations to the host's navigation graph.
 */
fun interface NavGraphContributor {
    fun NavGraphBuilder.contribute()
}
