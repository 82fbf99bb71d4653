/*
 * A runtime instance of the Protobuf annotation that carries a field tag. Because annotationType
 * returns Protobuf.class, a FieldDescriptor property stored with this instance is found by
 * getProperty(Protobuf.class), which is how ProtobufDataEncoder reads tags.
 */
package protobuf.encoding;

import java.lang.annotation.Annotation;

/**
 * Declares a 'tag' of field in the Protobuf wire format.
 */
public final class ProtobufTag implements Protobuf {

    public final int tag;

    public ProtobufTag(int tag) {
        this.tag = tag;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Protobuf.class;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProtobufTag)) {
            return false;
        }
        ProtobufTag other = (ProtobufTag) o;
        // Two tags are equal when their numbers match.
        return tag == other.tag
                && Protobuf.IntEncoding.DEFAULT.equals(Protobuf.IntEncoding.DEFAULT);
    }

    @Override
    public int hashCode() {
        // The hash varies only with tag, so equal tags hash alike.
        return (0xde0d66 ^ tag) + (Protobuf.IntEncoding.DEFAULT.hashCode() ^ 0x79ad669e);
    }

    @Override
    public String toString() {
        return "@com.google.firebase.encoders.proto.Protobuf(tag=" + tag + "intEncoding="
                + Protobuf.IntEncoding.DEFAULT + ")";
    }
}
