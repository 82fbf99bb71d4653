package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's computed content pages: keyword search over the catalogue, local
 * content near a location, each user's presets and recently played items, and the history of
 * opened links.
 */
final class ContentRoutes {
    static final String SEARCH = "/content/api/categories/1/keyword_search/";

    final StubServer server;
    final JsonArray local;
    /** Each user's presets, by URL. */
    final Map<String, Map<String, JsonObject>> presets = new ConcurrentHashMap<>();
    /** Each user's opened links, "title url" pairs. */
    final Map<String, List<String>> history = new ConcurrentHashMap<>();

    ContentRoutes(StubServer server) {
        this.server = server;
        this.local = StubServer.data("local.json").getAsJsonArray();
    }

    StubServer.Answer route(StubServer.Received request) {
        switch (request.path) {
            case SEARCH:
                return page("Search results", search(StubServer.form(request.query).get("keywords")));
            case "/content/api/local/":
                Map<String, String> at = StubServer.form(request.query);
                return page("Local Content", near(Double.parseDouble(at.get("latitude")), Double.parseDouble(at.get("longitude"))));
            case "/history/add": {
                Map<String, String> form = StubServer.form(request.bodyText());
                String user = server.user(request);
                history.computeIfAbsent(user == null ? "" : user, u -> new ArrayList<>())
                        .add(form.get("title") + " " + form.get("url"));
                return StubServer.json(200, new JsonObject());
            }
            case "/content/api/presets/":
            case "/content/api/presets/delete/":
            case "/content/api/recently_played/":
                break;
            default:
                return null;
        }
        String user = server.user(request);
        if (user == null) {
            return StubServer.error(403, "Please sign in.");
        }
        Map<String, JsonObject> mine = presets.computeIfAbsent(user, u -> new LinkedHashMap<>());
        if (request.path.equals("/content/api/recently_played/")) {
            return page("Recently Played", recent(user));
        }
        if (request.method.equals("GET")) {
            return page("Presets", new ArrayList<>(mine.values()));
        }
        // The app sends a preset's name and url as request headers.
        String url = request.header("url");
        if (url == null) {
            return StubServer.error(400, "A preset needs a url.");
        }
        if (request.path.equals("/content/api/presets/delete/")) {
            mine.remove(url);
        } else {
            JsonObject item = new JsonObject();
            item.addProperty("name", request.header("name"));
            item.addProperty("url", url);
            mine.put(url, item);
        }
        return StubServer.json(200, new JsonObject());
    }

    /** Every item the catalogue's link pages list, by URL. */
    Map<String, JsonObject> items() {
        Map<String, JsonObject> items = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : server.catalog.entrySet()) {
            JsonObject page = entry.getValue().getAsJsonObject();
            if (page.has("json") && page.getAsJsonObject("json").has("items")) {
                for (JsonElement item : page.getAsJsonObject("json").getAsJsonArray("items")) {
                    JsonObject object = item.getAsJsonObject();
                    // Playlist entries have no name; they are not links.
                    if (object.has("name")) {
                        items.putIfAbsent(object.get("url").getAsString(), object);
                    }
                }
            }
        }
        return items;
    }

    List<JsonObject> search(String keywords) {
        List<JsonObject> found = new ArrayList<>();
        String wanted = keywords == null ? "" : keywords.toLowerCase(Locale.ROOT).trim();
        for (JsonObject item : items().values()) {
            if (!wanted.isEmpty() && item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(wanted)) {
                found.add(item);
            }
        }
        return found;
    }

    /** Local stations within 100 km, nearest first. */
    List<JsonObject> near(double latitude, double longitude) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : local) {
            JsonObject station = element.getAsJsonObject();
            if (distanceKm(latitude, longitude, station) <= 100) {
                found.add(station);
            }
        }
        found.sort(Comparator.comparingDouble(station -> distanceKm(latitude, longitude, station)));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject station : found) {
            JsonObject item = new JsonObject();
            item.add("name", station.get("name"));
            item.add("url", station.get("url"));
            items.add(item);
        }
        return items;
    }

    static double distanceKm(double latitude, double longitude, JsonObject station) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(station.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(station.get("longitude").getAsDouble() - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The items whose positions the user reported, the latest first. */
    List<JsonObject> recent(String user) {
        Map<String, JsonObject> positions = server.positionsOf(user);
        List<JsonObject> played = new ArrayList<>();
        for (JsonObject item : items().values()) {
            if (item.has("playback_position_url") && positions.containsKey(item.get("playback_position_url").getAsString())) {
                played.add(item);
            }
        }
        played.sort(Comparator.comparingLong((JsonObject item) ->
                positions.get(item.get("playback_position_url").getAsString()).get("received").getAsLong()).reversed());
        return played;
    }

    StubServer.Answer page(String name, List<JsonObject> items) {
        JsonObject page = new JsonObject();
        page.addProperty("name", name);
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        page.add("items", array);
        return new StubServer.Answer(200, "application/json", server.local(StubServer.GSON.toJson(page)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
