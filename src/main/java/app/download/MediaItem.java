/*
 * Holds one media entry: its name, link, type, many service URLs, descriptive metadata and an
 * optional download authorization, with a way to read and write it as JSON.
 * MediaItemParser.readJson walks one JSON object key by key into local variables and then passes
 * them all to the full constructor. The constructor rejects a missing name or url, copies every
 * collection, and drops the authorization instance URL when an authorization is present. writeJson
 * writes the same snake_case keys readJson reads for plain fields and lists, leaving out nulls and
 * the -1 size. withDownloadAuthorization makes a changed copy, and resolveDownloadUrl picks the
 * URL to download from.
 */
package app.download;

import adapters.JsonAdapters;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import json.JsonReader;
import json.JsonWriter;

/**
 * Every field is final and set only in the full constructor, so a change such as a new
 * authorization needs a new instance made by copying every argument. The list and set fields are
 * still mutable objects that callers can reach.
 */
public final class MediaItem implements Serializable {
    public final String daisyContentId;
    public final String description;
    /**
     * When this is non-null, downloadAuthorizationInstanceUrl is null, because the constructor
     * clears it.
     */
    public final Authorization downloadAuthorization;
    public final String downloadAuthorizationInstanceUrl;
    public final String downloadAuthorizationUrl;
    public final String downloadUrl;
    /**
     * -1 means no size is known. The short constructor and the parser both start from -1, and
     * writeJson omits the key for -1.
     */
    public final long downloadSize;
    public final String playerEmbeddedPageUrl;
    public final String standaloneName;
    public final String streamAuthorizationUrl;
    public final String playbackPositionUrl;
    public final String bodyUrl;
    public final String userKeyUrl;
    public final String name;
    public final String type;
    public final String url;
    public final String pageUrl;
    /**
     * Holds the constructor's own copy of the caller's list, or null. A null list and an empty
     * list are kept apart, and writeJson writes an empty array only for the empty one.
     */
    public final ArrayList<String> leadingAdvertisementUrls;
    public final String recordingUrl;
    public final ArrayList<String> trailingAdvertisementUrls;

    public final String playlistUrl;
    public final String cast;
    public final String director;
    /**
     * Boxed so a missing year can be null rather than 0, which writeJson then omits.
     */
    public final Integer year;
    public final String mpaaRating;
    public final String phone;
    public final String email;
    public final String siteUrl;
    public final String stars;
    /**
     * Each entry's three parts may be null when the parsed JSON object lacked that key.
     */
    public final ArrayList<MediaSource> trailerLinks;
    public final String parentCategoryUrl;
    public final String pdsyncParameters;
    /**
     * A set, so names repeated in the JSON are kept once, and writeJson emits them in the set's
     * own order rather than the input order.
     */
    public final HashSet<String> pdsyncSupportedProducts;
    public final String averageUserRating;
    public final String userRatingUrl;
    public final String sectionName;
    public final String shareUrl;
    public final String shareMessage;

    /**
     * Minimal item with only name, url and type. Every other reference field is null and
     * downloadSize is the -1 "unknown" marker, so writeJson emits only name, url and type (type
     * only if non-null).
     */
    public MediaItem(String name, String url, String type) {
        this(name, url, type,
            null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, -1, null, null, null, null, null, null, null);
    }

    /**
     * The argument order differs from the field declaration order. Callers pass long positional
     * lists, so any added field must go in the same slot in this signature, in readJson's call and
     * in withDownloadAuthorization's call.
     */
    public MediaItem(String name, String url, String type, String daisyContentId,
            String userKeyUrl, String downloadAuthorizationUrl,
            String downloadAuthorizationInstanceUrl, String streamAuthorizationUrl,
            String playbackPositionUrl,
            ArrayList<String> leadingAdvertisementUrls, String recordingUrl,
            ArrayList<String> trailingAdvertisementUrls, String playlistUrl,
            String pageUrl, String bodyUrl, String description, Integer year,
            String mpaaRating, String stars, String cast, String director,
            ArrayList<MediaSource> trailerLinks, String phone, String email,
            String siteUrl, String parentCategoryUrl, String pdsyncParameters,
            HashSet<String> pdsyncSupportedProducts, String standaloneName, String downloadUrl, long downloadSize,
            String playerEmbeddedPageUrl, String sectionName, String shareUrl,
            String shareMessage, String averageUserRating, String userRatingUrl, Authorization downloadAuthorization
        ) {
        // name and url are the only required values. writeJson writes both without a null check
        // and toString returns name, so both rely on this guarantee.
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        }

        this.name = name;
        this.url = url;
        this.type = type;
        this.daisyContentId = daisyContentId;
        this.userKeyUrl = userKeyUrl;
        this.downloadAuthorizationUrl = downloadAuthorizationUrl;
        // An existing authorization supersedes the instance URL
        this.downloadAuthorizationInstanceUrl =
            downloadAuthorization != null && downloadAuthorizationInstanceUrl != null ?
            null : downloadAuthorizationInstanceUrl;
        this.streamAuthorizationUrl = streamAuthorizationUrl;
        this.playbackPositionUrl = playbackPositionUrl;
        // The list is copied, so later changes to the caller's list do not reach this item. The
        // same holds for trailerLinks and pdsyncSupportedProducts.
        this.leadingAdvertisementUrls = leadingAdvertisementUrls == null ? null :
            new ArrayList<String>(leadingAdvertisementUrls);
        this.recordingUrl = recordingUrl;
        this.trailingAdvertisementUrls = trailingAdvertisementUrls == null ? null :
            new ArrayList<String>(trailingAdvertisementUrls);
        this.playlistUrl = playlistUrl;
        this.pageUrl = pageUrl;
        this.bodyUrl = bodyUrl;
        this.description = description;
        this.year = year;
        this.mpaaRating = mpaaRating;
        this.stars = stars;
        this.cast = cast;
        this.director = director;
        this.trailerLinks = trailerLinks == null ? null :
            new ArrayList<MediaSource>(trailerLinks);
        this.phone = phone;
        this.email = email;
        this.siteUrl = siteUrl;
        this.parentCategoryUrl = parentCategoryUrl;
        this.pdsyncParameters = pdsyncParameters;
        this.pdsyncSupportedProducts = pdsyncSupportedProducts == null ? null :
            new HashSet<String>(pdsyncSupportedProducts);
        this.standaloneName = standaloneName;
        this.downloadUrl = downloadUrl;
        this.downloadSize = downloadSize;
        this.playerEmbeddedPageUrl = playerEmbeddedPageUrl;
        this.sectionName = sectionName;
        this.shareUrl = shareUrl;
        this.shareMessage = shareMessage;
        this.averageUserRating = averageUserRating;
        this.userRatingUrl = userRatingUrl;
        // Assigned last but already checked above: a non-null value here is what caused the
        // instance URL to be stored as null.
        this.downloadAuthorization = downloadAuthorization;
    }

    /**
     * Holds only the static readJson, which turns one JSON object into a MediaItem.
     */
    public static final class MediaItemParser {
        /**
         * Expects the reader to be at the start of an object and leaves it just past the object's
         * end. Every field starts at null, or at -1 for downloadSize, so an absent key gives the
         * same result as the short constructor. If a key appears twice, the later value wins.
         */
        public static MediaItem readJson(JsonReader jr) {
            String daisyContentId = null;
            String description = null;
            Authorization downloadAuthorization = null;
            String downloadAuthorizationInstanceUrl = null;
            String downloadAuthorizationUrl = null;
            String streamAuthorizationUrl = null;
            String playbackPositionUrl = null;
            String bodyUrl = null;
            String userKeyUrl = null;
            String name = null;
            String type = null;
            String url = null;
            String pageUrl = null;
            ArrayList<String> leadingAdvertisementUrls = null;
            String recordingUrl = null;
            ArrayList<String> trailingAdvertisementUrls = null;
            String downloadUrl = null;
            String playlistUrl = null;
            String cast = null;
            String director = null;
            Integer year = null;
            String mpaaRating = null;
            String phone = null;
            String email = null;
            String siteUrl = null;
            String stars = null;
            String parentCategoryUrl = null;
            String pdsyncParameters = null;
            HashSet<String> pdsyncSupportedProducts = null;
            String standaloneName = null;
            long downloadSize = -1;
            String playerEmbeddedPageUrl = null;
            ArrayList<MediaSource> trailerLinks = null;
            String sectionName = null;
            String shareUrl = null;
            String shareMessage = null;
            String averageUserRating = null;
            String userRatingUrl = null;

            jr.beginObject();
            while (jr.hasNext()) {
                // The switch is skipped when the name is null, so that value falls through to
                // skipValue like an unknown key.
                String path = jr.nextName();
                if (path != null) {
                    switch (path) {
                    // Both "name" and "title" fill the same field; the same goes for "url" and
                    // "absoluteURL". If both keys are present, the one read last wins. writeJson
                    // writes only "name" and "url".
                    case "name":
                    case "title":
                        name = jr.nextString();
                        // continue goes to the next key of the while loop. It skips the skipValue
                        // call below, which only unknown keys should reach, because this case has
                        // already consumed its value.
                        continue;
                    case "url":
                    case "absoluteURL":
                        // Read with nextString, not nextStringOrNull, like name and type. A value
                        // that is missing here leaves url null, and the constructor call below
                        // then throws IllegalArgumentException.
                        url = jr.nextString();
                        continue;
                    case "type":
                        type = jr.nextString();
                        continue;
                    case "daisy_content_id":
                        daisyContentId = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "user_key_url":
                        userKeyUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "download_authorization_url":
                        downloadAuthorizationUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "download_authorization_instance_url":
                        downloadAuthorizationInstanceUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "stream_authorization_url":
                        streamAuthorizationUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "playback_position_url":
                        playbackPositionUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "leading_advertisement_urls":
                        // A fresh list each time, so a repeated key replaces the earlier list
                        // instead of adding to it. An empty JSON array gives an empty list, not
                        // null.
                        leadingAdvertisementUrls = new ArrayList<>();
                        jr.beginArray();
                        while (jr.hasNext()) {
                            leadingAdvertisementUrls.add(jr.nextString());
                        }
                        jr.endArray();
                        continue;
                    case "recording_url":
                        recordingUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "trailing_advertisement_urls":
                        trailingAdvertisementUrls = new ArrayList<>();
                        jr.beginArray();
                        while (jr.hasNext()) {
                            trailingAdvertisementUrls.add(jr.nextString());
                        }
                        jr.endArray();
                        continue;
                    case "playlist_url":
                        playlistUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "page_url":
                        pageUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "body_url":
                        bodyUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "description":
                        description = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "year":
                        // 9 marks a null value in the reader
                        if (jr.peek() == 9) {
                            jr.nextNull();
                            year = null;
                        } else {
                            year = jr.nextInt();
                        }
                        continue;
                    case "mpaa_rating":
                        mpaaRating = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "stars":
                        stars = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "cast":
                        cast = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "director":
                        director = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "trailer_links":
                        // Each array element must be an object. Its keys are matched in a nested
                        // switch with the same continue-or-skip pattern as the outer loop.
                        trailerLinks = new ArrayList<MediaSource>();
                        jr.beginArray();
                        while (jr.hasNext()) {
                            String mediaType = null;
                            String sourceName = null;
                            String mediaUrl = null;

                            jr.beginObject();
                            while (jr.hasNext()) {
                                String pathElement = jr.nextName();
                                if (pathElement != null) {
                                    switch (pathElement) {
                                    case "type":
                                        mediaType = jr.nextString();
                                        continue;
                                    case "source_name":
                                        sourceName = jr.nextString();
                                        continue;
                                    case "url":
                                        mediaUrl = jr.nextString();
                                        continue;
                                    }
                                }
                                // Reached only for unknown or null nested keys. It consumes that
                                // value so the next nextName stays aligned.
                                jr.skipValue();
                            }
                            jr.endObject();
                            // A MediaSource is added even when some of its keys were missing, with
                            // null for those parts.
                            trailerLinks.add(
                                new MediaSource(mediaType, sourceName, mediaUrl));
                        }
                        jr.endArray();
                        continue;
                    case "phone":
                        phone = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "email":
                        email = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "site_url":
                        siteUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "parent_category_url":
                        parentCategoryUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "pdsync_parameters":
                        pdsyncParameters = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "pdsync_supported_products":
                        // Duplicate product names in the array collapse into one entry here.
                        pdsyncSupportedProducts = new HashSet<String>();
                        jr.beginArray();
                        while (jr.hasNext()) {
                            pdsyncSupportedProducts.add(jr.nextString());
                        }
                        jr.endArray();
                        continue;
                    case "standalone_name":
                        standaloneName = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "download_url":
                        downloadUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "download_size":
                        // Read as a long with no null handling. A value given here overrides the
                        // -1 default, and if it is -1 writeJson will later treat it as absent.
                        downloadSize = jr.nextLong();
                        continue;
                    case "player_embedded_page_url":
                        playerEmbeddedPageUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "section_name":
                        sectionName = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "share_url":
                        shareUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "share_message":
                        shareMessage = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "average_user_rating":
                        averageUserRating = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "user_rating_url":
                        userRatingUrl = app.AppHelpers.nextStringOrNull(jr);
                        continue;
                    case "download_authorization":
                        // The nested object is handed to Authorization's own parser. It is
                        // expected to consume the whole value, because this case continues without
                        // skipValue.
                        downloadAuthorization = Authorization.Parser.parse(jr);
                        continue;
                    }
                }
                // Consumes the value of any key the switch did not handle, whatever its type, so
                // parsing moves on to the next key.
                jr.skipValue();
            }
            jr.endObject();

            // The constructor's checks apply here. A JSON object without name/title or
            // url/absoluteURL makes readJson throw IllegalArgumentException. If both an
            // authorization and an instance URL were in the JSON, the instance URL is dropped.
            return new MediaItem(name, url, type, daisyContentId,
                userKeyUrl, downloadAuthorizationUrl,
                downloadAuthorizationInstanceUrl,
                streamAuthorizationUrl, playbackPositionUrl,
                leadingAdvertisementUrls, recordingUrl,
                trailingAdvertisementUrls, playlistUrl, pageUrl, bodyUrl,
                description, year, mpaaRating, stars, cast, director,
                trailerLinks, phone, email, siteUrl, parentCategoryUrl,
                pdsyncParameters, pdsyncSupportedProducts, standaloneName,
                downloadUrl, downloadSize, playerEmbeddedPageUrl, sectionName,
                shareUrl, shareMessage, averageUserRating, userRatingUrl,
                downloadAuthorization);
        }
    }

    /**
     * Returns the authorization's url when one is attached, otherwise the instance URL, which may
     * be null. Example: an item with instance URL "u" and no authorization gives "u". After
     * withDownloadAuthorization(A) it gives A.url, and the instance URL is gone.
     */
    public String resolveDownloadUrl() {
        return downloadAuthorization != null ?
            downloadAuthorization.url :
            downloadAuthorizationInstanceUrl;
    }

    /**
     * True when either a recording URL or a download authorization URL is set. downloadUrl and the
     * authorization fields are not checked.
     */
    public boolean isDownloadable() {
        return recordingUrl != null || downloadAuthorizationUrl != null;
    }

    /**
     * Returns a new item that differs only in its authorization, and the copy's collections are
     * copied again. Passing a non-null auth clears the instance URL through the constructor.
     * Passing null keeps whatever instance URL this item holds, which is already null if this item
     * had an authorization.
     */
    public MediaItem withDownloadAuthorization(Authorization auth) {
        return new MediaItem(name, url, type, daisyContentId,
            userKeyUrl, downloadAuthorizationUrl,
            downloadAuthorizationInstanceUrl,
            streamAuthorizationUrl, playbackPositionUrl,
            leadingAdvertisementUrls, recordingUrl,
            trailingAdvertisementUrls, playlistUrl, pageUrl, bodyUrl,
            description, year, mpaaRating, stars, cast, director,
            trailerLinks, phone, email, siteUrl, parentCategoryUrl,
            pdsyncParameters, pdsyncSupportedProducts, standaloneName,
            downloadUrl, downloadSize, playerEmbeddedPageUrl, sectionName,
            shareUrl, shareMessage, averageUserRating, userRatingUrl, auth);
    }

    /**
     * Writes one JSON object. Only name and url are always written, because the constructor
     * guarantees they are non-null. Every other key appears only when its field is set, so
     * readJson rebuilds those fields with the same null defaults.
     */
    public void writeJson(JsonWriter jw) throws IOException {
        jw.beginObject();

        jw.name("name");
        jw.value(name);

        jw.name("url");
        jw.value(url);

        if (type != null) {
            jw.name("type");
            jw.value(type);
        }

        if (daisyContentId != null) {
            jw.name("daisy_content_id");
            jw.value(daisyContentId);
        }

        if (userKeyUrl != null) {
            jw.name("user_key_url");
            jw.value(userKeyUrl);
        }

        if (downloadAuthorizationUrl != null) {
            jw.name("download_authorization_url");
            jw.value(downloadAuthorizationUrl);
        }

        if (downloadAuthorizationInstanceUrl != null) {
            jw.name("download_authorization_instance_url");
            jw.value(downloadAuthorizationInstanceUrl);
        }

        if (streamAuthorizationUrl != null) {
            jw.name("stream_authorization_url");
            jw.value(streamAuthorizationUrl);
        }

        if (playbackPositionUrl != null) {
            jw.name("playback_position_url");
            jw.value(playbackPositionUrl);
        }

        // A null list writes no key at all. An empty list writes an empty array, which readJson
        // reads back as an empty list rather than null.
        if (leadingAdvertisementUrls != null) {
            jw.name("leading_advertisement_urls");
            jw.beginArray();

            for (String url : leadingAdvertisementUrls) {
                jw.value(url);
            }

            jw.endArray();
        }

        if (recordingUrl != null) {
            jw.name("recording_url");
            jw.value(recordingUrl);
        }

        if (trailingAdvertisementUrls != null) {
            jw.name("trailing_advertisement_urls");
            jw.beginArray();

            for (String url : trailingAdvertisementUrls) {
                jw.value(url);
            }

            jw.endArray();
        }

        if (playlistUrl != null) {
            jw.name("playlist_url");
            jw.value(playlistUrl);
        }

        if (pageUrl != null) {
            jw.name("page_url");
            jw.value(pageUrl);
        }

        if (bodyUrl != null) {
            jw.name("body_url");
            jw.value(bodyUrl);
        }

        if (description != null) {
            jw.name("description");
            jw.value(description);
        }

        // Unboxed to an int for the writer; the null check above is what keeps this from failing.
        if (year != null) {
            jw.name("year");
            jw.value(year.intValue());
        }

        if (mpaaRating != null) {
            jw.name("mpaa_rating");
            jw.value(mpaaRating);
        }

        if (stars != null) {
            jw.name("stars");
            jw.value(stars);
        }

        if (cast != null) {
            jw.name("cast");
            jw.value(cast);
        }

        if (director != null) {
            jw.name("director");
            jw.value(director);
        }

        if (trailerLinks != null) {
            jw.name("trailer_links");
            jw.beginArray();

            // All three keys are written for each source even when a part is null, in the same
            // names readJson's nested switch expects.
            for (MediaSource mediaSource : trailerLinks) {
                jw.beginObject();

                jw.name("type");
                jw.value(mediaSource.type);

                jw.name("source_name");
                jw.value(mediaSource.sourceName);

                jw.name("url");
                jw.value(mediaSource.url);

                jw.endObject();
            }

            jw.endArray();
        }

        if (phone != null) {
            jw.name("phone");
            jw.value(phone);
        }

        if (email != null) {
            jw.name("email");
            jw.value(email);
        }

        if (siteUrl != null) {
            jw.name("site_url");
            jw.value(siteUrl);
        }

        if (parentCategoryUrl != null) {
            jw.name("parent_category_url");
            jw.value(parentCategoryUrl);
        }

        if (pdsyncParameters != null) {
            jw.name("pdsync_parameters");
            jw.value(pdsyncParameters);
        }

        if (pdsyncSupportedProducts != null) {
            jw.name("pdsync_supported_products");
            jw.beginArray();

            for (String item : pdsyncSupportedProducts) {
                jw.value(item);
            }

            jw.endArray();
        }

        if (standaloneName != null) {
            jw.name("standalone_name");
            jw.value(standaloneName);
        }

        if (downloadUrl != null) {
            jw.name("download_url");
            jw.value(downloadUrl);
        }

        // Compares against the -1 "unknown" marker. Any other value, including 0, is written.
        if (downloadSize != -1) {
            jw.name("download_size");
            jw.value(downloadSize);
        }

        if (playerEmbeddedPageUrl != null) {
            jw.name("player_embedded_page_url");
            jw.value(playerEmbeddedPageUrl);
        }

        if (sectionName != null) {
            jw.name("section_name");
            jw.value(sectionName);
        }

        if (shareUrl != null) {
            jw.name("share_url");
            jw.value(shareUrl);
        }

        if (shareMessage != null) {
            jw.name("share_message");
            jw.value(shareMessage);
        }

        if (averageUserRating != null) {
            jw.name("average_user_rating");
            jw.value(averageUserRating);
        }

        if (userRatingUrl != null) {
            jw.name("user_rating_url");
            jw.value(userRatingUrl);
        }

        // Written through writeAuthorization, whose keys are those chosen here, not taken from
        // Authorization itself.
        if (downloadAuthorization != null) {
            jw.name("download_authorization");
            writeAuthorization(jw, downloadAuthorization);
        }

        jw.endObject();
    }

    /**
     * Writes url, pdtb_authorization_url and encrypted_file_url every time, even if null.
     * expiration is added only when set, formatted as a date string by JsonAdapters using its
     * current date options.
     */
    private void writeAuthorization(JsonWriter jw, Authorization auth) throws IOException {
        jw.beginObject();

        jw.name("url");
        jw.value(auth.url);

        jw.name("pdtb_authorization_url");
        jw.value(auth.authorizationUrl);

        jw.name("encrypted_file_url");
        jw.value(auth.encryptedFileUrl);

        if (auth.expiration != null) {
            jw.name("expiration");
            jw.value(JsonAdapters.formatDate(JsonAdapters.DateOptions.current(),
                auth.expiration));
        }

        jw.endObject();
    }

    /**
     * Gives the display name. It is never null, because the constructor rejects a null name.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
