/*
 * Stores tConnect server configurations through TConnectServerDao and converts them at the
 * boundary. On the way in, DTOs from the manifest and TConnectServer models become
 * TConnectServerEntity rows; on the way out, entities become models. Each write maps the whole
 * list first and then makes a single DAO call. Reads wrap the DAO's Flow so every emitted list is
 * converted, and the one-shot read takes just the first emission of that same Flow.
 */
package de.rendavia.mticket.fragment.login.connect

import de.rendavia.mobileservice.manifest.dto.TConnectServerDto
import de.rendavia.mticket.model.tconnect.TConnectServer
import de.rendavia.mticket.model.tconnect.TConnectServerEntity
import de.rendavia.mticket.peer.tconnect.TConnectServerDao
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class TConnectRepositoryImpl @Inject constructor(
    private val tConnectServerDao: TConnectServerDao
) : TConnectRepository {

    /**
     * Replacement semantics belong to the DAO; this only converts each DTO, so an empty list is
     * passed to the DAO as is.
     */
    override suspend fun replaceAll(tConnectServer: List<TConnectServerDto>) {
        val entities = tConnectServer.map { toEntity(it) }
        tConnectServerDao.replaceAll(entities)
    }

    override suspend fun insertAll(tConnectServerList: List<TConnectServer>) {
        val entities = tConnectServerList.map { toEntity(it) }
        tConnectServerDao.insertAll(entities)
    }

    /**
     * Takes the first list the Flow emits and stops collecting, so it returns one snapshot and
     * suspends until the DAO emits.
     */
    override suspend fun getAll(): List<TConnectServer> {
        return getAllAsFlow().first()
    }

    /**
     * Conversion is lazy: it runs inside map on each emission and for each collector, rebuilding
     * the whole list every time.
     */
    override fun getAllAsFlow(): Flow<List<TConnectServer>> {
        return tConnectServerDao.getAll().map { list -> list.map { toModel(it) } }
    }

    private fun toEntity(tConnectServer: TConnectServer): TConnectServerEntity {
        return TConnectServerEntity(
            id = tConnectServer.id,
            label = tConnectServer.label,
            authUri = tConnectServer.authUri,
            doneUri = tConnectServer.doneUri,
            registrationDoneUri = tConnectServer.registrationDoneUri,
            requestCodeParam = tConnectServer.requestCodeParameter,
            requestErrorParam = tConnectServer.requestErrorParameter,
            requestErrorDescriptionParam = tConnectServer.requestErrorDescriptionParameter,
            logoIdentifier = tConnectServer.logoResourceIdentifier,
            personalDataUri = tConnectServer.personalDataUri,
            personalDataDoneUri = tConnectServer.personalDataDoneUri,
            personalDataCancelUri = tConnectServer.personalDataCancelUri,
            hasPKCE = tConnectServer.hasPKCE
        )
    }

    /**
     * Mirrors the model overload field for field; only the description source differs in name,
     * since the DTO calls it requestErrorParameterDescription.
     */
    private fun toEntity(tConnectServer: TConnectServerDto): TConnectServerEntity {
        return TConnectServerEntity(
            id = tConnectServer.id,
            label = tConnectServer.label,
            authUri = tConnectServer.authUri,
            doneUri = tConnectServer.doneUri,
            registrationDoneUri = tConnectServer.registrationDoneUri,
            requestCodeParam = tConnectServer.requestCodeParameter,
            requestErrorParam = tConnectServer.requestErrorParameter,
            requestErrorDescriptionParam = tConnectServer.requestErrorParameterDescription,
            logoIdentifier = tConnectServer.logoResourceIdentifier,
            personalDataUri = tConnectServer.personalDataUri,
            personalDataDoneUri = tConnectServer.personalDataDoneUri,
            personalDataCancelUri = tConnectServer.personalDataCancelUri,
            hasPKCE = tConnectServer.hasPKCE
        )
    }

    /**
     * Inverse of the model-to-entity mapping; all thirteen fields are carried over in both
     * directions, so the model and entity shapes must change together.
     */
    private fun toModel(tConnectServerEntity: TConnectServerEntity): TConnectServer {
        return TConnectServer(
            id = tConnectServerEntity.id,
            authUri = tConnectServerEntity.authUri,
            doneUri = tConnectServerEntity.doneUri,
            registrationDoneUri = tConnectServerEntity.registrationDoneUri,
            requestCodeParameter = tConnectServerEntity.requestCodeParam,
            requestErrorParameter = tConnectServerEntity.requestErrorParam,
            requestErrorDescriptionParameter = tConnectServerEntity.requestErrorDescriptionParam,
            label = tConnectServerEntity.label,
            logoResourceIdentifier = tConnectServerEntity.logoIdentifier,
            personalDataUri = tConnectServerEntity.personalDataUri,
            personalDataDoneUri = tConnectServerEntity.personalDataDoneUri,
            personalDataCancelUri = tConnectServerEntity.personalDataCancelUri,
            hasPKCE = tConnectServerEntity.hasPKCE
        )
    }
}
