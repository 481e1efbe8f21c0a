/*
 * Supplies the ticket-display and ticket-action use cases for the shop's ticket screen. The
 * display flow joins a ticket and its metadata, both looked up by the same id in two repositories,
 * and builds a web-view ticket with a barcode setup and an optional top bar, wrapping each outcome
 * in a Resource. The top bar offers only the receipt and buy-again actions that the active backend
 * and the ticket allow. Those action ids are what the action use case later dispatches on: it
 * starts a new activity and finishes the current one.
 */
package de.rendavia.mticket.ticket

import android.app.Activity
import android.content.Context
import android.content.Intent
import de.rendavia.mobility.core.ui.InformativeException
import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.ticket.api.AztecCode
import de.rendavia.mobility.ticket.api.BarcodeConfiguration
import de.rendavia.mobility.ticket.api.DisplayTicket
import de.rendavia.mobility.ticket.api.GetTicketUseCase
import de.rendavia.mobility.ticket.api.TicketAction
import de.rendavia.mobility.ticket.api.TicketActionUseCase
import de.rendavia.mobility.ticket.api.TicketSecurityProviderKey
import de.rendavia.mobility.ticket.api.TicketUseCases
import de.rendavia.mobility.ticket.api.TopBarConfig
import de.rendavia.mobility.ticket.common.deserializeJsonAndCreateWebViewTicket
import de.rendavia.mticket.RenteroIntentBuilder
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.model.ticket.BaseTicket
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.peer.ticket.TicketMetaRepository
import de.rendavia.mticket.peer.ticket.TicketRepository
import de.rentero.mobile.android.R
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.onStart

class MobileShopTicketUseCases @Inject constructor(
    private val ticketRepository: TicketRepository,
    private val ticketMetaRepository: TicketMetaRepository,
    private val context: Context
) : TicketUseCases {

    override val getTicketUseCase: GetTicketUseCase = object : GetTicketUseCase {
        override fun ticketFlow(
            sourceKey: String,
            ticketId: String
        ): Flow<Resource<DisplayTicket>> {
            // Any source key other than "ticket" throws IllegalArgumentException before a flow is
            // built.
            require(sourceKey == "ticket") { "Unknown source key: $sourceKey" }

            // combineTransform reruns the block each time either repository flow emits, once both
            // have emitted at least once. So every change to the ticket or its metadata yields a
            // loading state, then a fresh success or error.
            return ticketRepository
                .getTicketByIdAsFlow(ticketId)
                .combineTransform(ticketMetaRepository.getTicketByIdAsFlow(ticketId)) { ticket, ticketMeta ->
                    emit(Resource.loading(null))
                    val result = try {
                        // A missing ticket or metadata record is reported as an error Resource
                        // carrying the invalid-status message, not as an empty result.
                        if (ticket == null || ticketMeta == null) {
                            throw InformativeException(
                                R.string.eos_ms_error,
                                R.string.eos_ms_rentero_ticketstatus_invalid
                            )
                        }

                        val barcodeConfiguration = createBarcodeConfiguration(ticket, ticketMeta)

                        // The template is passed on as the body HTML. If it is absent, the same
                        // invalid-status error is raised.
                        val ticketTemplateId = ticket.getTemplate() ?: throw InformativeException(
                            R.string.eos_ms_error,
                            R.string.eos_ms_rentero_ticketstatus_invalid
                        )

                        Resource.success(
                            deserializeJsonAndCreateWebViewTicket(
                                bodyHtml = ticketTemplateId,
                                ticketId = ticketId,
                                validityBegin = Instant.ofEpochMilli(ticketMeta.validityBegin),
                                validityEnd = Instant.ofEpochMilli(ticketMeta.validityEnd),
                                purchaseDatetime = Instant.ofEpochMilli(ticketMeta.purchaseDatetime),
                                barcodeConfiguration = barcodeConfiguration,
                                topBarConfig = createTopBarConfig(ticketMeta)
                            )
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a cancelled collector still stops the
                        // flow, rather than having the cancellation turned into an error Resource.
                        throw e
                    } catch (e: Throwable) {
                        // Any other failure becomes an error Resource and the flow keeps running.
                        // This includes a Base64 decode failure from createBarcodeConfiguration.
                        Resource.error(e, null)
                    }
                    emit(result)
                }.onStart {
                    // Emits a loading state at once, before either repository has produced a
                    // value.
                    emit(Resource.loading())
                }
        }
    }

    override val ticketActionUseCase: TicketActionUseCase = object : TicketActionUseCase {
        override suspend fun onTicketAction(
            context: Context,
            sourceKey: String,
            ticketId: String,
            actionId: String
        ) {
            // Action ids other than the two constants are ignored.
            when (actionId) {
                ACTION_RECEIPT -> {
                    startMTicketAction(context, RenteroIntentBuilder().requestReceipt(ticketId))
                }
                ACTION_BUY_AGAIN -> {
                    // If the metadata or its rebuy next action is missing, the action silently
                    // does nothing.
                    val rebuyActionId = ticketMetaRepository.getTicketById(ticketId)
                        ?.rebuyNextAction ?: return
                    startMTicketAction(
                        context,
                        RenteroIntentBuilder().privShowProduct(rebuyActionId, "rebuy_ticket")
                    )
                }
            }
        }
    }

    /**
     * Injects the decoded Aztec bytes only when the active backend has secure ticketing and the
     * ticket carries Aztec content; otherwise the barcode stays embedded in the template. With
     * ticket security enabled, the provider key is MobilePlus with the backend's id, else Nop.
     * Fallback follows the metadata flag. The usage window ends at validity end; for example, a
     * validity begin of Thursday 08:00 gives a window starting Monday 08:00.
     */
    internal fun createBarcodeConfiguration(
        ticket: BaseTicket,
        ticketMeta: BaseTicketMeta
    ): BarcodeConfiguration {
        val aztecContent = ticket.aztecContent
        val backend = BackendManager.getActiveBackend()
        return if (backend.hasFeatureSecureTicketingMotics() && aztecContent != null) {
            BarcodeConfiguration.Injected(
                aztecCode = AztecCode.Raw(Base64.getDecoder().decode(aztecContent)),
                securityProviderKey = if (ticketMeta.isTicketSecurityEnabled) {
                    TicketSecurityProviderKey.MobilePlus(backend.moticsID)
                } else {
                    TicketSecurityProviderKey.Nop
                },
                fallbackAllowed = ticketMeta.isTicketSecurityFallback,
                // The security provider may be used from three days before validity begins
                securityProviderUsageRestriction = BarcodeConfiguration.SecurityProviderUsageRestriction(
                    Instant.ofEpochMilli(ticketMeta.validityBegin).minus(
                        3,
                        ChronoUnit.DAYS
                    ),
                    Instant.ofEpochMilli(ticketMeta.validityEnd),
                    false
                )
            )
        } else {
            BarcodeConfiguration.Embedded
        }
    }

    internal fun createTopBarConfig(ticketMeta: BaseTicketMeta): TopBarConfig? {

        // A receipt can be requested only with backend support, a non-external entitlement and a
        // known purchase id.
        val canContentBeRequested = BackendManager.getActiveBackend().hasFeatureRequestReceipt()
                && !ticketMeta.isExternalEntitlement
                && ticketMeta.purchaseId != null

        // Buying again needs backend support, a non-external entitlement and the metadata's own
        // canBuyAgain check.
        val canBeBoughtAgain = BackendManager.getActiveBackend().hasFeatureBuyAgain()
                && !ticketMeta.isExternalEntitlement
                && ticketMeta.canBuyAgain()

        // With no action available, null is returned so that no top bar is shown at all.
        if (canContentBeRequested.not() && canBeBoughtAgain.not()) {
            return null
        }

        return TopBarConfig(
            title = context.getString(R.string.eos_ms_rentero_ticket_toolbar_title),
            actions = buildList {
                if (canContentBeRequested) {
                    add(
                        TicketAction(
                            actionId = ACTION_RECEIPT,
                            iconRes = R.drawable.eos_ms_rentero_ic_action_receipt_white,
                            labelRes = R.string.eos_ms_rentero_btn_request_receipt
                        )
                    )
                }
                if (canBeBoughtAgain) {
                    add(
                        TicketAction(
                            actionId = ACTION_BUY_AGAIN,
                            iconRes = R.drawable.eos_ms_rentero_ic_action_cart_white,
                            labelRes = R.string.eos_ms_rentero_btn_buy_again
                        )
                    )
                }
            }
        )
    }

    /**
     * The intent is built by the given builder and gets FLAG_ACTIVITY_CLEAR_TOP. If the context is
     * an Activity, that activity is finished after the start; any other context only starts the
     * intent.
     */
    internal fun startMTicketAction(context: Context, ib: RenteroIntentBuilder) {
        val intent = ib.create(context).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
        if (context is Activity) {
            context.finish()
        }
    }

    companion object {
        /**
         * These ids tie the actions built in createTopBarConfig to the dispatch in onTicketAction,
         * so a change here affects both.
         */
        const val ACTION_RECEIPT = "mobileShop-ticket-receipt"
        const val ACTION_BUY_AGAIN = "mobileShop-ticket-buy-again"
    }
}
