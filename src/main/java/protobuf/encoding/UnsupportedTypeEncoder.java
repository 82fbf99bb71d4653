/*
 * A fallback object encoder that throws EncodingException naming the object's class.
 * ProtobufDataEncoder calls it through encodeWithLength, so it throws during the measuring pass,
 * before any key reaches the real output.
 */
package protobuf.encoding;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class UnsupportedTypeEncoder implements ObjectEncoder<Object> {
    @Override
    public void encode(Object obj, ObjectEncoderContext encoderContext) {
        throw new EncodingException(
                "Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }
}
