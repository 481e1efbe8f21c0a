package de.rendavia.mticket.buyticket.product

import android.content.Context
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.product.ProductPreset
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * [ProductPresetRepository] for callers outside coroutines.
 */
class ProductPresetRepositoryWrapper(context: Context) {

    @Inject
    lateinit var productPresetRepository: ProductPresetRepository

    @Inject
    lateinit var coDispatchers: CoDispatchers

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    /** Every stored preset; blocks the calling thread while the database is read. */
    val all: List<ProductPreset>
        get() = runBlocking { withContext(coDispatchers.io) { productPresetRepository.getAll() } }
}
