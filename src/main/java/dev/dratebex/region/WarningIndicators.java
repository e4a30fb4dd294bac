/*
 * Packs warning flags into bits 1, 2 and 4. Bit 4 also lights when event and caution are both set.
 */
package dev.dratebex.region;

public final class WarningIndicators {
	public static int mask(boolean alarm, boolean caution, boolean power, boolean event) {
		return (alarm ? 1 : 0) | (caution ? 2 : 0)
				| (power || event && caution ? 4 : 0);
	}

	public static int fromLevel(int level) {
		// Levels fill bits cumulatively: 1 gives 1, 2 gives 3, and 3 or more gives 7.
		return level <= 0 ? 0 : level == 1 ? 1 : level == 2 ? 3 : 7;
	}
}
