package de.rendavia.mticket.internal

import android.content.Context
import de.rendavia.mobileservice.product.dto.TreeNodeDto
import de.rendavia.mticket.RenteRoCategoryIdentifier
import de.rendavia.mticket.model.product.category_tree.app_models.Category
import de.rendavia.mticket.model.product.category_tree.app_models.CategoryIdentifier
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefs
import io.ktor.serialization.kotlinx.json.DefaultJson

/**
 * The categories of the catalogue tree that the last manifest sync stored.
 */
internal object ProductCategories {

    private fun categories(context: Context): List<TreeNodeDto.CategoryTreeNodeDto> {
        val stored = SharedPrefs.readString(context, MobileShopPrefKey.CATEGORIES_TREE, "")
        if (stored.isNullOrEmpty()) {
            return emptyList()
        }
        val result = mutableListOf<TreeNodeDto.CategoryTreeNodeDto>()
        fun collect(nodes: List<TreeNodeDto>) {
            nodes.filterIsInstance<TreeNodeDto.CategoryTreeNodeDto>().forEach {
                result.add(it)
                collect(it.items)
            }
        }
        collect(DefaultJson.decodeFromString<List<TreeNodeDto>>(stored))
        return result
    }

    /** The name of each category by its id, at every level of the tree. */
    @JvmStatic
    fun getNames(context: Context): Map<RenteRoCategoryIdentifier, String> =
        categories(context).associate { RenteRoCategoryIdentifier(it.categoryIdentifier.id) to it.categoryName }

    /** The category with the id, or null when the tree has none. */
    @JvmStatic
    fun find(context: Context, id: RenteRoCategoryIdentifier): Category? =
        categories(context).firstOrNull { it.categoryIdentifier.id == id.id }?.let {
            Category(CategoryIdentifier(it.categoryIdentifier.id, it.categoryIdentifier.type), it.categoryName, it.categoryDescription, null)
        }
}
