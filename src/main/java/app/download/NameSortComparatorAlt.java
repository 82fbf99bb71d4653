package app.download;

import java.util.Comparator;
import runtime.Checks;

public final class NameSortComparatorAlt implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        // Same ordering: names compared case-insensitively, and a null name fails the check rather
        // than sorting.
        MediaItem a = (MediaItem) left;
        MediaItem b = (MediaItem) right;
        Checks.checkParameterNotNull(a, "a");
        Checks.checkParameterNotNull(b, "b");
        String aName = a.name;
        Checks.checkNotNull(aName);
        String bName = b.name;
        Checks.checkNotNull(bName);
        return aName.compareToIgnoreCase(bName);
    }
}
