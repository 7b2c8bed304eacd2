/*
 * Retry timing record: initialDelay is fixed at 2000, currentDelay starts at -1, and the other
 * counters start at zero.
 */
package app.runtime;

public final class RetryPolicy {
    public final long initialDelay;
    public long currentDelay;
    public long elapsed;
    public long attempts;

    public RetryPolicy() {
        this.initialDelay = 2000L;
        this.currentDelay = -1L;
    }
}
