/*
 * Fetches a media item's URL and turns the response into whatever result its Content-Type calls
 * for: an ItemList, a LinkPage, a MediaItem, chat-session parameters, a handler's own result, or a
 * name/URL pair. The constructor builds the Accept header from the optional session parser and
 * handlers. parseNetworkResponse later tests the same sources in a fixed order: plain JSON,
 * handlers, session parameters, playlist, PLS, link list, HTML. Read and JSON failures become
 * NetworkError results; a missing or unknown type becomes an ApiError.
 */
package app.download;

import auth.request.JsonRequest;
import app.chat.ChatRoom;
import errors.JsonException;
import source.PageSource;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import json.JsonReader;
import app.http.AsyncCallbacks;
import app.http.NetworkError;
import app.http.NetworkResponse;
import kotlin.text.StringsKt;
import org.apache.commons.lang3.StringUtils;
import text.parse.PositionalException;
import runtime.Checks;

public final class ContentRequest extends JsonRequest<Object> {
    /**
     * Supplies the name and type for link-page and HTML results and is attached to parsed item
     * lists; the link-page and HTML branches need it set.
     */
    public final MediaItem item;
    public final ChatRoom.ChatRoomParamsParser sessionParser;
    public final Iterable<ContentHandler> handlers;
    public final AsyncCallbacks.ResultCallback<Object> listener;

    public ContentRequest(MediaItem item, String url, ChatRoom.ChatRoomParamsParser sessionParser,
                          ArrayList<ContentHandler> handlerList, AsyncCallbacks.ResultCallback<Object> resultCallback, AsyncCallbacks.ResultErrorCallback resultErrorCallback) {
        // Method code 0; the URL goes through Checks.checkNotNull first.
        super(0, (String) Checks.checkNotNull(url), resultErrorCallback);
        this.item = item;
        this.sessionParser = sessionParser;
        this.handlers = handlerList;
        this.listener = resultCallback;
        String contentType;
        // The chat-session type is offered only when a session parser exists, matching the only
        // branch that can parse it later.
        if (sessionParser != null) {
            sessionParser.prepare();
            contentType = "application/vnd.miteto.teamtalk5-chat-session-parameters+json, application/json, application/vnd.miteto.playlist+json, audio/x-scpls, application/vnd.miteto.linklist+json, text/html";
        } else {
            contentType = "application/json, application/vnd.miteto.playlist+json, audio/x-scpls, application/vnd.miteto.linklist+json, text/html";
        }
        if (handlerList != null) {
            Iterator<ContentHandler> it = handlerList.iterator();
            while (it.hasNext()) {
                ContentHandler next = it.next();
                next.prepare();
                // Each handler's type is put in front, so the last handler in the list comes
                // first: handlers A then B give "B, A, application/json, ...". prepare runs before
                // contentType is read.
                contentType = next.contentType() + ", " + contentType;
            }
        }
        setAccept(contentType);
    }

    @Override
    public final void deliverResponse(Object response) {
        this.listener.onResult(response);
    }

    @Override
    public final AsyncCallbacks<Object> parseNetworkResponse(NetworkResponse networkResponse) {
        String contentTypeHeader = networkResponse.headers.get("Content-Type");
        if (contentTypeHeader == null) {
            return new AsyncCallbacks<>(new ApiError(networkResponse));
        }
        // Drop parameters such as "; charset=..." from the header value
        String contentType = contentTypeHeader;
        // Example: "application/json; charset=utf-8" is cut to "application/json", so the prefix
        // checks below see the bare type.
        int separatorIndex = StringsKt.indexOf(contentTypeHeader, ";", 0, false);
        if (separatorIndex != -1) {
            contentType = contentType.substring(0, separatorIndex);
        }
        // Plain JSON is classified by a first pass over the body, then read again from the start
        // by a fresh reader. The vendor JSON types start with "application/vnd" and so go past
        // this branch.
        if (StringUtils.startsWith(contentType, "application/json")) {
            try {
                JsonReader resetReader = new JsonReader(networkResponse.getBody());
                resetReader.beginObject();
                boolean isLinkList = false;
                boolean hasEntryName = false;
                boolean isRadio = false;
                while (resetReader.hasNext()) {
                    String name = resetReader.nextName();
                    if (Checks.areEqual(name, "items")) {
                        resetReader.beginArray();
                        while (resetReader.hasNext()) {
                            // Set once any element exists, so an empty "items" array leaves it
                            // false.
                            isRadio = true;
                            resetReader.beginObject();
                            while (resetReader.hasNext()) {
                                String entryName = resetReader.nextName();
                                resetReader.skipValue();
                                if (Checks.areEqual(entryName, "name") || Checks.areEqual(entryName, "title")) {
                                    hasEntryName = true;
                                }
                            }
                            resetReader.endObject();
                        }
                        resetReader.endArray();
                        // Set whenever an "items" key is present, even for an empty array.
                        isLinkList = true;
                    } else {
                        resetReader.skipValue();
                    }
                }
                resetReader.endObject();
                JsonReader bodyReader = new JsonReader(networkResponse.getBody());
                // Examples: {"items":[{"url":"a"}]} has elements without name or title and gives
                // an ItemList. {"items":[{"title":"t","url":"a"}]} or {"items":[]} gives a
                // LinkPage. An object without "items" is read as a single MediaItem.
                if (isRadio && !hasEntryName) {
                    return new AsyncCallbacks<>(ItemList.Parser.parse(bodyReader, this.item));
                }
                if (isLinkList) {
                    return new AsyncCallbacks<>(LinkPage.LinkPageParser.readJson(bodyReader, ((MediaItem) Checks.checkNotNull(this.item)).name, this.url, this.item.type));
                }
                return new AsyncCallbacks<>(MediaItem.MediaItemParser.readJson(bodyReader));
            } catch (IOException e) {
                return new AsyncCallbacks<>(new NetworkError((Throwable) e));
            } catch (JsonException e) {
                return new AsyncCallbacks<>(new NetworkError((Throwable) e));
            }
        }
        Iterable<ContentHandler> iterable = this.handlers;
        if (iterable != null) {
            // Handlers are tried in list order, and the first whose type is a prefix of the
            // response type wins. prepare is called again before each comparison.
            for (ContentHandler next : iterable) {
                next.prepare();
                if (StringUtils.startsWith(contentType, next.contentType())) {
                    return next.handle(networkResponse);
                }
            }
        }
        ChatRoom.ChatRoomParamsParser paramsParser = this.sessionParser;
        if (paramsParser != null) {
            paramsParser.prepare();
            // Without a session parser, this type falls through every later check to the ApiError
            // at the end.
            if (StringUtils.startsWith(contentType, "application/vnd.miteto.teamtalk5-chat-session-parameters+json")) {
                try {
                    return new AsyncCallbacks<>(this.sessionParser.parse(new JsonReader(networkResponse.getBody())));
                } catch (IOException e) {
                    return new AsyncCallbacks<>(new NetworkError((Throwable) e));
                } catch (JsonException e) {
                    return new AsyncCallbacks<>(new NetworkError((Throwable) e));
                }
            }
        }
        if (StringUtils.startsWith(contentType, "application/vnd.miteto.playlist+json")) {
            try {
                return new AsyncCallbacks<>(ItemList.Parser.parse(new JsonReader(networkResponse.getBody()), this.item));
            } catch (IOException e) {
                return new AsyncCallbacks<>(new NetworkError((Throwable) e));
            } catch (JsonException e) {
                return new AsyncCallbacks<>(new NetworkError((Throwable) e));
            }
        }
        if (StringUtils.startsWith(contentType, "audio/x-scpls")) {
            PlsPlaylist plsPlaylist = new PlsPlaylist(networkResponse.getBody());
            // Each PLS URL becomes a plain QueueEntry with no label and no advertisement flag;
            // numberOfFiles bounds the loop over urls.
            ArrayList arrayList = new ArrayList(plsPlaylist.numberOfFiles);
            for (int i = 0; i < plsPlaylist.numberOfFiles; i++) {
                arrayList.add(new QueueEntry(plsPlaylist.urls[i], (String) null, false));
            }
            // Passing null detail HTML and null related items lets ItemList derive both from the
            // item when the item is set. autoPlay is true.
            return new AsyncCallbacks<>(new ItemList(this.item, arrayList, true, (String) null, (ArrayList) null));
        } else if (StringUtils.startsWith(contentType, "application/vnd.miteto.linklist+json")) {
            try {
                return new AsyncCallbacks<>(LinkPage.LinkPageParser.readJson(new JsonReader(networkResponse.getBody()), ((MediaItem) Checks.checkNotNull(this.item)).name, this.url, this.item.type));
            } catch (IOException e) {
                return new AsyncCallbacks<>(new NetworkError((Throwable) e));
            } catch (JsonException e) {
                return new AsyncCallbacks<>(new NetworkError((Throwable) e));
            }
        } else {
            if (StringUtils.startsWith(contentType, "text/html")) {
                try {
                    // HTML is scanned for a link page. If none is found, or reading fails with
                    // IOException or PositionalException, the result falls back to a KeyValuePair
                    // of the item's name and this request's URL.
                    LinkPage linkPage = LinkPage.LinkPageParser.parseHtml(new PageSource(networkResponse.getBody()), ((MediaItem) Checks.checkNotNull(this.item)).name, this.url, this.item.type);
                    if (linkPage != null) {
                        return new AsyncCallbacks<>(linkPage);
                    }
                } catch (IOException | PositionalException e) {
                }
                return new AsyncCallbacks<>(new KeyValuePair(((MediaItem) Checks.checkNotNull(this.item)).name, this.url));
            }
            // Any other content type, such as image/png, is reported as an ApiError carrying the
            // response.
            return new AsyncCallbacks<>(new ApiError(networkResponse));
        }
    }
}
