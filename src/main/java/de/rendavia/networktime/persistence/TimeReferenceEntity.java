package de.rendavia.networktime.persistence;

import java.nio.ByteBuffer;

/**
 * Protobuffer object to store and restore the internal time reference.
 */
public final class TimeReferenceEntity extends
        com.google.protobuf.GeneratedMessageLite<
                TimeReferenceEntity, TimeReferenceEntity.Builder> implements
        // @@protoc_insertion_point(message_implements:de.rendavia.networktime.persistence.TimeReferenceEntity)
        TimeReferenceEntityOrBuilder {
    private TimeReferenceEntity() {
        bootId_ = "";
    }

    public static final int NETWORK_TIMESTAMP_FIELD_NUMBER = 1;
    private long networkTimestamp_;
    /**
     * <pre>
     * The time on the network
     * </pre>
     *
     * <code>int64 network_timestamp = 1;</code>
     * @return The networkTimestamp.
     */
    @Override
    public long getNetworkTimestamp() {
        return networkTimestamp_;
    }
    /**
     * <pre>
     * The time on the network
     * </pre>
     *
     * <code>int64 network_timestamp = 1;</code>
     * @param value The networkTimestamp to set.
     */
    private void setNetworkTimestamp(long value) {

        networkTimestamp_ = value;
    }
    /**
     * <pre>
     * The time on the network
     * </pre>
     *
     * <code>int64 network_timestamp = 1;</code>
     */
    private void clearNetworkTimestamp() {

        networkTimestamp_ = 0L;
    }

    public static final int SYSTEM_TIMESTAMP_FIELD_NUMBER = 2;
    private long systemTimestamp_;
    /**
     * <pre>
     * The system time in sync with the network time
     * </pre>
     *
     * <code>int64 system_timestamp = 2;</code>
     * @return The systemTimestamp.
     */
    @Override
    public long getSystemTimestamp() {
        return systemTimestamp_;
    }
    /**
     * <pre>
     * The system time in sync with the network time
     * </pre>
     *
     * <code>int64 system_timestamp = 2;</code>
     * @param value The systemTimestamp to set.
     */
    private void setSystemTimestamp(long value) {

        systemTimestamp_ = value;
    }
    /**
     * <pre>
     * The system time in sync with the network time
     * </pre>
     *
     * <code>int64 system_timestamp = 2;</code>
     */
    private void clearSystemTimestamp() {

        systemTimestamp_ = 0L;
    }

    public static final int ELAPSED_REALTIME_FIELD_NUMBER = 3;
    private long elapsedRealtime_;
    /**
     * <pre>
     * The ElapsedRealtime reference
     * </pre>
     *
     * <code>int64 elapsed_realtime = 3;</code>
     * @return The elapsedRealtime.
     */
    @Override
    public long getElapsedRealtime() {
        return elapsedRealtime_;
    }
    /**
     * <pre>
     * The ElapsedRealtime reference
     * </pre>
     *
     * <code>int64 elapsed_realtime = 3;</code>
     * @param value The elapsedRealtime to set.
     */
    private void setElapsedRealtime(long value) {

        elapsedRealtime_ = value;
    }
    /**
     * <pre>
     * The ElapsedRealtime reference
     * </pre>
     *
     * <code>int64 elapsed_realtime = 3;</code>
     */
    private void clearElapsedRealtime() {

        elapsedRealtime_ = 0L;
    }

    public static final int BOOT_COUNT_FIELD_NUMBER = 4;
    private int bootCount_;
    /**
     * <pre>
     * The boot count at the time of creation
     * </pre>
     *
     * <code>int32 boot_count = 4;</code>
     * @return The bootCount.
     */
    @Override
    public int getBootCount() {
        return bootCount_;
    }
    /**
     * <pre>
     * The boot count at the time of creation
     * </pre>
     *
     * <code>int32 boot_count = 4;</code>
     * @param value The bootCount to set.
     */
    private void setBootCount(int value) {

        bootCount_ = value;
    }
    /**
     * <pre>
     * The boot count at the time of creation
     * </pre>
     *
     * <code>int32 boot_count = 4;</code>
     */
    private void clearBootCount() {

        bootCount_ = 0;
    }

    public static final int HAS_BOOT_COUNT_FIELD_NUMBER = 5;
    private boolean hasBootCount_;
    /**
     * <pre>
     * Flag to indicate that there is a valid boot count
     * </pre>
     *
     * <code>bool has_boot_count = 5;</code>
     * @return The hasBootCount.
     */
    @Override
    public boolean getHasBootCount() {
        return hasBootCount_;
    }
    /**
     * <pre>
     * Flag to indicate that there is a valid boot count
     * </pre>
     *
     * <code>bool has_boot_count = 5;</code>
     * @param value The hasBootCount to set.
     */
    private void setHasBootCount(boolean value) {

        hasBootCount_ = value;
    }
    /**
     * <pre>
     * Flag to indicate that there is a valid boot count
     * </pre>
     *
     * <code>bool has_boot_count = 5;</code>
     */
    private void clearHasBootCount() {

        hasBootCount_ = false;
    }

    public static final int BOOT_ID_FIELD_NUMBER = 6;
    private String bootId_;
    /**
     * <pre>
     * The boot ID at the time of creation
     * </pre>
     *
     * <code>string boot_id = 6;</code>
     * @return The bootId.
     */
    @Override
    public String getBootId() {
        return bootId_;
    }
    /**
     * <pre>
     * The boot ID at the time of creation
     * </pre>
     *
     * <code>string boot_id = 6;</code>
     * @return The bytes for bootId.
     */
    @Override
    public com.google.protobuf.ByteString
    getBootIdBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(bootId_);
    }
    /**
     * <pre>
     * The boot ID at the time of creation
     * </pre>
     *
     * <code>string boot_id = 6;</code>
     * @param value The bootId to set.
     */
    private void setBootId(
            String value) {
        value.getClass();

        bootId_ = value;
    }
    /**
     * <pre>
     * The boot ID at the time of creation
     * </pre>
     *
     * <code>string boot_id = 6;</code>
     */
    private void clearBootId() {

        bootId_ = getDefaultInstance().getBootId();
    }
    /**
     * <pre>
     * The boot ID at the time of creation
     * </pre>
     *
     * <code>string boot_id = 6;</code>
     * @param value The bytes for bootId to set.
     */
    private void setBootIdBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        bootId_ = value.toStringUtf8();

    }

    public static final int HAS_BOOT_ID_FIELD_NUMBER = 7;
    private boolean hasBootId_;
    /**
     * <pre>
     * Flag to indicate that there is a valid boot ID
     * </pre>
     *
     * <code>bool has_boot_id = 7;</code>
     * @return The hasBootId.
     */
    @Override
    public boolean getHasBootId() {
        return hasBootId_;
    }
    /**
     * <pre>
     * Flag to indicate that there is a valid boot ID
     * </pre>
     *
     * <code>bool has_boot_id = 7;</code>
     * @param value The hasBootId to set.
     */
    private void setHasBootId(boolean value) {

        hasBootId_ = value;
    }
    /**
     * <pre>
     * Flag to indicate that there is a valid boot ID
     * </pre>
     *
     * <code>bool has_boot_id = 7;</code>
     */
    private void clearHasBootId() {

        hasBootId_ = false;
    }

    public static TimeReferenceEntity parseFrom(
            ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static TimeReferenceEntity parseFrom(
            ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TimeReferenceEntity parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static TimeReferenceEntity parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TimeReferenceEntity parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static TimeReferenceEntity parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TimeReferenceEntity parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static TimeReferenceEntity parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TimeReferenceEntity parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static TimeReferenceEntity parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TimeReferenceEntity parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static TimeReferenceEntity parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(TimeReferenceEntity prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * <pre>
     * Protobuffer object to store and restore the internal time reference.
     * </pre>
     *
     * Protobuf type {@code de.rendavia.networktime.persistence.TimeReferenceEntity}
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    TimeReferenceEntity, Builder> implements
            // @@protoc_insertion_point(builder_implements:de.rendavia.networktime.persistence.TimeReferenceEntity)
            TimeReferenceEntityOrBuilder {
        // Construct using de.rendavia.networktime.persistence.TimeReferenceEntity.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <pre>
         * The time on the network
         * </pre>
         *
         * <code>int64 network_timestamp = 1;</code>
         * @return The networkTimestamp.
         */
        @Override
        public long getNetworkTimestamp() {
            return instance.getNetworkTimestamp();
        }
        /**
         * <pre>
         * The time on the network
         * </pre>
         *
         * <code>int64 network_timestamp = 1;</code>
         * @param value The networkTimestamp to set.
         * @return This builder for chaining.
         */
        public Builder setNetworkTimestamp(long value) {
            copyOnWrite();
            instance.setNetworkTimestamp(value);
            return this;
        }
        /**
         * <pre>
         * The time on the network
         * </pre>
         *
         * <code>int64 network_timestamp = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearNetworkTimestamp() {
            copyOnWrite();
            instance.clearNetworkTimestamp();
            return this;
        }

        /**
         * <pre>
         * The system time in sync with the network time
         * </pre>
         *
         * <code>int64 system_timestamp = 2;</code>
         * @return The systemTimestamp.
         */
        @Override
        public long getSystemTimestamp() {
            return instance.getSystemTimestamp();
        }
        /**
         * <pre>
         * The system time in sync with the network time
         * </pre>
         *
         * <code>int64 system_timestamp = 2;</code>
         * @param value The systemTimestamp to set.
         * @return This builder for chaining.
         */
        public Builder setSystemTimestamp(long value) {
            copyOnWrite();
            instance.setSystemTimestamp(value);
            return this;
        }
        /**
         * <pre>
         * The system time in sync with the network time
         * </pre>
         *
         * <code>int64 system_timestamp = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearSystemTimestamp() {
            copyOnWrite();
            instance.clearSystemTimestamp();
            return this;
        }

        /**
         * <pre>
         * The ElapsedRealtime reference
         * </pre>
         *
         * <code>int64 elapsed_realtime = 3;</code>
         * @return The elapsedRealtime.
         */
        @Override
        public long getElapsedRealtime() {
            return instance.getElapsedRealtime();
        }
        /**
         * <pre>
         * The ElapsedRealtime reference
         * </pre>
         *
         * <code>int64 elapsed_realtime = 3;</code>
         * @param value The elapsedRealtime to set.
         * @return This builder for chaining.
         */
        public Builder setElapsedRealtime(long value) {
            copyOnWrite();
            instance.setElapsedRealtime(value);
            return this;
        }
        /**
         * <pre>
         * The ElapsedRealtime reference
         * </pre>
         *
         * <code>int64 elapsed_realtime = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearElapsedRealtime() {
            copyOnWrite();
            instance.clearElapsedRealtime();
            return this;
        }

        /**
         * <pre>
         * The boot count at the time of creation
         * </pre>
         *
         * <code>int32 boot_count = 4;</code>
         * @return The bootCount.
         */
        @Override
        public int getBootCount() {
            return instance.getBootCount();
        }
        /**
         * <pre>
         * The boot count at the time of creation
         * </pre>
         *
         * <code>int32 boot_count = 4;</code>
         * @param value The bootCount to set.
         * @return This builder for chaining.
         */
        public Builder setBootCount(int value) {
            copyOnWrite();
            instance.setBootCount(value);
            return this;
        }
        /**
         * <pre>
         * The boot count at the time of creation
         * </pre>
         *
         * <code>int32 boot_count = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearBootCount() {
            copyOnWrite();
            instance.clearBootCount();
            return this;
        }

        /**
         * <pre>
         * Flag to indicate that there is a valid boot count
         * </pre>
         *
         * <code>bool has_boot_count = 5;</code>
         * @return The hasBootCount.
         */
        @Override
        public boolean getHasBootCount() {
            return instance.getHasBootCount();
        }
        /**
         * <pre>
         * Flag to indicate that there is a valid boot count
         * </pre>
         *
         * <code>bool has_boot_count = 5;</code>
         * @param value The hasBootCount to set.
         * @return This builder for chaining.
         */
        public Builder setHasBootCount(boolean value) {
            copyOnWrite();
            instance.setHasBootCount(value);
            return this;
        }
        /**
         * <pre>
         * Flag to indicate that there is a valid boot count
         * </pre>
         *
         * <code>bool has_boot_count = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearHasBootCount() {
            copyOnWrite();
            instance.clearHasBootCount();
            return this;
        }

        /**
         * <pre>
         * The boot ID at the time of creation
         * </pre>
         *
         * <code>string boot_id = 6;</code>
         * @return The bootId.
         */
        @Override
        public String getBootId() {
            return instance.getBootId();
        }
        /**
         * <pre>
         * The boot ID at the time of creation
         * </pre>
         *
         * <code>string boot_id = 6;</code>
         * @return The bytes for bootId.
         */
        @Override
        public com.google.protobuf.ByteString
        getBootIdBytes() {
            return instance.getBootIdBytes();
        }
        /**
         * <pre>
         * The boot ID at the time of creation
         * </pre>
         *
         * <code>string boot_id = 6;</code>
         * @param value The bootId to set.
         * @return This builder for chaining.
         */
        public Builder setBootId(
                String value) {
            copyOnWrite();
            instance.setBootId(value);
            return this;
        }
        /**
         * <pre>
         * The boot ID at the time of creation
         * </pre>
         *
         * <code>string boot_id = 6;</code>
         * @return This builder for chaining.
         */
        public Builder clearBootId() {
            copyOnWrite();
            instance.clearBootId();
            return this;
        }
        /**
         * <pre>
         * The boot ID at the time of creation
         * </pre>
         *
         * <code>string boot_id = 6;</code>
         * @param value The bytes for bootId to set.
         * @return This builder for chaining.
         */
        public Builder setBootIdBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setBootIdBytes(value);
            return this;
        }

        /**
         * <pre>
         * Flag to indicate that there is a valid boot ID
         * </pre>
         *
         * <code>bool has_boot_id = 7;</code>
         * @return The hasBootId.
         */
        @Override
        public boolean getHasBootId() {
            return instance.getHasBootId();
        }
        /**
         * <pre>
         * Flag to indicate that there is a valid boot ID
         * </pre>
         *
         * <code>bool has_boot_id = 7;</code>
         * @param value The hasBootId to set.
         * @return This builder for chaining.
         */
        public Builder setHasBootId(boolean value) {
            copyOnWrite();
            instance.setHasBootId(value);
            return this;
        }
        /**
         * <pre>
         * Flag to indicate that there is a valid boot ID
         * </pre>
         *
         * <code>bool has_boot_id = 7;</code>
         * @return This builder for chaining.
         */
        public Builder clearHasBootId() {
            copyOnWrite();
            instance.clearHasBootId();
            return this;
        }

        // @@protoc_insertion_point(builder_scope:de.rendavia.networktime.persistence.TimeReferenceEntity)
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new TimeReferenceEntity();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "networkTimestamp_",
                        "systemTimestamp_",
                        "elapsedRealtime_",
                        "bootCount_",
                        "hasBootCount_",
                        "bootId_",
                        "hasBootId_",
                };
                String info =
                        "\u0000\u0007\u0000\u0000\u0001\u0007\u0007\u0000\u0000\u0000\u0001\u0002\u0002" +
                                "\u0002\u0003\u0002\u0004\u0004\u0005\u0007\u0006\u0208\u0007\u0007";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<TimeReferenceEntity> parser = PARSER;
                if (parser == null) {
                    synchronized (TimeReferenceEntity.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<TimeReferenceEntity>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    // @@protoc_insertion_point(class_scope:de.rendavia.networktime.persistence.TimeReferenceEntity)
    private static final TimeReferenceEntity DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new TimeReferenceEntity();
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                TimeReferenceEntity.class, DEFAULT_INSTANCE);
    }

    public static TimeReferenceEntity getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<TimeReferenceEntity> PARSER;

    public static com.google.protobuf.Parser<TimeReferenceEntity> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
