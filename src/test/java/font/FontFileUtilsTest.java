/*
 * Checks that FontFileUtils copies a raw resource into a temporary file byte for byte and maps
 * that file, reached through a file URI, as a buffer covering the whole file.
 */
package font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.miteto.iblink.R;

import java.io.File;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FontFileUtilsTest {

    @Test
    public void copiesAppRawResourceToFileAndMapsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The plain Application must still carry the app's package, whose resources are read
        // below.
        assertEquals("com.miteto.iblink", app.getPackageName());

        File copy = FontFileUtils.createTempFontFile(app);
        // Copies a WAV resource; the bytes are compared with the source file in the module.
        assertTrue(FontFileUtils.copyRawResource(copy, app.getResources(), R.raw.chat_welcome));

        byte[] expected = Files.readAllBytes(Paths.get("src/main/res/raw/chat_welcome.wav"));
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));

        MappedByteBuffer mapped = FontFileUtils.mapUriToBuffer(app, Uri.fromFile(copy));
        // The mapped buffer must span the whole copied file, so the mapping starts at zero.
        assertEquals(expected.length, mapped.remaining());
    }
}
