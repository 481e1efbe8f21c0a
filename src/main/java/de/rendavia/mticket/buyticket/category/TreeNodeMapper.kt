package de.rendavia.mticket.buyticket.category

import de.rendavia.mobileservice.product.dto.TreeNodeDto
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode
import de.rendavia.mticket.model.product.category_tree.TreeNode
import de.rendavia.mticket.model.product.category_tree.app_models.Category
import de.rendavia.mticket.model.product.category_tree.app_models.CategoryIdentifier

/**
 * The app's node of a node of the catalogue tree the server sent, with all nodes below it.
 */
fun TreeNodeDto.toModel(): TreeNode = when (this) {
    is TreeNodeDto.CategoryTreeNodeDto -> CategoryTreeNode(
        Category(
            CategoryIdentifier(categoryIdentifier.id, categoryIdentifier.type),
            categoryName,
            categoryDescription,
            resourceIdentifier?.path,
        ),
        items.map { it.toModel() },
    )
    is TreeNodeDto.ProductTreeNodeDto -> ProductTreeNode(ProductIdentifier.fromDto(productIdentifier))
}
