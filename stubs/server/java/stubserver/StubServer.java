/*
 * Runs an in-memory HTTP server on a loopback port the system picks, and it answers nothing until
 * start() is called. Each request is read whole and appended to requests before it is routed. The
 * route classes are tried in a fixed order, and the first non-null answer wins; the catalog's
 * fixed answers and then a 404 come after them. A RuntimeException from a route becomes a 500
 * answer. HEAD requests get headers only. Audio bodies are sent in timed slices when
 * audioBytesPerSecond is positive. The tokens from the password grant and the saved positions are
 * shared with the route classes.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's content and account server: a small HTTP server on 127.0.0.1 that
 * routes by path (the host the app names does not matter) and answers from the data in
 * stubs/server/data. Every answer carries a Content-Type with charset=utf-8, errors included.
 */
public final class StubServer {

    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Headers headers;
        public final byte[] body;

        Received(String method, String path, String query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type (charset added) and body. */
    public static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Answer header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static final Gson GSON = new Gson();

    private final HttpServer server;
    public final List<Received> requests = new CopyOnWriteArrayList<>();
    /** Signed-in users by the access token handed out. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final JsonArray users;
    /**
     * Fixed answers by path: status, content_type and a json or text body; "signed_in" ones are
     * refused (403) to a request without a signed-in user.
     */
    final JsonObject catalog;
    /** Playback positions each user reported, by position URL. */
    final Map<String, Map<String, JsonObject>> positions = new ConcurrentHashMap<>();
    final ContentRoutes content;
    final PositionRoutes positionRoutes;
    final AudioRoutes audio = new AudioRoutes();
    final LicenceRoutes licence = new LicenceRoutes();
    public final UploadRoutes uploads = new UploadRoutes();
    final StoreRoutes store;
    /** Audio bytes sent per second; 0 sends at once. A test's own call sets it (a slow network). */
    public volatile int audioBytesPerSecond;

    public StubServer() throws IOException {
        users = data("users.json").getAsJsonArray();
        catalog = data("catalog.json").getAsJsonObject();
        content = new ContentRoutes(this);
        positionRoutes = new PositionRoutes(this);
        store = new StoreRoutes(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL, for example http://127.0.0.1:8765 (what iblink.server is set to). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last request received for a path, or null. */
    public Received last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }

    static JsonElement data(String name) {
        InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name);
        if (in == null) {
            throw new IllegalStateException("missing stub data " + name);
        }
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
        requests.add(request);
        Answer answer;
        try {
            answer = route(request);
        } catch (RuntimeException e) {
            answer = error(500, "The stand-in server failed: " + e);
        }
        boolean chunked = "chunked".equals(answer.headers.remove("Transfer-Encoding"));
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", answer.contentType + "; charset=utf-8");
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            headers.set(header.getKey(), header.getValue());
        }
        boolean noBody = request.method.equals("HEAD");
        exchange.sendResponseHeaders(answer.status, noBody ? -1 : chunked ? 0 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!noBody) {
                write(out, answer);
            }
        } catch (IOException e) {
            // The client stopped reading, as a player does with a live stream.
        }
    }

    private void write(OutputStream out, Answer answer) throws IOException {
        int rate = audioBytesPerSecond;
        if (rate <= 0 || !answer.contentType.startsWith("audio/")) {
            out.write(answer.body);
            return;
        }
        // A tenth of a second's worth at a time.
        int step = Math.max(1, rate / 10);
        for (int at = 0; at < answer.body.length; at += step) {
            out.write(answer.body, at, Math.min(step, answer.body.length - at));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private Answer route(Received request) {
        String path = request.path;
        if (path.equals("/oauth/token/") && request.method.equals("POST")) {
            return token(form(request.bodyText()));
        }
        Answer answer = content.route(request);
        if (answer == null) {
            answer = positionRoutes.route(request);
        }
        if (answer == null) {
            answer = audio.route(request);
        }
        if (answer == null) {
            answer = licence.route(request);
        }
        if (answer == null) {
            answer = uploads.route(request);
        }
        if (answer == null) {
            answer = store.route(request);
        }
        if (answer != null) {
            return answer;
        }
        if (catalog.has(path)) {
            JsonObject entry = catalog.getAsJsonObject(path);
            if (entry.has("signed_in") && user(request) == null) {
                return new Answer(403, "text/plain", "Members only.".getBytes(StandardCharsets.UTF_8));
            }
            return fixed(entry, user(request));
        }
        return error(404, "Not found: " + path);
    }

    /**
     * A fixed answer; "{server}" in it stands for this server's own URL. A recording sequence has
     * a playback position when the user saved one for it.
     */
    Answer fixed(JsonObject entry, String user) {
        int status = entry.has("status") ? entry.get("status").getAsInt() : 200;
        String contentType = entry.get("content_type").getAsString();
        String body;
        if (entry.has("json")) {
            JsonObject json = entry.getAsJsonObject("json").deepCopy();
            if (json.has("playback_position_url") && user != null) {
                json.addProperty("has_playback_position", positionsOf(user).containsKey(json.get("playback_position_url").getAsString()));
            }
            body = GSON.toJson(json);
        } else {
            body = entry.get("text").getAsString();
        }
        return new Answer(status, contentType, local(body).getBytes(StandardCharsets.UTF_8));
    }

    String local(String text) {
        return text.replace("{server}", url());
    }

    /** Whether a user bought a product or holds a receipt. */
    public boolean owns(String user, String what) {
        return store.owns(user, what);
    }

    /** The position a user saved at a position URL, or -1. */
    public int positionOf(String user, String url) {
        JsonObject saved = positionsOf(user).get(url);
        return saved == null ? -1 : saved.get("position").getAsInt();
    }

    /** The positions of a user, made on first use. */
    Map<String, JsonObject> positionsOf(String user) {
        return positions.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    /** The password grant: one of the users in users.json gets a fresh token. */
    private Answer token(Map<String, String> form) {
        if (!"password".equals(form.get("grant_type"))) {
            return json(400, error("unsupported_grant_type"));
        }
        if (form.get("client_id") == null || form.get("client_id").isEmpty()) {
            return json(401, error("invalid_client"));
        }
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equals(form.get("username"))
                    && user.get("password").getAsString().equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, form.get("username"));
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", token);
                answer.addProperty("token_type", "Bearer");
                return json(200, answer);
            }
        }
        return json(400, error("Wrong username or password."));
    }

    /** The signed-in user named by the request's bearer token, or null. */
    String user(Received request) {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return tokens.get(authorization.substring("Bearer ".length()));
    }

    public static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null) {
            return form;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    static Answer error(int status, String message) {
        return json(status, error(message));
    }

    static Answer json(int status, JsonElement body) {
        return json(status, "application/json", body);
    }

    static Answer json(int status, String contentType, JsonElement body) {
        return new Answer(status, contentType, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
