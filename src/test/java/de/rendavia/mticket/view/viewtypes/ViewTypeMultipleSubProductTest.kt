/*
 * Builds a "subproduct" layout field from JSON, gets its view type through LayoutFieldManager and
 * sets a validation error before any sub product has been looked up. It checks that the error
 * comes back unhandled with its message intact.
 */
package de.rendavia.mticket.view.viewtypes

import android.content.Context
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import de.rendavia.mticket.model.price.ValidationError
import de.rendavia.mticket.model.product.BaseLayoutField
import de.rendavia.mticket.view.LayoutFieldManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A field that shows the fields of one sub product, which it looks up after the field is built.
 */
@RunWith(RobolectricTestRunner::class)
class ViewTypeMultipleSubProductTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun serverErrorBeforeTheSubProductIsLoadedIsLeftForTheErrorDialog() {
        val id = """{"type":"product","service":"shop","id":"020102"}"""
        val field = BaseLayoutField().apply {
            type = "subproduct"
            name = "ticket"
            requestBlock = "fields"
            // The identifier and the only entry of subproduct_list are the same id object, so the
            // list names exactly the product the field stands for.
            setContent(JsonParser.parseString("""{"identifier":$id,"subproduct_list":[{"p":$id}]}""").asJsonObject)
        }
        val viewType = LayoutFieldManager(context, null, field, null, LinearLayout(context)).viewType

        // setError returns what the view type did not take over, and the assertion reads the
        // message from that returned value.
        val unhandled = viewType.setError(ValidationError("Bitte Zonen wählen"))

        assertEquals("Bitte Zonen wählen", unhandled.error.errorMessage)
    }
}
