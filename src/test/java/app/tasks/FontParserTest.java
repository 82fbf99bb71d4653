/*
 * Checks font loading helpers in the app.tasks package. FontParser.parse turns a compiled font XML
 * resource into either a FontList of per-font entries or a SingleFamily describing a provider
 * request. FontResources.ResultCallback must hand a loaded Typeface to the main looper, not the
 * calling thread. The last test fixes the numbers of ViewingConditions.DEFAULT.
 */
package app.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Looper;

import com.miteto.iblink.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FontParserTest {
    final Application app = RuntimeEnvironment.getApplication();

    FontParser.FamilyResult parse(int id) throws Exception {
        // Feeds the compiled XML and the resources to the parser; each test casts the result to
        // the subtype it expects.
        return FontParser.parse(app.getResources().getXml(id), app.getResources());
    }

    @Test
    public void anInlineFamilyListsItsFontsPreferringTheAppAttributes() throws Exception {
        FontParser.FontEntry[] entries = ((FontParser.FontList) parse(R.font.inline_family)).entries;
        assertEquals(2, entries.length);

        assertEquals(400, entries[0].weight);
        assertFalse(entries[0].italic);
        assertEquals(R.font.noto_sans_lydian, entries[0].resourceId);
        // The entry's name is the resource file path, not a family name.
        assertEquals("res/font/noto_sans_lydian.ttf", entries[0].name);

        assertEquals(700, entries[1].weight);
        assertTrue(entries[1].italic);
        // The second font reads a collection index of 1 from the same resource as the first.
        assertEquals(1, entries[1].ttcIndex);
        assertEquals(R.font.noto_sans_lydian, entries[1].resourceId);
    }

    @Test
    public void aProviderFamilyBecomesAFontRequest() throws Exception {
        FontParser.SingleFamily family = (FontParser.SingleFamily) parse(R.font.provider_family);
        assertEquals("com.example.fonts", family.family.getProviderAuthority());
        assertEquals("com.example.fonts.provider", family.family.getProviderPackage());
        assertEquals("name=Noto Sans Lydian", family.family.getQuery());
        List<List<byte[]>> certificates = family.family.getCertificates();
        assertEquals(1, certificates.size());
        // Certificates come back as a list of sets, each a list of byte arrays; the one array is
        // compared by content.
        assertArrayEquals(new byte[] {1, 2, 3}, certificates.get(0).get(0));
        // Fetch strategy and timeout are read from the provider family's attributes as plain
        // integers.
        assertEquals(1, family.fetchStrategy);
        assertEquals(2000, family.timeout);
    }

    @Test
    public void aLoadedFontReachesItsCallbackOnTheMainThread() throws Exception {
        Typeface font = app.getResources().getFont(R.font.noto_sans_lydian);
        List<Typeface> delivered = new ArrayList<>();
        List<Looper> loopers = new ArrayList<>();
        FontResources.ResultCallback callback = new FontResources.ResultCallback() {
            @Override
            public void onFontLoaded(Typeface typeface) {
                delivered.add(typeface);
                loopers.add(Looper.myLooper());
            }
        };
        Thread loader = new Thread(() -> callback.notifySuccess(font));
        loader.start();
        loader.join();
        // The loader thread has already ended, yet nothing has arrived, so notifySuccess must post
        // the call rather than make it inline.
        assertTrue(delivered.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(font), delivered);
        // The callback must run on the main looper, and exactly once.
        assertSame(Looper.getMainLooper(), loopers.get(0));
    }

    @Test
    public void theDefaultViewingConditionsAreCam16s() {
        // The expected values hang together: z = 1.48 + sqrt(n) = 1.48 + 0.42917 = 1.90917. Also
        // fLRoot = fl^0.25 = 0.388481^0.25 ≈ 0.78948. And nbb = ncb = 0.725 / n^0.2 = 0.725 /
        // 0.71295 ≈ 1.01690.
        ViewingConditions conditions = ViewingConditions.DEFAULT;
        // Average surround, a mid-grey background (L* 50) and 200 / pi * Y(L* 50) / 100 cd/m2.
        assertEquals(0.184187f, conditions.n, 1e-5);
        assertEquals(29.981f, conditions.aw, 1e-3);
        assertEquals(1.016919f, conditions.nbb, 1e-5);
        assertEquals(1.016919f, conditions.ncb, 1e-5);
        assertEquals(0.69f, conditions.c, 1e-6);
        assertEquals(1.0f, conditions.nc, 1e-6);
        assertEquals(0.388481f, conditions.fl, 1e-5);
        assertEquals(0.789483f, conditions.fLRoot, 1e-5);
        assertEquals(1.909170f, conditions.z, 1e-5);
        assertArrayEquals(new float[] {1.021178f, 0.986308f, 0.933961f}, conditions.rgbD, 1e-5f);
    }
}
