/*
 * An adapter handed to value encoders so they can write one primitive for the current field. Every
 * overload forwards to the owning ProtobufDataEncoder with the field and skipDefault that
 * encodeInternal set just before the call. The String and boolean overloads refuse a second value
 * in the same call by tracking valueWritten. The numeric and byte-array overloads forward without
 * that check.
 */
package protobuf.encoding;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

// Doesn't encode null.
public final class ProtobufValueEncoderContext implements ValueEncoderContext {

    public final ProtobufDataEncoder encoder;

    /**
     * ProtobufDataEncoder sets this before each value-encoder call, and whatever is written uses
     * its tag.
     */
    public FieldDescriptor field;
    public boolean valueWritten = false;
    public boolean skipDefault = false;

    public ProtobufValueEncoderContext(ProtobufDataEncoder dataEncoder) {
        this.encoder = dataEncoder;
    }

    @Override
    public ValueEncoderContext add(String value)
            throws IOException {
        // A second String or boolean add within one encode call throws EncodingException.
        if (valueWritten) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        valueWritten = true;
        encoder.encodeInternal(field, value, skipDefault);
        return this;
    }

    @Override
    public ValueEncoderContext add(boolean value)
            throws IOException {
        if (valueWritten) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        valueWritten = true;
        encoder.encodeInt(field, value ? 1 : 0, skipDefault);
        return this;
    }

    @Override
    public ValueEncoderContext add(float value) throws IOException {
        encoder.encodeInternal(field, value, skipDefault);
        return this;
    }

    @Override
    public ValueEncoderContext add(double value) throws IOException {
        encoder.encodeInternal(field, value, skipDefault);
        return this;
    }

    @Override
    public ValueEncoderContext add(int value) throws IOException {
        encoder.encodeInt(field, value, skipDefault);
        return this;
    }

    /**
     * The long is boxed to Long and takes the Number branch of encodeInternal.
     */
    @Override
    public ValueEncoderContext add(long value) throws IOException {
        encoder.encodeInternal(field, value, skipDefault);
        return this;
    }

    @Override
    public ValueEncoderContext add(byte[] value) throws IOException {
        encoder.encodeInternal(field, value, skipDefault);
        return this;
    }
}
