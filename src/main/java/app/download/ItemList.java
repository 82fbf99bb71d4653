/*
 * Represents a playable queue of entries plus display data, built either from a media item with
 * explicit entries or from a link page. When the caller supplies neither, the item-based
 * constructor derives escaped detail HTML and a list of related links from the item's metadata.
 * The link-page constructor keeps only links that can be played. Parser.parse reads the playlist
 * JSON form and feeds the item-based constructor.
 */
package app.download;

import java.util.ArrayList;
import java.util.Iterator;
import app.AppHelpers;
import json.JsonReader;
import org.apache.commons.lang3.StringUtils;
import runtime.Checks;

public final class ItemList {
    public final MediaItem item;
    public final String detailHtml;
    public final boolean autoPlay;
    public final LinkPage linkList;
    public final ArrayList<QueueEntry> items;
    public final ArrayList<MediaItem> relatedItems;
    /**
     * -1 from the item-based constructor and from the one-argument link-page constructor;
     * otherwise whatever index the caller passes.
     */
    public final int startIndex;
    /**
     * Taken from playerEmbeddedPageUrl of the item or link page, and null when built from a null
     * item.
     */
    public final String title;

    public ItemList(MediaItem mediaItem, ArrayList<QueueEntry> entries, boolean autoPlay, String detailHtml, ArrayList<MediaItem> relatedItems) {
        // Entries are mandatory, and null ends in IllegalArgumentException. A null media item is
        // allowed and skips both derivations below.
        if (entries != null) {
            this.startIndex = -1;
            this.item = mediaItem;
            this.linkList = null;
            this.items = new ArrayList<>(entries);
            this.autoPlay = autoPlay;
            this.title = mediaItem != null ? mediaItem.playerEmbeddedPageUrl : null;
            // Builds detail HTML from item metadata only when none was supplied. "&" is escaped
            // first so the "&" of an added "&lt;" is not escaped again: "R&B <live>" becomes
            // "R&amp;B &lt;live&gt;".
            if (mediaItem != null && detailHtml == null) {
                detailHtml = "";
                if (mediaItem.year != null) {
                    // The year is inserted without escaping. The text fields below are escaped for
                    // &, < and >, and the description goes in a paragraph instead of ending with
                    // <br>. Example: year 1999 and rating PG-13 give "Year: 1999<br>Rating:
                    // PG-13<br>".
                    detailHtml = "Year: " + mediaItem.year + "<br>";
                }
                if (mediaItem.mpaaRating != null) {
                    String escaped = StringUtils.replace(mediaItem.mpaaRating, "&", "&amp;");
                    detailHtml = detailHtml + "Rating: " + StringUtils.replace(StringUtils.replace(escaped, "<", "&lt;"), ">", "&gt;") + "<br>";
                }
                if (mediaItem.stars != null) {
                    String escaped = StringUtils.replace(mediaItem.stars, "&", "&amp;");
                    detailHtml = detailHtml + "Stars: " + StringUtils.replace(StringUtils.replace(escaped, "<", "&lt;"), ">", "&gt;") + "<br>";
                }
                if (mediaItem.cast != null) {
                    String escaped = StringUtils.replace(mediaItem.cast, "&", "&amp;");
                    detailHtml = detailHtml + "Cast: " + StringUtils.replace(StringUtils.replace(escaped, "<", "&lt;"), ">", "&gt;") + "<br>";
                }
                if (mediaItem.director != null) {
                    String escaped = StringUtils.replace(mediaItem.director, "&", "&amp;");
                    detailHtml = detailHtml + "Director: " + StringUtils.replace(StringUtils.replace(escaped, "<", "&lt;"), ">", "&gt;") + "<br>";
                }
                if (mediaItem.description != null) {
                    String escaped = StringUtils.replace(mediaItem.description, "&", "&amp;");
                    detailHtml = detailHtml + "<p>" + StringUtils.replace(StringUtils.replace(escaped, "<", "&lt;"), ">", "&gt;") + "</p>";
                }
                // An item with none of these fields yields null rather than an empty string.
                if (Checks.areEqual(detailHtml, "")) {
                    detailHtml = null;
                }
            }
            // Caller-supplied related items, even an empty list, replace the derived ones
            // entirely.
            if (mediaItem != null && relatedItems == null) {
                ArrayList<MediaItem> derived = new ArrayList<>();
                if (mediaItem.phone != null) {
                    // Example: phone 123 gives the title "Phone: 123" and the URL "tel:123"; email
                    // works the same way with "mailto:".
                    derived.add(new MediaItem("Phone: " + mediaItem.phone, "tel:" + mediaItem.phone, null));
                }
                if (mediaItem.email != null) {
                    derived.add(new MediaItem("Email: " + mediaItem.email, "mailto:" + mediaItem.email, null));
                }
                if (mediaItem.siteUrl != null) {
                    derived.add(new MediaItem("Web site", mediaItem.siteUrl, null));
                }
                if (mediaItem.pageUrl != null) {
                    derived.add(new MediaItem("Show notes", mediaItem.pageUrl, null));
                }
                if (mediaItem.trailerLinks != null) {
                    Iterator<MediaSource> it = mediaItem.trailerLinks.iterator();
                    while (it.hasNext()) {
                        MediaSource next = it.next();
                        Checks.checkNotNull(next);
                        MediaSource mediaSource = next;
                        // Only trailer sources of type search or video_page become links, and
                        // other types are skipped. Each source must be non-null.
                        if (Checks.areEqual(mediaSource.type, "search")) {
                            derived.add(new MediaItem("Search for a trailer on " + mediaSource.sourceName, mediaSource.url, null));
                        } else if (Checks.areEqual(mediaSource.type, "video_page")) {
                            derived.add(new MediaItem("View trailer from " + mediaSource.sourceName, mediaSource.url, null));
                        }
                    }
                }
                // Never null here, though it may be empty when the item has none of these fields.
                relatedItems = derived;
            }
            this.detailHtml = detailHtml;
            if (relatedItems == null) {
                this.relatedItems = null;
            } else {
                // Copied so the caller's list can change later without affecting this instance.
                this.relatedItems = new ArrayList<>(relatedItems);
            }
        } else {
            throw new IllegalArgumentException("items cannot be null");
        }
    }

    public ItemList(LinkPage linkPage) {
        this(linkPage, true, -1);
    }

    /**
     * z is the autoPlay flag and i the start index, both stored as given.
     */
    public ItemList(LinkPage linkPage, boolean z, int i) {
        if (linkPage != null) {
            this.linkList = linkPage;
            // The page's own item stands for the whole list, and no detail HTML or related links
            // are derived.
            this.item = linkPage.toItem();
            ArrayList<QueueEntry> arrayList = new ArrayList<>();
            this.items = arrayList;
            for (MediaItem next : linkPage.items) {
                Checks.checkNotNull(next);
                MediaItem mediaItem = next;
                // Links with neither a recording URL nor a stream authorization URL are dropped.
                // So items can be shorter than the page's link list, and indices don't line up
                // with it.
                if (mediaItem.recordingUrl != null || mediaItem.streamAuthorizationUrl != null) {
                    arrayList.add(new QueueEntry(mediaItem));
                }
            }
            this.autoPlay = z;
            this.title = linkPage.playerEmbeddedPageUrl;
            this.detailHtml = null;
            this.relatedItems = null;
            this.startIndex = i;
            return;
        }
        throw new IllegalArgumentException("linkList cannot be null");
    }

    /**
     * The index must be in 0 to size()-1; ArrayList.get throws IndexOutOfBoundsException
     * otherwise.
     */
    public final QueueEntry getItem(int i) {
        ArrayList<QueueEntry> arrayList = this.items;
        Object obj = arrayList.get(i);
        Checks.checkNotNullExpressionValue(obj, "mItems.get(actualIndex)");
        return (QueueEntry) obj;
    }

    public final int size() {
        return this.items.size();
    }

    public static final class Parser {
        public static ItemList parse(JsonReader jsonReader, MediaItem mediaItem) {
            jsonReader.beginObject();
            String detailHtml = null;
            ArrayList<MediaItem> relatedItems = null;
            ArrayList<QueueEntry> entries = null;
            // Defaults to true when the JSON has no "autoPlay" key.
            boolean autoPlay = true;
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                switch (nextName) {
                    case "autoPlay":
                        autoPlay = jsonReader.nextBoolean();
                        break;
                    case "inlineDetailHTML":
                        detailHtml = jsonReader.nextString();
                        break;
                    // Without an "items" key, entries stay null and the constructor throws
                    // IllegalArgumentException.
                    case "items":
                        jsonReader.beginArray();
                        entries = new ArrayList<>();
                        while (jsonReader.hasNext()) {
                            String url = null;
                            jsonReader.beginObject();
                            boolean advertisement = false;
                            String label = null;
                            while (jsonReader.hasNext()) {
                                String entryName = jsonReader.nextName();
                                switch (entryName) {
                                    case "playback_position_url":
                                        // The playback position URL becomes the entry's label.
                                        label = AppHelpers.nextStringOrNull(jsonReader);
                                        break;
                                    // Both spellings set the same flag; the last one in the object
                                    // wins.
                                    case "is_advertisement":
                                    case "isAdvertisement":
                                        advertisement = jsonReader.nextBoolean();
                                        break;
                                    case "url":
                                        url = jsonReader.nextString();
                                        break;
                                    default:
                                        jsonReader.skipValue();
                                        break;
                                }
                            }
                            jsonReader.endObject();
                            // An entry without "url" makes QueueEntry throw
                            // IllegalArgumentException, which fails the whole parse.
                            entries.add(new QueueEntry(url, label, advertisement));
                        }
                        jsonReader.endArray();
                        break;
                    case "relatedLinks":
                        jsonReader.beginArray();
                        // A "relatedLinks" key, even with an empty array, stops the constructor
                        // from deriving related links from the item.
                        relatedItems = new ArrayList<>();
                        while (jsonReader.hasNext()) {
                            relatedItems.add(MediaItem.MediaItemParser.readJson(jsonReader));
                        }
                        jsonReader.endArray();
                        break;
                    default:
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
            // The media item passed in is attached as it is and drives the detail and related-link
            // derivation.
            return new ItemList(mediaItem, entries, autoPlay, detailHtml, relatedItems);
        }
    }
}
