package de.rendavia.mobility.ticket.api

/**
 * A set of CSS stylesheets that will be appended to a ticket viewer
 *
 * @param global The global stylesheet that will be loaded on every ticket
 * @param valid The stylesheet that will only be loaded when the ticket is valid
 * @param warn The stylesheet that will only be loaded when the ticket is warning
 * @param future The stylesheet that will only be loaded when the ticket is future valid
 * @param invalid The stylesheet that will only be loaded when the ticket is invalid
 * @param placeHolder The ID or class of the `<style>` tag used in the ticket viewer
 */
data class CascadingStyleSheetInjection(
    val global: String? = null,
    val valid: String? = null,
    val warn: String? = null,
    val future: String? = null,
    val invalid: String? = null,
    val placeHolder: String = "css"
)
