/*
 * Feeds shop ticket templates, built as JSON by template, through
 * deserializeJsonAndCreateWebViewTicket and checks the web view ticket that comes out. template
 * fills in only an optional content type and the left header slot, so each test varies just those.
 * map supplies a fixed ticket id and a one-hour validity starting at begin. The tests cover the
 * header kind chosen by type, how inherited slots resolve, how colour strings parse and that a
 * malformed colour is refused.
 */
package de.rendavia.mobility.ticket.common

import de.rendavia.mobility.ticket.api.ColorElement
import de.rendavia.mobility.ticket.api.HeaderConfiguration
import de.rendavia.mobility.ticket.api.TextElement
import de.rendavia.mobility.ticket.api.TicketHeaderColumn
import de.rendavia.mobility.ticket.api.TicketHeaderSlot
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The shop's ticket templates turned into web view tickets (as MobileShopTicketUseCases does).
 */
class MapperTest {

    private val begin = Instant.parse("2026-01-01T08:00:00Z")

    /**
     * A null type leaves the type key out entirely; the global background uses a three-digit
     * colour, the valid header's a six-digit one without '#'.
     */
    private fun template(type: String?, left: String) = """
        {"purchase_id": "P-1", "template_id": "T-1", "content": {
            ${type?.let { "\"type\": \"$it\"," } ?: ""}
            "header": {"warnTime": 90, "height": 60, "global": {
                "background": {"type": "color", "color": "#0a0"},
                "left": $left,
                "right": {"type": "inherit"}
            }, "valid": {"background": {"type": "color", "color": "00aa00"}, "left": {"type": "inherit"}}},
            "styles": {"global": "body{}", "valid": "p{}"},
            "pages": ["<p>{css}</p>"]
        }}
    """.trimIndent()

    /**
     * Validity runs from begin to begin plus 3600 seconds, and the purchase time equals begin.
     */
    private fun map(json: String) = deserializeJsonAndCreateWebViewTicket(
        bodyHtml = json,
        ticketId = "T-1",
        validityBegin = begin,
        validityEnd = begin.plusSeconds(3600),
        purchaseDatetime = begin,
    )

    @Test
    fun readsTheTicketInsideTheShopTemplate() {
        val ticket = map(template(null, """{"type": "text", "text": "VVS", "color": "#fff", "alignment": "center"}"""))

        assertEquals("T-1", ticket.ticketId)
        assertEquals(listOf("<p>{css}</p>"), ticket.pages)
        assertEquals("body{}", ticket.css.global)
        // The header's warnTime of 90 becomes a hold-off duration of 90 seconds.
        assertEquals(Duration.ofSeconds(90), ticket.holdOffDuration)
        val header = ticket.header as HeaderConfiguration.One
        // '#0a0' has each digit doubled and gains full alpha, giving 0xff00aa00.
        assertEquals(ColorElement(0xff00aa00), header.global.background)
        val left = header.global.left as TextElement
        assertEquals("VVS", left.text)
        // '#fff' becomes opaque white, 0xffffffff, held as a Long.
        assertEquals(0xffffffffL, left.textProperties.color)
        // in the global header an inherited slot has nothing to inherit: it stays empty
        assertEquals(TicketHeaderSlot.Empty, header.global.right)
        assertEquals(TicketHeaderSlot.Inherit, header.valid!!.left)
    }

    @Test
    fun vdvTicketsGetRowsOfTheHeaderHeight() {
        // With type vdv the header becomes HeaderConfiguration.Two, whose rows take the template's
        // header height of 60.
        val ticket = map(template("vdv", """{"type": "text", "text": "VVS"}"""))

        val header = ticket.header as HeaderConfiguration.Two
        val row = header.global.rows.single()
        assertEquals(60, row.height)
        assertTrue(row.elements[0] is TicketHeaderColumn.Element)
        // the empty right slot keeps its half of the row
        assertEquals(TicketHeaderColumn.Spacer(1), row.elements[1])
    }

    @Test
    fun eightDigitColourHasItsAlphaLast() {
        // '#00aa0080' holds its alpha in the last two digits; the parsed value moves it to the
        // front, giving 0x8000aa00.
        val ticket = map(template(null, """{"type": "color", "color": "#00aa0080"}"""))

        assertEquals(ColorElement(0x8000aa00), (ticket.header as HeaderConfiguration.One).global.left)
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesAColourOfFiveDigits() {
        // A five-digit colour is refused with IllegalArgumentException rather than padded or cut.
        map(template(null, """{"type": "color", "color": "#12345"}"""))
    }
}
