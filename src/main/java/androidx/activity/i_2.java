package androidx.activity;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import json.JsonReader;
import net.ConnectionOpener;

/**
 * The app's small shared helpers, and the connection opener that net.HttpStack uses.
 */
public class i_2 implements ConnectionOpener {

    /**
     * Opens the URL. When the system property iblink.server names a server (for example
     * http://127.0.0.1:8765), the request goes there instead, keeping its path and query.
     */
    @Override
    public HttpURLConnection openConnection(URL url) throws IOException {
        String server = System.getProperty("iblink.server");
        if (server != null && !server.isEmpty()) {
            url = new URL(server + url.getFile());
        }
        return (HttpURLConnection) url.openConnection();
    }

    /** Reads the next string, or null for a JSON null. */
    public static String O(JsonReader reader) {
        if (reader.peek() == 9) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    /** A stable, file-name-safe key for a URL: the hex MD5 of its UTF-8 bytes. */
    public static String M(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
