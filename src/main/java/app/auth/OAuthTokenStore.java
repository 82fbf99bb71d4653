/*
 * Keeps one OAuth access token in the private SharedPreferences file "oauth", under the key
 * "iblink", as a JSON object whose only written name is access_token. setToken serializes the
 * token and remove deletes the key. loadToken parses the stored text back, and get and hasToken
 * both go through it, so every read reparses the JSON and no token is cached in memory.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import app.AppHelpers;

import auth.request.TokenStore;

import json.JsonReader;
import json.JsonWriter;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class OAuthTokenStore
implements TokenStore {
    public final SharedPreferences preferences;

    public OAuthTokenStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The file is opened through the application context, so the same preferences are used
        // whatever context, such as an activity, is passed in.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("oauth", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026LE, Context.MODE_PRIVATE)");
        this.preferences = sharedPreferences;
    }

    public final String loadToken() {
        try {
            String accessToken = null;
            String stored = this.preferences.getString("iblink", null);
            // A missing key or an empty string yields null without any parsing.
            if (stored != null && !Intrinsics.areEqual(stored, "")) {
                JsonReader jsonReader = new JsonReader(stored);
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    // Names other than access_token are skipped, and if the name appears twice the
                    // later value wins.
                    if (Intrinsics.areEqual(jsonReader.nextName(), "access_token")) {
                        accessToken = AppHelpers.nextStringOrNull(jsonReader);
                        continue;
                    }
                    jsonReader.skipValue();
                }
                jsonReader.endObject();
                // A stored object that has no access_token fails here instead of returning null.
                Intrinsics.checkNotNull(accessToken);
            }
            return accessToken;
        }
        catch (IOException iOException) {
            throw new RuntimeException(iOException);
        }
    }

    @Override
    public final String get() {
        String token = this.loadToken();
        // With nothing stored this check throws, so hasToken is the way to test first.
        Intrinsics.checkNotNull(token);
        return token;
    }

    @Override
    public final boolean hasToken() {
        if (this.loadToken() != null) {
            return true;
        }
        return false;
    }

    @Override
    public final void remove() {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        this.preferences.edit().remove("iblink").apply();
    }

    @Override
    public final void setToken(String token) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            JsonWriter writer = new JsonWriter(stringBuilder);
            writer.beginObject();
            writer.name("access_token");
            writer.value(token);
            writer.endObject();
            // The builder is read only after the writer has ended the object and been closed.
            writer.close();
            String json = stringBuilder.toString();
            Intrinsics.checkNotNullExpressionValue(json, "sb.toString()");
            this.preferences.edit().putString("iblink", json).apply();
            return;
        }
        catch (IOException iOException) {
            throw new RuntimeException(iOException);
        }
    }
}
