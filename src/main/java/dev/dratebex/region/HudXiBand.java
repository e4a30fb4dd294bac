/*
 * Places band tiles, markers and the pitch tape on a unit sphere where y is up and negative z is
 * straight ahead. point() takes a lateral column offset and a tilt angle about the x axis. The
 * tile corners for both sides are precomputed into CORNERS when the class loads. Screen pixel
 * positions are lifted onto the sphere with the same 960-pixel focal distance HudXi uses,
 * partialMarkerPoint following HudXi.railMarker. pitchScale turns sphere points back into
 * azimuth/elevation to draw HudDesign lines.
 */
package dev.dratebex.region;

import java.util.List;

public final class HudXiBand {
  /**
   * Each tile spans 360/224, about 1.61 degrees of tilt.
   */
  public static final int TILES = 224;

  public record Point(double x, double y, double z) {}

  private static double wrap(double degrees) { return (degrees % 360.0 + 360.0) % 360.0; }

  public static Point point(int side, double col, double tilt) {
    double angle = Math.toRadians(tilt);
    // Needs |col| <= 1, otherwise the root is NaN; col² + base² = 1 keeps the point on the unit
    // sphere. Tilt 90 points straight up and tilt 0 points forward.
    double base = Math.sqrt(1.0 - col * col);
    return new Point(side * col, base * Math.sin(angle), -base * Math.cos(angle));
  }

  public static Point tilePoint(int side, int tile, double fv, double fu) {
    // fv 0..1 moves across the column from .395 to .47; fu moves along the tile, and larger tiles
    // lower the tilt from 90.
    double column = .395 + fv * .075;
    double tilt = 90.0 - (tile + fu) * 360.0 / TILES;
    return point(side, column, tilt);
  }

  // Stable tile lookup: cache once per side, no trig/scan work in render callbacks.
  private static final Point[][][] CORNERS = buildCorners();
  private static Point[][][] buildCorners() {
    var out = new Point[2][TILES][4];
    int[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    // Side must be -1 or 1: (side + 1) / 2 maps these to indices 0 and 1. Corner order is (0,0),
    // (1,0), (1,1), (0,1), matching the Patch winding.
    for (int side : new int[]{-1, 1}) for (int tile = 0; tile < TILES; tile++)
      for (int corner = 0; corner < 4; corner++)
        out[(side + 1) / 2][tile][corner] = tilePoint(side, tile, corners[corner][0], corners[corner][1]);
    return out;
  }

  public static Point tileCorner(int side, int tile, int corner) {
    return CORNERS[(side + 1) / 2][tile][corner];
  }

  // Rows are 28 screen pixels apart; elevation is capped at 33.5 degrees.
  public static Point upperCorner(int side, int row, double left, double bottom) {
    // Row 0 sits at y=72 and rows go upward on screen; bottom 0..1 spans y from 56 to 84 for row
    // 0.
    double rowY = 72.0 - row * 28.0;
    double y = rowY - 16.0 + bottom * 28.0;
    // The same parabola as the rail marker, here inset 20 px plus left * 66 rather than offset
    // outward by 25.
    double curve = 548.0 - 160.0 * ((rowY - 520.0) / 560.0) * ((rowY - 520.0) / 560.0);
    double x = curve - 20.0 - left * 66.0;
    if (side > 0) x = 1920.0 - x;
    double az = Math.atan2(x - 960.0, 960.0);
    double el = Math.atan2(540.0 - y, Math.hypot(x - 960.0, 960.0));
    el = Math.min(Math.toRadians(33.5), el);
    // Azimuth/elevation to a unit direction, with forward along negative z.
    return new Point(Math.cos(el) * Math.sin(az), Math.sin(el), -Math.cos(el) * Math.cos(az));
  }

  /** Deterministic 12-second cycle with no stored tick state. */
  public static double tilePulse(double time, int tile) {
    if (!Double.isFinite(time)) return 0.0;
    // Each tile lags by tile/224 of the cycle, so a pulse runs round the band; a tile is lit for
    // 2.7% of 12 s, about .32 s, peaking at .7.
    double pulse = ((time / 12.0 - tile / (double) TILES) % 1.0 + 1.0) % 1.0;
    return pulse < .027 ? .7 * Math.pow(Math.sin(Math.PI * pulse / .027), 2.0) : 0.0;
  }

  public static double markerAngle(double time) {
    if (!Double.isFinite(time)) time = 0.0;
    // Sweeps 16 degrees per second down from 24: t=1.5 gives 0 and t=2 gives 352.
    return wrap(24.0 - time * 16.0);
  }

  public static Point markerPoint(int side, double time, double squareX, double squareY) {
    // squareX spreads ±.03 in column, mirrored by side; squareY spans 4.4 degrees of tilt.
    return point(side, .373 + side * (squareX - .5) * .06, markerAngle(time) + (.5 - squareY) * 4.4);
  }

  public static double partialTilt(double screenY, int side) {
    // The derivative of the rail parabola 548 - 160((y - 520)/560)², with 313600 = 560², mirrored
    // for the right side.
    double slope = -320.0 * (screenY - 520.0) / 313600.0;
    if (side > 0) slope = -slope;
    return -Math.atan(slope);
  }

  /** Samples the rail marker's rotated quad in screen space, then puts the sample on the unit sphere. */
  public static Point partialMarkerPoint(int side, double time, double squareX, double squareY) {
    var marker = HudXi.railMarker(time, side);
    double rotation = partialTilt(marker.y(), side);
    // A 64x76 px quad centred on the marker, rotated to follow the rail before projection.
    double localX = (squareX - .5) * 64.0;
    double localY = (squareY - .5) * 76.0;
    double screenX = marker.x() + localX * Math.cos(rotation) - localY * Math.sin(rotation);
    double screenY = marker.y() + localX * Math.sin(rotation) + localY * Math.cos(rotation);
    double az = Math.atan2(screenX - 960.0, 960.0);
    double el = Math.atan2(540.0 - screenY, Math.hypot(screenX - 960.0, 960.0));
    return new Point(Math.cos(el) * Math.sin(az), Math.sin(el), -Math.cos(el) * Math.cos(az));
  }

  // ---- pitch tape ----
  private static double azimuthOf(Point p) { return Math.toDegrees(Math.atan2(p.x, -p.z)); }
  /**
   * asin assumes a unit-length point.
   */
  private static double elevationOf(Point p) { return Math.toDegrees(Math.asin(p.y)); }
  private static void stroke(HudDesign o, Point a, Point b, int color, int opacity, double width) {
    o.line(azimuthOf(a), elevationOf(a), azimuthOf(b), elevationOf(b), color, opacity, width);
  }

  public static List<HudDesign.Line> pitchScale(double pitch) {
    if (!Double.isFinite(pitch)) pitch = 0.0;
    // Ticks run every 2 degrees round the full circle, shifted so that v = pitch lands at tilt 0.
    pitch = Math.clamp(pitch, -90.0, 90.0);
    var o = new HudDesign();
    o.group = "pitchTape";
    for (int v = -180; v < 180; v += 2) {
      double rotated = v - pitch;
      boolean major = v % 10 == 0;
      double tickOffset = major ? .017 : .006;
      for (int side : new int[]{-1, 1}) {
        stroke(o, point(side, .375, rotated), point(side, .375 + tickOffset, rotated),
          major ? WHITE : DIM, major ? 185 : 155, major ? .85 : .6);
      }
      if (!major) continue;
      String value = Integer.toString(v);
      // Label width; the degree ring is placed just right of it.
      int glyphsWide = value.length() * 4 - 1;
      double width = glyphsWide * .75 / 5.0;
      var text = new HudDesign();
      text.text(value, 0, 0, .75, WHITE, 205);
      text.arc(width + .19, -.13, .09, 0, 360, WHITE, 205, .65);
      for (var glyph : text.lines) {
        // The shared radial axis reverses on the lower hemisphere so labels remain readable.
        double axis = Math.cos(Math.toRadians(rotated)) >= 0 ? 1.0 : -1.0;
        double radialCenter = .337;
        double center = radialCenter - width * .5 * Math.PI / 180.0;
        double start = center + axis * (glyph.x() - width * .5) * Math.PI / 180.0;
        double end = center + axis * (glyph.u() - width * .5) * Math.PI / 180.0;
        double baseline = (glyph.y() + .25) / 0.942;
        double baselineEnd = (glyph.v() + .25) / 0.942;
        // Labels go only on the side = 1 half of the tape.
        stroke(o, point(1, start, rotated + axis * baseline),
          point(1, end, rotated + axis * baselineEnd), glyph.color(), glyph.alpha(), glyph.weight());
      }
    }
    return List.copyOf(o.lines);
  }

  private static final int WHITE = HudXi.WHITE;
  private static final int DIM = HudXi.DIM;
}
