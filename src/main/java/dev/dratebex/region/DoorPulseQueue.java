/*
 * Each pulse is due at now plus a delay clamped to 0–60 ticks. drain removes and counts every
 * pulse due at or before the given tick. Pulses with equal due ticks are each counted.
 */
package dev.dratebex.region;

import java.util.PriorityQueue;

/** Counts delayed pulses once their due tick is reached. */
public final class DoorPulseQueue {
    private final PriorityQueue<Long> due = new PriorityQueue<>();

    public void add(long now, int delayTicks) { due.add(now + Math.clamp(delayTicks, 0, 60)); }

    public int drain(long now) {
        int count = 0;
        while (!due.isEmpty() && due.peek() <= now) {
            due.remove();
            count++;
        }
        return count;
    }
}
