/*
 * Maps record state to a level from 0 to 3. Silencing, or an acknowledged alarm, yields 3 whenever
 * the record is active.
 */
package dev.dratebex.region;

public final class WarningPriority {
	public static int level(boolean recordActive, boolean scanWarning, boolean recordAlarm,
			boolean silenced, boolean acknowledged) {
		if (!recordActive) return 0;
		if (!silenced && (!recordAlarm || !acknowledged)) return recordAlarm ? 2 : scanWarning ? 1 : 0;
		return 3;
	}
}
