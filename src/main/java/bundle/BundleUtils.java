/*
 * Static helpers that forward a Size or SizeF to the matching Bundle put method under the given
 * key.
 */
package bundle;

import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;

public final class BundleUtils {

  public static final void putSize(Bundle bundle, String key, Size value) {
    bundle.putSize(key, value);
  }

  public static final void putSizeF(Bundle bundle, String key,
      SizeF value) {
    bundle.putSizeF(key, value);
  }

}
