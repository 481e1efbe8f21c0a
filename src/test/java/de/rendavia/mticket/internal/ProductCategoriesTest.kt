/*
 * Checks that ProductCategories reads the category tree stored as JSON under CATEGORIES_TREE.
 * getNames maps the identifier of every category, at any depth, to its name and leaves out product
 * items. find returns the category with a given identifier, or null. Each test writes the tree
 * with SharedPrefs.saveString on the same context the lookups read from. A category whose items
 * are null still counts, and with nothing stored getNames is empty and find gives null.
 */
package de.rendavia.mticket.internal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.rendavia.mticket.RenteRoCategoryIdentifier
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The plain Application: the categories need no shop start.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProductCategoriesTest {

    /**
     * The plain Application of the config, so reading the preferences needs no shop setup.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    // The tree as the manifest sync stores it: a category with a sub-category holding a product.
    private val tree = """
        [{"type":"category","category_identifier":{"id":"all","type":"rentero"},"category_name":"Tickets",
          "category_description":"All tickets","items":[
            {"type":"category","category_identifier":{"id":"day","type":"rentero"},"category_name":"Day tickets",
             "category_description":"For one day","items":[
               {"product_identifier":{"type":"ticket","id":"p1","service":"vvs"}}]}]}]
    """.trimIndent()

    @Test
    fun namesOfEveryLevelOfTheStoredTree() {
        // Stores the tree under the same key the lookups read from.
        SharedPrefs.saveString(context, MobileShopPrefKey.CATEGORIES_TREE, tree)

        assertEquals(
            mapOf(RenteRoCategoryIdentifier("all") to "Tickets", RenteRoCategoryIdentifier("day") to "Day tickets"),
            ProductCategories.getNames(context),
        )
        // The category "day" sits one level below the root, so find has to search nested items and
        // not only the top list.
        val day = ProductCategories.find(context, RenteRoCategoryIdentifier("day"))!!
        assertEquals("Day tickets", day.name)
        assertEquals("For one day", day.description)
        assertNull(ProductCategories.find(context, RenteRoCategoryIdentifier("night")))
    }

    @Test
    fun aCategoryWhoseItemsAreNullKeepsTheTree() {
        // A null items list must not make the whole tree unreadable; the category itself stays in
        // the names.
        SharedPrefs.saveString(context, MobileShopPrefKey.CATEGORIES_TREE, """
            [{"type":"category","category_identifier":{"id":"all","type":"rentero"},"category_name":"Tickets",
              "category_description":"All tickets","items":null}]
        """.trimIndent())

        assertEquals(mapOf(RenteRoCategoryIdentifier("all") to "Tickets"), ProductCategories.getNames(context))
    }

    @Test
    fun noTreeBeforeTheFirstSync() {
        // Robolectric gives each test a fresh application, so no tree is stored here.
        assertTrue(ProductCategories.getNames(context).isEmpty())
        assertNull(ProductCategories.find(context, RenteRoCategoryIdentifier("all")))
    }
}
