/*
 * Datatransport event with final fields: it carries a payload, while the constructor fixes code to
 * null and priority to DEFAULT. Equality, hashing and the text form are all built from code,
 * payload and priority.
 */
package event;

import com.google.android.datatransport.Priority;

public final class Event<T> extends com.google.android.datatransport.Event<T> {

  public final Integer code;
  public final T payload;
  public final Priority priority;

  /**
   * The payload is cast to T without a check, so a wrong type only fails later, where a T is
   * expected.
   */
  public Event(Object payload) {
    super();
    code = null;
    priority = Priority.DEFAULT;
    this.payload = (T) payload;
  }

  @Override
  public final Integer getCode() {
    return code;
  }

  @Override
  public final T getPayload() {
    return payload;
  }

  @Override
  public final Priority getPriority() {
    return priority;
  }

  @Override
  public final boolean equals(Object obj) {
    {
      if (obj == this) {
        return true;
      }

      // Compares against any datatransport Event through its getters, so another implementation with
      // equal code, payload and priority counts as equal.
      if (obj instanceof com.google.android.datatransport.Event) {
        com.google.android.datatransport.Event<?> other = (com.google.android.datatransport.Event<?>) obj;
        if ((code == null ? other.getCode() == null : code.equals(other.getCode())) && this.payload.equals(other.getPayload()) && this.priority.equals(other.getPriority())) {
          return true;
        }
      }

      return false;
    }
  }

  @Override
  public final int hashCode() {
    int hash = 1;
    // Mixes code, payload and priority in the same order that equals compares them, multiplying by
    // 1000003 and XORing each hash, with 0 for a null code. The payload is dereferenced here and
    // in equals, so a null payload throws NullPointerException.
    hash = hash * 1000003 ^ (code == null ? 0 : code.hashCode());
    hash = hash * 1000003 ^ this.payload.hashCode();
    hash = hash * 1000003 ^ this.priority.hashCode();
    return hash;
  }

  @Override
  public final String toString() {
    return "Event{code=" + code + ", payload=" + this.payload + ", priority=" + this.priority + "}";
  }
}
