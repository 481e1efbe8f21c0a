/*
 * Checks how the shop's UI exception handlers, handed to ExceptionHandlingUiComponent through a
 * Provider, turn failures into dialogs. The component's orderedExceptionHandlers list is asked
 * front to back, and the first non-null HandleResult wins, so the order values decide which
 * handler sees a failure first. A failure that no handler takes yields null.
 */
package de.rendavia.mobility.core.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler
import de.rendavia.mobility.core.exceptionhandling.HandleResult
import de.rendavia.mobility.ticket.api.TicketException
import de.rendavia.mobility.ticket.ui.TicketRendering
import java.net.UnknownHostException
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The shop's exception handlers as its component registers them, asked in the order the error
 * collector asks them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExceptionHandlingUiComponentTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    private val component = ExceptionHandlingUiComponent(Provider {
        setOf<ExceptionUiHandler>(InformativeExceptionHandler(context), NetworkExceptionHandler(context), TicketRendering.errorHandler())
    })

    private fun dialogFor(throwable: Throwable): HandleResult.DialogError? = runBlocking {
        // firstNotNullOfOrNull stops at the first handler that returns a result, so later handlers
        // are never asked; a result that is not a DialogError would fail the cast.
        component.orderedExceptionHandlers.firstNotNullOfOrNull { it.handle(throwable) } as HandleResult.DialogError?
    }

    @Test
    fun mapsEachKindOfFailureToItsDialog() {
        // The component's list comes out with order() values descending, 1200 first and 380 last,
        // whatever order the set was given in.
        assertEquals(listOf(1200, 400, 380), component.orderedExceptionHandlers.map { it.order() })

        val network = dialogFor(UnknownHostException("shop"))!!
        assertEquals("Keine Verbindung", network.title!!.getText(context).toString())

        // An InformativeException carries its text as a string resource id; the dialog shows that
        // text as its message and has no title.
        val informative = dialogFor(InformativeException(errorMessage = de.rendavia.mobility.core.R.string.eos_mob_core__retry))!!
        assertEquals("Erneut versuchen", informative.message.getText(context).toString())
        assertNull(informative.title)

        val expired = dialogFor(TicketException(TicketException.Reason.NotFound))!!
        assertEquals("Ticket abgelaufen", expired.title!!.getText(context).toString())
    }

    @Test
    fun leavesOtherFailuresToTheGenericDialog() {
        // No handler claims an IllegalStateException, so dialogFor returns null.
        assertNull(dialogFor(IllegalStateException("boom")))
    }
}
