/*
 * Reads an Android font-family XML resource into one of two results. parse moves to the first
 * start tag, requires it to be font-family, and reads the provider attributes. If authority,
 * package and query are all present, it returns a SingleFamily wrapping a FontRequest whose
 * certificates come from readCertificates. Otherwise it walks the child font elements into
 * FontEntry records and returns a FontList, or null when there are none. skipElement consumes
 * nested elements the parser does not read, and each TypedArray is recycled after its values are
 * taken.
 */
package app.tasks;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import androidx.core.provider.FontRequest;

import com.miteto.iblink.R;

public final class FontParser
{
    /**
     * Marker type for the two outcomes of parse: SingleFamily and FontList.
     */
    public interface FamilyResult {}

    public static final class SingleFamily implements FamilyResult
    {
        public final FontRequest family;
        /**
         * fetchStrategy and timeout hold the raw attribute integers; parse defaults them to 1 and
         * 500 when the attributes are absent.
         */
        public final int fetchStrategy;
        public final int timeout;
        /**
         * parse fills this from the fontProviderSystemFontFamily attribute.
         */
        public final String variationSettings;

        public SingleFamily(FontRequest family, int fetchStrategy, int timeout, String variationSettings)
        {
            this.family = family;
            this.fetchStrategy = fetchStrategy;
            this.timeout = timeout;
            this.variationSettings = variationSettings;
        }
    }

    public static final class FontList implements FamilyResult
    {
        /**
         * When built by parse, the array is non-empty and follows the document order of the font
         * elements.
         */
        public final FontEntry[] entries;

        public FontList(FontEntry[] entries)
        {
            this.entries = entries;
        }
    }

    public static FamilyResult parse(XmlResourceParser xml, Resources resources)
            throws XmlPullParserException, IOException
    {
        // Passes over text, comments and other events until the first start tag. Reaching the end
        // of the document first throws.
        while (true)
        {
            int eventType = xml.next();
            if (eventType == XmlPullParser.START_TAG)
            {
                break;
            }
            if (eventType == XmlPullParser.END_DOCUMENT)
            {
                throw new XmlPullParserException("No start tag found");
            }
        }
        // require throws XmlPullParserException unless the root element is font-family.
        xml.require(XmlPullParser.START_TAG, null, "font-family");

        if (xml.getName().equals("font-family"))
        {
            // Attribute indices follow R.styleable.FontFamily. A missing certificate reference reads
            // as 0.
            TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(xml), R.styleable.FontFamily);
            String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
            String pkg = array.getString(R.styleable.FontFamily_fontProviderPackage);
            String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
            int certsId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
            int strategy = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
            int timeout = array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);
            String variationSettings = array.getString(R.styleable.FontFamily_fontProviderSystemFontFamily);
            array.recycle();

            // Without a complete provider description the family lists its fonts inline
            if ((authority == null) || (pkg == null) || (query == null))
            {
                ArrayList entries = new ArrayList();
                // Loops until an END_TAG is read at this level, meaning the end of font-family.
                // Events other than start tags go to the continue, and each child's subtree is
                // consumed before the loop reads on.
                while (xml.next() != XmlPullParser.END_TAG)
                {
                    if (xml.getEventType() != XmlPullParser.START_TAG)
                        continue;
                    if (xml.getName().equals("font"))
                    {
                        array = resources.obtainAttributes(
                                Xml.asAttributeSet(xml), R.styleable.FontFamilyFont);

                        // Each font attribute prefers the app-namespace value and falls back to
                        // the android: one when the first has no value. Example: a font with only
                        // android:fontWeight="700" gets weight 700; with neither attribute it gets
                        // 400.
                        int weightId = array.hasValue(R.styleable.FontFamilyFont_fontWeight)
                                ? R.styleable.FontFamilyFont_fontWeight : R.styleable.FontFamilyFont_android_fontWeight;
                        int weight = array.getInt(weightId, 400);

                        int styleId = array.hasValue(R.styleable.FontFamilyFont_fontStyle)
                                ? R.styleable.FontFamilyFont_fontStyle : R.styleable.FontFamilyFont_android_fontStyle;

                        // Only a style value of exactly 1 counts as italic; 0 or an absent value
                        // means upright.
                        boolean italic = 1 == array.getInt(styleId, 0);

                        int ttcId = array.hasValue(R.styleable.FontFamilyFont_ttcIndex)
                                ? R.styleable.FontFamilyFont_ttcIndex : R.styleable.FontFamilyFont_android_ttcIndex;

                        int varId = array.hasValue(R.styleable.FontFamilyFont_fontVariationSettings)
                                ? R.styleable.FontFamilyFont_fontVariationSettings
                                : R.styleable.FontFamilyFont_android_fontVariationSettings;

                        String fontVariationSettings = array.getString(varId);
                        int ttcIndex = array.getInt(ttcId, 0);

                        int resourceId = array.hasValue(R.styleable.FontFamilyFont_font)
                                ? R.styleable.FontFamilyFont_font : R.styleable.FontFamilyFont_android_font;

                        // fileId is the referenced font resource id, or 0 when the attribute is
                        // not a reference. location is the same attribute read as a string.
                        int fileId = array.getResourceId(resourceId, 0);
                        String location = array.getString(resourceId);
                        array.recycle();

                        // Consumes any children of the font element up to its end tag, so the
                        // outer loop resumes at the next sibling.
                        while (xml.next() != XmlPullParser.END_TAG)
                        {
                            skipElement(xml);
                        }

                        entries.add(new FontEntry(weight, ttcIndex, fileId, location, fontVariationSettings, italic));
                    }
                    else
                    {
                        skipElement(xml);
                    }
                }
                // A family without any font children yields null rather than an empty FontList.
                if (!entries.isEmpty())
                    return new FontList(
                            (FontEntry[]) entries.toArray(new FontEntry[0]));
                return null;
            }
            // In the provider case, child elements are skipped until the family's end tag, and
            // only then are the certificates read.
            while (xml.next() != XmlPullParser.END_TAG)
            {
                skipElement(xml);
            }
            List certs = readCertificates(resources, certsId);
            return new SingleFamily(
                    new FontRequest(authority, pkg, query, certs),
                    strategy, timeout, variationSettings);
        }

        skipElement(xml);
        return null;
    }

    /**
     * Returns the certificate sets named by certsId, each set a list of Base64-decoded byte
     * arrays. An id of 0 or an empty array gives an empty list. If the first element is a
     * reference, each nonzero reference names a string array that forms its own set, and zero
     * entries are skipped. Otherwise certsId itself is one string array, and the result holds
     * exactly one set.
     */
    public static List<List<byte[]>> readCertificates(Resources resources, int certsId)
    {
        if (certsId == 0)
        {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(certsId);
        try
        {
            if (typedArray.length() == 0)
            {
                return Collections.emptyList();
            }
            ArrayList result = new ArrayList();
            int len$;
            // An array of references holds several certificate sets, otherwise it is a single set
            if (TypedArrayHelper.getType(typedArray, 0) == TypedValue.TYPE_REFERENCE)
            {
                for (int i = 0; i < typedArray.length(); i++)
                {
                    int certId = typedArray.getResourceId(i, 0);
                    if (certId != 0)
                    {
                        String[] rawCerts = resources.getStringArray(certId);
                        ArrayList certs = new ArrayList();

                        String[] arr$ = rawCerts;
                        len$ = arr$.length;

                        for (int i$ = 0; i$ < len$; i$++)
                        {
                            String rawCert = arr$[i$];
                            // Flag 0 is Base64.DEFAULT. Malformed input makes decode throw
                            // IllegalArgumentException.
                            byte[] byteArray = Base64.decode(rawCert, 0);
                            certs.add(byteArray);
                        }
                        result.add(certs);
                    }
                }
            }
            else
            {
                String[] rawCerts = resources.getStringArray(certsId);
                ArrayList certs = new ArrayList();

                String[] arr$ = rawCerts;
                len$ = arr$.length;

                for (int i$ = 0; i$ < len$; i$++)
                {
                    String rawCert = arr$[i$];
                    byte[] byteArray = Base64.decode(rawCert, 0);
                    certs.add(byteArray);
                }
                result.add(certs);
            }
            return result;
        }
        finally
        {
            // Runs on every path, including the early empty return and thrown exceptions.
            typedArray.recycle();
        }
    }

    /**
     * Reads events and counts depth up at each start tag and down at each end tag, starting from
     * 1. It returns right after the end tag that brings depth to 0, and passes over all other
     * events. Example: called just after <a> in <a><b/></a>, depth goes 1, 2, 1, 0.
     */
    public static void skipElement(XmlResourceParser parser)
            throws IOException, XmlPullParserException
    {
        int depth = 1;
        while (depth > 0)
        {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)
            {
                depth++;
            }
            else
            {
                if (eventType != XmlPullParser.END_TAG)
                    continue;
                depth--;
            }
        }
    }

    public static final class TypedArrayHelper
    {
        /**
         * Returns TypedArray.getType for the index, a TypedValue.TYPE_* constant.
         */
        public static int getType(TypedArray typedArray, int index)
        {
            return typedArray.getType(index);
        }
    }

    public static final class FontEntry
    {
        public final String name;
        public final int weight;
        public final boolean italic;
        public final String variationSettings;
        public final int ttcIndex;
        public final int resourceId;

        /**
         * The parameter order differs from the field order: parse passes location as name and
         * fileId as fontResourceId.
         */
        public FontEntry(int weight, int ttcIndex, int fontResourceId, String name, String variationSettings, boolean italic)
        {
            this.name = name;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = fontResourceId;
        }
    }
}
