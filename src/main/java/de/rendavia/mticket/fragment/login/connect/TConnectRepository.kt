/*
 * Declares the tConnect server store: a one-shot read, a Flow of the full list, and writes that
 * either replace everything from DTOs or insert models.
 */
package de.rendavia.mticket.fragment.login.connect

import de.rendavia.mobileservice.manifest.dto.TConnectServerDto
import de.rendavia.mticket.model.tconnect.TConnectServer
import kotlinx.coroutines.flow.Flow

interface TConnectRepository {

    suspend fun getAll(): List<TConnectServer>

    fun getAllAsFlow(): Flow<List<TConnectServer>>

    suspend fun replaceAll(tConnectServer: List<TConnectServerDto>)

    suspend fun insertAll(tConnectServerList: List<TConnectServer>)
}
