package de.rendavia.mticket.buyticket.product

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.buyticket.favorite.FavoriteRepositoryWrapperImpl
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.SummaryResult
import de.rendavia.mticket.model.product.BaseFavorite
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.ticket.action.TicketActionInternal
import de.rentero.mobile.android.R

/**
 * The dialogs of the product screen around favourites: naming a new favourite, a name that is
 * already taken, and the outcome of saving. A favourite keeps the product, the ticket action with
 * the field values of the form (to buy it again) and the summary of those values (for the list).
 */
class FavoriteManager @AssistedInject constructor(
    @Assisted private val context: Context,
    private val favoriteRepositoryWrapper: FavoriteRepositoryWrapperImpl,
) {

    @AssistedFactory
    interface Factory {
        fun create(context: Context): FavoriteManager
    }

    /**
     * Asks for the favourite's name (the product name is proposed) and saves it; a name that is
     * taken already is reported as [RESULT_NAME_EXISTS].
     */
    fun showAddFavoriteDialog(
        callback: FavoriteSavedCallback,
        ticketName: String?,
        ticketAction: TicketActionInternal,
        productIdentifier: ProductIdentifier,
        summaryResult: SummaryResult,
    ): AlertDialog.Builder {
        val input = nameInput(ticketName)
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.eos_ms_favorite_add_title)
            .setMessage(R.string.eos_ms_favorite_add_message)
            .setView(wrap(input))
            .setPositiveButton(R.string.eos_ms_favorite_button_save) { _, _ ->
                save(callback, input.text.toString(), ticketAction, productIdentifier, summaryResult, false)
            }
            .setNegativeButton(android.R.string.cancel, null)
    }

    /**
     * The name is taken: the favourite of that name can be replaced, or another name chosen.
     */
    fun showFavoriteNameExistsDialog(
        callback: FavoriteSavedCallback,
        ticketName: String?,
        ticketAction: TicketActionInternal,
        productIdentifier: ProductIdentifier,
        summaryResult: SummaryResult,
    ): AlertDialog.Builder {
        val input = nameInput(ticketName)
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.eos_ms_favorite_name_exists_title)
            .setMessage(R.string.eos_ms_favorite_name_exists_message)
            .setView(wrap(input))
            .setPositiveButton(R.string.eos_ms_favorite_button_save) { _, _ ->
                save(callback, input.text.toString(), ticketAction, productIdentifier, summaryResult, false)
            }
            .setNeutralButton(R.string.eos_ms_favorite_button_replace) { _, _ ->
                save(callback, input.text.toString(), ticketAction, productIdentifier, summaryResult, true)
            }
            .setNegativeButton(android.R.string.cancel, null)
    }

    fun showFavoriteSavedSuccessfulDialog(favoriteName: String?): AlertDialog.Builder =
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.eos_ms_favorite_saved_title)
            .setMessage(context.getString(R.string.eos_ms_favorite_saved_message, favoriteName ?: ""))
            .setPositiveButton(android.R.string.ok, null)

    fun showFavoriteSaveErrorDialog(): AlertDialog.Builder =
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.eos_ms_favorite_save_error_title)
            .setMessage(R.string.eos_ms_favorite_save_error_message)
            .setPositiveButton(android.R.string.ok, null)

    private fun save(
        callback: FavoriteSavedCallback,
        name: String,
        ticketAction: TicketActionInternal,
        productIdentifier: ProductIdentifier,
        summaryResult: SummaryResult,
        replaceExisting: Boolean,
    ) {
        // an empty name is not saved: the name dialog comes again
        val favoriteName = name.trim()
        if (favoriteName.isEmpty()) {
            callback.onFavoriteSaved(RESULT_NAME_EXISTS)
            return
        }
        val favorite = createFavorite(favoriteName, ticketAction, productIdentifier, summaryResult)
        favoriteRepositoryWrapper.saveFavorite(favorite, replaceExisting) { resultCode ->
            callback.onFavoriteSaved(resultCode)
        }
    }

    private fun nameInput(ticketName: String?) = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        setSingleLine()
        setText(ticketName ?: "")
        selectAll()
    }

    private fun wrap(input: EditText) = FrameLayout(context).apply {
        val padding = context.resources.getDimensionPixelSize(R.dimen.eos_ms_list_item_margin_horizontal)
        setPadding(padding, 0, padding, 0)
        addView(input)
    }

    companion object {
        const val RESULT_ERROR = 0
        const val RESULT_SAVED = 1
        const val RESULT_NAME_EXISTS = 2

        /**
         * The favourite of the active backend; the summary is kept as JSON, which
         * [SummaryResult.fromBaseFavorite] reads back.
         */
        @JvmStatic
        fun createFavorite(
            name: String,
            ticketAction: TicketActionInternal,
            productIdentifier: ProductIdentifier,
            summaryResult: SummaryResult,
        ): BaseFavorite = BaseFavorite().apply {
            favoriteName = name
            backendKey = BackendManager.getActiveBackend().key
            this.productIdentifier = productIdentifier
            this.ticketAction = ticketAction
            favoriteJsonFieldSummary = GsonUtils.getGson().toJson(summaryResult)
        }
    }
}
