/*
 * Serves the premium-pass store from memory: the store item answers with a Google or Amazon order
 * chosen by the Accept header, or 406 for any other Accept. The purchase and receipt posts add to
 * the signed-in user's set: product ids for Google, or the receipt id plus the pass for Amazon.
 * The premium page answers 402 unless that set holds the pass.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store: a purchasable item answers with an order of the type the app asks for (Google Play
 * or Amazon Appstore); POST /iap/google/purchase and /iap/amazon/receipt record a purchase for the
 * signed-in user; the premium page opens only to a user who bought the pass.
 */
final class StoreRoutes {
    static final String GOOGLE = "application/vnd.miteto.google-in-app-billing-order+json";
    static final String AMAZON = "application/vnd.miteto.amazon-in-app-purchase-order+json";
    static final String SKU = "premium_pass";
    static final String PREMIUM = "https://secure.portal.example/content/api/premium/";

    final StubServer server;
    /** What each user bought: product ids, and Amazon receipt ids. */
    final Map<String, Set<String>> purchases = new ConcurrentHashMap<>();

    StoreRoutes(StubServer server) {
        this.server = server;
    }

    StubServer.Answer route(StubServer.Received request) {
        switch (request.path) {
            case "/content/api/store/premium/":
                return order(request.header("Accept"));
            case "/content/api/premium/":
                break;
            case "/iap/google/purchase":
            case "/iap/amazon/receipt":
                return record(request);
            default:
                return null;
        }
        String user = server.user(request);
        if (user == null || !owns(user, SKU)) {
            return StubServer.error(402, "The Premium Pass is needed for this page.");
        }
        JsonObject page = new JsonObject();
        page.addProperty("name", "Premium Lounge");
        JsonArray items = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("name", "Premium Concert");
        item.addProperty("url", server.url() + "/audio/jazz-1.mp3");
        items.add(item);
        page.add("items", items);
        return StubServer.json(200, page);
    }

    StubServer.Answer order(String accept) {
        JsonObject order = new JsonObject();
        order.addProperty("sku", SKU);
        JsonObject link = new JsonObject();
        link.addProperty("name", "Premium Lounge");
        link.addProperty("url", PREMIUM);
        order.add("after_purchase_link", link);
        String type;
        if (accept != null && accept.contains(GOOGLE)) {
            type = GOOGLE;
            order.addProperty("item_type", "inapp");
        } else if (accept != null && accept.contains(AMAZON)) {
            type = AMAZON;
        } else {
            return StubServer.error(406, "This item is sold through an app store.");
        }
        return StubServer.json(200, type, order);
    }

    StubServer.Answer record(StubServer.Received request) {
        String user = server.user(request);
        if (user == null) {
            return StubServer.error(403, "Please sign in to buy.");
        }
        Map<String, String> form = StubServer.form(request.bodyText());
        Set<String> bought = purchases.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
        if (request.path.equals("/iap/amazon/receipt")) {
            if (form.get("receipt_id") == null || form.get("user_id") == null) {
                return StubServer.error(400, "A receipt needs receipt_id and user_id.");
            }
            bought.add(form.get("receipt_id"));
            bought.add(SKU);
        } else {
            if (form.get("purchase_json") == null || form.get("signature") == null) {
                return StubServer.error(400, "A purchase needs purchase_json and signature.");
            }
            JsonObject purchase = JsonParser.parseString(form.get("purchase_json")).getAsJsonObject();
            if (purchase.has("productIds")) {
                for (JsonElement id : purchase.getAsJsonArray("productIds")) {
                    bought.add(id.getAsString());
                }
            } else {
                bought.add(purchase.get("productId").getAsString());
            }
        }
        return StubServer.json(200, new JsonObject());
    }

    /** Whether a user bought a product or holds a receipt. */
    boolean owns(String user, String what) {
        return purchases.getOrDefault(user, Set.of()).contains(what);
    }
}
