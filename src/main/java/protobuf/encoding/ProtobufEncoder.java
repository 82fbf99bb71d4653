/*
 * Turns a ProtoMessage into ProtoBuf bytes. Config collects object and value encoders by class,
 * and the constructor takes those maps plus a fallback. Each encode call builds a fresh
 * ProtobufDataEncoder over the caller's stream. The top-level message goes to the object encoder
 * registered for ProtoMessage.class, and the data encoder dispatches every nested value through
 * the same maps.
 */
package protobuf.encoding;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.config.EncoderConfig;

import message.ProtoMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes objects in the Protocol Buffers format using registered encoders.
 */
public final class ProtobufEncoder {
    /**
     * The maps are stored as passed in, so registrations added to them later are seen by later
     * encode calls.
     */
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;

    public ProtobufEncoder(
            HashMap<Class<?>, ObjectEncoder<?>> objectEncoders,
            HashMap<Class<?>, ValueEncoder<?>> valueEncoders,
            UnsupportedTypeEncoder fallbackEncoder) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * Encodes the given message into the stream using the object encoder registered for its class.
     */
    public void encode(ProtoMessage obj, ByteArrayOutputStream stream) throws IOException {
        // A new data encoder per call keeps its swapped output and its value context from carrying
        // over between calls.
        ProtobufDataEncoder dataEncoder =
                new ProtobufDataEncoder(stream, objectEncoders, valueEncoders, fallbackEncoder);
        // Looks up ProtoMessage.class itself, not the runtime class of obj, so the encoder
        // registered under that exact key handles every message.
        ObjectEncoder encoder = objectEncoders.get(ProtoMessage.class);
        if (encoder == null) {
            throw new EncodingException("No encoder for " + ProtoMessage.class);
        }
        encoder.encode(obj, dataEncoder);
    }

    public static final class Config implements EncoderConfig<ProtobufEncoder.Config> {
        public static final UnsupportedTypeEncoder FALLBACK_ENCODER = new UnsupportedTypeEncoder();

        public final HashMap<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
        public final HashMap<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();

        @Override
        public <U> Config registerEncoder(Class<U> type, ObjectEncoder<? super U> encoder) {
            // Registering the same class again replaces the earlier encoder. Object and value
            // encoders live in separate maps, so one class can have both, and ProtobufDataEncoder
            // tries the object encoder first.
            objectEncoders.put(type, encoder);
            return this;
        }

        @Override
        public <U> Config registerEncoder(Class<U> type, ValueEncoder<? super U> encoder) {
            valueEncoders.put(type, encoder);
            return this;
        }
    }
}
