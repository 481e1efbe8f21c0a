/*
 * Checks the validators that ValidatorDeserializer.createValidators builds from ValidatorDto
 * entries, with null as its first argument, and how VisibleIfDeserializer reads the type of a
 * visibleif object when given null type and context arguments. A never type reads as hidden and an
 * always type as visible.
 */
package de.rendavia.mticket.gson

import com.google.gson.JsonParser
import de.rendavia.mobileservice.core.model.ValidatorDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FieldContentDeserializerTest {

    @Test
    fun validatorsCheckTheirRulesAndLeaveEmptyValuesToRequired() {
        val validators = ValidatorDeserializer.createValidators(
            null,
            listOf(
                ValidatorDto(type = "regex", pattern = "[0-9]{5}", message = "postal code"),
                ValidatorDto(type = "length", minLength = 2, maxLength = 4, message = "length"),
                ValidatorDto(type = "unknown", message = "skipped"),
                ValidatorDto(type = "required", message = "required"),
            )
        )

        // The entry of unknown type yields no validator, so three remain, in their input order.
        assertEquals(listOf("postal code", "length", "required"), validators.map { it.errorMessage })
        val (regex, length, required) = validators
        assertTrue(regex.isValid("70173"))
        assertFalse(regex.isValid("70173a"))
        // An empty value passes the regex; rejecting emptiness is left to the required validator.
        assertTrue(regex.isValid(""))
        // Length bounds are inclusive: 1 character fails the minimum of 2, 4 passes and 5 exceeds
        // the maximum of 4.
        assertFalse(length.isValid("a"))
        assertTrue(length.isValid("abcd"))
        assertFalse(length.isValid("abcde"))
        // Whitespace alone counts as empty for required.
        assertFalse(required.isValid(" "))
    }

    @Test
    fun visibleIfNeverHidesAndNoConditionShows() {
        val deserializer = VisibleIfDeserializer(null)
        assertFalse(deserializer.deserialize(JsonParser.parseString("{\"type\":\"never\"}"), null, null).isVisible)
        assertTrue(deserializer.deserialize(JsonParser.parseString("{\"type\":\"always\"}"), null, null).isVisible)
    }
}
