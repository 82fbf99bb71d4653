/*
 * Keeps MediaItem records in a HashMap keyed by each item's url and mirrors them in a UTF-8 JSON
 * file. The constructor loads the file in either the bare-array or the {"items": [...]} form; a
 * missing or unreadable file gives an empty or partly filled map. add and remove change the map
 * and then call flush, which rewrites the whole file in the object form. contains and remove go
 * through find, which can also match an item by its playlist url or page url.
 */
package app.playback;

import app.download.MediaItem;
import app.download.DownloadStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;

import errors.JsonException;
import io.ReaderSource;
import json.JsonReader;
import json.JsonWriter;
import runtime.Checks;

public final class MapFileStore implements DownloadStore
{
    public final String mPath;
    /**
     * Keyed by MediaItem.url. A later item with the same url replaces the earlier one, both while
     * loading and in add.
     */
    public final HashMap<String, MediaItem> mMap;

    public MapFileStore(String path)
    {
        mPath = path;
        mMap = new HashMap<String, MediaItem>();

        try (FileInputStream input = new FileInputStream(path))
        {
            InputStreamReader file = new InputStreamReader(new BufferedInputStream(input), "UTF-8");

            JsonReader json = new JsonReader(new ReaderSource(file));

            // Either a bare array of items or an object holding them under "items"
            if (json.peek() == 1)
            {
                json.beginArray();
                while (json.hasNext())
                {
                    MediaItem item = MediaItem.MediaItemParser.readJson(json);
                    // When the file holds duplicate urls, only the last item read for each url is
                    // kept.
                    mMap.put(item.url, item);
                }
                json.endArray();
            }
            else
            {
                json.beginObject();
                while (json.hasNext())
                {
                    if (Checks.areEqual(json.nextName(), "items"))
                    {
                        json.beginArray();
                        while (json.hasNext())
                        {
                            MediaItem item = MediaItem.MediaItemParser.readJson(json);
                            mMap.put(item.url, item);
                        }
                        json.endArray();
                    }
                    else
                        json.skipValue();
                }
                json.endObject();
            }
        }
        catch (IOException | JsonException err)
        {
            // Ignore error, missing file will be assumed empty
        }

    }

    @Override
    public boolean contains(MediaItem item)
    {
        return find(item) != null;
    }

    @Override
    public void remove(MediaItem item)
    {
        // find can match by playlistUrl or pageUrl, so the removed entry may be a stored item
        // whose url equals one of those. The entry is removed under its own url. When nothing
        // matches, the file is not rewritten.
        MediaItem previous = find(item);
        if (previous != null)
        {
            mMap.remove(previous.url);
            flush();
        }
    }

    @Override
    public Collection<MediaItem> getAll()
    {
        // Returns the live values view of the HashMap, not a copy. Later add and remove calls show
        // through it, and removing through the view changes the map without rewriting the file.
        return mMap.values();
    }

    @Override
    public void add(MediaItem item)
    {
        Checks.checkNotNull(item);
        // Replaces any entry with the same url, then rewrites the whole file, so every add costs
        // one full write.
        mMap.put(item.url, item);
        flush();
    }

    // Looks the item up by its url, then its playlist url, then its page url
    public MediaItem find(MediaItem item)
    {
        // The map is keyed only by url, so the second and third checks find only stored items
        // whose own url equals the given item's playlistUrl or pageUrl. Example: an item with url
        // U2 and playlistUrl U1 finds a stored item whose url is U1.
        Checks.checkNotNull(item);
        String key = item.url;
        if (mMap.containsKey(key))
            return mMap.get(key);
        if ((item.playlistUrl != null) && mMap.containsKey(item.playlistUrl))
            return mMap.get(item.playlistUrl);
        if ((item.pageUrl != null) && mMap.containsKey(item.pageUrl))
            return mMap.get(item.pageUrl);

        return null;
    }

    public void flush()
    {
        // Items are written in HashMap iteration order, not in insertion order. An IOException is
        // rethrown unchecked after the map has already changed.
        try (OutputStreamWriter writer = new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream(mPath)),
                    "UTF-8"))
        {
            JsonWriter json = new JsonWriter(writer);

            json.beginObject();
            json.name("items");
            json.beginArray();

            for (MediaItem item : mMap.values())
            {
                Checks.checkNotNull(item);
                item.writeJson(json);
            }

            json.endArray();
            json.endObject();

            json.flush();
        }
        catch (IOException err)
        {
            throw new RuntimeException(err);
        }
    }
}
