/*
 * Key strings, namespaced by package, for a request key and a success result.
 */
package de.rendavia.mobility.core.ui

const val EXTRA_REQUEST_KEY = "de.rendavia.mobility.core.ui.REQUEST_KEY"

const val EXTRA_SUCCESS = "de.rendavia.mobility.core.ui.RESULT_SUCCESS"
