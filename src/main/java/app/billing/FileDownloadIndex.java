/*
 * Keeps an index of downloaded media items, keyed by item url, in a JSON file at indexPath, and
 * locates each item's mp3 file on internal or mounted external storage. The constructor loads the
 * index once; put and removeEntry change only the in-memory map, and commit rewrites the whole
 * file. Lookups go through getOrCreate, which resolves an item to its stored copy by url or page
 * url, so file paths are built from the stored item's fields. getAudioFile decides where a file
 * lives: an existing copy wins, otherwise the directory ranked first by StorageSpaceComparator.
 */
package app.billing;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.AppHelpers;

import app.download.ItemStore;
import app.download.MediaItem;

import io.ReaderSource;

import json.JsonReader;
import json.JsonWriter;

import errors.JsonException;

import runtime.Checks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FileDownloadIndex implements ItemStore {
    /**
     * Set when the index file exists but fails to parse; cleared by a successful commit.
     */
    public boolean dirty;
    /**
     * Keyed by MediaItem.url; a later item with the same url replaces the earlier one.
     */
    public final HashMap<String, MediaItem> items;
    public final String indexPath;
    public final String internalDir;
    public final Context context;

    public FileDownloadIndex(Context context, String indexPath, String internalDir) {
        Checks.checkParameter(context, "mContext");
        this.context = context;
        this.indexPath = indexPath;
        this.internalDir = internalDir;
        HashMap<String, MediaItem> mutableMapOf = new HashMap<String, MediaItem>();
        this.items = mutableMapOf;
        // A missing or unreadable index leaves the map empty; a malformed one marks it dirty.
        try (InputStreamReader in = new InputStreamReader(new BufferedInputStream(new FileInputStream(indexPath)), "UTF-8")) {
            JsonReader jsonReader = new JsonReader(new ReaderSource(in));
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                // The expected shape is an object whose items array holds MediaItem objects; other
                // top-level names are skipped.
                if (Checks.areEqual(jsonReader.nextName(), "items")) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        MediaItem mediaItem = MediaItem.MediaItemParser.readJson(jsonReader);
                        // Duplicate urls in the file keep the last entry read.
                        this.items.put(mediaItem.url, mediaItem);
                    }
                    jsonReader.endArray();
                    continue;
                }
                jsonReader.skipValue();
            }
            jsonReader.endObject();
        } catch (IOException ignored) {
        } catch (JsonException e) {
            // Items read before the parse error stay in the map.
            this.dirty = true;
        }
    }

    @Override
    public final boolean contains(MediaItem mediaItem) {
        // True when the item matches a stored entry by url or by page url.
        return getOrCreate(mediaItem) != null;
    }

    @Override
    public final void removeEntry(MediaItem mediaItem) {
        MediaItem existing = getOrCreate(mediaItem);
        // The stored entry's url is its map key, so an item matched only by page url still removes
        // that entry; an unmatched item removes nothing. The audio file is left in place and the
        // file index is unchanged until commit.
        MediaItem target = existing != null ? existing : mediaItem;
        String string = target.url;
        if (this.items.containsKey(string)) {
            this.items.remove(string);
        }
    }

    @Override
    public final Collection<MediaItem> getAll() {
        // The live values view: later put and remove calls show through it, and removing from it
        // removes from the index.
        Collection<MediaItem> collection = this.items.values();
        Checks.checkExpression(collection, "mMap.values");
        return collection;
    }

    @Override
    public final void commit() {
        // Rewrites the index from scratch with every item in the map; try-with-resources closes
        // the writer whether or not writing succeeds.
        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(this.indexPath)), "UTF-8")) {
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            jsonWriter.name("items");
            jsonWriter.beginArray();
            for (MediaItem mediaItem : this.items.values()) {
                Checks.checkNotNull(mediaItem);
                mediaItem.writeJson(jsonWriter);
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
            jsonWriter.flush();
        } catch (IOException e) {
            // A write failure is rethrown unchecked, and dirty keeps its value.
            throw new RuntimeException(e);
        }
        this.dirty = false;
    }

    @Override
    public final boolean isEmpty() {
        return this.dirty;
    }

    @Override
    public final void deleteFile(MediaItem mediaItem) {
        MediaItem existing = getOrCreate(mediaItem);
        File file = getAudioFile(existing != null ? existing : mediaItem);
        if (file.exists()) {
            // The result of delete is not checked, and the index entry stays, so removing the
            // entry is a separate removeEntry and commit.
            file.delete();
        }
    }

    @Override
    public final boolean hasFile(MediaItem mediaItem) {
        MediaItem existing = getOrCreate(mediaItem);
        // getAudioFile returns an existing file when one is found in any candidate directory and a
        // not-yet-created file otherwise, so this is true only when a copy exists somewhere.
        return getAudioFile(existing != null ? existing : mediaItem).exists();
    }

    @Override
    public final String keyOf(MediaItem mediaItem) {
        String absolutePath = getAudioFile(mediaItem).getAbsolutePath();
        Checks.checkExpression(absolutePath, "getAudioFile(link).absolutePath");
        String path = absolutePath.replace('\\', '/');
        Checks.checkExpression(path, "this as java.lang.String\u2026replace(oldChar, newChar)");
        return "file://".concat(path);
    }

    @Override
    public final void put(MediaItem mediaItem) {
        Map map = this.items;
        Checks.checkNotNull(mediaItem);
        // Keyed by url, so an item with a url already present replaces that entry; the file on
        // disk changes only on commit.
        map.put(mediaItem.url, mediaItem);
    }

    @Override
    public final long getFileSize(MediaItem mediaItem) {
        MediaItem existing = getOrCreate(mediaItem);
        // File.length gives 0 for a file that does not exist, so an item not yet downloaded
        // reports size 0.
        return getAudioFile(existing != null ? existing : mediaItem).length();
    }

    // Looks the item up by its url first, then by its page url.
    @Override
    public final MediaItem getOrCreate(MediaItem mediaItem) {
        HashMap<String, MediaItem> map = this.items;
        Checks.checkNotNull(mediaItem);
        String string = mediaItem.url;
        if (map.containsKey(string)) {
            return map.get(string);
        }
        // The fallback finds an entry stored under the page url, that is one whose own url equals
        // this item's page url.
        String pageUrl = mediaItem.pageUrl;
        if (pageUrl != null) {
            string = pageUrl;
            if (map.containsKey(string)) {
                return map.get(string);
            }
        }
        // Null, not a new item, when neither key is present.
        return null;
    }

    // Returns an existing audio file from any candidate directory, else a new file in the first directory after sorting.
    public final File getAudioFile(MediaItem mediaItem) {
        // Resolving to the stored entry makes the file name come from the indexed item's
        // daisyContentId and url.
        MediaItem existing = getOrCreate(mediaItem);
        if (existing != null) {
            mediaItem = existing;
        }
        ArrayList<File> arrayList = new ArrayList<>();
        // The internal directory is always the first candidate, ahead of every external one.
        arrayList.add(new File(this.internalDir));
        File[] externalDirs = this.context.getExternalFilesDirs(null);
        Checks.checkExpression(externalDirs, "mContext.getExternalFilesDirs(null)");
        for (File file : externalDirs) {
            // getExternalFilesDirs can return null entries for unavailable storage; those, and
            // volumes not in the mounted state, are skipped.
            if (file != null && Checks.areEqual("mounted", Environment.getStorageState(file))) {
                arrayList.add(file);
            }
        }
        String daisyContentId = mediaItem.daisyContentId;
        String fileName;
        // Items with a daisyContentId use it as the file name; others use AppHelpers.urlKey of
        // their url; both get .mp3 appended.
        if (daisyContentId == null) {
            fileName = AppHelpers.urlKey(mediaItem.url).concat(".mp3");
        } else {
            fileName = daisyContentId.concat(".mp3");
        }
        // Searched in list order: internal first, then external directories in the order the
        // system returned them.
        for (File dir : arrayList) {
            File candidate = new File(dir, fileName);
            Log.i("SeroAndroidDownloadIndex", "testing " + candidate);
            if (candidate.exists()) {
                Log.i("SeroAndroidDownloadIndex", "returning existing " + candidate);
                return candidate;
            }
        }
        // Sorting happens only when no existing copy was found, so it affects where new files go
        // and never which existing file is found.
        Collections.sort(arrayList, new StorageSpaceComparator());
        Log.i("SeroAndroidDownloadIndex", "possible storage directories:");
        for (File dir : arrayList) {
            Log.i("SeroAndroidDownloadIndex", dir.getAbsolutePath());
        }
        // The list is never empty, since the internal directory is added unconditionally, so
        // get(0) always succeeds.
        File file = new File(arrayList.get(0), fileName);
        Log.i("SeroAndroidDownloadIndex", "returning new " + file);
        return file;
    }
}
