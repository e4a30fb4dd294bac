package dev.dratebex.region;

/** Rate-limits repeated one-frame GPU capture failures. */
public final class RenderRecovery {
    private long retryAt = Long.MIN_VALUE;
    private long failedAt;
    private long version;
    private int failures;

    public void fail(long now, long sourceVersion) {
        failedAt = now;
        version = sourceVersion;
        // The delay doubles from 20 with each failure up to five steps: 20, 40, 80, 160, 320,
        // capped at 400.
        retryAt = now + Math.min(400, 20L << Math.min(failures++, 4));
    }

    /**
     * Retries once the backoff has passed, when the source version changed at least two ticks
     * after the failure, or when time went backwards.
     */
    public boolean retry(long now, long sourceVersion) {
        // Nothing retries until a failure has been recorded.
        return retryAt != Long.MIN_VALUE
                && (now >= retryAt || (now >= failedAt + 2 && sourceVersion != version)
                        || now < failedAt);
    }

    public void reset() {
        // Clearing the failure count restarts the backoff at 20 for the next failure.
        retryAt = Long.MIN_VALUE;
        failures = 0;
    }
}
