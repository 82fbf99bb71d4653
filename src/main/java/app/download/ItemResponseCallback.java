/*
 * Handles a failed per-item playback-position lookup made by PlaylistPlayer.loadCurrent. A JSON
 * error body can forbid playback. In that case the owner's error text is set and nothing plays.
 * Otherwise the position stored locally under the item's label URL is used, and the owner either
 * seeks to it or restarts.
 */
package app.download;

import json.JsonReader;
import errors.JsonException;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;
import app.http.NetworkResponse;

import java.io.IOException;

public final class ItemResponseCallback implements AsyncCallbacks.ResultErrorCallback {
    public final int index;
    public final PlaylistPlayer owner;
    public final String url;

    public ItemResponseCallback(int index, PlaylistPlayer owner, String url) {
        this.index = index;
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onError(ErrorEvent error) {
        PlaybackPosition response = null;
        // Cleared before any other step, so the owner is no longer counted as loading on every
        // path, including the early return.
        owner.loadTask = null;
        if (error != null) {
            NetworkResponse networkResponse = error.response;
            if (networkResponse != null) {
                String contentType = networkResponse.headers.get("Content-Type");
                boolean forbidPlayback = false;
                // The body is parsed only when the Content-Type header contains "json". Any other
                // error reply goes straight to the local fallback.
                if (contentType != null && contentType.indexOf("json") >= 0) {
                    try {
                        JsonReader parser = new JsonReader(networkResponse.getBody());
                        parser.beginObject();
                        String errorMsg = null;

                        // Only the "forbid_playback" and "error" keys are read. Every other value
                        // is skipped, so extra fields in the reply do no harm.
                        while (parser.hasNext()) {
                            String key = parser.nextName();
                            if ("forbid_playback".equals(key)) {
                                forbidPlayback = parser.nextBoolean();
                                continue;
                            }

                            if ("error".equals(key)) {
                                errorMsg = parser.nextString();
                                continue;
                            }

                            parser.skipValue();
                        }

                        parser.endObject();
                        // With forbidPlayback true, errorMsg stays null if the body had no "error"
                        // key. The method returns without touching the player.
                        if (forbidPlayback) {
                            owner.error = errorMsg;
                            owner.notifyStateChanged();
                            return;
                        }
                    } catch (IOException e) {
                        // A malformed JSON body is not treated as a normal failure. It surfaces as
                        // an unchecked exception to whoever delivers the callback.
                        throw new RuntimeException(e);
                    } catch (JsonException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // Without a position store there is no local fallback, so response stays null and playback
        // restarts.
        PositionStore listener = owner.listener;
        if (listener != null) {
            response = listener.findPosition(url);
        }

        if (response == null) {
            owner.restart();
        } else {
            int duration = response.duration;
            // The same duration rule as a successful lookup: a stored record with no positive
            // duration is ignored.
            if (duration <= 0) {
                owner.restart();
            } else {
                owner.seekToPosition(index, response.position, duration);
            }
        }

    }
}
