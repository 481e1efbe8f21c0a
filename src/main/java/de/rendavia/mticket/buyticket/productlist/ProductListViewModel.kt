/*
 * Drives a product list that lets the user walk down a category tree and back up again. Each
 * chosen root category goes into a replaying trigger, which is combined with the product-filled
 * tree from the use case. That yields either the children at the chosen level or the whole tree,
 * plus a flag for secured products shown outside secure mode. The category path and root are kept
 * in the SavedStateHandle. A sync listener is registered in init and removed in onCleared, and it
 * clears the syncing flag that isSyncing sets.
 */
package de.rendavia.mticket.buyticket.productlist

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener
import de.rendavia.mticket.internal.RenteroLibraryInternal
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode
import de.rendavia.mticket.model.product.category_tree.TreeNode
import de.rendavia.mticket.model.product.category_tree.app_models.Category
import de.rendavia.mticket.model.ticket.security.SecurityLevel
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider
import de.rendavia.mticket.viewmodels.SavedStateViewModelFactory

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine

/**
 * A null ticketSecurityProvider never reports SECURE, so in that case every secured, non-fallback
 * product at the shown level raises the error flag.
 */
class ProductListViewModel @AssistedInject constructor(
    fillCategoryTreeWithProductsUseCase: FillCategoryTreeWithProductsUseCase,
    @Assisted private val savedStateHandle: SavedStateHandle,
    private var ticketSecurityProvider: TicketSecurityProvider?,
) : ViewModel() {

    private val _headline = MutableLiveData<Headline>()
    val headline: LiveData<Headline> = _headline

    private val _error = MutableLiveData<Event<Throwable>>()
    val error: LiveData<Event<Throwable>> = _error

    private val _syncing = MutableLiveData<Boolean>()
    val syncing: LiveData<Boolean> = _syncing

    /**
     * Flag, indicating if the screen should show an error message because ticket-secured products are listed
     * without motics secure mode.
     */
    private val _showMoticsError = MutableStateFlow(false)
    val showMoticsError: LiveData<Boolean> = _showMoticsError.asLiveData()

    companion object {
        private const val CATEGORY_PATH_KEY = "CATEGORY_PATH"
        private const val ROOT_CATEGORY_KEY = "ROOT_CATEGORY"
    }

    /**
     * private worker to react on changes in the category to show
     */
    private val trigger = MutableSharedFlow<Category?>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * The custom setter only runs when the whole list is reassigned; add and removeAt change the
     * list in place and skip it, which is why addCategoryToPath writes the saved state itself.
     */
    private var categoryPath: ArrayList<Category> =
        savedStateHandle.get<ArrayList<Category>>(CATEGORY_PATH_KEY) ?: ArrayList()
        private set(value) {
            field = value
            savedStateHandle[CATEGORY_PATH_KEY] = value
        }

    private val _isItemAnimationReversed = MutableLiveData<Boolean>()
    private val itemAnimationReversed: LiveData<Boolean> = _isItemAnimationReversed
    /**
     * Every assignment saves the value, pushes it into the trigger so the list is remapped, and
     * rebuilds the headline; assigning null returns to the full tree.
     */
    var rootCategory: Category? = savedStateHandle.get<Category>(ROOT_CATEGORY_KEY)
        set(value) {
            field = value
            savedStateHandle[ROOT_CATEGORY_KEY] = value
            trigger.tryEmit(value)
            updateHeadline()
        }

    /**
     * reactive mapping of root category to filled category trees
     */
    private val _categoryFlow = combine(
        trigger,
        fillCategoryTreeWithProductsUseCase.filledCategoryTree
        ) { category, nodes ->
            if(category != null && CategoryTreeHelper.hasCategory(nodes, category.identifier)) {
                // The double-bang on the next line relies on hasCategory having just confirmed the
                // identifier exists in nodes.
                val categoryNodes = CategoryTreeHelper.getTreeLevel(nodes, category.identifier)
                // Example: if one child is a product with security enabled, no fallback and a
                // security level other than SECURE, this is true; folder-like nodes never count.
                val showError = categoryNodes!!.any { (it as? ProductTreeNode)?.baseProduct?.let { product -> product.isTicketSecurityEnabled && !product.isTicketSecurityFallback } == true && ticketSecurityProvider?.securityLevel != SecurityLevel.SECURE }
                _showMoticsError.emit(showError)
                categoryNodes
            } else {
                // A null category, or one no longer present after a product sync, falls back to
                // the full tree and clears the error.
                _showMoticsError.emit(false)
                nodes
            }
        }
        .catch { _error.postValue(Event(it)) }

    /**
     * asLiveData collects the combined flow only while observed, so the tree is mapped lazily for
     * the screen.
     */
    val categoryFlow: LiveData<List<TreeNode>> = _categoryFlow.asLiveData()

    val productSyncListener = object : RenteroLibraryProductSyncEventListener {

        override fun onProductSyncFinished() {
            _syncing.postValue(false)
        }

        // The failure code is ignored; syncing just ends, the same way as on success.
        override fun onProductSyncFailed(code: Int) {
            _syncing.postValue(false)
        }
    }

    init {
        RenteroLibraryInternal.addProductSyncEventListener(productSyncListener)
        // The first emission gives combine its trigger value, and it carries the root restored
        // from saved state.
        trigger.tryEmit(rootCategory)
        updateHeadline()
    }

    override fun onCleared() {
        RenteroLibraryInternal.removeProductSyncEventListener(productSyncListener)
        super.onCleared()
    }

    fun isItemAnimationReversed(): LiveData<Boolean> {
        return itemAnimationReversed
    }

    fun reverseItemAnimation(reverse: Boolean) {
        _isItemAnimationReversed.value = reverse
    }

    fun isSyncing(isLoading: Boolean) {
        _syncing.postValue(isLoading)
    }

    /**
     * Examples: the path [A, B] becomes [A] with root A and returns true; [A] becomes [] with root
     * null and returns true; [] keeps root null and returns false, telling the caller it was
     * already at the top.
     */
    fun removeFromCategoryPath(): Boolean {
        var result = true
        if (categoryPath.isNotEmpty()) {
            categoryPath.removeAt(categoryPath.size - 1)
            rootCategory = if (categoryPath.isNotEmpty()) {
                categoryPath.last()
            } else {
                null
            }
        } else {
            rootCategory = null
            result = false
        }
        return result
    }

    fun addCategoryToPath(category: Category) {
        categoryPath.add(category)
        savedStateHandle[CATEGORY_PATH_KEY] = categoryPath
        rootCategory = category
    }

    private fun updateHeadline() {
        // At the top level there is no title text; only the generic tickets string resource is
        // shown.
        if (rootCategory == null) {
            _headline.postValue(
                Headline(
                    "",
                    de.rentero.mobile.android.R.string.eos_ms_headline_tickets
                )
            )
        } else {
            // Resource 0 is the Android "no resource" id, so the category name alone serves as the
            // headline.
            _headline.postValue(Headline(rootCategory?.name.orEmpty(), 0))
        }
    }

    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<ProductListViewModel>

    /**
     * Holds either a literal title or a string resource id, depending on whether a category is
     * selected.
     */
    data class Headline(
        val categoryTitle: String = "",
        @StringRes val headlineResource: Int
    )
}
