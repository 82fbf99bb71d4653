package message;

/**
 * The root type that ProtobufEncoder encodes; its encoder is registered under this class.
 */
public abstract class ProtoMessage {
}
