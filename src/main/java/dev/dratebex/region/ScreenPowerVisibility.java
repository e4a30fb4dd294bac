/*
 * Merges two power inputs into one active flag and decides emission from that flag and the powered
 * state.
 */
package dev.dratebex.region;

public final class ScreenPowerVisibility {
	private ScreenPowerVisibility() {
	}

	public static boolean active(boolean primaryPowered, boolean fallbackPowered) {
		return primaryPowered || fallbackPowered;
	}

	public static boolean emit(boolean emitWhenPowered, boolean poweredState, boolean primaryPowered,
			boolean fallbackPowered) {
		boolean active = active(primaryPowered, fallbackPowered);
		// With emitWhenPowered set, the result is false only when poweredState and active both
		// hold. Otherwise it is true only when both hold.
		return emitWhenPowered ? !poweredState || !active : poweredState && active;
	}
}
