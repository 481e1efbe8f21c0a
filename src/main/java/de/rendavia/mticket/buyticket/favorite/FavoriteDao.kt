package de.rendavia.mticket.buyticket.favorite

import kotlinx.coroutines.flow.Flow

interface FavoriteDao {

    /** Inserts the favorite (a new one when its id is 0) and returns its id. */
    suspend fun insert(favorite: BaseFavoriteEntity): Long

    suspend fun delete(id: Int)

    suspend fun deleteAll()

    suspend fun getAll(): List<BaseFavoriteEntity>

    fun getAllAsFlow(): Flow<List<BaseFavoriteEntity>>

    suspend fun getById(id: Int): BaseFavoriteEntity?

    companion object {
        const val TABLE_NAME = "favorite"
    }
}
