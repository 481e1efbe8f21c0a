/*
 * Joins credits, the products named by their identifiers and the category tree into list elements
 * for the credits tab. Each change of the credits redoes the product query for the new
 * identifiers, and the result is paired with the category tree whenever either side changes.
 */
package de.rendavia.mticket.fragment.credit

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager
import de.rendavia.mticket.buyticket.category.CategoryRepository
import de.rendavia.mticket.buyticket.credit.CreditRepository
import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper
import de.rendavia.mticket.services.sync.manifest.ManifestSyncWorker
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/**
 * The credits of the customer, each with its product and whether that product can be bought in
 * the shop's category tree.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CreditListViewModel @Inject constructor(
    creditRepository: CreditRepository,
    productRepository: ProductRepository,
    categoryRepository: CategoryRepository,
    workManager: WorkManager,
) : ViewModel() {

    /**
     * flatMapLatest cancels the previous product query; credits without an identifier are left
     * out, so identifiers [7, null, 9] query only [7, 9]; combine waits until both sides have
     * emitted once.
     */
    val creditList: LiveData<List<CreditListElement>> = combine(
        creditRepository.getCreditInfos().flatMapLatest { creditInfos ->
            productRepository.getProductViewList(creditInfos.mapNotNull { it.productIdentifier })
                .map { products -> creditInfos to products }
        },
        categoryRepository.getCategoryList(),
    ) { (creditInfos, products), categoryTree ->
        creditInfos.map { creditInfo ->
            val product = products.lastOrNull { it.productIdentifier == creditInfo.productIdentifier }
            // lastOrNull takes the last matching product if several match; an unmatched credit
            // gets a null product and false, since the tree is checked only for a found product.
            CreditListElement(
                creditInfo,
                product,
                product != null && CategoryTreeHelper.hasProduct(categoryTree, product.productIdentifier),
            )
        }
    }.asLiveData()

    /**
     * True while the manifest (products and credits) is synced.
     */
    val loading: LiveData<Boolean> = workManager
        .getWorkInfosForUniqueWorkLiveData(ManifestSyncWorker::class.java.name)
        .asFlow()
        .map { infos -> infos.any { it.state == WorkInfo.State.RUNNING } }
        .asLiveData()
}
