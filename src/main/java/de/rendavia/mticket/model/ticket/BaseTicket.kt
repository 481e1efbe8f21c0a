package de.rendavia.mticket.model.ticket

import com.google.gson.annotations.SerializedName

import de.rendavia.mobileservice.ticket.dto.TicketDto
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.BaseModel

import java.time.Instant

class BaseTicket : BaseModel() {
    @SerializedName("ticket_id")
    private var _ticketId: String? = null

    /**
     * Identifier for this ticket. In most cases this is already set when creating a ticket from a dto,
     * but for tickets received and stored on this device the ticketId doesn't exist and is
     * constructed from [purchaseId] and [backendKey].
     */
    var ticketId: String?
        get() = _ticketId ?: (purchaseId + "_" + backendKey)
        set(value) {
            // Setting null brings back the derived id. The getter never returns null: for
            // purchaseId "P1" and backendKey "K2" it gives "P1_K2".
            _ticketId = value
        }

    @SerializedName("purchase_id")
    var purchaseId: String? = null

    @SerializedName("backend_key")
    var backendKey: String? = null

    @SerializedName("meta")
    var meta: String? = null

    /**
     * Gson skips transient fields, so only the meta string survives serialization. This object is
     * rebuilt from that string on read.
     */
    @Transient
    private var metaObject: BaseTicketMeta? = null

    private var template: String? = null

    @Transient
    private var templateObject: BaseTicketTemplate? = null

    @SerializedName("aztec_content")
    var aztecContent: String? = null

    fun setMetaObject(metaObject: BaseTicketMeta?) {
        this.metaObject = metaObject
    }

    fun setTemplateObject(templateObject: BaseTicketTemplate?) {
        this.templateObject = templateObject
    }

    /**
     * Returns the metaObject which is given as a member of the result data.
     * @return if there is a BaseTicketMeta object attached this object is returned.
     *
     * if there is only a string of the meta data the function tries to create the BaseTicketMeta from that String.
     * In case the meta data String is not given, the function finally returns null
     */
    fun getMetaObject(): BaseTicketMeta? {
        if (metaObject != null) {
            return metaObject
        } else if (this.meta != null) {
            // The parsed result is not cached. Each call parses again and returns a new instance,
            // and an object set by setMetaObject takes precedence.
            return GsonUtils.getGson().fromJson(this.meta, BaseTicketMeta::class.java)
        }
        return null
    }

    fun getTemplate(): String? {
        return template
    }

    fun setTemplate(template: String?) {
        this.template = template
    }

    /**
     * Returns the attached template object or parses it from the template String.
     *
     * @return the template object or null if neither is given
     */
    fun getTemplateObject(): BaseTicketTemplate? {
        // The parsed template is returned but never stored back into the field.
        var templateObject: BaseTicketTemplate? = templateObject
        if (templateObject == null && template != null) {
            templateObject = GsonUtils.getGson().fromJson<BaseTicketTemplate>(this.template, BaseTicketTemplate::class.java)
        }
        return templateObject
    }

    companion object {
        fun fromDto(ticketDto: TicketDto, now: Instant): BaseTicket {
            val baseTicket = BaseTicket()
            baseTicket.ticketId = ticketDto.ticketId
            baseTicket.purchaseId = ticketDto.purchaseId
            baseTicket.backendKey = ticketDto.backendKey
            // The parsed meta object is set here, together with its serialized meta string.
            baseTicket.metaObject = BaseTicketMeta.fromDto(ticketDto.meta, now)
            baseTicket.meta = baseTicket.metaObject?.let { GsonUtils.getGson().toJson(it) }
            baseTicket.setTemplate(ticketDto.template)
            baseTicket.aztecContent = ticketDto.aztecContent
            return baseTicket
        }
    }
}
