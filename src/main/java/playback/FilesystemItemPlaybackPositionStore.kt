/*
 * Keeps playback positions in memory by URL and mirrors them to a JSON file at path. The
 * constructor loads the file once. put and clear change the map and then rewrite the whole file
 * through save. save writes a top-level object with a single "items" array, which the loader reads
 * back. The loader also accepts entry objects stored under keys that start with "http".
 */
package playback

import app.download.MediaItem
import app.download.PlaybackPosition
import app.download.PositionStore
import io.ReaderSource
import json.JsonReader
import json.JsonWriter
import errors.JsonException
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class FilesystemItemPlaybackPositionStore(val path: String) : PositionStore {
    /**
     * Keyed by entry URL, which may be null; a later entry with the same URL replaces an earlier
     * one, both when loading and in put.
     */
    val mMap = HashMap<String?, PositionStore.PositionEntry>()

    init {
        try {
            FileInputStream(path).use { fi ->
                val reader = JsonReader(ReaderSource(InputStreamReader(BufferedInputStream(fi), "UTF-8")))
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // Top-level keys other than "items" or ones that start with "http" are
                    // skipped.
                    when {
                        name == "items" -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                val entry = Entry.read(reader)
                                mMap[entry.url] = entry
                            }
                            reader.endArray()
                        }
                        // The key serves as the URL unless the object has its own "url" field,
                        // which overrides it; field handling matches Entry.read.
                        name.startsWith("http") -> {
                            // An entry stored under its URL as key.
                            var url: String? = name
                            var position: PlaybackPosition? = null
                            var item: MediaItem? = null
                            var synced: Boolean = false
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "url" -> url = reader.nextString()
                                    "item" -> item = MediaItem.MediaItemParser.readJson(reader)
                                    "link" -> item = MediaItem.MediaItemParser.readJson(reader)
                                    "position" -> position = PlaybackPosition.PlaybackPositionReader.read(reader)
                                    "synced" -> synced = reader.nextBoolean()
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // A missing "position" makes requireNotNull throw
                            // IllegalArgumentException.
                            val entry = Entry(url, requireNotNull(position), item, synced)
                            mMap[entry.url] = entry
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
        } catch (ex: IOException) {
            // A missing or unreadable file leaves the store empty.
        } catch (ex: JsonException) {
        }
    }

    override fun findPosition(url: String?): PlaybackPosition? {
        // Returns null only for a URL not in the map; every stored entry carries a position.
        return if (!mMap.containsKey(url)) {
            null
        } else {
            val entry = mMap[url]!!
            entry.position
        }
    }

    override fun getAll(): Collection<PositionStore.PositionEntry> {
        // Returns the map's live values view, so later put and clear calls show through it.
        return mMap.values
    }

    override fun put(url: String?, position: PlaybackPosition, item: MediaItem?, synced: Boolean) {
        val entry = Entry(url, position, item, synced)
        mMap[url] = entry
        // Every put rewrites the whole file, so its cost grows with the number of entries.
        save()
    }

    override fun clear() {
        // When the map is already empty, nothing is written.
        if (mMap.size > 0) {
            mMap.clear()
            save()
        }
    }

    fun save() {
        try {
            // FileOutputStream truncates the file before writing; an IOException is rethrown as
            // RuntimeException, so put and clear pass it on to their caller.
            OutputStreamWriter(BufferedOutputStream(FileOutputStream(path)), "UTF-8").use { writer ->
                val jsonWriter = JsonWriter(writer)
                jsonWriter.beginObject()
                jsonWriter.name("items")
                jsonWriter.beginArray()
                for (entry in mMap.values) {
                    (entry as Entry).write(jsonWriter)
                }
                jsonWriter.endArray()
                jsonWriter.endObject()
                jsonWriter.flush()
            }
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    class Entry(
        @JvmField val url: String?,
        @JvmField val position: PlaybackPosition,
        private val item: MediaItem?,
        private val synced: Boolean
    ) : PositionStore.PositionEntry {
        /**
         * synced is reported as the download flag.
         */
        override fun isDownloaded(): Boolean = synced

        override fun getUrl(): String? = url

        override fun getPosition(): PlaybackPosition = position

        override fun getItem(): MediaItem? {
            return item
        }

        /**
         * Field order is url, position, link, synced; reading does not depend on this order.
         */
        fun write(writer: JsonWriter) {
            writer.beginObject()
            writer.name("url")
            writer.value(url)
            writer.name("position")
            position.write(writer)
            // An entry without an item is written without "link", and read back with none.
            if (item != null) {
                writer.name("link")
                item.writeJson(writer)
            }
            writer.name("synced")
            writer.value(synced)
            writer.endObject()
        }

        companion object {
            /**
             * Reads one entry object. Unknown keys are skipped, both "item" and "link" give the
             * item with the later one winning, url stays null if absent, and synced defaults to
             * false. requireNotNull throws IllegalArgumentException when "position" is missing.
             */
            fun read(reader: JsonReader): Entry {
                reader.beginObject()
                var url: String? = null
                var position: PlaybackPosition? = null
                var item: MediaItem? = null
                var synced = false
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "url" -> url = reader.nextString()
                        "item" -> item = MediaItem.MediaItemParser.readJson(reader)
                        "link" -> item = MediaItem.MediaItemParser.readJson(reader)
                        "position" -> position = PlaybackPosition.PlaybackPositionReader.read(reader)
                        "synced" -> synced = reader.nextBoolean()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                return Entry(url, requireNotNull(position), item, synced)
            }
        }
    }
}
