/*
 * Serialises objects into the ProtoBuf wire format by dispatching on each value's runtime type.
 * Strings, numbers, booleans, byte arrays, collections and maps are written directly. Other
 * objects go to a registered object encoder, a value encoder, enum handling or the fallback
 * encoder. Every field is written as a key varint, (tag << 3) | wire type, followed by its
 * payload, and the tag is read from the ProtobufTag property of the FieldDescriptor. Nested
 * objects and map entries are length-delimited, so encodeWithLength runs their encoder twice: once
 * to count the bytes, then again to write them. The shared valueEncoderContext routes
 * value-encoder output back into encodeInternal and encodeInt.
 */
package protobuf.encoding;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.proto.ProtoEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

/**
 * An ObjectEncoderContext writing the ProtoBuf wire format.
 */
public final class ProtobufDataEncoder implements ObjectEncoderContext {

    /**
     * Strings are written as UTF-8 bytes, and the length prefix is the byte count, not the char
     * count.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static final FieldDescriptor KEY_DESCRIPTOR;
    public static final FieldDescriptor VALUE_DESCRIPTOR;

    // Map entries are written as nested messages with a key field (tag 1) and a value field (tag 2).
    public static final ObjectEncoder<Map.Entry<Object, Object>> MAP_ENTRY_ENCODER;

    static {
        // Tags 1 and 2 give every map entry the layout of a two-field message, with the key first
        // and then the value.
        ProtobufTag keyTag = new ProtobufTag(1);
        KEY_DESCRIPTOR = FieldDescriptor.builder("key").withProperty(keyTag).build();
        ProtobufTag valueTag = new ProtobufTag(2);
        VALUE_DESCRIPTOR = FieldDescriptor.builder("value").withProperty(valueTag).build();
        MAP_ENTRY_ENCODER = (entry, objectEncoderContext) -> {
            objectEncoderContext.add(KEY_DESCRIPTOR, entry.getKey());
            objectEncoderContext.add(VALUE_DESCRIPTOR, entry.getValue());
        };
    }

    /**
     * One context is reused for every value-encoder call. encodeInternal resets its flag, field
     * and skipDefault before each use.
     */
    public final ProtobufValueEncoderContext valueEncoderContext =
            new ProtobufValueEncoderContext(this);
    /**
     * This field is not final because encodeWithLength temporarily points it at a byte counter and
     * restores it afterwards.
     */
    public OutputStream output;
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;

    public ProtobufDataEncoder(
            ByteArrayOutputStream output,
            Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders,
            ObjectEncoder<Object> fallbackEncoder) {
        this.output = output;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * Takes the tag from the Protobuf property attached to the descriptor. A descriptor without
     * one throws EncodingException instead of writing an untagged field.
     */
    public static int getTag(FieldDescriptor field) {
        Protobuf protobuf = (Protobuf) field.getProperty(Protobuf.class);
        if (protobuf != null) {
            return ((ProtobufTag) protobuf).tag;
        }
        throw new EncodingException("Field has no @Protobuf config");
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object obj) throws IOException {
        return encodeInternal(field, obj, true);
    }

    /**
     * With skipDefault set, an empty string, zero number, false, empty byte array or empty nested
     * object is dropped. Collection elements and map entries are encoded with skipDefault false,
     * so those are kept.
     */
    public ProtobufDataEncoder encodeInternal(FieldDescriptor field, Object obj, boolean skipDefault)
            throws IOException {
        // Null is never written, whatever skipDefault says.
        if (obj == null) {
            return this;
        } else if (obj instanceof CharSequence) {
            CharSequence charSequence = (CharSequence) obj;
            if (skipDefault && charSequence.length() == 0) {
                return this;
            }
            // Wire type 2 is length-delimited. For tag 1 the key byte is (1 << 3) | 2 = 10.
            writeVarint32((getTag(field) << 3) | 2);
            byte[] bytes = charSequence.toString().getBytes(UTF_8);
            writeVarint32(bytes.length);
            output.write(bytes);
        } else if (obj instanceof Collection<?>) {
            Collection<?> collection = (Collection<?>) obj;
            // Each element becomes a separate field with the same tag, so a list of three ints
            // writes three key-value pairs rather than one packed block.
            for (Object o : collection) {
                encodeInternal(field, o, false);
            }
        } else if (obj instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) obj;
            for (Map.Entry<?, ?> o : map.entrySet()) {
                // Each entry is written as its own nested message under this field's tag, holding
                // the key at tag 1 and the value at tag 2.
                encodeWithLength(MAP_ENTRY_ENCODER, field, o, /*skipDefault=*/ false);
            }
        } else if (obj instanceof Double) {
            double d = (Double) obj;
            // -0.0 == 0 is true, so negative zero is also skipped when skipDefault holds.
            if (skipDefault && d == 0) {
                return this;
            }
            // Wire type 1, followed by eight little-endian bytes of the IEEE double.
            writeVarint32((getTag(field) << 3) | 1);
            output.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(d).array());
        } else if (obj instanceof Float) {
            float fl = (Float) obj;
            if (skipDefault && fl == 0f) {
                return this;
            }
            // Wire type 5, followed by four little-endian bytes.
            writeVarint32((getTag(field) << 3) | 5);
            output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(fl).array());
        } else if (obj instanceof Number) {
            // Any other Number, such as Integer, Long or Short, is widened to long and written as
            // a varint. Double and Float are caught earlier, so they never reach this branch.
            long value = ((Number) obj).longValue();
            if (skipDefault && value == 0) {
                return this;
            }
            Protobuf protobuf = (Protobuf) field.getProperty(Protobuf.class);
            if (protobuf == null) {
                throw new EncodingException("Field has no @Protobuf config");
            }
            int fieldTag = ((ProtobufTag) protobuf).tag;
            // Wire type 0 adds nothing to the shifted tag, so the key is just tag << 3.
            writeVarint32(fieldTag << 3);

            writeVarint64(value);
        } else if (obj instanceof Boolean) {
            // Booleans become varint 1 or 0, and false is dropped when skipDefault is set.
            encodeInt(field, ((boolean) obj) ? 1 : 0, skipDefault);
        } else if (obj instanceof byte[]) {
            byte[] bytes = (byte[]) obj;
            if (skipDefault && bytes.length == 0) {
                return this;
            }
            writeVarint32((getTag(field) << 3) | 2);
            writeVarint32(bytes.length);
            output.write(bytes);
        } else {
            // object encoder
            ObjectEncoder objectEncoder = objectEncoders.get(obj.getClass());
            // Registered object encoders are found by the exact runtime class, so a subclass of a
            // registered type falls through to the later checks. A found encoder's output is
            // nested as a length-delimited field.
            if (objectEncoder != null) {
                encodeWithLength(objectEncoder, field, obj, skipDefault);
                return this;
            }

            // value encoder
            ValueEncoder valueEncoder = valueEncoders.get(obj.getClass());
            if (valueEncoder != null) {
                ProtobufValueEncoderContext valueEncoderContext = this.valueEncoderContext;
                // Clears the state left by the previous value-encoder call, so the one-value check
                // and the field apply to this call only.
                valueEncoderContext.valueWritten = false;
                valueEncoderContext.field = field;
                valueEncoderContext.skipDefault = skipDefault;
                valueEncoder.encode(obj, valueEncoderContext);
                return this;
            }
            // Enums pass skipDefault true regardless of the caller, so an enum with number 0 is
            // omitted even inside a collection.
            if (obj instanceof ProtoEnum) {
                // treat enums like int. (varint)
                encodeInt(field, ((ProtoEnum) obj).getNumber(), true);
                return this;
            }
            // Plain Java enums use their ordinal as the number, so reordering the constants
            // changes the encoded value.
            if (obj instanceof Enum<?>) {
                encodeInt(field, ((Enum<?>) obj).ordinal(), true);
                return this;
            }

            // fallback
            encodeWithLength(fallbackEncoder, field, obj, skipDefault);
        }
        return this;
    }

    /**
     * Writes tag << 3 and then the int as a varint. writeVarint32 shifts unsigned, so a negative
     * int takes five bytes.
     */
    public void encodeInt(FieldDescriptor field, int value, boolean skipDefault) throws IOException {
        if (skipDefault && value == 0) {
            return;
        }

        Protobuf protobuf = (Protobuf) field.getProperty(Protobuf.class);
        if (protobuf == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        int fieldTag = ((ProtobufTag) protobuf).tag;
        writeVarint32(fieldTag << 3);
        writeVarint32(value);
    }

    /**
     * Mirrors the Number branch of encodeInternal. Zero is always skipped; any other value is
     * written as a wire-type-0 key and a 64-bit varint.
     */
    @Override
    public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        if (value != 0) {
            Protobuf protobuf = (Protobuf) field.getProperty(Protobuf.class);
            if (protobuf == null) {
                throw new EncodingException("Field has no @Protobuf config");
            }

            int fieldTag = ((ProtobufTag) protobuf).tag;
            writeVarint32(fieldTag << 3);
            writeVarint64(value);
        }
        return this;
    }

    /**
     * The name overloads build a descriptor from the name alone and delegate to the matching
     * FieldDescriptor overload, so they share its tag lookup.
     */
    @Override
    public ObjectEncoderContext add(String name, Object obj) throws IOException {
        return add(FieldDescriptor.of(name), obj);
    }

    @Override
    public ObjectEncoderContext add(String name, double value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, int value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, long value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, boolean value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    /**
     * Boxes the value to Float so that it reaches the wire-type-5 branch of encodeInternal with
     * skipDefault set.
     */
    @Override
    public ObjectEncoderContext add(FieldDescriptor field, float value) throws IOException {
        return encodeInternal(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
        return encodeInternal(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        encodeInt(field, value, true);
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        encodeInt(field, value ? 1 : 0, true);
        return this;
    }

    /**
     * Inline and nested writing are unsupported here. Objects are nested only through encoders
     * that encodeWithLength runs.
     */
    @Override
    public ObjectEncoderContext inline(Object obj) {
        throw new EncodingException("inline() is not implemented for protobuf encoding.");
    }

    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        return nested(FieldDescriptor.of(name));
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor field) {
        throw new EncodingException("nested() is not implemented for protobuf encoding.");
    }

    /**
     * Length-delimited output needs the byte count before the bytes, so the encoder runs once into
     * a counter and then again into the real stream. It must produce the same bytes both times,
     * and any side effects of the encoder happen twice.
     */
    public void encodeWithLength(
            ObjectEncoder objectEncoder, FieldDescriptor field, Object obj, boolean skipDefault)
            throws IOException {
        long size;
        try (Length lengthCounter = new Length()) {
            OutputStream previousOutput = output;
            // While the field points at the counter, every write made through this context during
            // the first pass lands in the counter.
            output = lengthCounter;
            try {
                objectEncoder.encode(obj, this);
            } finally {
                // Restoring in finally stops a failing encoder from leaving later writes aimed at
                // the counter.
                output = previousOutput;
            }
            size = lengthCounter.length;
        }
        // When skipping defaults, an object whose encoder writes nothing is omitted, just like an
        // empty string.
        if (skipDefault && size == 0) {
            return;
        }
        // Writes the key with wire type 2, then the measured size as the length prefix.
        writeVarint32((getTag(field) << 3) | 2);
        writeVarint64(size);
        objectEncoder.encode(obj, this);
    }

    /**
     * Write val using variable length encoding; that is, as few bytes as possible.
     */
    public void writeVarint32(int val) throws IOException {
        // Emits seven bits at a time, low bits first, and sets the high bit on every byte but the
        // last. For example, 300 becomes 0xAC then 0x02.
        while ((val & ~0x7F) != 0) {
            output.write((val & 0x7F) | 0x80);
            val >>>= 7;
        }
        output.write((val & 0x7F));
    }

    /**
     * Uses the same scheme for 64 bits. Because the shift is unsigned, any negative long takes ten
     * bytes.
     */
    public void writeVarint64(long val) throws IOException {
        while ((val & ~0x7FL) != 0) {
            output.write(((int) val & 0x7F) | 0x80);
            val >>>= 7;
        }
        output.write(((int) val & 0x7F));
    }
}
