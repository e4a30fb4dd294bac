/*
 * Rasterises points into a 96x96 byte grid, keeping the larger value per cell.
 */
package dev.dratebex.region;

public final class InstrumentProjection {
    public static final int SIZE = 96;
    /**
     * Fits the larger box span into 90 pixels about 47.5 and returns the clamped row-major index
     * py*96+px; spans under 1 count as 1.
     */
    public static int pixel(double x, double y, double minX, double maxX, double minY, double maxY) {
        double scale = Math.max(1, Math.max(maxX - minX, maxY - minY));
        int px = (int) Math.round(47.5 + (x - (minX + maxX) / 2) * 90 / scale);
        int py = (int) Math.round(47.5 + (y - (minY + maxY) / 2) * 90 / scale);
        return Math.clamp(py, 0, SIZE - 1) * SIZE + Math.clamp(px, 0, SIZE - 1);
    }
    public static void merge(byte[] pixels, int index, int value) {
        if (index >= 0 && index < pixels.length) pixels[index] = (byte) Math.max(pixels[index], value);
    }
    public static boolean broken(String outputHash, String trainedHash, boolean degraded) { return degraded && !outputHash.equals(trainedHash); }
}
