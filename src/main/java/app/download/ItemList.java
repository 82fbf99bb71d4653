package app.download;

import java.util.ArrayList;
import java.util.Iterator;
import json.JsonReader;
import org.apache.commons.lang3.StringUtils;
import runtime.Checks;

/**
 * Playable queue with optional detail HTML and related links. It is built from a parsed playlist
 * or from a link page.
 */
public final class ItemList {
    public final MediaItem item;
    public final String detailHtml;
    public final boolean autoPlay;
    public final LinkPage linkList;
    public final ArrayList<QueueEntry> items;
    public final ArrayList<MediaItem> relatedItems;
    public final int startIndex;
    public final String title;

    /**
     * items must be non-null. The items list and relatedItems are copied, so later changes to the
     * caller's lists do not show here. startIndex is always -1 on this path.
     */
    public ItemList(MediaItem mediaItem, ArrayList<QueueEntry> arrayList, boolean z, String str, ArrayList<MediaItem> arrayList2) {
        String str2 = null;
        if (arrayList != null) {
            this.startIndex = -1;
            this.item = mediaItem;
            this.linkList = null;
            this.items = new ArrayList<>(arrayList);
            this.autoPlay = z;
            this.title = mediaItem != null ? mediaItem.playerEmbeddedPageUrl : null;
            // Builds detail HTML from item metadata only when none was supplied. "&" is escaped
            // first so the "&" of an added "&lt;" is not escaped again: "R&B <live>" becomes
            // "R&amp;B &lt;live&gt;".
            if (mediaItem != null && str == null) {
                str = "";
                // year is inserted without escaping.
                if (mediaItem.year != null) {
                    str = "" + "Year: " + mediaItem.year + "<br>";
                }
                MediaItem mediaItem2 = this.item;
                if (mediaItem2.mpaaRating != null) {
                    String replace = StringUtils.replace(mediaItem2.mpaaRating, "&", "&amp;");
                    str = str + "Rating: " + StringUtils.replace(StringUtils.replace(replace, "<", "&lt;"), ">", "&gt;") + "<br>";
                }
                MediaItem mediaItem3 = this.item;
                if (mediaItem3.stars != null) {
                    String replace2 = StringUtils.replace(mediaItem3.stars, "&", "&amp;");
                    str = str + "Stars: " + StringUtils.replace(StringUtils.replace(replace2, "<", "&lt;"), ">", "&gt;") + "<br>";
                }
                MediaItem mediaItem4 = this.item;
                if (mediaItem4.cast != null) {
                    String replace3 = StringUtils.replace(mediaItem4.cast, "&", "&amp;");
                    str = str + "Cast: " + StringUtils.replace(StringUtils.replace(replace3, "<", "&lt;"), ">", "&gt;") + "<br>";
                }
                MediaItem mediaItem5 = this.item;
                if (mediaItem5.director != null) {
                    String replace4 = StringUtils.replace(mediaItem5.director, "&", "&amp;");
                    str = str + "Director: " + StringUtils.replace(StringUtils.replace(replace4, "<", "&lt;"), ">", "&gt;") + "<br>";
                }
                MediaItem mediaItem6 = this.item;
                if (mediaItem6.description != null) {
                    String replace5 = StringUtils.replace(mediaItem6.description, "&", "&amp;");
                    str = str + "<p>" + StringUtils.replace(StringUtils.replace(replace5, "<", "&lt;"), ">", "&gt;") + "</p>";
                }
                // An item with none of these fields gives null rather than an empty string.
                if (Checks.areEqual(str, "")) {
                    str = null;
                }
            }
            // Related links are derived only when the caller passed none. They come in this order:
            // phone, email, site, show notes, trailers.
            if (mediaItem != null && arrayList2 == null) {
                ArrayList<MediaItem> arrayList3 = new ArrayList<>();
                MediaItem mediaItem7 = this.item;
                if (mediaItem7.phone != null) {
                    arrayList3.add(new MediaItem("Phone: " + mediaItem7.phone, "tel:" + mediaItem7.phone, str2));
                }
                MediaItem mediaItem8 = this.item;
                if (mediaItem8.email != null) {
                    arrayList3.add(new MediaItem("Email: " + mediaItem8.email, "mailto:" + mediaItem8.email, str2));
                }
                MediaItem mediaItem9 = this.item;
                if (mediaItem9.siteUrl != null) {
                    arrayList3.add(new MediaItem("Web site", mediaItem9.siteUrl, str2));
                }
                MediaItem mediaItem10 = this.item;
                if (mediaItem10.pageUrl != null) {
                    arrayList3.add(new MediaItem("Show notes", mediaItem10.pageUrl, str2));
                }
                MediaItem mediaItem11 = this.item;
                if (mediaItem11.trailerLinks != null) {
                    Iterator<MediaSource> it = mediaItem11.trailerLinks.iterator();
                    while (it.hasNext()) {
                        MediaSource next = it.next();
                        // A null trailer source throws. Sources other than "search" and
                        // "video_page" are skipped.
                        Checks.checkNotNull(next);
                        MediaSource mediaSource = next;
                        if (Checks.areEqual(mediaSource.type, "search")) {
                            arrayList3.add(new MediaItem("Search for a trailer on " + mediaSource.sourceName, mediaSource.url, str2));
                        } else if (Checks.areEqual(mediaSource.type, "video_page")) {
                            arrayList3.add(new MediaItem("View trailer from " + mediaSource.sourceName, mediaSource.url, str2));
                        }
                    }
                }
                arrayList2 = arrayList3;
            }
            this.detailHtml = str;
            if (arrayList2 == null) {
                this.relatedItems = null;
            } else {
                this.relatedItems = new ArrayList<>(arrayList2);
            }
        } else {
            throw new IllegalArgumentException("items cannot be null");
        }
    }

    public ItemList(LinkPage linkPage) {
        this(linkPage, true, -1);
    }

    /**
     * Only links with a recording URL or a stream authorization URL become entries. size() can
     * therefore be smaller than the page's link count, and indexes need not match.
     */
    public ItemList(LinkPage linkPage, boolean z, int i) {
        if (linkPage != null) {
            this.linkList = linkPage;
            this.item = linkPage.toItem();
            ArrayList<QueueEntry> arrayList = new ArrayList<>();
            this.items = arrayList;
            for (MediaItem next : linkPage.items) {
                Checks.checkNotNull(next);
                MediaItem mediaItem = next;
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
     * Index into the filtered entries. An out-of-range index throws from ArrayList.get.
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
        /**
         * autoPlay defaults to true. A missing "items" key leaves the list null, and the
         * constructor then throws IllegalArgumentException.
         */
        public static ItemList parse(JsonReader jsonReader, MediaItem mediaItem) {
            jsonReader.beginObject();
            String str = null;
            ArrayList<MediaItem> arrayList = null;
            ArrayList<QueueEntry> arrayList2 = null;
            boolean z = true;
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                switch (nextName) {
                    case "autoPlay":
                        z = jsonReader.nextBoolean();
                        break;
                    case "inlineDetailHTML":
                        str = jsonReader.nextString();
                        break;
                    case "items":
                        jsonReader.beginArray();
                        arrayList2 = new ArrayList<>();
                        while (jsonReader.hasNext()) {
                            String str2 = null;
                            jsonReader.beginObject();
                            boolean z2 = false;
                            String str3 = null;
                            while (jsonReader.hasNext()) {
                                String nextName2 = jsonReader.nextName();
                                switch (nextName2) {
                                    case "playback_position_url":
                                        // token 9 is a JSON null
                                        if (jsonReader.peek() == 9) {
                                            jsonReader.nextNull();
                                            str3 = null;
                                        } else {
                                            str3 = jsonReader.nextString();
                                        }
                                        break;
                                    // Both spellings are accepted for the same flag.
                                    case "is_advertisement":
                                    case "isAdvertisement":
                                        z2 = jsonReader.nextBoolean();
                                        break;
                                    case "url":
                                        str2 = jsonReader.nextString();
                                        break;
                                    default:
                                        jsonReader.skipValue();
                                        break;
                                }
                            }
                            jsonReader.endObject();
                            // The playback position URL becomes the entry label. An entry without
                            // "url" throws here.
                            arrayList2.add(new QueueEntry(str2, str3, z2));
                        }
                        jsonReader.endArray();
                        break;
                    case "relatedLinks":
                        jsonReader.beginArray();
                        arrayList = new ArrayList<>();
                        while (jsonReader.hasNext()) {
                            arrayList.add(MediaItem.MediaItemParser.readJson(jsonReader));
                        }
                        jsonReader.endArray();
                        break;
                    default:
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
            return new ItemList(mediaItem, arrayList2, z, str, arrayList);
        }
    }
}
