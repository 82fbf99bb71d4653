package task;

/** Work that can be called off; nothing is delivered after cancel(). */
public interface Cancellable {
    void cancel();
}
