/*
 * Decodes a layout block with kotlinx.serialization into LayoutBlockDto, converts it with
 * BaseLayoutBlock.fromDto, and checks what a field keeps of its content object. Typed values
 * (value, required, validators) are read through content. Keys without a typed property, such as
 * max and zone_type, are read through contentJson, and the visibleif type through getVisibleType.
 * BlockUtils.containsVisibleFields agrees with that type in both tests.
 */
package de.rendavia.mticket.model.product

import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mticket.modelutils.BlockUtils
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A layout block as the server sends it is decoded like the network client does and turned into
 * the app's block; the field views then read its content back through Gson.
 */
@RunWith(RobolectricTestRunner::class)
class LayoutFieldContentTest {

    /**
     * Unknown keys such as "unknown" are skipped instead of failing, and absent nullable
     * properties decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Wraps the given content JSON in one text field named quantity inside a block with headline
     * H.
     */
    private fun block(content: String): BaseLayoutBlock = BaseLayoutBlock.fromDto(
        json.decodeFromString<LayoutBlockDto>(
            """{"headline":"H","fields":[{"type":"text","name":"quantity","request_block":"fields","content":$content}]}"""
        )
    )

    @Test
    fun contentKeepsWhatTheFieldViewsReadWhateverJsonTypeItHas() {
        val block = block(
            """{"value":5,"required":true,"max":3,"zone_type":"numeric","unknown":"x",
               "visibleif":{"type":"never"},
               "validators":[{"type":"regex","pattern":"^[0-9]+$","message":"digits","max_length":4}]}"""
        )
        val field = block.fields[0]

        // The value is kept as text whatever its JSON type: the number 5 reads as "5".
        assertEquals("5", field.content.value)
        assertEquals(true, field.content.required)
        assertEquals("^[0-9]+$", field.content.validators!![0].pattern)
        assertEquals(4, field.content.validators!![0].maxLength)
        assertEquals(3, field.contentJson.get("max").asInt)
        assertEquals("numeric", field.contentJson.get("zone_type").asString)
        assertEquals("never", field.getVisibleType())
        assertFalse(BlockUtils.containsVisibleFields(listOf(block)))
    }

    @Test
    fun objectValueIsKeptAsItsJsonTextAndAFieldWithoutConditionIsVisible() {
        // An object value is kept as its compact JSON text, as the next assertion shows.
        val block = block("""{"value":{"id":"7"}}""")

        assertEquals("""{"id":"7"}""", block.fields[0].content.value)
        assertEquals(null, block.fields[0].getVisibleType())
        assertTrue(BlockUtils.containsVisibleFields(listOf(block)))
    }
}
