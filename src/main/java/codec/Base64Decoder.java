package codec;

import android.util.Base64;

/** Decodes Base64 text, as found in XML: white space between the characters is skipped. */
public final class Base64Decoder {
    private Base64Decoder() {
    }

    public static byte[] decode(String text) {
        return text == null ? null : Base64.decode(text, Base64.DEFAULT);
    }
}
