package de.rendavia.networktime.persistence;

/**
 * Read access shared by {@link TimeReferenceEntity} and its builder, as protoc generates it for
 * the lite runtime.
 */
public interface TimeReferenceEntityOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {

    long getNetworkTimestamp();

    long getSystemTimestamp();

    long getElapsedRealtime();

    int getBootCount();

    boolean getHasBootCount();

    String getBootId();

    com.google.protobuf.ByteString getBootIdBytes();

    boolean getHasBootId();
}
