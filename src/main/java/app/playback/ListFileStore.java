/*
 * Keeps a list of MediaItem objects mirrored in a JSON file. The constructor loads the file once
 * and accepts either a bare JSON array of items or an object holding an "items" array; a missing
 * or malformed file gives an empty or partly filled list. onResult, the ListCallback hook,
 * replaces the in-memory list with the given items and rewrites the whole file in the object form,
 * so the file takes that shape after the first save.
 */
package app.playback;

import app.download.MediaItem;
import app.download.ListCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import errors.JsonException;
import io.ReaderSource;
import json.JsonReader;
import json.JsonWriter;
import runtime.Checks;

public final class ListFileStore implements ListCallback
{
    public final String mPath;
    /**
     * In-memory copy of the items. onResult clears and refills this same list object in place, so
     * a reference taken earlier sees the new contents.
     */
    public final ArrayList<MediaItem> mItems;

    public ListFileStore(String path)
    {
        mPath = path;
        mItems = new ArrayList<MediaItem>();

        try (FileInputStream input = new FileInputStream(path))
        {
            InputStreamReader file = new InputStreamReader(new BufferedInputStream(input), "UTF-8");

            JsonReader json = new JsonReader(new ReaderSource(file));

            // Either a bare array of items or an object holding them under "items"
            if (json.peek() == 1)
            {
                json.beginArray();
                while (json.hasNext())
                    mItems.add(MediaItem.MediaItemParser.readJson(json));
                json.endArray();
            }
            else
            {
                json.beginObject();
                while (json.hasNext())
                {
                    // Keys other than "items" are skipped together with their values, so extra
                    // fields do not stop loading. If "items" appears twice, the items from both
                    // arrays are appended.
                    if (Checks.areEqual(json.nextName(), "items"))
                    {
                        json.beginArray();
                        while (json.hasNext())
                            mItems.add(MediaItem.MediaItemParser.readJson(json));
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
    public void onResult(ArrayList items)
    {
        mItems.clear();
        // The raw ArrayList is cast without a check. An element that is not a MediaItem throws
        // ClassCastException during the copy, after mItems has already been cleared.
        for (MediaItem item : (ArrayList<MediaItem>) items)
            mItems.add(item);

        // Each call rewrites the file from scratch, because FileOutputStream truncates it. An
        // IOException is rethrown unchecked, with mItems already updated.
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new BufferedOutputStream(new FileOutputStream(mPath)),
                "UTF-8"))
        {
            JsonWriter json = new JsonWriter(writer);

            // Writes {"items": [...]}, which is the object form the constructor also accepts.
            json.beginObject();
            json.name("items");
            json.beginArray();

            for (MediaItem item : mItems)
                item.writeJson(json);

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
