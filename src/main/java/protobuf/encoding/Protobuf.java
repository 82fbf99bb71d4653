package protobuf.encoding;

/**
 * Provides a statically available configuration for how a field, enum, etc. should be treated by
 * the default ProtoBuf Encoder.
 */
public @interface Protobuf {

    /**
     * Integer encoding styles; ProtobufTag only ever refers to DEFAULT.
     */
    enum IntEncoding {
        DEFAULT,
        SIGNED,
        FIXED
    }
}
