package dev.dratebex.region;

/** Allows at least 32 synchronous repairs per tick, or one percent of the pending ones rounded up. */
public final class RepairSyncBudget {
    public static int perTick(int repairs) {
        // The long addition keeps a pending count near the int maximum from overflowing; for
        // example 5000 repairs gives max(32, 50) = 50.
        return Math.max(32, (int) ((Math.max(0, repairs) + 99L) / 100L));
    }
}
