/*
 * Decides which block faces to draw for a list of inclusive integer boxes. A face is exposed when
 * its cell lies in some box and the neighbour along the normal lies in none.
 */
package dev.dratebex.region;

import java.util.List;

public final class RetainedFacePolicy {
	private RetainedFacePolicy() {
	}

	public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		public boolean contains(int x, int y, int z) {
			return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
		}
	}

	public static boolean selected(List<Box> boxes, int x, int y, int z) {
		for (var box : boxes) {
			if (box.contains(x, y, z)) return true;
		}
		return false;
	}

	/**
	 * For example, with one box spanning x 0..2, cell x=2 with nx=1 is exposed, while x=1 is not.
	 */
	public static boolean expose(List<Box> boxes, int x, int y, int z, int nx, int ny, int nz) {
		return selected(boxes, x, y, z) && !selected(boxes, x + nx, y + ny, z + nz);
	}
}
