package collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import runtime.Checks;
import android.util.Pair;

public class MapsKt {
  /**
   * No pairs give an empty map and one pair a singleton map. Otherwise the result is an
   * insertion-ordered LinkedHashMap, where a later duplicate key overwrites the earlier value.
   */
  public static final Map mapOf(ArrayList pairs) {
    int size;
    Map result;
    switch (pairs.size()) {
      case 0:
        result = Collections.emptyMap();
        break;
      case 1:
        Pair pair = (Pair) pairs.get(0);
        Checks.checkParameter(pair, "pair");
        result = Collections.singletonMap(pair.first, pair.second);
        Checks.checkExpressionValue(result, "singletonMap(pair.first, pair.second)");
        break;
      default:
        size = pairs.size();
        if (size >= 0) {

          // Capacity is chosen so the map does not rehash at a 0.75 load factor. For example, 10
          // pairs give 10/0.75+1 = 14.
          if (size < 3) {
            size += 1;
          } else if (size < 1073741824) {
            size = (int) ((float) size / 0.75f + 1.0f);
          } else {
            size = Integer.MAX_VALUE;
          }

        }
        LinkedHashMap map0 = new LinkedHashMap(size);
        putPairs(pairs, map0);
        result = map0;
        break;
    }

    return result;
  }

  public static final void putPairs(ArrayList pairs, LinkedHashMap map) {
    Iterator it = pairs.iterator();

    while (it.hasNext()) {
      Pair pair = (Pair) it.next();
      map.put(pair.first, pair.second);
    }
  }

}
