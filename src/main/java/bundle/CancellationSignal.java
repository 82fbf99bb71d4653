package bundle;

/**
 * Provides the ability to cancel an operation in progress.
 */
@Deprecated
public final class CancellationSignal {

  public boolean canceled;

  /**
   * Marks the operation as canceled and wakes any threads waiting on this signal.
   */
  public final void cancel() {
    // The flag is set only once, so repeated cancel calls return early without notifying again.
    synchronized (this) {
      if (this.canceled) return;
      this.canceled = true;
    }

    synchronized (this) {
      this.notifyAll();
    }
  }

  /**
   * Listens for cancellation.
   */
  public interface OnCancelListener {
    void onCancel();
  }
}
