/*
 * Retry policy that reports the same timeout, 30000, on every call.
 */
package app.http;

public final class FixedTimeoutRetryPolicy implements RetryPolicy {
    public final int timeoutMs = 30000;

    @Override
    public final int getCurrentTimeout() {
        return timeoutMs;
    }
}
