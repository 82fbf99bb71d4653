/*
 * Orders media items alphabetically by name without regard to case, after checking that both items
 * and both names are non-null.
 */
package app.download;

import java.util.Comparator;
import runtime.Checks;

public final class NameSortComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        MediaItem a = (MediaItem) left;
        MediaItem b = (MediaItem) right;
        Checks.checkParameterNotNull(a, "a");
        Checks.checkParameterNotNull(b, "b");
        String aName = a.name;
        Checks.checkNotNull(aName);
        String bName = b.name;
        Checks.checkNotNull(bName);
        // For example, "apple" sorts before "Banana".
        return aName.compareToIgnoreCase(bName);
    }
}
