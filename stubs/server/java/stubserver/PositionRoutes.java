package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Playback positions per user, under /content/api/positions/: GET answers the saved position
 * with its timestamp (404 when there is none), PUT saves the one sent, DELETE forgets it. The
 * entry "forbidden" answers that playback is not allowed.
 */
final class PositionRoutes {
    static final String PREFIX = "/content/api/positions/";

    final StubServer server;
    /** Orders the positions by when they arrived. */
    final AtomicLong clock = new AtomicLong();

    PositionRoutes(StubServer server) {
        this.server = server;
    }

    StubServer.Answer route(StubServer.Received request) {
        if (!request.path.startsWith(PREFIX)) {
            return null;
        }
        String user = server.user(request);
        if (user == null) {
            return StubServer.error(403, "Please sign in.");
        }
        if (request.path.equals(PREFIX + "forbidden/")) {
            JsonObject refusal = StubServer.error("This program may not be played in your region.");
            refusal.addProperty("forbid_playback", true);
            return StubServer.json(403, refusal);
        }
        Map<String, JsonObject> positions = server.positionsOf(user);
        String key = "https://secure.portal.example" + request.path;
        switch (request.method) {
            case "PUT": {
                JsonObject position = JsonParser.parseString(request.bodyText()).getAsJsonObject();
                if (!position.has("position") || !position.has("duration")) {
                    return StubServer.error(400, "A position needs position and duration.");
                }
                position.addProperty("received", clock.incrementAndGet());
                position.addProperty("seconds", System.currentTimeMillis() / 1000);
                positions.put(key, position);
                return StubServer.json(200, new JsonObject());
            }
            case "DELETE":
                positions.remove(key);
                return StubServer.json(200, new JsonObject());
            default: {
                JsonObject saved = positions.get(key);
                if (saved == null) {
                    return StubServer.error(404, "No position saved.");
                }
                JsonObject answer = new JsonObject();
                answer.add("position", saved.get("position"));
                answer.add("duration", saved.get("duration"));
                answer.add("timestamp", saved.get("seconds"));
                if (saved.has("sequence_member_url")) {
                    answer.add("sequence_member_url", saved.get("sequence_member_url"));
                }
                return StubServer.json(200, answer);
            }
        }
    }
}
