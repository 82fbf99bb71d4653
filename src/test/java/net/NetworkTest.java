/*
 * Tests of the app's HTTP layer: how response bodies are decoded from their Content-Type charset,
 * how an error status with no body reaches a request's error callback, and how HttpStreamSource
 * sends headers and reports a connection that drops partway. The last two run against one-off
 * servers from Web, because the StubServer never answers that way.
 */
package net;

import static org.junit.Assert.assertEquals;

import app.download.PositionRequest;
import app.http.ErrorEvent;
import app.http.NetworkResponse;
import com.miteto.apptoolkit.javaish.media.HttpStreamSource;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.junit.Test;

import stubserver.Screens;
import testsupport.AppTest;
import testsupport.Web;

public class NetworkTest extends AppTest {
    /**
     * Builds a 200 response whose only header is this Content-Type; the case-insensitive map lets
     * NetworkResponse find it under any spelling.
     */
    static String decode(byte[] body, String contentType) {
        TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Content-Type", contentType);
        return new NetworkResponse(200, body, headers).getBody();
    }

    @Test
    public void aBodyIsDecodedWithItsQuotedCharsetAndAnUnknownOneFallsBack() {
        byte[] body = "Café".getBytes(StandardCharsets.UTF_8);
        // The quotes around the charset name must be removed before it is looked up.
        assertEquals("Café", decode(body, "application/json; charset=\"utf-8\""));
        // An unknown charset falls back to ISO-8859-1, so the two UTF-8 bytes of "é" come back as
        // two characters: "CafÃ©".
        assertEquals(new String(body, StandardCharsets.ISO_8859_1), decode(body, "text/plain; charset=x-unknown"));
    }

    @Test
    public void anErrorStatusWithNoBodyReachesTheErrorCallback() throws Exception {
        HttpServer bare = Web.serve(exchange -> {
            // A length of -1 sends a 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            // Points iblink.server at the bare server for this test only; the finally block puts
            // the StubServer's URL back.
            System.setProperty("iblink.server", Web.url(bare));
            ErrorEvent[] error = {null};
            app.getApiClient().enqueue(new PositionRequest("https://secure.portal.example/content/api/positions/gone/",
                    ok -> { }, failed -> error[0] = failed));
            Screens.await(() -> error[0] != null);
            // The status must come through on the error callback, although no body came with it.
            assertEquals(404, error[0].response.statusCode);
        } finally {
            System.setProperty("iblink.server", server.url());
            bare.stop(0);
        }
    }

    @Test
    public void theStreamSourceSendsItsHeadersAndStaysOpenAfterAFailedRead() throws Exception {
        String[] sent = {null};
        HttpServer web = Web.serve(exchange -> {
            sent[0] = exchange.getRequestHeaders().getFirst("X-Session");
            // A length of 0 opens a body of unknown length; after 10 bytes the handler throws, so
            // the body is cut off.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            // Ends the answer in the middle, as a dropped connection would.
            throw new RuntimeException("dropped");
        });
        try {
            HttpStreamSource source = new HttpStreamSource();
            // The names and values arrays pair by index, so X-Session is sent as 7.
            assertEquals(0, source.connect(Web.url(web) + "/radio", new String[] {"X-Session"}, new String[] {"7"}, 0));
            assertEquals("7", sent[0]);
            byte[] buffer = new byte[4096];
            long position = 0;
            long read;
            // Reads on from where the last read ended until readAt returns zero or less.
            while ((read = source.readAt(position, buffer, buffer.length)) > 0) {
                position += read;
            }
            // The dropped connection ends the loop with this value rather than a normal end of
            // stream.
            assertEquals(-100000L, read);
            // A second read at the same position gives the same value, so the source is still open
            // after the failed read.
            assertEquals(-100000L, source.readAt(position, buffer, buffer.length));
        } finally {
            web.stop(0);
        }
    }
}
