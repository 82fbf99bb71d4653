package stubserver;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Audio for the stand-in server: /audio/NAME.mp3 is an MP3 file of the length audio.json gives
 * (silent frames: MPEG-1 layer III, 128 kbit/s, 44100 Hz, mono), served with Range;
 * /radio/NAME is a live stream of such frames, with no length.
 */
final class AudioRoutes {
    static final int FRAME = 417;
    static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4};
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    final JsonObject durations = StubServer.data("audio.json").getAsJsonObject();

    StubServer.Answer route(StubServer.Received request) {
        if (request.path.startsWith("/radio/")) {
            return new StubServer.Answer(200, "audio/mpeg", frames(200)).header("Transfer-Encoding", "chunked");
        }
        if (!request.path.startsWith("/audio/") || !request.path.endsWith(".mp3")) {
            return null;
        }
        String name = request.path.substring("/audio/".length(), request.path.length() - 4);
        if (!durations.has(name)) {
            return StubServer.error(404, "No such audio: " + name);
        }
        // Enough frames of 1152 samples for the duration.
        byte[] file = frames((int) Math.ceil(durations.get(name).getAsInt() * 44100.0 / 1152));
        String range = request.header("Range");
        if (range == null) {
            return new StubServer.Answer(200, "audio/mpeg", file).header("Accept-Ranges", "bytes");
        }
        Matcher matcher = RANGE.matcher(range);
        // Suffix ranges such as bytes=-500, and lists of ranges, fail this pattern and get 416
        // here. HTTP treats a suffix range as the file's last bytes, and lets a server ignore a
        // Range it does not support and send the whole file.
        if (!matcher.matches() || Integer.parseInt(matcher.group(1)) >= file.length) {
            return new StubServer.Answer(416, "text/plain", "Range not satisfiable".getBytes(java.nio.charset.StandardCharsets.UTF_8)).header("Content-Range", "bytes */" + file.length);
        }
        int start = Integer.parseInt(matcher.group(1));
        int end = matcher.group(2).isEmpty() ? file.length - 1 : Math.min(file.length - 1, Integer.parseInt(matcher.group(2)));
        byte[] part = new byte[end - start + 1];
        System.arraycopy(file, start, part, 0, part.length);
        return new StubServer.Answer(206, "audio/mpeg", part)
                .header("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
    }

    static byte[] frames(int count) {
        byte[] bytes = new byte[count * FRAME];
        for (int i = 0; i < count; i++) {
            System.arraycopy(HEADER, 0, bytes, i * FRAME, HEADER.length);
        }
        return bytes;
    }
}
