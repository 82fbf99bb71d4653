package http;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A message from an embedded page to the app: the part after "serocb:" of a link the page opens,
 * form-encoded, for example "action=play" or "action=voice_message&upload_url=https%3A%2F%2F...".
 * The actions are play and pause (PlaybackActivity), and done, login and voice_message
 * (WebActivity).
 */
public final class PageMessage {
    public final String payload;
    public final Map<String, String> parameters = new HashMap<>();

    public PageMessage(String payload) {
        this.payload = payload;
    }

    /** Reads the parameters; a message without an action is refused. */
    public void parse() throws IOException {
        for (String pair : payload.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new IOException("malformed message: " + payload);
            }
            parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (getAction() == null) {
            throw new IOException("message without an action: " + payload);
        }
    }

    public String getAction() {
        return parameters.get("action");
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }
}
