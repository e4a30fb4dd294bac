/*
 * Builds HUD geometry as Patch quads and HudDesign line lists, mostly in azimuth/elevation
 * degrees, with the wedges and side lines in a flat radial plane instead. WEDGES, ROOF and
 * SIDE_LINES are built once at class load and handed to every caller. Other builders create a
 * fresh HudDesign per call and set its group before adding lines for a section. Time-driven
 * results (rail marker, cells, flow, glow) are pure functions of their arguments with no stored
 * tick state. The helpers for 1920x1080 screen pixels use a 960-pixel focal distance around centre
 * (960,540), and HudXiBand reuses railMarker from here.
 */
package dev.dratebex.region;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HudXi {
  /**
   * 24-bit colour values; opacity is always passed as a separate argument beside them.
   */
  public static final int WHITE = 0xCAD1D5;
  public static final int DIM = 0x88939D;
  public static final int GOLD = 0xE5C854;
  public static final int RED = 0xFF6645;

  /**
   * Corners go round the quad in order; a triangle repeats its third corner as the fourth, as the
   * wedge tips and cell fans do.
   */
  public record Patch(double x0, double y0, double x1, double y1,
                      double x2, double y2, double x3, double y3, int color, int alpha) {}

  /**
   * Opacity here is a fraction, for example up to .88 * .99 from speedGlow, rather than the 0-255
   * alpha inside the patch.
   */
  public record Glow(Patch patch, double opacity) {}

  /** Scaled absolute roll rate, capped at 90; non-finite input gives 0. */
  public static double movingGlowRate(double rollRateDeg) {
    if (!Double.isFinite(rollRateDeg)) return 0.0;
    // A roll rate of -50 gives 30, while 200 gives 120 and is capped to 90.
    var clamped = Math.min(90.0, Math.abs(rollRateDeg) * 0.6);
    return clamped;
  }

  public static double phase(double timeSeconds, double rollRateDeg, double spriteAzimuth) {
    // The double modulo maps negative travel into [0, 360): a travel of -10 gives 350.
    return (travel(timeSeconds, rollRateDeg, spriteAzimuth) % 360.0 + 360.0) % 360.0;
  }

  public static double travel(double timeSeconds, double rollRateDeg, double spriteAzimuth) {
    // The roll term is clamped to ±16 and the azimuth weight to [0, 1]; at t=5, roll 200, azimuth
    // .5 this is 5 + 16 * .5 = 13.
    return timeSeconds + Math.clamp(rollRateDeg * 0.12, -16.0, 16.0) * Math.clamp(spriteAzimuth, 0.0, 1.0);
  }

  /**
   * These run in field order during class initialisation; WEDGES and SIDE_LINES are immutable
   * copies.
   */
  private static final List<Patch> WEDGES = wedges();
  private static final List<Patch> ROOF = buildRoofBands();
  private static final List<HudDesign.Line> SIDE_LINES = buildSideLines();

  public static List<Patch> sidePatches() { return WEDGES; }
  public static List<HudDesign.Line> sideLines() { return SIDE_LINES; }

  /**
   * Emits 36 patches: for each of 18 wedges 20 degrees apart, an arc band between radii 62 and 70
   * plus a triangle whose tip reaches radius 76. Wedge 0 starts at 2, so its band spans 4 to 15
   * degrees and its tip sits at 9.5.
   */
  private static List<Patch> wedges() {
    var out = new ArrayList<Patch>();
    for (int wedge = 0; wedge < 18; wedge++) {
      double start = wedge * 20.0 + 2.0;
      addRing(out, 62.0, 70.0, start + 2.0, start + 13.0, WHITE, 220);
      double s = Math.toRadians(start + 2.0);
      double e = Math.toRadians(start + 13.0);
      double tip = Math.toRadians(start + 7.5);
      out.add(new Patch(70 * Math.cos(s), 70 * Math.sin(s), 70 * Math.cos(e), 70 * Math.sin(e),
        76 * Math.cos(tip), 76 * Math.sin(tip), 76 * Math.cos(tip), 76 * Math.sin(tip), WHITE, 220));
    }
    return List.copyOf(out);
  }

  /**
   * Angles arrive in degrees; the corners run outer start, outer end, inner end, inner start, so
   * the quad winds once around its edge.
   */
  private static void addRing(List<Patch> out, double outer, double inner,
                              double s, double e, int color, int opacity) {
    s = Math.toRadians(s); e = Math.toRadians(e);
    out.add(new Patch(outer * Math.cos(s), outer * Math.sin(s), outer * Math.cos(e), outer * Math.sin(e),
      inner * Math.cos(e), inner * Math.sin(e), inner * Math.cos(s), inner * Math.sin(s), color, opacity));
  }

  /**
   * Draws a circle of radius 16, two bars with a 4-unit gap at the centre, short ticks at ±14..16
   * and eight radial hashes every 45 degrees from radius 25 to 37.
   */
  private static List<HudDesign.Line> buildSideLines() {
    var d = new HudDesign();
    d.group = "sides";
    d.arc(0, 0, 16, 0, 360, DIM, 110, .65);
    d.line(-15, 0, -2, 0, WHITE, 175, 1.6); d.line(2, 0, 15, 0, WHITE, 175, 1.6);
    d.line(0, -16, 0, -14, DIM, 125, .8); d.line(0, 14, 0, 16, DIM, 125, .8);
    for (int hash = 0; hash < 360; hash += 45) {
      double a = Math.toRadians(hash);
      d.line(25 * Math.cos(a), 25 * Math.sin(a), 37 * Math.cos(a), 37 * Math.sin(a), DIM, 125, .7);
    }
    return List.copyOf(d.lines);
  }

  /** In wrapped side mode only the lines above -2 degrees are kept. */
  public static List<HudDesign.Line> horizon(boolean wrappedSideMode) {
    if (!wrappedSideMode) return horizon();
    // The filter tests only each line's start y: the bands at 0 and -.75 and ticks down to -1.25
    // stay, while the rings at -12, -16 and -21 are dropped.
    return horizon().stream().filter(line -> line.y() > -2.0).toList();
  }

  public static List<HudDesign.Line> headingRings() {
    var o = new HudDesign();
    o.group = "heading";
    // Three rings of 180 two-degree segments each; ticks every 6 degrees follow, then taller ones
    // every 30.
    for (int level : new int[]{-12, -16, -21}) {
      for (int a = 0; a < 360; a += 2) o.line(a, level, a + 2, level, DIM, 120, .75);
    }
    for (int a = 0; a < 360; a += 6) {
      for (int level : new int[]{-12, -16, -21}) o.line(a, level - .35, a, level + .35, DIM, 135, .65);
    }
    for (int cardinal = 0; cardinal < 360; cardinal += 30) {
      for (int level : new int[]{-12, -16, -21}) {
        o.line(cardinal, level - .9, cardinal, level + .9, DIM, 150, .75);
      }
    }
    for (int cardinal = 0; cardinal < 360; cardinal += 90) {
      // Heading 0 is labelled "360", so only 90, 180, 270 and 360 appear.
      String value = Integer.toString(cardinal == 0 ? 360 : cardinal);
      // Estimated label width: "360" gives 3 * .8 * .75 = 1.8, so the text starts .9 left of the
      // cardinal and the degree ring sits .12 beyond its right edge.
      double width = value.length() * .8 * .75;
      o.text(value, cardinal - width / 2.0, -13.65, .75, WHITE, 205);
      double arcCenterAzimuth = cardinal + width / 2.0 + .12;
      o.arc(arcCenterAzimuth, -13.78, .09, 0, 360, WHITE, 205, .65);
    }
    return List.copyOf(o.lines);
  }

  public static List<HudDesign.Line> horizon() {
    var o = new HudDesign();
    o.group = "horizon";
    // Both bands run from 16 to 344 degrees, leaving a 32-degree gap centred on azimuth 0.
    for (int a = 16; a < 344; a += 2) {
      o.line(a, 0, a + 2, 0, WHITE, 175, .85); o.line(a, -.75, a + 2, -.75, WHITE, 165, .8);
    }
    // Ticks at 18..342: upward ones on the top band, downward ones 3 degrees later on the lower
    // band. Every third one (a % 18 == 0) gains a brighter twin .25 degrees over.
    for (int a = 18; a < 343; a += 6) {
      o.line(a, .03, a, .5, DIM, 165, .75); o.line(a + 3, -.82, a + 3, -1.25, DIM, 150, .7);
      if (a % 18 == 0) {
        o.line(a + .25, .03, a + .25, .5, WHITE, 180, .8);
        o.line(a + 3.25, -.82, a + 3.25, -1.25, WHITE, 165, .8);
      }
    }
    for (int h : new int[]{-12, -16, -21}) for (int a = 0; a < 360; a += 2) o.line(a, h, a + 2, h, DIM, 120, .75);
    for (int a = 15; a < 360; a += 30) for (int h : new int[]{-12, -16, -21}) o.line(a, h - 1, a, h + 1, DIM, 135, .75);
    return o.lines;
  }

  public static List<Patch> roofBands() { return ROOF; }

  private static List<Patch> buildRoofBands() {
    var out = new ArrayList<Patch>();
    // Covers 2 to 358 degrees in 178 steps, two patches each: a bright band at 33.5-35 and a thin
    // dim band at 32.6-32.95, with a gap around azimuth 0.
    for (int a = 2; a < 358; a += 2) {
      out.add(new Patch(a, 33.5, a + 2, 33.5, a + 2, 35, a, 35, WHITE, 175));
      out.add(new Patch(a, 32.6, a + 2, 32.6, a + 2, 32.95, a, 32.95, DIM, 140));
    }
    return out;
  }

  public static List<HudDesign.Line> roof() {
    var o = new HudDesign();
    o.group = "roof";
    // Ticks every 30 degrees sit just above the roof band; the trapezoid and gold chevron below
    // are drawn about azimuth 0.
    for (int a = 0; a < 360; a += 30) o.line(a, 35, a, 36, DIM, 125, .8);
    o.line(-1.6, 32.2, -.8, 30.7, WHITE, 205, 1); o.line(-.8, 30.7, .8, 30.7, WHITE, 205, 1);
    o.line(.8, 30.7, 1.6, 32.2, WHITE, 205, 1); o.line(-1.6, 32.2, 1.6, 32.2, DIM, 125, .8);
    o.line(-.8, 30, 0, 29.2, GOLD, 220, 1.4); o.line(0, 29.2, .8, 30, GOLD, 220, 1.4);
    return o.lines;
  }

  /** Converts 1920x1080 screen pixels to azimuth/elevation degrees. */
  private static double screenAzimuth(double x) { return Math.toDegrees(Math.atan2(x - 960.0, 960.0)); }
  /**
   * Elevation is taken against the horizontal distance hypot(x - 960, 960); the centre (960,540)
   * maps to 0, and y = 0 at the centre gives atan2(540, 960), about 29.4 degrees.
   */
  private static double screenElevation(double x, double y) {
    return Math.toDegrees(Math.atan2(540.0 - y, Math.hypot(x - 960.0, 960.0)));
  }
  private static void screenLine(HudDesign o, double x0, double y0, double x1, double y1,
                                 int color, int opacity, double width) {
    // Only the endpoints are converted, so a straight screen line becomes one segment between the
    // two angle pairs.
    o.line(screenAzimuth(x0), screenElevation(x0, y0), screenAzimuth(x1), screenElevation(x1, y1),
      color, opacity, width);
  }

  public static List<HudDesign.Line> front(double speed, double altitude, double heading,
                                           int dirty, boolean freeLook, boolean lockOn) {
    var o = new HudDesign();
    // With no bits set nothing is drawn, not even the status text.
    if (dirty == 0) return o.lines;
    o.group = "reticle";
    // Bits read: 32 reticle, 8 speed, 16 altitude, 1 heading; each section's group is assigned
    // before its bit is tested.
    if ((dirty & 32) != 0) {
      screenLine(o, 858, 275, 935, 275, WHITE, 230, .8);
      screenLine(o, 985, 275, 1062, 275, WHITE, 230, .8);
      screenLine(o, 960.0, 231, 960.0, 250, WHITE, 200, .8);
      screenLine(o, 960.0, 301, 960.0, 362, WHITE, 220, .8);
      screenLine(o, 960.0, 376, 960.0, 426, DIM, 180, .65);
      for (int dx : new int[]{951, 963}) for (int dy : new int[]{272, 279}) {
        screenLine(o, dx, dy, dx + 6, dy, WHITE, 240, 1);
      }
      for (int side : new int[]{-1, 1}) for (int mark = 0; mark < 8; mark++) {
        // Eight rungs 26 px apart from y=181 to 363; the inset grows away from the middle (mark 0:
        // 145 + 3.5 * 1.8 = 151.3), and marks 3 and 4 are 28 px long instead of 21.
        double y = 181 + mark * 26;
        double inset = 145 + Math.abs(mark - 3.5) * 1.8;
        double length = mark == 3 || mark == 4 ? 28 : 21;
        double x = 960.0 + side * inset;
        screenLine(o, x, y, x + side * length, y, WHITE, 210, 1.1);
      }
    }
    o.group = "speed";
    if ((dirty & 8) != 0) {
      o.text("SPD", -6.0, -7.0, .5, DIM, 130);
      o.text(Long.toString(Math.round(speed)), -6.0, -8.1, .75, WHITE, 205);
    }
    o.group = "altitude";
    if ((dirty & 16) != 0) {
      o.text("ALT", 3.0, -7.0, .5, DIM, 130);
      o.text(Long.toString(Math.round(altitude)), 3.0, -8.1, .75, WHITE, 205);
    }
    o.group = "heading";
    if ((dirty & 1) != 0) {
      // Rounding happens before floorMod, so 359.6 shows "000" and -5 shows "355"; Locale.ROOT
      // keeps the digits ASCII.
      o.text(String.format(Locale.ROOT, "%03d", Math.floorMod((int) Math.round(heading), 360)),
        -1.1, -7.7, .65, GOLD, 195);
    }
    o.group = "status";
    o.text(freeLook ? "LINK" : "OFF", -1.0, -10.0, .45, DIM, 115);
    if (lockOn) o.text("LOCK", -1.0, -11.0, .55, GOLD, 185);
    return o.lines;
  }

  public static List<HudDesign.Line> flow(double timeSeconds, double speed) {
    var o = new HudDesign();
    o.group = "flow";
    // The phase advances by one particle spacing (.65) every 20 s, so the layout repeats
    // seamlessly except at the outer end of the row.
    double phase = (timeSeconds % 20.0) / 20.0 * .65;
    for (int side : new int[]{-1, 1}) for (int particle = 0; particle < 20; particle++) {
      double x = 10.5 + particle * .65 + phase;
      double y = 12.1 + particle * .045;
      // Streak length grows with |speed| up to an extra 1.2, reached at speed 200; side mirrors
      // the streak across x = 0.
      o.line(side * x, y, side * (x + (.9 + Math.min(1.2, Math.abs(speed) * .006))), y + 1.3,
        WHITE, 175, .7);
    }
    return o.lines;
  }

  private static double wrap(double degrees) { return (degrees % 360.0 + 360.0) % 360.0; }

  public static double glowPhase(double heading, double verticalSpeed) {
    if (!Double.isFinite(heading)) return 0.0;
    // The heading is scaled by 36 before wrapping: 10 gives 0 and 10.5 gives 18.
    return wrap(heading * 36.0);
  }

  public static List<Glow> speedGlow(double localIncidence, double verticalSpeed) {
    if (!Double.isFinite(localIncidence) || !Double.isFinite(verticalSpeed)) return List.of();
    var out = new ArrayList<Glow>();
    double angularWidth = 14.0;
    double intensity = .88;
    // One column per 2 degrees, 180 in all.
    for (int a = 0; a < 180; a++) {
      int center = a * 2;
      double deviation;
      double forwardBack = Math.min(center, 360.0 - center);
      // Below |verticalSpeed| .25 the deviation is the wrapped gap from incidence down to the
      // column. With incidence 10, column 10 gives 0 (glow .88) and column 12 gives 358 and is
      // skipped, so the glow trails on one side. Climbing and descending modes instead compare
      // |incidence| with the forward/back distance.
      if (Math.abs(verticalSpeed) < .25) deviation = wrap(localIncidence - center);
      else if (verticalSpeed > 0) deviation = ((Math.abs(localIncidence) - forwardBack) % 180 + 180) % 180;
      else deviation = ((forwardBack + Math.abs(localIncidence)) % 180 + 180) % 180;
      double glow = Math.exp(-deviation / angularWidth) * intensity;
      // exp(-d/14) * .88 drops below .008 once d exceeds about 66 degrees.
      if (glow < .008) continue;
      // Three nested bands: half-heights .85, .38 and .1 with opacity factors .18, .48 and .99;
      // the innermost uses the lighter colour.
      for (int ring = 0; ring < 3; ring++) {
        double width = new double[]{.85, .38, .1}[ring];
        double opacity = glow * new double[]{.18, .48, .99}[ring];
        out.add(new Glow(new Patch(center, -width, center + 2, -width, center + 2, width,
          center, width, ring == 2 ? 0xFF8266 : 0xFF382B, 255), opacity));
      }
    }
    return out;
  }

  public record RailMarker(double x, double y, double opacity, int station) {}

  /** Four phases of 1.4 seconds each. */
  public static RailMarker railMarker(double time, int side) {
    if (!Double.isFinite(time)) time = 0.0;
    // Position within the 5.6 s cycle in [0, 4): time 3.5 gives 2.5, so phase 2 at halfway.
    double cycle = ((time / 1.4 % 4.0) + 4.0) % 4.0;
    int phase = (int) cycle;
    double amount = cycle - phase;
    double[] y = {150.0, 391.0, 720.0, 975.0};
    double markerY = y[phase];
    double opacity = 1.0;
    // Phases 0-2 hold still for 55% of a phase, then smoothstep toward the next y. Phase 0 at
    // amount .775 gives smooth .5 and y = 150 + 241 * .5 = 270.5. Phase 3 holds at 975 and fades
    // out over its last 35%.
    if (phase < 3) {
      double smooth = Math.clamp((amount - .55) / .45, 0, 1);
      smooth = smooth * smooth * (3.0 - 2.0 * smooth);
      markerY += (y[phase + 1] - markerY) * smooth;
    } else {
      double smooth = Math.clamp((amount - .65) / .35, 0, 1);
      opacity = 1.0 - smooth * smooth * (3.0 - 2.0 * smooth);
    }
    // This overrides the opacity so the marker fades in over the first 15% of phase 0, after
    // vanishing at the end of phase 3.
    if (phase == 0) {
      double fadeIn = Math.clamp(amount / .15, 0, 1);
      opacity = fadeIn * fadeIn * (3.0 - 2.0 * fadeIn);
    }
    // The inset follows a parabola through y=520: there it is 548 + 25 = 573, and at y=150 about
    // 503; side > 0 mirrors it from the right edge.
    double halfWidth = 548.0 - 160.0 * Math.pow((markerY - 520.0) / 560.0, 2) + 25.0;
    return new RailMarker(side > 0 ? 1920.0 - halfWidth : halfWidth,
      markerY, opacity, phase);
  }

  /** Six hexagonal cells pulse one after another. */
  public static List<Glow> cells(double timeSeconds, double thrustProgress) {
    if (!Double.isFinite(timeSeconds) || !Double.isFinite(thrustProgress)) return List.of();
    var out = new ArrayList<Glow>();
    // .8 cycles per second, a 1.25 s period; index counts across both sides, so the six cells are
    // staggered by 1/6 cycle each.
    double wave = timeSeconds * .8;
    int index = 0;
    for (int side : new int[]{-1, 1}) {
      for (double[] cell : new double[][]{{82, 60, 12}, {82, 80, 12}, {64, 70, 12}}) {
        double pulse = ((wave - index / 6.0) % 1.0 + 1.0) % 1.0;
        // Lit only in the first 38% of its cycle; sin² peaks at .72 when pulse is .19.
        double brightness = pulse < .38 ? .72 * Math.pow(Math.sin(Math.PI * pulse / .38), 2) : 0.0;
        index++;
        if (brightness < .001) continue;
        double[][] p = new double[6][2];
        for (int vertex = 0; vertex < 6; vertex++) {
          // Vertices start at -90 degrees, the top in screen coordinates where y grows downward,
          // with a radius of 12 * .86 = 10.32 px.
          double angle = Math.toRadians(-90 + vertex * 60);
          double screenX = 960.0 + side * cell[0] + cell[2] * .86 * Math.cos(angle);
          double screenY = 540.0 + cell[1] + cell[2] * .86 * Math.sin(angle);
          p[vertex] = new double[]{screenAzimuth(screenX), screenElevation(screenX, screenY)};
        }
        // A fan from vertex 0, triangles (0,1,2) through (0,4,5), covers the hexagon in four
        // patches with alternating colours.
        for (int edge = 1; edge < 5; edge++) {
          out.add(new Glow(new Patch(p[0][0], p[0][1], p[edge][0], p[edge][1],
            p[edge + 1][0], p[edge + 1][1], p[edge + 1][0], p[edge + 1][1],
            edge % 2 == 0 ? 0xDCE6E9 : 0xAEC6D3, 255), brightness));
        }
      }
    }
    return out;
  }

  public static List<HudDesign.Line> velocity() {
    var o = new HudDesign(); o.group = "velocity";
    o.line(-.7, .65, .7, .65, WHITE, 220, .9); o.line(-.7, .65, -.35, -.45, WHITE, 220, .9);
    o.line(.7, .65, .35, -.45, WHITE, 220, .9); o.line(-.3, .1, 0, -.3, WHITE, 240, 1);
    o.line(0, -.3, .3, .1, WHITE, 240, 1); o.line(-.9, .4, -.65, .95, GOLD, 230, 1.2);
    o.line(-1.05, .4, -.8, .95, GOLD, 180, .7); o.line(.9, .4, .65, .95, GOLD, 230, 1.2);
    o.line(1.05, .4, .8, .95, GOLD, 180, .7); o.line(-.35, -.65, .35, -.65, GOLD, 230, 1.2);
    return o.lines;
  }

  public static List<HudDesign.Line> target(double offset, double range) {
    var o = new HudDesign();
    // Scale 1.5 at range 0, about 1.18 at range 5 and tending to 1 far away; a negative range
    // counts as 0.
    double locked = 1.0 + .5 * Math.exp(-Math.max(0, range) / 5.0);
    o.group = "reticle";
    for (int side : new int[]{-1, 1}) {
      o.line(side * .8 * locked, .65 * locked, side * .4 * locked, -.6 * locked, WHITE, 235, 1);
      o.line(side * 1.05 * locked, .3 * locked, side * .75 * locked, .85 * locked, GOLD, 235, 1.3);
    }
    o.line(-.4 * locked, -.6 * locked, .4 * locked, -.6 * locked, WHITE, 235, 1);
    // The inner gold chevron is not scaled by the lock factor.
    o.line(-.3, 0, 0, -.4, GOLD, 230, 1.2); o.line(0, -.4, .3, 0, GOLD, 230, 1.2);
    return o.lines;
  }
}
