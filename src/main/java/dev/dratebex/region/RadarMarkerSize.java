package dev.dratebex.region;

public final class RadarMarkerSize {
	public static double radius(double distance, double scale) {
		// Non-finite or negative distance and non-positive scale yield a zero radius; at distance
		// 128 compensation is 1, at 8 it clamps to 1.5.
		if (!Double.isFinite(distance) || distance < 0.0D || !Double.isFinite(scale) || scale <= 0.0D) return 0.0D;
		// Compensates part of the projection's distance falloff without requiring an
		// impossible constant angular marker size.
		double compensation = Math.clamp(Math.sqrt(128.0D / Math.max(1.0D, distance)), 0.20D, 1.50D);
		return Math.max(0.08D, distance * 0.012D) * scale * compensation;
	}
}
