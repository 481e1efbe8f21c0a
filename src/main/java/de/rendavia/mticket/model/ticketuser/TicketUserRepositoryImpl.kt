package de.rendavia.mticket.model.ticketuser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The users' fields are stored as JSON, their photos as PNG files in the given directory.
 */
class TicketUserRepositoryImpl @Inject constructor(
    private val fileDir: File,
    private val ticketUserDao: TicketUserDao,
    private val favoriteRepository: FavoriteRepository,
) : TicketUserRepository {

    private val gson = Gson()

    override suspend fun get(id: Long): TicketUser? = ticketUserDao.get(id)?.toModel()

    override fun getAllAsFlow(): Flow<List<TicketUser>> = ticketUserDao.getAll().map { list -> list.map { it.toModel() } }

    override suspend fun insertOrUpdate(user: TicketUser) {
        val icon = user.decodedIcon
        user.id = ticketUserDao.insertOrUpdate(TicketUserEntity(user.id, gson.toJson(user.data), icon != null))
        val file = iconFile(user.id)
        if (icon != null) {
            fileDir.mkdirs()
            file.outputStream().use { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } else {
            file.delete()
        }
    }

    override suspend fun delete(user: TicketUser) {
        ticketUserDao.delete(user.id)
        iconFile(user.id).delete()
    }

    private fun iconFile(id: Long) = File(fileDir, "ticketuser_$id.png")

    private fun TicketUserEntity.toModel(): TicketUser {
        val icon = if (hasIcon) BitmapFactory.decodeFile(iconFile(id).path) else null
        return TicketUser(id, gson.fromJson<HashMap<String, String>>(data, TicketUser.TYPE_OF_DATA), icon)
    }
}
