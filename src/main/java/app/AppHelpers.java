package app;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Intent;

import app.download.MediaItem;
import json.JsonReader;
import net.ConnectionOpener;

/**
 * The app's small shared helpers, and the connection opener that net.HttpStack uses.
 */
public class AppHelpers implements ConnectionOpener {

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

    /** Whether the item can be shared: it has a share URL. */
    public static boolean canShare(MediaItem item) {
        return item.shareUrl != null;
    }

    /** The share intent for an item: its share message and URL as plain text. */
    public static Intent shareIntent(MediaItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, item.name);
        intent.putExtra(Intent.EXTRA_TEXT, item.shareMessage == null ? item.shareUrl : item.shareMessage + " " + item.shareUrl);
        return intent;
    }

    /** A log record of the billing client: why (reason), what operation, and the result. */
    public static String billingLogRecord(int reason, int operation, com.android.billingclient.api.c_2 result) {
        return "billing reason " + reason + ", operation " + operation + ": " + result.a + " " + result.b;
    }

    /** Reads the next string, or null for a JSON null. */
    public static String nextStringOrNull(JsonReader reader) {
        if (reader.peek() == 9) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    /** A stable, file-name-safe key for a URL: the hex MD5 of its UTF-8 bytes. */
    public static String urlKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The D65 white point (CIE XYZ) that CAM16's default viewing conditions use. */
    public static final float[] D65_WHITE_POINT = {95.047f, 100f, 108.883f};

    /** CAM16's matrix from CIE XYZ to its cone responses. */
    public static final float[][] XYZ_TO_CAM16_RGB = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};

    /** The relative luminance Y of L* = 50, the background of the default viewing conditions. */
    public static float backgroundLuminance() {
        return (float) Math.pow(66 / 116.0, 3) * 100;
    }
}
