/*
 * Hides only when configured, while riding in third person, outside spectator mode and with no
 * screen open.
 */
package dev.dratebex.region;

public final class VehicleVisibility {
	private VehicleVisibility() {
	}

	public static boolean hide(boolean configured, boolean firstPerson, boolean riding,
			boolean spectator, boolean screenOpen) {
		return configured && !firstPerson && riding && !spectator && !screenOpen;
	}
}
