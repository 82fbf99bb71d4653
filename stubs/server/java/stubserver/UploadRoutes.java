/*
 * Accepts voice-message uploads: a POST with a multipart boundary is scanned byte by byte for the
 * part whose headers carry the name "file". Those bytes are kept in received and answered with 201
 * and their size. Anything else gets 400.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Voice messages: POST /user/voice_messages/ takes a multipart/form-data upload and keeps its
 * "file" part; an upload without one is refused.
 */
public final class UploadRoutes {
    /** The files received, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    StubServer.Answer route(StubServer.Received request) {
        if (!request.path.equals("/user/voice_messages/")) {
            return null;
        }
        String type = request.header("Content-Type");
        if (!request.method.equals("POST") || type == null || !type.startsWith("multipart/form-data; boundary=")) {
            return StubServer.error(400, "A voice message is sent as multipart/form-data.");
        }
        byte[] file = part(request.body, type.substring("multipart/form-data; boundary=".length()), "file");
        if (file == null) {
            return StubServer.error(400, "The upload has no file.");
        }
        received.add(file);
        JsonObject answer = new JsonObject();
        answer.addProperty("size", file.length);
        return StubServer.json(201, answer);
    }

    /** The body of the part with this name, or null. */
    static byte[] part(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                // The part ends with CRLF before the next delimiter.
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            at = next;
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
