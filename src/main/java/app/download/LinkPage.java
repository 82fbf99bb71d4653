/*
 * Models a page of link entries as a set of final fields plus a list of MediaItem values, and
 * moves it between an HTML page, a JSON object and a single MediaItem. LinkPageParser.parseHtml
 * walks a pull-parser stream to collect the heading and list entries of a body marked
 * linkListPage. readJson accepts every key that writeJson emits, plus a "title" alias for the
 * name. The full constructor is where every field is set: the short constructor, the with methods
 * and both parsers go through it, and each change yields a new LinkPage.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import collect.ListsKt;
import json.JsonReader;
import json.JsonWriter;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import source.PageSource;
import text.parse.HtmlParser;
import text.parse.PositionalException;
import org.xmlpull.v1.XmlPullParser;

// A page of link items, each represented by a MediaItem, read from an HTML "linkListPage" or from JSON.
//
public final class LinkPage {
  public final String name;
  public final String url;
  /**
   * Holds a copy of the list handed to the constructor, so later changes to the caller's list do
   * not reach the page.
   */
  public final ArrayList<MediaItem> items;
  public final String type;
  public final String networkHomeUrl;
  public final String locationSearchUrl;
  public final String keywordSearchUrl;
  /**
   * The short constructor and readJson both default pageNumber and pageCount to 1; writeJson
   * writes either one only when it is above zero.
   */
  public final int pageNumber;
  public final int pageCount;
  public final String previousPageUrl;
  public final String nextPageUrl;
  /**
   * Like hasPlaybackPosition, this is written to JSON only when true, and readJson defaults it to
   * false.
   */
  public final boolean isRecordingSequence;
  public final String popupMessage;
  public final String itemDeleteUrl;
  public final String playbackPositionUrl;
  public final boolean hasPlaybackPosition;
  public final String playerEmbeddedPageUrl;
  public final String shareUrl;
  public final String shareMessage;
  public final String averageUserRating;
  public final String userRatingUrl;

  // A run of consecutive items that share a section name.
  public static final class ItemGroup {
    public ItemGroup(ArrayList<MediaItem> items) {}
  }

  /**
   * Takes type before items, the reverse of the full constructor's order. Every optional URL and
   * message is null, both flags are false, and page number and count are 1.
   */
  public LinkPage(String name, String url, String type, ArrayList<MediaItem> items) {
    this(name, url, items, type, null, null, null, 1, 1, null, null, false, null, null, false, null, null, null, null, null, null);
  }

  /**
   * Throws IllegalArgumentException when items is null; every other argument may be null. After
   * storing the fields it scans the items for section names.
   */
  public LinkPage(String name, String url, ArrayList<MediaItem> items, String type, String networkHomeUrl, String locationSearchUrl, String keywordSearchUrl, int pageNumber, int pageCount, String previousPageUrl, String nextPageUrl, boolean isRecordingSequence, String popupMessage, String playbackPositionUrl, boolean hasPlaybackPosition, String playerEmbeddedPageUrl, String itemDeleteUrl, String shareUrl, String shareMessage, String averageUserRating, String userRatingUrl) {
    if (items == null) {
      throw new IllegalArgumentException("items cannot be null");
    }
    this.name = name;
    this.url = url;
    // Copying here means withItems and the parsers can pass lists they go on to reuse without
    // aliasing the page.
    this.items = new ArrayList<MediaItem>(items);
    this.type = type;
    this.networkHomeUrl = networkHomeUrl;
    this.locationSearchUrl = locationSearchUrl;
    this.keywordSearchUrl = keywordSearchUrl;
    this.pageNumber = pageNumber;
    this.pageCount = pageCount;
    this.previousPageUrl = previousPageUrl;
    this.nextPageUrl = nextPageUrl;
    this.isRecordingSequence = isRecordingSequence;
    this.popupMessage = popupMessage;
    this.playbackPositionUrl = playbackPositionUrl;
    this.hasPlaybackPosition = hasPlaybackPosition;
    this.playerEmbeddedPageUrl = playerEmbeddedPageUrl;
    this.itemDeleteUrl = itemDeleteUrl;
    this.shareUrl = shareUrl;
    this.shareMessage = shareMessage;
    this.averageUserRating = averageUserRating;
    this.userRatingUrl = userRatingUrl;
    // Grouping below runs only if at least one item carries a section name; a list with no section
    // names skips it.
    boolean anySection = false;
    for (final MediaItem item : items) {
      if (item.sectionName != null) {
        anySection = true;
        break;
      }
    }
    if (anySection) {
      final ArrayList<ItemGroup> sections = new ArrayList<ItemGroup>();
      // Group consecutive items that share a section name.
      ArrayList<MediaItem> section = null;
      String sectionName = null;
      for (final MediaItem item : items) {
        final String itemSectionName = item.sectionName;
        // A run ends when the current item's section name differs from the run's. The reference
        // test comes first, then equality, with null and non-null treated as different. Example:
        // names A, A, null, B give runs [A, A], [null], [B].
        if (section != null && sectionName != itemSectionName && (sectionName == null || itemSectionName == null || !Intrinsics.areEqual(sectionName, itemSectionName))) {
          sections.add(new ItemGroup(section));
          section = null;
          sectionName = null;
        }
        // A new run takes its section name from its first item, which may be null.
        if (section == null) {
          section = new ArrayList<MediaItem>();
          sectionName = itemSectionName;
        }
        section.add(item);
      }
      // No later item closes the last run, so it is added after the loop; with an empty list no
      // run is ever opened.
      if (section != null) {
        sections.add(new ItemGroup(section));
      }
    }
  }

  /**
   * Builds a MediaItem from the page's name, url and type, then applies the share URL, share
   * message, average rating and rating URL, one at a time and only when non-null. Each step builds
   * a new MediaItem from the previous one's fields with one value replaced.
   */
  public final MediaItem toItem() {
    MediaItem result = new MediaItem(name, url, type);
    final String ruShareUrl = shareUrl;
    if (ruShareUrl != null) {
      // This step passes null in several positions rather than copying them from result, and puts
      // shareUrl in the share URL position.
      result = new MediaItem(name, url, type, null, null, null, result.downloadAuthorizationInstanceUrl, null, null, result.leadingAdvertisementUrls, result.recordingUrl, result.trailingAdvertisementUrls, result.playlistUrl, result.pageUrl, result.bodyUrl, result.description, result.year, result.mpaaRating, result.stars, result.cast, result.director, result.trailerLinks, result.phone, result.email, result.siteUrl, result.parentCategoryUrl, result.pdsyncParameters, result.pdsyncSupportedProducts, result.standaloneName, result.downloadUrl, result.downloadSize, result.playerEmbeddedPageUrl, result.sectionName, ruShareUrl, result.shareMessage, result.averageUserRating, result.userRatingUrl, result.downloadAuthorization);
    }
    final String ruShareMessage = shareMessage;
    if (ruShareMessage != null) {
      result = new MediaItem(result.name, result.url, result.type, result.daisyContentId, result.userKeyUrl, result.downloadAuthorizationUrl, result.downloadAuthorizationInstanceUrl, result.streamAuthorizationUrl, result.playbackPositionUrl, result.leadingAdvertisementUrls, result.recordingUrl, result.trailingAdvertisementUrls, result.playlistUrl, result.pageUrl, result.bodyUrl, result.description, result.year, result.mpaaRating, result.stars, result.cast, result.director, result.trailerLinks, result.phone, result.email, result.siteUrl, result.parentCategoryUrl, result.pdsyncParameters, result.pdsyncSupportedProducts, result.standaloneName, result.downloadUrl, result.downloadSize, result.playerEmbeddedPageUrl, result.sectionName, result.shareUrl, ruShareMessage, result.averageUserRating, result.userRatingUrl, result.downloadAuthorization);
    }
    final String ruAverageUserRating = averageUserRating;
    if (ruAverageUserRating != null) {
      result = new MediaItem(result.name, result.url, result.type, result.daisyContentId, result.userKeyUrl, result.downloadAuthorizationUrl, result.downloadAuthorizationInstanceUrl, result.streamAuthorizationUrl, result.playbackPositionUrl, result.leadingAdvertisementUrls, result.recordingUrl, result.trailingAdvertisementUrls, result.playlistUrl, result.pageUrl, result.bodyUrl, result.description, result.year, result.mpaaRating, result.stars, result.cast, result.director, result.trailerLinks, result.phone, result.email, result.siteUrl, result.parentCategoryUrl, result.pdsyncParameters, result.pdsyncSupportedProducts, result.standaloneName, result.downloadUrl, result.downloadSize, result.playerEmbeddedPageUrl, result.sectionName, result.shareUrl, result.shareMessage, ruAverageUserRating, result.userRatingUrl, result.downloadAuthorization);
    }
    final String ruUserRatingUrl = userRatingUrl;
    if (ruUserRatingUrl != null) {
      result = new MediaItem(result.name, result.url, result.type, result.daisyContentId, result.userKeyUrl, result.downloadAuthorizationUrl, result.downloadAuthorizationInstanceUrl, result.streamAuthorizationUrl, result.playbackPositionUrl, result.leadingAdvertisementUrls, result.recordingUrl, result.trailingAdvertisementUrls, result.playlistUrl, result.pageUrl, result.bodyUrl, result.description, result.year, result.mpaaRating, result.stars, result.cast, result.director, result.trailerLinks, result.phone, result.email, result.siteUrl, result.parentCategoryUrl, result.pdsyncParameters, result.pdsyncSupportedProducts, result.standaloneName, result.downloadUrl, result.downloadSize, result.playerEmbeddedPageUrl, result.sectionName, result.shareUrl, result.shareMessage, result.averageUserRating, ruUserRatingUrl, result.downloadAuthorization);
    }
    return result;
  }

  /**
   * Keeps every other field, including page number, count and flags. The new list is copied again
   * by the constructor.
   */
  public final LinkPage withItems(ArrayList<MediaItem> items) {
    return new LinkPage(name, url, items, type, networkHomeUrl, locationSearchUrl, keywordSearchUrl, pageNumber, pageCount, previousPageUrl, nextPageUrl, isRecordingSequence, popupMessage, playbackPositionUrl, hasPlaybackPosition, playerEmbeddedPageUrl, itemDeleteUrl, shareUrl, shareMessage, averageUserRating, userRatingUrl);
  }

  /**
   * Returns the same page with a different keyword search URL.
   */
  public final LinkPage withKeywordSearchUrl(String keywordSearchUrl) {
    return new LinkPage(name, url, items, type, networkHomeUrl, locationSearchUrl, keywordSearchUrl, pageNumber, pageCount, previousPageUrl, nextPageUrl, isRecordingSequence, popupMessage, playbackPositionUrl, hasPlaybackPosition, playerEmbeddedPageUrl, itemDeleteUrl, shareUrl, shareMessage, averageUserRating, userRatingUrl);
  }

  /**
   * Writes one JSON object with snake_case keys. Strings are omitted when null, ints when not
   * positive and booleans when false. The items array is always written last, even when empty,
   * with each element serialized by MediaItem.writeJson.
   */
  public final void writeJson(JsonWriter w) throws IOException {
    w.beginObject();
    if (name != null) {
      w.name("name");
      w.value(name);
    }
    if (url != null) {
      w.name("url");
      w.value(url);
    }
    if (type != null) {
      w.name("type");
      w.value(type);
    }
    if (networkHomeUrl != null) {
      w.name("network_home_url");
      w.value(networkHomeUrl);
    }
    if (locationSearchUrl != null) {
      w.name("location_search_url");
      w.value(locationSearchUrl);
    }
    if (keywordSearchUrl != null) {
      w.name("keyword_search_url");
      w.value(keywordSearchUrl);
    }
    // A page number of 0 or below is omitted, and readJson then falls back to 1, so such a value
    // does not come back unchanged.
    if (pageNumber > 0) {
      w.name("page_number");
      w.value(pageNumber);
    }
    if (pageCount > 0) {
      w.name("page_count");
      w.value(pageCount);
    }
    if (previousPageUrl != null) {
      w.name("previous_page_url");
      w.value(previousPageUrl);
    }
    if (nextPageUrl != null) {
      w.name("next_page_url");
      w.value(nextPageUrl);
    }
    if (isRecordingSequence) {
      w.name("is_recording_sequence");
      w.value(isRecordingSequence);
    }
    if (popupMessage != null) {
      w.name("popup_message");
      w.value(popupMessage);
    }
    if (playbackPositionUrl != null) {
      w.name("playback_position_url");
      w.value(playbackPositionUrl);
    }
    if (hasPlaybackPosition) {
      w.name("has_playback_position");
      w.value(hasPlaybackPosition);
    }
    if (playerEmbeddedPageUrl != null) {
      w.name("player_embedded_page_url");
      w.value(playerEmbeddedPageUrl);
    }
    if (itemDeleteUrl != null) {
      w.name("item_delete_url");
      w.value(itemDeleteUrl);
    }
    if (shareUrl != null) {
      w.name("share_url");
      w.value(shareUrl);
    }
    if (shareMessage != null) {
      w.name("share_message");
      w.value(shareMessage);
    }
    if (averageUserRating != null) {
      w.name("average_user_rating");
      w.value(averageUserRating);
    }
    if (userRatingUrl != null) {
      w.name("user_rating_url");
      w.value(userRatingUrl);
    }
    // Unlike the optional fields, items is always present, so readJson always finds a list for
    // pages written here.
    w.name("items");
    w.beginArray();
    for (final MediaItem item : items) {
      item.writeJson(w);
    }
    w.endArray();
    w.endObject();
  }

  /**
   * Stateless helpers that build a LinkPage from HTML or from JSON.
   */
  public static final class LinkPageParser {
    // Extracts a LinkPage from an HTML page whose body has the "linkListPage" class.
    // Returns null when the page has no such body or no list items.
    public static LinkPage parseHtml(PageSource pageSource, String name, String url, String type) throws MalformedURLException, PositionalException {
      // Non-strict mode is set before input is attached, so it applies from the first tag read.
      final HtmlParser p = new HtmlParser();
      p.setStrict(false);
      p.setInput(pageSource);
      p.nextTag();
      // Fails with the parser's exception unless the first tag is an html start tag.
      p.require(XmlPullParser.START_TAG, "html");
      // Walks the direct children of html up to its end tag; any element other than body is
      // skipped whole, so its nested end tags cannot stop this loop.
      while (p.next() != XmlPullParser.END_TAG) {
        if (p.eventType == XmlPullParser.START_TAG) {
          if (Intrinsics.areEqual(p.name, "body")) {
            p.require(XmlPullParser.START_TAG, "body");
            final String bodyClass = p.getAttribute("class");
            // Case-sensitive substring test, so any class string that contains linkListPage
            // matches. The first body decides the result: without the class the method returns
            // null at once.
            if (bodyClass != null && StringsKt.contains(bodyClass, "linkListPage", false)) {
              // Page-level attributes are read while the parser still sits on the body start tag,
              // before the loop advances past it.
              String popupMessage = p.getAttribute("data-miteto-popup-message");
              String itemDeleteUrl = p.getAttribute("data-miteto-item-delete-url");
              // Stays null until a matching list is seen. A second matching list replaces the
              // first list's items, because items is reassigned when each list starts.
              ArrayList<MediaItem> items = null;
              String resultName = name;
              while (p.next() != XmlPullParser.END_TAG) {
                if (p.eventType == XmlPullParser.START_TAG) {
                  final String tagName = p.name;
                  final String id = p.getAttribute("id");
                  if (Intrinsics.areEqual(tagName, "h1")) {
                    String nameElementText = "";
                    // Only text directly after the h1 start tag becomes the name; nextTag then
                    // moves to the closing h1.
                    if (p.next() == XmlPullParser.TEXT) {
                      nameElementText = p.getText();
                      p.nextTag();
                    }
                    // Trim characters up to and including the space from both ends.
                    int end = nameElementText.length() - 1;
                    int i = 0;
                    boolean startFound = false;
                    // The first phase moves i past leading blanks; once a non-blank is found, the
                    // second phase moves end back past trailing blanks. For an all-blank string, i
                    // passes end and the loop stops.
                    while (i <= end) {
                      int charAt;
                      if (!startFound) {
                        charAt = nameElementText.charAt(i);
                      } else {
                        charAt = nameElementText.charAt(end);
                      }
                      // Blank means a code unit of 32 or less: space, tab, newline and the other
                      // control characters.
                      final boolean blank = charAt <= 32;
                      if (!startFound) {
                        if (!blank) {
                          startFound = true;
                        } else {
                          ++i;
                        }
                      }
                      else {
                        if (!blank) {
                          break;
                        }
                        --end;
                      }
                    }
                    // Example: "  News\t" leaves i = 2 and end = 5, so the name is "News". An empty
                    // or all-blank heading trims to an empty string.
                    final String newName = nameElementText.subSequence(i, end + 1).toString();
                    // A "Main Menu" heading keeps the name the caller passed in; any other
                    // heading, even an empty one, replaces it.
                    if (!Intrinsics.areEqual(newName, "Main Menu")) {
                      resultName = newName;
                    }
                    p.require(XmlPullParser.END_TAG, "h1");
                    // The parser sits on the closing h1 here, so the loop's next call moves to the
                    // following sibling.
                    continue;
                  }
                  // Only ul or ol elements whose id is exactly numberedLinks or mainLinks are read
                  // as lists; other elements under body are skipped whole.
                  if ((Intrinsics.areEqual(tagName, "ul") || Intrinsics.areEqual(tagName, "ol")) && id != null && (Intrinsics.areEqual(id, "numberedLinks") || Intrinsics.areEqual(id, "mainLinks"))) {
                    items = new ArrayList<MediaItem>();
                    while (p.next() != XmlPullParser.END_TAG) {
                      if (p.eventType == XmlPullParser.START_TAG) {
                        final String childTag = p.name;
                        final String classStr = p.getAttribute("class");
                        // Children that are not li, and li elements whose class contains backLink,
                        // are skipped together with their content.
                        if (Intrinsics.areEqual(childTag, "li") && (classStr == null || StringsKt.indexOf(classStr, "backLink", 0, false) == -1)) {
                          p.require(XmlPullParser.START_TAG, "li");
                          MediaItem item = null;
                          while (p.next() != XmlPullParser.END_TAG) {
                            if (p.eventType == XmlPullParser.START_TAG) {
                              // An anchor is read only while no item exists for this li. An anchor
                              // with an empty name or href leaves item null, so a later anchor can
                              // still supply it; anchors after that are skipped.
                              if (Intrinsics.areEqual(p.name, "a") && item == null) {
                                String href = p.getAttribute("href");
                                if (href != null && !Intrinsics.areEqual(href, "") && StringsKt.indexOf(href, ":", 0, false) == -1) {
                                  final URL base = new URL(url);
                                  href = new URL(base, href).toString();
                                }
                                final String explicitType = p.getAttribute("rel");
                                String itemType = p.getAttribute("data-miteto-type");
                                // The rel test comes first, so when it passes the type is "search"
                                // whatever data-miteto-type says.
                                if (explicitType != null && Intrinsics.areEqual(explicitType, "search")) {
                                  itemType = "search";
                                } else if (itemType == null || Intrinsics.areEqual(itemType, "")) {
                                  itemType = null;
                                }
                                final String pdsyncParameters = p.getAttribute("data-miteto-pdsync-parameters");
                                final String pdsyncSupportedProducts = p.getAttribute("data-miteto-pdsync-supported-products");
                                final String standaloneName = p.getAttribute("data-miteto-standalone-name");
                                String itemName = "";
                                // As with h1, only direct text becomes the item name, and the
                                // closing a tag must follow it.
                                if (p.next() == XmlPullParser.TEXT) {
                                  itemName = p.getText();
                                  p.nextTag();
                                }
                                p.require(XmlPullParser.END_TAG, "a");
                                // An item needs both a non-empty name and a non-empty href; the
                                // pdsync and standalone attributes are applied only after it
                                // exists.
                                if (itemName != null && !Intrinsics.areEqual(itemName, "") && href != null && !Intrinsics.areEqual(href, "")) {
                                  item = new MediaItem(itemName, href, itemType);
                                  // Each optional attribute is applied only when non-empty, by
                                  // building a new item with that one value replaced.
                                  if (pdsyncParameters != null && !Intrinsics.areEqual(pdsyncParameters, "")) {
                                    item = new MediaItem(itemName, href, itemType, null, null, null, item.downloadAuthorizationInstanceUrl, null, null, item.leadingAdvertisementUrls, item.recordingUrl, item.trailingAdvertisementUrls, item.playlistUrl, item.pageUrl, item.bodyUrl, item.description, item.year, item.mpaaRating, item.stars, item.cast, item.director, item.trailerLinks, item.phone, item.email, item.siteUrl, item.parentCategoryUrl, pdsyncParameters, item.pdsyncSupportedProducts, item.standaloneName, item.downloadUrl, item.downloadSize, item.playerEmbeddedPageUrl, item.sectionName, item.shareUrl, item.shareMessage, item.averageUserRating, item.userRatingUrl, item.downloadAuthorization);
                                  }
                                  if (pdsyncSupportedProducts != null && !Intrinsics.areEqual(pdsyncSupportedProducts, "")) {
                                    final HashSet<String> supportedProducts = new HashSet<String>();
                                    // Splits on commas with no limit, which keeps trailing empty
                                    // strings; the loop below removes them. Empty parts in the
                                    // middle and spaces are kept, so "a, b" gives "a" and " b".
                                    final List parts = new Regex(",").split(pdsyncSupportedProducts, 0);
                                    // Trailing empty parts are dropped.
                                    Collection keptParts = Collections.emptyList();
                                    if (!parts.isEmpty()) {
                                      final ListIterator iterator = parts.listIterator(parts.size());
                                      while (iterator.hasPrevious()) {
                                        if (((String) iterator.previous()).length() != 0) {
                                          // After previous(), nextIndex is the index of the
                                          // non-empty part just found, so adding 1 gives how many
                                          // parts to keep. Example: "a,b,," splits into four
                                          // parts; the scan stops at index 1, so two parts, "a"
                                          // and "b", are kept. For ",," nothing is kept and the
                                          // set stays empty.
                                          keptParts = ListsKt.take(parts, iterator.nextIndex() + 1);
                                          break;
                                        }
                                      }
                                    }
                                    // The HashSet drops duplicate products and does not keep their
                                    // order.
                                    for (final String supportedProduct : (String[]) keptParts.toArray(new String[0])) {
                                      supportedProducts.add(supportedProduct);
                                    }
                                    item = new MediaItem(item.name, item.url, item.type, item.daisyContentId, item.userKeyUrl, item.downloadAuthorizationUrl, item.downloadAuthorizationInstanceUrl, item.streamAuthorizationUrl, item.playbackPositionUrl, item.leadingAdvertisementUrls, item.recordingUrl, item.trailingAdvertisementUrls, item.playlistUrl, item.pageUrl, item.bodyUrl, item.description, item.year, item.mpaaRating, item.stars, item.cast, item.director, item.trailerLinks, item.phone, item.email, item.siteUrl, item.parentCategoryUrl, item.pdsyncParameters, supportedProducts, item.standaloneName, item.downloadUrl, item.downloadSize, item.playerEmbeddedPageUrl, item.sectionName, item.shareUrl, item.shareMessage, item.averageUserRating, item.userRatingUrl, item.downloadAuthorization);
                                  }
                                  if (standaloneName != null && !Intrinsics.areEqual(standaloneName, "")) {
                                    item = new MediaItem(item.name, item.url, item.type, item.daisyContentId, item.userKeyUrl, item.downloadAuthorizationUrl, item.downloadAuthorizationInstanceUrl, item.streamAuthorizationUrl, item.playbackPositionUrl, item.leadingAdvertisementUrls, item.recordingUrl, item.trailingAdvertisementUrls, item.playlistUrl, item.pageUrl, item.bodyUrl, item.description, item.year, item.mpaaRating, item.stars, item.cast, item.director, item.trailerLinks, item.phone, item.email, item.siteUrl, item.parentCategoryUrl, item.pdsyncParameters, item.pdsyncSupportedProducts, standaloneName, item.downloadUrl, item.downloadSize, item.playerEmbeddedPageUrl, item.sectionName, item.shareUrl, item.shareMessage, item.averageUserRating, item.userRatingUrl, item.downloadAuthorization);
                                  }
                                }
                              } else {
                                skipElement(p);
                              }
                            }
                          }
                          // The li must close here. An li that yielded no item adds nothing to the
                          // list.
                          p.require(XmlPullParser.END_TAG, "li");
                          if (item != null) {
                            items.add(item);
                          }
                        }
                        else {
                          skipElement(p);
                        }
                      }
                    }
                  } else {
                    skipElement(p);
                  }
                }
              }
              // No matching list, or a list whose entries all lacked a usable anchor, gives null
              // rather than an empty page.
              if (items == null || items.size() == 0) {
                return null;
              }
              // The short constructor sets defaults; popup message and delete URL are then applied
              // only when the body carried them, and every other field keeps its default.
              LinkPage result = new LinkPage(resultName, url, type, items);
              if (popupMessage != null) {
                result = new LinkPage(resultName, url, result.items, result.type, result.networkHomeUrl, result.locationSearchUrl, result.keywordSearchUrl, result.pageNumber, result.pageCount, result.previousPageUrl, result.nextPageUrl, result.isRecordingSequence, popupMessage, result.playbackPositionUrl, result.hasPlaybackPosition, result.playerEmbeddedPageUrl, result.itemDeleteUrl, result.shareUrl, result.shareMessage, result.averageUserRating, result.userRatingUrl);
              }
              if (itemDeleteUrl != null) {
                result = new LinkPage(result.name, result.url, result.items, result.type, result.networkHomeUrl, result.locationSearchUrl, result.keywordSearchUrl, result.pageNumber, result.pageCount, result.previousPageUrl, result.nextPageUrl, result.isRecordingSequence, result.popupMessage, result.playbackPositionUrl, result.hasPlaybackPosition, result.playerEmbeddedPageUrl, itemDeleteUrl, result.shareUrl, result.shareMessage, result.averageUserRating, result.userRatingUrl);
              }
              return result;
            }
            else {
              // Later siblings of this body are never examined.
              return null;
            }
          }
          else {
            skipElement(p);
          }
        }
      }
      // Reached when html closes without any body element.
      return null;
    }

    // Skips the element at the current start tag together with everything inside it.
    private static void skipElement(final HtmlParser p) throws PositionalException {
      // Must be called on a start tag; otherwise it throws IllegalStateException before reading
      // anything.
      if (p.eventType != XmlPullParser.START_TAG) {
        throw new IllegalStateException("Check failed.");
      }
      // Counts nesting depth using the pull-parser constants START_TAG (2) and END_TAG (3); other
      // events leave it unchanged. Example: for div containing p, depth goes 1, 2, 1, 0, and the
      // parser stops on the div's own end tag.
      int depth = 1;
      while (depth != 0) {
        final int event = p.next();
        if (event == 2) {
          ++depth;
        } else if (event == 3) {
          --depth;
        }
      }
    }

    /**
     * The name, url and type arguments are defaults that the name or title, url and type keys
     * override. The other fields start at the same defaults as the short constructor, and unknown
     * keys are skipped. If a key repeats, the last value wins.
     */
    public static LinkPage readJson(JsonReader r, String name, String url, String type) {
      String networkHomeUrl = null;
      String locationSearchUrl = null;
      String keywordSearchUrl = null;
      int pageNumber = 1;
      int pageCount = 1;
      String previousPageUrl = null;
      String nextPageUrl = null;
      boolean isRecordingSequence = false;
      String popupMessage = null;
      String playbackPositionUrl = null;
      boolean hasPlaybackPosition = false;
      String playerEmbeddedPageUrl = null;
      String itemDeleteUrl = null;
      String shareUrl = null;
      String shareMessage = null;
      String averageUserRating = null;
      String userRatingUrl = null;
      ArrayList<MediaItem> items = null;
      r.beginObject();
      while (r.hasNext()) {
        final String key = r.nextName();
        // A null key has its value skipped so the reader stays in step with the object.
        if (key == null) {
          r.skipValue();
          continue;
        }
        switch (key) {
          case "name":
          case "title":
            name = r.nextString();
            break;
          case "url":
            url = r.nextString();
            break;
          case "type":
            type = r.nextString();
            break;
          case "network_home_url":
            networkHomeUrl = r.nextString();
            break;
          case "location_search_url":
            locationSearchUrl = r.nextString();
            break;
          case "keyword_search_url":
            keywordSearchUrl = r.nextString();
            break;
          case "page_number":
            pageNumber = r.nextInt();
            break;
          case "page_count":
            pageCount = r.nextInt();
            break;
          case "previous_page_url":
            // When peek returns the value compared here, the token is consumed with nextNull and
            // the URL stays null; any other token is read as a string.
            if (r.peek() == 9) {
              r.nextNull();
              previousPageUrl = null;
            }
            else {
              previousPageUrl = r.nextString();
            }
            break;
          case "next_page_url":
            if (r.peek() == 9) {
              r.nextNull();
              nextPageUrl = null;
            }
            else {
              nextPageUrl = r.nextString();
            }
            break;
          case "is_recording_sequence":
            isRecordingSequence = r.nextBoolean();
            break;
          case "popup_message":
            popupMessage = app.AppHelpers.nextStringOrNull(r);
            break;
          case "item_delete_url":
            itemDeleteUrl = app.AppHelpers.nextStringOrNull(r);
            break;
          case "playback_position_url":
            playbackPositionUrl = app.AppHelpers.nextStringOrNull(r);
            break;
          case "has_playback_position":
            hasPlaybackPosition = r.nextBoolean();
            break;
          case "player_embedded_page_url":
            playerEmbeddedPageUrl = app.AppHelpers.nextStringOrNull(r);
            break;
          case "share_url":
            shareUrl = app.AppHelpers.nextStringOrNull(r);
            break;
          case "share_message":
            shareMessage = app.AppHelpers.nextStringOrNull(r);
            break;
          case "average_user_rating":
            averageUserRating = app.AppHelpers.nextStringOrNull(r);
            break;
          case "user_rating_url":
            userRatingUrl = app.AppHelpers.nextStringOrNull(r);
            break;
          // Each element is read by MediaItem.MediaItemParser.readJson; a repeated items key
          // replaces the earlier list.
          case "items":
            r.beginArray();
            items = new ArrayList<MediaItem>();
            while (r.hasNext()) {
              items.add(MediaItem.MediaItemParser.readJson(r));
            }
            r.endArray();
            break;
          default:
            r.skipValue();
            break;
        }
      }
      r.endObject();
      // Uses the url after any url key has overridden the argument. When it is null, items keep
      // whatever parent category URL they had.
      if (url != null) {
        // Items without a parent category URL get this page's URL.
        for (int i = 0, j = items.size(); i < j; ++i) {
          final MediaItem item = items.get(i);
          if (item.parentCategoryUrl == null) {
            // Only the parent category URL changes; every other field is copied from the existing
            // item into the new MediaItem.
            items.set(i, new MediaItem(item.name, item.url, item.type, item.daisyContentId, item.userKeyUrl, item.downloadAuthorizationUrl, item.downloadAuthorizationInstanceUrl, item.streamAuthorizationUrl, item.playbackPositionUrl, item.leadingAdvertisementUrls, item.recordingUrl, item.trailingAdvertisementUrls, item.playlistUrl, item.pageUrl, item.bodyUrl, item.description, item.year, item.mpaaRating, item.stars, item.cast, item.director, item.trailerLinks, item.phone, item.email, item.siteUrl, url, item.pdsyncParameters, item.pdsyncSupportedProducts, item.standaloneName, item.downloadUrl, item.downloadSize, item.playerEmbeddedPageUrl, item.sectionName, item.shareUrl, item.shareMessage, item.averageUserRating, item.userRatingUrl, item.downloadAuthorization));
          }
        }
      }
      // The constructor copies items again.
      return new LinkPage(name, url, items, type, networkHomeUrl, locationSearchUrl, keywordSearchUrl, pageNumber, pageCount, previousPageUrl, nextPageUrl, isRecordingSequence, popupMessage, playbackPositionUrl, hasPlaybackPosition, playerEmbeddedPageUrl, itemDeleteUrl, shareUrl, shareMessage, averageUserRating, userRatingUrl);
    }
  }
}
