/*
 * Rebuilds the product widget's stored rows in the background and asks the widget provider to
 * redraw. doWork injects the repositories, then createItems gathers up to ten AppWidgetItem rows.
 * It takes favorites first, then personal top sellers, and server top sellers only when the first
 * two sources added no row. performProductsUpdate then drops rows without a cached CartProduct,
 * writes the list through AppWidgetItemPeer and refreshes the widget. The fields mPos,
 * mWidgetItems, mFavorites and mPersonalTopSellers carry this state between the two steps, so
 * createItems must finish first.
 */
package de.rendavia.mticket.services.widget

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepository
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository
import de.rendavia.mticket.buyticket.product.ProductRepositoryWrapperImpl
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.SummaryResult
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.product.BaseFavorite
import de.rendavia.mticket.model.product.BasePersonalTopSeller
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper
import de.rendavia.mticket.model.product.category_tree.app_models.CategoryIdentifier
import de.rendavia.mticket.model.widget.AppWidgetItem
import de.rendavia.mticket.request.product.ProductEndpointResponse
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefs
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ProductsWidgetUpdateWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    /**
     * Filled by the inject call at the start of doWork, so none of these three may be read before
     * it.
     */
    @Inject
    lateinit var mFavoriteRepository: FavoriteRepository

    @Inject
    lateinit var mTopSellerRepository: TopSellerRepository

    @Inject
    lateinit var sharedPrefs: SharedPrefsWrapper

    private val tag = "ProductsWidgetUpdateWorker"
    /**
     * Row cap: each source loop stops once mPos reaches this value.
     */
    private val maxItems = 10

    private lateinit var mItemPeer: AppWidgetItemPeer
    /**
     * Next row position, shared by all three sources, so positions run on from one source to the
     * next.
     */
    private var mPos = 0
    /**
     * Stays empty until the end of createItems; getCartProductByPos reads it to match favorite
     * rows.
     */
    private var mFavorites: List<BaseFavorite> = ArrayList<BaseFavorite>()
    private val mPersonalTopSellers: MutableList<BasePersonalTopSeller> = ArrayList()
    private val mWidgetItems: MutableList<AppWidgetItem> = ArrayList()

    companion object {
        @JvmStatic
        val ACTION_STATE_CHANGE = ProductsWidgetUpdateWorker::class.java.name + ".STATE_CHANGE"
        @JvmStatic
        val EXTRA_WIDGET_TYPE = ProductsWidgetUpdateWorker::class.java.name + ".WIDGET_TYPE"

        fun scheduleWork(context: Context) {
            val workRequest = OneTimeWorkRequest.Builder(ProductsWidgetUpdateWorker::class.java).build()
            // With KEEP, a request is dropped while a unique work of this name is still pending or
            // running.
            WorkManager.getInstance(context).enqueueUniqueWork(ProductsWidgetUpdateWorker::class.java.name, ExistingWorkPolicy.KEEP,
                    workRequest)
        }
    }

    override suspend fun doWork(): Result {
        MainComponentLocator.getMainComponent(applicationContext).inject(this)
        LogCat.v(tag, "doWork()")
        mItemPeer = AppWidgetItemPeer(applicationContext)
        // Stores the start time in uptime milliseconds, a clock that restarts with each reboot.
        sharedPrefs.putLongPreference(MobileShopPrefKey.WIDGET_UPDATE_UPTIME, SystemClock.uptimeMillis())
        createItems()
        performProductsUpdate()
        return Result.success()
    }

    private suspend fun createItems() {
        val favorites = mFavoriteRepository.getAll()
        mPos = 0
        var allLoaded = true
        val backendManager = BackendManager.getActiveBackend()
        if (backendManager.hasFeatureFavorites()) {
            for (favorite in favorites) {
                val result = SummaryResult.fromBaseFavorite(favorite)
                var summaryString: String? = null
                if (result != null) {
                    summaryString = result.summaryString
                }
                // Type 2 marks a favorite row, and getCartProductByPos matches it against
                // mFavorites by favorite id.
                val item = AppWidgetItem(-1, mPos++, 0, 2, favorite.favoriteId.toString(), null,
                        favorite.favoriteName, summaryString)
                mWidgetItems.add(item)
                // With twelve favorites, mPos reaches 10 after the tenth row and the loop stops,
                // so personal top sellers are skipped.
                if (mPos >= maxItems) {
                    allLoaded = false
                    break
                }
                // Any added row clears allLoaded, so the server list is fetched only when neither
                // favorites nor personal top sellers gave a row.
                allLoaded = false
            }
        }

        if (mPos < maxItems) {
            if (backendManager.hasFeaturePersonalTopseller()) {
                val personalTopsellerList: List<BasePersonalTopSeller> = mTopSellerRepository.getTopThree()
                for (topSeller in personalTopsellerList) {
                    val item = AppWidgetItem(-1, mPos++, 0, 3,
                            topSeller.personalTopSellerId.toString(),
                            null, topSeller.personalTopSellerName, topSeller.personalTopSellerTicketDescription)
                    mWidgetItems.add(item)
                    if (mPos >= maxItems) {
                        allLoaded = false
                        break
                    }
                    allLoaded = false
                }
                // Keeps every returned top seller even after an early break, so later lookups by
                // id still find them.
                mPersonalTopSellers.addAll(personalTopsellerList)
            }
        }

        if (mPos < maxItems && allLoaded) {
            fillServerTopSellerList()
        }
        mFavorites = favorites
    }

    private fun getServerTopSellerProductIdentifier(): List<ProductIdentifier> {
        // Reads the cached category tree as JSON; for an empty or missing value Gson yields null,
        // and the method returns an empty list.
        val productKeysString: String = SharedPrefs.readString(applicationContext, MobileShopPrefKey.CATEGORIES_TREE, "")
        val endpointResponse: ProductEndpointResponse? = GsonUtils.getGson().fromJson(
                productKeysString,
                ProductEndpointResponse::class.java)
        if (endpointResponse == null) {
            return ArrayList()
        }
        // Takes the tree level with this identifier and collects all product identifiers below it.
        val topsellerTree = CategoryTreeHelper.getTreeLevel(endpointResponse.categoryTree, CategoryIdentifier(
                "topseller", "rentero"))
        return CategoryTreeHelper.getAllProductIdentifiersFromTree(topsellerTree)
    }

    private fun performProductsUpdate(): Boolean {
        // With no rows, clears all stored rows and still refreshes, so the widget shows an empty
        // list.
        if (mWidgetItems.isEmpty()) {
            mItemPeer.deleteAll(null, true)
            updateList()
            return false
        }

        // Only update elements with cached products
        var i = 0
        var size: Int = mWidgetItems.size
        while (i < size) {
            val product: CartProduct? = getCartProductByPos(i)
            // Type 1 rows stay even though getCartProductByPos has no branch for them and returns
            // null. After a removal, i-- offsets the shift. For rows [A, B without product, C], B
            // is removed at i=1, i drops to 0, then i=1 checks C.
            if (product == null && mWidgetItems[i].type != 1) {
                mWidgetItems.removeAt(i)
                i--
                size = mWidgetItems.size
            }
            i++
        }
        // Replaces the stored list first, then each row is inserted again with its product data.
        mItemPeer.replaceList(mWidgetItems)
        size = mWidgetItems.size
        // updateItem only returns true, so every remaining row is processed.
        for (k in 0 until size) {
            val done: Boolean = updateItem(k, mWidgetItems[k])
            if (!done) {
                break
            }
        }
        updateList()
        return false
    }

    private fun getCartProductByPos(pos: Int): CartProduct? {
        var product: CartProduct? = null
        val item: AppWidgetItem = mWidgetItems[pos]
        if (item.type == 2) {
            for (baseFavorite in mFavorites) {
                // Compares as long to match the row's favoriteId; if several match, the last one
                // wins.
                if (baseFavorite.favoriteId.toLong() == item.favoriteId) {
                    product = baseFavorite.cartProduct
                }
            }
        } else if (item.type == 3) {
            for (topSeller in mPersonalTopSellers) {
                if (topSeller.personalTopSellerId == item.personalTopSellerId) {
                    // A top seller without a ticket action yields null, and performProductsUpdate
                    // removes its row.
                    val ticketAction = topSeller.ticketAction
                    if (ticketAction != null) {
                        product = ticketAction.cartProduct
                    } else {
                        product = null
                    }
                }
            }
        }
        return product
    }

    private fun updateList() {
        ProductsAppWidgetProvider.refreshProductsList(applicationContext)
    }

    /**
     * @return boolean  true if was successful
     */
    private fun updateItem(pos: Int, item: AppWidgetItem): Boolean {
        val product: CartProduct? = getCartProductByPos(pos)
        // The product is serialized even when null, and Gson then writes the text "null".
        item.setDataString(GsonUtils.getGson().toJson(product, CartProduct::class.java))
        if (product != null) {
            val productPrice = product.price
            if (productPrice != null) {
                // The price is set only when both the product and its price are present.
                item.setPrice(productPrice.toString())
            }
        }
        mItemPeer.insert(item)
        return true
    }

    /** Returns once the callback has added the rows, so that they are stored and shown with the others. */
    private suspend fun fillServerTopSellerList() = suspendCoroutine { done ->
        ProductRepositoryWrapperImpl(applicationContext).getProductsByIdentifierList(getServerTopSellerProductIdentifier()) { topSellers ->
            for (topseller in topSellers) {
                // Type 1 marks a server top seller; positions continue from favorites and personal
                // rows, and the loop stops at the cap.
                val item = AppWidgetItem(-1, mPos++, 0, 1,
                        topseller.productIdentifier!!.serializedJsonString,
                        null, topseller.ticketName, topseller.ticketDescription)
                mWidgetItems.add(item)
                if (mPos >= maxItems) {
                    break
                }
            }
            // Resumes after the loop, so createItems sets mFavorites only after these rows are
            // added.
            done.resume(Unit)
        }
    }
}
