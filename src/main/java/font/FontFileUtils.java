/*
 * Gets font data into a usable form. It can create a uniquely named empty file in the app cache,
 * copy a stream or raw resource into a file, or memory-map the content behind a Uri.
 * copyRawResource opens the resource, hands the stream to copyStreamToFile and closes it
 * afterwards. createTempFontFile can supply the destination file for both copy methods. Failures
 * are reported as false or null rather than thrown, apart from runtime errors from the platform
 * calls.
 */
package font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class FontFileUtils {
    public static File createTempFontFile(Context con) {
        File tmpDir = con.getCacheDir();
        File f = null;
        if (tmpDir != null) {
            // The process and thread ids keep the names used by different threads and processes
            // apart. Suffixes 0 to 99 are then tried in turn.
            String prefix = ".font" + android.os.Process.myPid() + "-"
                    + android.os.Process.myTid() + "-";
            for (int i = 0; i < 100; ++i) {
                f = new File(tmpDir, prefix + i);
                try {
                    // createNewFile returns false when the name already exists, and an IOException
                    // is swallowed, so either case moves on to the next suffix.
                    if (f.createNewFile()) {
                        return f;
                    }
                }
                catch (IOException e) {
                }
            }
        }
        // Reached when there is no cache directory or when none of the 100 names could be created.
        return null;
    }

    public static boolean copyStreamToFile(File destinationFile, InputStream inputStream) {
        // Disk writes are allowed on this thread for the copy, and the previous policy is restored
        // in the outer finally.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        boolean result = false;
        try {
            // The false flag truncates any existing content instead of appending to it.
            FileOutputStream os = new FileOutputStream(destinationFile, false);
            // Success is assumed once the output is open, and only a read or write failure resets
            // it. If opening fails, result stays false.
            result = true;
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int readLen = inputStream.read(buffer);
                    if (readLen == -1) {
                        break;
                    }
                    os.write(buffer, 0, readLen);
                }
            } catch (IOException e) {
                result = false;
                Log.e("TypefaceCompatUtil",
                        "Error copying resource contents to temp file: " + e.getMessage());
            } finally {
                closeQuietly(os);
            }
        } catch (IOException ex) {
            Log.e("TypefaceCompatUtil",
                    "Error copying resource contents to temp file: " + ex.getMessage());
        }
        finally {
            StrictMode.setThreadPolicy(old);
        }
        return result;
    }

    public static boolean copyRawResource(File destinationFile, Resources resources, int id) {
        InputStream is = null;
        boolean result;
        try {
            is = resources.openRawResource(id);
            result = copyStreamToFile(destinationFile, is);
        } finally {
            // The resource stream is closed even if the copy throws. If opening the resource
            // throws, is is still null and closeQuietly does nothing.
            closeQuietly(is);
        }

        return result;
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }

    }
    public static MappedByteBuffer mapUriToBuffer(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // The descriptor is opened read-only with no cancellation signal and is closed by
        // try-with-resources.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", null)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel fileChannel = inputStream.getChannel();
                long size = fileChannel.size();
                // Maps the whole file from offset 0. The mapping stays usable after the stream and
                // descriptor are closed.
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException e) {
            // An I/O failure gives the same null result as a missing descriptor.
            return null;
        }
    }

}
