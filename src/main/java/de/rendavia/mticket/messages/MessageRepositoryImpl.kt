/*
 * Converts between server message DTOs, the database entity and the app's Message model. Incoming
 * DTOs become entities, with times turned into epoch milliseconds and actions into JSON, and are
 * handed to the DAO's replaceContent. Reading reverses these conversions and attaches a
 * MessageHistory built from the same row. History changes go back through updateHistory as epoch
 * milliseconds.
 */
package de.rendavia.mticket.messages

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.rendavia.mobileservice.messages.dto.MessageDto
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.model.manifest.Message
import de.rendavia.mticket.model.manifest.MessageAction
import de.rendavia.mticket.model.manifest.MessageHistory
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class MessageRepositoryImpl @Inject constructor(
    private val messageDao: MessageDao,
) : MessageRepository {

    private val gson = Gson()
    /**
     * A TypeToken keeps the List<MessageAction> element type, which erasure would otherwise lose
     * when Gson parses the stored JSON.
     */
    private val actionsType = object : TypeToken<List<MessageAction>>() {}.type

    override fun getAll(): Flow<List<Message>> = messageDao.getAll().map { entities -> entities.map { it.toModel() } }

    override suspend fun replaceAndUpsertDto(messages: List<MessageDto>) {
        // The server gives local times of the backend's time zone.
        val zone = BackendManager.getActiveBackend().timeZone.toZoneId()
        // The history fields here are only placeholders, because replaceContent writes no history
        // column, so stored history stays as it was. Actions are copied into MessageAction objects
        // and serialized to JSON.
        messageDao.replaceContent(messages.map { dto ->
            MessageEntity(
                id = dto.id,
                from = dto.from?.atZone(zone)?.toInstant()?.toEpochMilli(),
                to = dto.to?.atZone(zone)?.toInstant()?.toEpochMilli(),
                type = dto.type,
                interval = dto.interval,
                title = dto.title,
                content = dto.content,
                actions = dto.actions?.let { actions -> gson.toJson(actions.map { MessageAction(it.type, it.title, it.link) }) },
                historyLastShownTimestamp = null,
                historyLastShownSessionId = null,
                historyLastCancelTimestamp = null,
                historyLastCancelSessionId = null,
                historyNeverShowAgain = false,
            )
        })
    }

    override suspend fun updateHistory(history: MessageHistory) {
        // Dates become epoch milliseconds, and a null date stays null.
        messageDao.updateHistory(
            history.id,
            history.lastShownDate?.time,
            history.lastShownSessionId,
            history.lastCancelDate?.time,
            history.lastCancelSessionId,
            history.shouldNeverShowAgain(),
        )
    }

    override suspend fun deleteAll() {
        messageDao.deleteAll()
    }

    /**
     * Rebuilds the model from one row: milliseconds become Date, the actions JSON is parsed with
     * actionsType, and the history takes the message's own id.
     */
    private fun MessageEntity.toModel() = Message().also { message ->
        message.id = id
        message.from = from?.let { Date(it) }
        message.to = to?.let { Date(it) }
        message.type = type
        message.interval = interval
        message.title = title
        message.content = content
        message.actions = actions?.let { gson.fromJson<List<MessageAction>>(it, actionsType) }
        message.history = MessageHistory().also { history ->
            history.id = id
            history.lastShownDate = historyLastShownTimestamp?.let { Date(it) }
            history.lastShownSessionId = historyLastShownSessionId
            history.lastCancelDate = historyLastCancelTimestamp?.let { Date(it) }
            history.lastCancelSessionId = historyLastCancelSessionId
            history.setNeverShowAgain(historyNeverShowAgain)
        }
    }
}
