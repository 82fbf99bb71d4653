/*
 * Builds a multipart upload of one local file. A static helper reads the whole file into memory
 * and wraps it as a single attachment under the key "file". That attachment goes to the
 * MultipartRequest superclass along with the remote path and an empty map, and the listener is
 * kept for the result.
 */
package app.upload;

import com.miteto.iblink.WebActivity;

import app.http.AsyncCallbacks;
import app.http.NetworkResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import auth.request.MultipartRequest;

public final class FileUploadRequest extends MultipartRequest {
    public final AsyncCallbacks.ResultCallback<Void> callback;

    public FileUploadRequest(String remoteFilePath, String filePath, String externalFileName, WebActivity.UploadListener callback, WebActivity.UploadErrorListener errorListener) throws FileNotFoundException, IOException {
        super(remoteFilePath, new HashMap(), buildParts(remoteFilePath, filePath, externalFileName), errorListener);
        this.callback = callback;
    }

    /**
     * This runs as a superclass-constructor argument, so a null remoteFilePath fails before the
     * file is opened.
     */
    private static HashMap buildParts(String remoteFilePath, String filePath, String externalFileName) throws FileNotFoundException {
        Objects.requireNonNull(remoteFilePath);

        byte[] bytes = null;
        HashMap files = new HashMap();
        try (FileInputStream stream = new FileInputStream(filePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int bufferSize = 65536;
            byte[] buffer = new byte[bufferSize];

            int read;
            // Reads chunks of at most 65536 bytes until read returns -1; an empty file yields an
            // empty array.
            while ((read = stream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            bytes = out.toByteArray();
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so a missing file also surfaces as this
            // RuntimeException.
            throw new RuntimeException(e);
        }

        MultipartRequest.FileAttachment attachment = new MultipartRequest.FileAttachment(externalFileName, bytes);
        files.put("file", attachment);
        return files;
    }

    @Override
    public final void deliverResponse(Object response) {
        // The cast succeeds only for null; any other object throws ClassCastException.
        this.callback.onResult((Void) response);
    }

    @Override
    public final AsyncCallbacks<Void> parseNetworkResponse(NetworkResponse response) {
        return new AsyncCallbacks<>(null);
    }
}
