/*
 * Connects the protobuf TimeReferenceEntity to DataStore, reading and writing it with the
 * message's own protobuf methods.
 */
package de.rendavia.networktime.persistence

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer

import com.google.protobuf.InvalidProtocolBufferException

import java.io.InputStream
import java.io.OutputStream

/**
 * Serializes the [TimeReferenceEntity] for the DataStore.
 */
internal object TimeReferenceSerializer : Serializer<TimeReferenceEntity> {

    /**
     * DataStore returns this when no stored data exists yet.
     */
    override val defaultValue: TimeReferenceEntity = TimeReferenceEntity.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): TimeReferenceEntity {
        try {
            return TimeReferenceEntity.parseFrom(input)
        } catch (exception: InvalidProtocolBufferException) {
            // Wrapping the error in CorruptionException lets DataStore treat unparsable bytes as
            // corrupt data, for example so that a corruption handler can run.
            throw CorruptionException("Cannot read proto.", exception)
        }
    }

    override suspend fun writeTo(t: TimeReferenceEntity, output: OutputStream) = t.writeTo(output)
}
