/*
 * Checks that a Group parsed by Gson, with input items and input constraints, survives Java
 * serialization and comes back equal. That requires every nested field type to be Serializable and
 * Group's equals to compare by value, since the result is a different instance.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A params menu group as Gson parses it, kept through Java serialization (as in an intent or bundle).
 */
class GroupTest {

    @Test
    fun groupWithInputItemsAndConstraintSurvivesSerialization() {
        val group = Gson().fromJson(
            """{"groupId": 4, "name": "Reisende", "groupType": "input", "items": [],
                "forUserSelection": true, "inputItems": [{"index": 0, "minInteger": 1, "maxInteger": 5}],
                "inputConstraints": {"minInteger": 1, "maxInteger": 5}, "ticketCollections": []}""",
            Group::class.java,
        )
        // use closes the ObjectOutputStream, which flushes it into the byte buffer before
        // toByteArray reads it.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(group) } }.toByteArray()
        val back = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
        assertEquals(group, back)
    }
}
