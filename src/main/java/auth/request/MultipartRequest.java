/*
 * Builds a complete multipart/form-data body once in the constructor. getBody then serves it
 * unchanged, and getBodyContentType returns the matching Content-Type with the boundary. All text
 * parts are written before all file parts. Each part opens with the boundary line and its headers,
 * and the body ends with the closing boundary. Both maps are HashMaps, so the order of parts
 * within each group follows hash order, not insertion order.
 */
package auth.request;

import com.miteto.iblink.WebActivity;
import kotlin.text.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Request with a multipart/form-data body built from text parts and file parts.
 */
public abstract class MultipartRequest<T> extends JsonRequest<T> {

    public final byte[] body;
    public final String contentType;

    /**
     * The boundary must not occur inside any part's bytes, or the receiver would split the part at
     * that point.
     */
    public static final byte[] BOUNDARY = "----------ThIs_Is_tHe_bouNdaRY_$".getBytes(Charsets.UTF_8);
    public static final byte[] CRLF = new byte[] {'\r', '\n'};
    public static final byte[] TWO_DASHES = new byte[] {'-', '-'};

    public static final class FileAttachment {
        public final String filename;
        public final String mimeType;
        public final byte[] data;

        public FileAttachment(String filename, byte[] data) {
            this.filename = filename;
            // Every attachment is labelled with this one MIME type, whatever its filename.
            this.mimeType = "audio/aac-adts";
            this.data = data;
        }
    }

    public MultipartRequest(String url, HashMap<String, String> textParts,
                            HashMap<String, FileAttachment> fileParts,
                            WebActivity.UploadErrorListener errorCallback) {
        super(1, url, errorCallback);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // For name "a" and value "b", each pass writes --BOUNDARY, CRLF, Content-Disposition:
            // form-data; name="a", a blank line, b and a final CRLF. Both maps and every text
            // value must be non-null.
            for (Map.Entry<String, String> part : textParts.entrySet()) {
                String name = part.getKey();
                String value = part.getValue();

                out.write(TWO_DASHES);
                out.write(BOUNDARY);
                out.write(CRLF);
                out.write(("Content-Disposition: form-data; name=\"" + name + "\"").getBytes(Charsets.UTF_8));
                out.write(CRLF);
                out.write(CRLF);
                out.write(value.getBytes(Charsets.UTF_8));
                out.write(CRLF);
            }

            for (Map.Entry<String, FileAttachment> part : fileParts.entrySet()) {
                String name = part.getKey();
                FileAttachment file = part.getValue();

                out.write(TWO_DASHES);
                out.write(BOUNDARY);
                out.write(CRLF);
                String filename = "; filename=\"" + file.filename + "\"";
                out.write(("Content-Disposition: form-data; name=\"" + name + "\"" + filename).getBytes(Charsets.UTF_8));
                out.write(CRLF);

                // File parts add a Content-Type header before the blank line that separates the
                // headers from the raw data.
                out.write(("Content-Type: " + file.mimeType).getBytes(Charsets.UTF_8));
                out.write(CRLF);
                out.write(CRLF);
                out.write(file.data);
                out.write(CRLF);
            }

            // The closing delimiter is the boundary followed by two dashes, which ends the body.
            out.write(TWO_DASHES);
            out.write(BOUNDARY);
            out.write(TWO_DASHES);
            out.write(CRLF);
            out.write(CRLF);
            this.body = out.toByteArray();
            this.contentType = "multipart/form-data; boundary=" + new String(BOUNDARY, Charsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public String getBodyContentType() {
        return contentType;
    }
}
