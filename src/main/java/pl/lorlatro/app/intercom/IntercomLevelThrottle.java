/*
 * Limits how often a repeating event may pass: shouldEmit returns true on the first call, then
 * only once at least intervalMs have gone by since the last emitted call.
 */
package pl.lorlatro.app.intercom;

/**
 * Rate-limit relatywnych poziomow mic.
 */
public final class IntercomLevelThrottle {

    private final long intervalMs;
    /**
     * Long.MIN_VALUE marks "never emitted", and the first branch short-circuits so the subtraction
     * cannot overflow.
     */
    private long lastEmitMs = Long.MIN_VALUE;

    public IntercomLevelThrottle(long intervalMs) {
        // Zero or negative intervals are raised to 1 ms.
        this.intervalMs = Math.max(1L, intervalMs);
    }

    /** @param nowMs aktualny czas w milisekundach */
    public synchronized boolean shouldEmit(long nowMs) {
        // With 80 ms, calls at 0, 50 and 80 return true, false and true; blocked calls do not move
        // lastEmitMs.
        if (lastEmitMs == Long.MIN_VALUE || nowMs - lastEmitMs >= intervalMs) {
            lastEmitMs = nowMs;
            return true;
        }
        return false;
    }

    public synchronized void reset() {
        lastEmitMs = Long.MIN_VALUE;
    }
}
