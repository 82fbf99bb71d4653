/*
 * Stores one LinkPage per page URL as a UTF-8 JSON file inside a fixed directory, implementing
 * LinkStore. Each of put, get and has builds its path through fileFor, so the same URL always
 * reaches the same file. put writes the output of data.writeJson, get parses it back with
 * LinkPage.LinkPageParser, and has only checks that the file can be opened. put and get rethrow
 * I/O failures as an unchecked RuntimeException.
 */
package app.playback;

import app.download.LinkPage;
import app.download.LinkStore;

import app.AppHelpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import io.ReaderSource;
import json.JsonReader;
import json.JsonWriter;
import runtime.Checks;

public final class JsonFileStore implements LinkStore
{
    /**
     * Directory that holds the stored files. It is neither checked nor created here, so put fails
     * with a wrapped FileNotFoundException if it does not exist.
     */
    public final String directory;

    public JsonFileStore(String directory)
    {
        this.directory = directory;
    }

    /**
     * The same URL always maps to the same file name: AppHelpers.urlKey of the URL plus ".json". A null URL
     * throws.
     */
    public File fileFor(String pageUrl)
    {
        Checks.checkNotNull(pageUrl);
        String hash = AppHelpers.urlKey(pageUrl);
        return new File(directory, hash.concat(".json"));
    }

    @Override
    public void put(String pageUrl, LinkPage data)
    {
        // Opening the FileOutputStream creates or truncates the file before data is checked.
        // Closing the writer at the end of the try block closes the whole stream chain.
        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(fileFor(pageUrl))), "UTF-8"))
        {
            JsonWriter json = new JsonWriter(writer);
            Checks.checkNotNull(data);

            data.writeJson(json);
            json.flush();
        }
        catch (IOException err)
        {
            throw new RuntimeException(err);
        }
    }

    @Override
    public LinkPage get(String pageUrl)
    {
        // A missing file raises FileNotFoundException, which is an IOException, so it reaches the
        // caller as a RuntimeException. Callers can use has first to avoid this.
        try (FileInputStream input = new FileInputStream(fileFor(pageUrl)))
        {
            InputStreamReader file = new InputStreamReader(new BufferedInputStream(input), "UTF-8");

            JsonReader json = new JsonReader(new ReaderSource(file));
            // The parser receives the requested URL together with the JSON; the other two
            // arguments are left null.
            LinkPage data = LinkPage.LinkPageParser.readJson(json, null, pageUrl, null);

            return data;
        }
        catch (IOException err)
        {
            throw new RuntimeException(err);
        }
    }

    @Override
    public boolean has(String pageUrl)
    {
        try
        {
            // Opening and closing the file at once only tests that it exists and is readable. Any
            // IOException, such as a missing file or a denied read, is reported as false.
            FileInputStream input = new FileInputStream(fileFor(pageUrl));
            input.close();

            return true;
        }
        catch (IOException __)
        {
            return false;
        }
    }
}
