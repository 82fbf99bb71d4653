/*
 * Returns a list of the first n elements of a list, choosing an empty, singleton or ArrayList
 * result by size. A negative n throws IllegalArgumentException.
 */
package collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ListsKt extends ListsKtBase {
  public static final List take(List list, int n) {
    int resultSize;
    if (n < 0) {
      throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
    }

    if (n == 0) {
      return Collections.emptyList();
    } else {
      // When the list has no more than n elements, the whole list is returned: none gives an empty
      // list, one gives a singleton, and more give a new ArrayList copy, so size 3 with n 5 copies
      // all 3.
      if (list.size() <= n) {
        switch (list.size()) {
          case 0:
            return Collections.emptyList();
          case 1:
            return Collections.singletonList(list.get(0));
          default:
            return new ArrayList(list);
        }
      } else if (n == 1) {
        if (list.isEmpty()) {
          throw new NoSuchElementException("List is empty.");
        }
        return Collections.singletonList(list.get(0));
      } else {
        // Copies items in iteration order and stops once n have been added, so n 2 over [a, b, c]
        // gives [a, b].
        resultSize = 0;
        ArrayList result = new ArrayList(n);
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
          Object item = iterator.next();
          result.add(item);

          ++resultSize;
          if (resultSize == n) break;
        }

        switch (result.size()) {
          case 0:
            return Collections.emptyList();
          case 1:
            return Collections.singletonList(result.get(0));
          default:
            return result;
        }
      }
    }
  }
}
