/*
 * Compares ProtobufEncoder with the Firebase protobuf encoder it matches. The same ObjectEncoder
 * writes a Track in both; the two sides differ only in how each field gets its tag, through
 * ProtobufTag here and AtProtobuf for the library. The tests also check that a value with no
 * registered encoder is refused with an EncodingException.
 */
package protobuf.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;

import message.ProtoMessage;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProtobufEncoderTest {
    /**
     * Fixed field values keep the encoded bytes stable, so they can be compared with the library's
     * output.
     */
    static final class Track extends ProtoMessage {
        final String title = "Morning Briefing";
        final long seconds = 300;
        final List<String> tags = List.of("news", "daily");
        final Map<String, String> extras = new LinkedHashMap<>(Map.of("host", "Ana"));
        final boolean live = true;
        Object attachment;
    }

    /** Writes a Track through the given five descriptors, as a message encoder would. */
    static ObjectEncoder<ProtoMessage> trackEncoder(FieldDescriptor[] fields) {
        return (message, context) -> {
            Track track = (Track) message;
            context.add(fields[0], track.title);
            context.add(fields[1], track.seconds);
            context.add(fields[2], track.tags);
            context.add(fields[3], track.extras);
            context.add(fields[4], track.live);
            context.add(fields[1], track.attachment);
        };
    }

    /**
     * Tags each of the five fields with 1 to 5 through ProtobufTag, the same numbers the library
     * side uses.
     */
    static FieldDescriptor[] appFields() {
        FieldDescriptor[] fields = new FieldDescriptor[5];
        for (int i = 0; i < 5; i++) {
            fields[i] = FieldDescriptor.builder("f" + i).withProperty(new ProtobufTag(i + 1)).build();
        }
        return fields;
    }

    /**
     * Registers the Track encoder under ProtoMessage and encodes one message into a byte array,
     * using the fallback encoder for values that have no encoder.
     */
    static byte[] encode(Track track) throws Exception {
        ProtobufEncoder.Config config = new ProtobufEncoder.Config()
                .registerEncoder(ProtoMessage.class, trackEncoder(appFields()));
        ProtobufEncoder encoder = new ProtobufEncoder(
                config.objectEncoders, config.valueEncoders, ProtobufEncoder.Config.FALLBACK_ENCODER);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.encode(track, out);
        return out.toByteArray();
    }

    @Test
    public void encodesAMessageToTheSameBytesAsTheLibrary() throws Exception {
        FieldDescriptor[] libraryFields = new FieldDescriptor[5];
        for (int i = 0; i < 5; i++) {
            libraryFields[i] = FieldDescriptor.builder("f" + i)
                    .withProperty(AtProtobuf.builder().tag(i + 1).build()).build();
        }
        byte[] expected = com.google.firebase.encoders.proto.ProtobufEncoder.builder()
                .registerEncoder(Track.class, trackEncoder(libraryFields)).build().encode(new Track());

        // The 49 bytes are 18 for the title (tag, length, 16 bytes), 3 for 300 as a varint, 13 for
        // the two tags, 13 for the map entry ("host" as key, "Ana" as value) and 2 for true. The
        // null attachment adds nothing.
        assertEquals(49, expected.length);
        assertArrayEquals(expected, encode(new Track()));
    }

    @Test
    public void aValueWithoutAnEncoderIsRefused() {
        Track track = new Track();
        // An array of StringBuilder has no encoder, so adding it as a field fails.
        track.attachment = new StringBuilder[0];
        EncodingException e = assertThrows(EncodingException.class, () -> encode(track));
        assertEquals("Couldn't find encoder for type java.lang.StringBuilder[]", e.getMessage());

        // With no encoder registered for Track and no value encoders, encoding the message itself
        // is refused as well.
        ProtobufEncoder unconfigured = new ProtobufEncoder(
                new ProtobufEncoder.Config().objectEncoders, new java.util.HashMap<>(),
                ProtobufEncoder.Config.FALLBACK_ENCODER);
        assertThrows(EncodingException.class,
                () -> unconfigured.encode(new Track(), new ByteArrayOutputStream()));
    }
}
