package dev.dratebex.region;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geometry of the tactical HUD layout: horizon ribbons, valleys, disc patches
 * and the line art of the disc, roof and front data window.
 */
public final class HudTactical {
    public static final int BRONZE = 0xE28A36;
    public static final int WHITE = 0x48CEE6;
    public static final int DARK_RED = 0xDA495F;
    public static final int BLUE_GREY = 0x8495AD;

    public record Ribbon(double h0, double p0, double h1, double p1) {}

    /** Horizon phase in [0, 36); the turn contribution is clamped to +-24 before scaling. */
    public static double phase(double basePhase, double turnRate, double modelScale) {
        // Any non-finite input, or a model scale outside 0 to 1, gives phase 0 instead of a
        // shifted value.
        if (!Double.isFinite(basePhase) || !Double.isFinite(turnRate)
                || !Double.isFinite(modelScale) || modelScale < 0.0 || modelScale > 1.0) {
            return 0.0;
        }
        // The turn rate is scaled by 0.32 and then limited to plus or minus 24, so a rate of 100
        // gives 32, which is clamped to 24, and a rate of -50 gives -16.
        double clampedRate = Math.max(-24.0, Math.min(24.0, turnRate * 0.32));
        double raw = basePhase + clampedRate * modelScale;
        // Java's % keeps the sign of the dividend, so the extra +36 and second modulo fold
        // negative values into range: raw -5 gives -5, then 31, then 31.
        return ((raw % 36.0) + 36.0) % 36.0;
    }

    /** Zig-zag horizon ribbons on both sides, shifted by the phase in degrees. */
    public static List<Ribbon> horizon(double phaseDegrees) {
        ArrayList<Ribbon> out = new ArrayList<>();
        for (int side : new int[] {-1, 1}) {
            // Each k is one 6-degree cell starting at k*6 + phase. Starting at k = -6 covers the
            // cells near heading 0 for any phase up to 36. Cells at 180 or beyond are dropped at
            // the clip check.
            for (int k = -6; k < 31; k++) {
                double start = k * 6.0 + phaseDegrees;
                // Cells alternate between starting low and starting high, and each one runs to the
                // opposite height, which gives the zig-zag.
                double baseHeight = Math.floorMod(k, 2) == 0 ? -0.8 : 0.8;
                double endHeight = -baseHeight;
                // Each cell is inset 0.3 degrees at both ends and clipped to 0..180. With phase 0
                // and k = 0, this gives 0.3 to 5.7.
                double left = Math.max(0.0, start + 0.3);
                double right = Math.min(180.0, start + 5.7);
                if (right <= left) continue;
                // The cell is cut into 1.5-degree pieces, and the last one is shortened to the
                // cell edge. For 0.3 to 5.7, the pieces are 0.3-1.8, 1.8-3.3, 3.3-4.8 and 4.8-5.7.
                for (double degree = left; degree < right; degree += 1.5) {
                    double next = Math.min(right, degree + 1.5);
                    // Height is interpolated linearly across the full 6-degree cell. At degree 0.3
                    // in cell k = 0 it is -0.8 + 1.6*0.3/6 = -0.72.
                    double y0 = baseHeight + (endHeight - baseHeight) * (degree - start) / 6.0;
                    double y1 = baseHeight + (endHeight - baseHeight) * (next - start) / 6.0;
                    out.add(new Ribbon(side * degree, y0, side * next, y1));
                }
            }
        }
        return out;
    }

    public record Valley(double heading, boolean arrow) {}

    /** Valley markers every 12 degrees on both sides, shifted by the phase in degrees. */
    public static List<Valley> valleys(double phaseDegrees) {
        ArrayList<Valley> out = new ArrayList<>();
        for (int side : new int[] {-1, 1}) {
            // Only even k is used, so markers fall every 12 degrees. floorMod(k, 6) == 0 marks
            // every third one, every 36 degrees, as an arrow; k = -6 counts as one too.
            for (int k = -6; k <= 30; k += 2) {
                double degree = k * 6.0 + phaseDegrees;
                if (degree < 0.0 || degree >= 180.0) continue;
                // Without this check, a valley at exactly 0 would be emitted twice, once per side.
                // With phase 0, only the right side keeps the k = 0 arrow.
                if (side < 0 && degree == 0.0) continue; // center has one valley
                out.add(new Valley(side * degree, Math.floorMod(k, 6) == 0));
            }
        }
        return out;
    }

    public record DiscPatch(double x0, double y0, double x1, double y1,
            double x2, double y2, double x3, double y3, int color, int alpha) {}

    /**
     * Both lists are built once at class load and stored as unmodifiable copies, so every caller
     * shares the same instances.
     */
    private static final List<DiscPatch> DISC_PATCHES = buildDiscPatches();
    private static final List<HudDesign.Line> DISC_LINES = buildDiscLines();

    /** Precomputed annulus patches of the tactical disc. */
    public static List<DiscPatch> discPatches() { return DISC_PATCHES; }

    /** Precomputed brackets, ticks and connectors of the tactical disc. */
    public static List<HudDesign.Line> discLines() { return DISC_LINES; }

    private static void annulus(List<DiscPatch> out, double r0, double r1,
            double degree0, double degree1, int color, int alpha) {
        // The span is walked in 3-degree steps, and the last step is clipped to degree1. For 8 to
        // 82 that gives 24 full patches plus a final 80-82 patch.
        for (double degree = degree0; degree < degree1; degree += 3.0) {
            double a0 = Math.toRadians(degree);
            double a1 = Math.toRadians(Math.min(degree1, degree + 3.0));
            // Corners go inner at a0, inner at a1, outer at a1, outer at a0, tracing the quad's
            // outline in order.
            out.add(new DiscPatch(
                    r0 * Math.cos(a0), r0 * Math.sin(a0),
                    r0 * Math.cos(a1), r0 * Math.sin(a1),
                    r1 * Math.cos(a1), r1 * Math.sin(a1),
                    r1 * Math.cos(a0), r1 * Math.sin(a0), color, alpha));
        }
    }

    private static List<DiscPatch> buildDiscPatches() {
        ArrayList<DiscPatch> out = new ArrayList<>();
        // There are four quadrant spans 90 degrees apart. The widest ring covers 74 degrees, for
        // example 8 to 82, which leaves a 16-degree gap before the next one starts at 98.
        for (int centre : new int[] {8, 98, 188, 278}) {
            annulus(out, 61.0, 68.0, centre, centre + 74.0, HudTactical.BLUE_GREY, 115);
            annulus(out, 71.0, 74.0, centre, centre + 68.0, HudTactical.DARK_RED, 165);
            annulus(out, 76.0, 77.0, centre + 5.0, centre + 60.0, HudTactical.DARK_RED, 130);
        }
        return List.copyOf(out);
    }

    private static List<HudDesign.Line> buildDiscLines() {
        HudDesign d = new HudDesign();
        d.group = "sides";
        // The two half arcs stop 4 degrees short of 0 and 180, which leaves 8-degree gaps on the
        // horizontal axis.
        d.arc(0.0, 0.0, 48.0, 4.0, 176.0, BRONZE, 145, 1.00);
        d.arc(0.0, 0.0, 48.0, 184.0, 356.0, BRONZE, 145, 1.00);
        for (int degree = 0; degree < 360; degree += 15) {
            double radians = Math.toRadians(degree);
            // There are ticks every 15 degrees. Multiples of 45 start closer in (54 instead of 56)
            // and are drawn bronze, so 45 is long and bronze while 30 is short and blue-grey.
            double inner = degree % 45 == 0 ? 54.0 : 56.0;
            d.line(inner * Math.cos(radians), inner * Math.sin(radians),
                    59.0 * Math.cos(radians), 59.0 * Math.sin(radians),
                    degree % 45 == 0 ? BRONZE : BLUE_GREY,
                    180, 1.30);
        }
        for (int side : new int[] {-1, 1}) {
            d.line(side * 37.0, -1.6, side * 51.0, -1.6, BLUE_GREY, 190, 2.50);
            d.line(side * 37.0, 1.6, side * 51.0, 1.6, BLUE_GREY, 190, 2.50);
            d.line(side * 28.0, 0.0, side * 34.0, 0.0, BRONZE, 165, 1.00);
            for (int top : new int[] {-1, 1}) {
                // At each of the four corners (plus or minus 63, plus or minus 60), a horizontal
                // and a vertical stroke form an L-shaped bracket opening outward.
                d.line(side * 63.0, top * 60.0, side * 76.0, top * 60.0,
                        DARK_RED, 175, 1.80);
                d.line(side * 63.0, top * 60.0, side * 63.0, top * 73.0,
                        DARK_RED, 175, 1.80);
            }
        }
        // These four strokes close a 10-by-10 square spanning y 34 to 44.
        d.line(-5.0, 34.0, 5.0, 34.0, BRONZE, 160, 1.00);
        d.line(5.0, 34.0, 5.0, 44.0, BRONZE, 160, 1.00);
        d.line(5.0, 44.0, -5.0, 44.0, BRONZE, 160, 1.00);
        d.line(-5.0, 44.0, -5.0, 34.0, BRONZE, 160, 1.00);
        d.line(0.0, -37.0, 0.0, -53.0, BRONZE, 220, 2.50);
        d.line(0.0, 54.0, 0.0, 62.0, BRONZE, 175, 1.50);
        return List.copyOf(d.lines);
    }

    /** Roof band in 2-degree segments with a front marker and 30-degree ticks. */
    public static List<HudDesign.Line> roof() {
        HudDesign d = new HudDesign();
        d.group = "roof";
        for (int a = 0; a < 360; a += 2) {
            // The values that survive are a = 10 through 350, so the band runs from 10 to 352. The
            // front marker drawn below spans -9 to 9.
            if (a < 9 || a > 351) continue; // gap in front for the marker
            d.line(a, 58.0, a + 2, 58.0, BRONZE, 150, 1.70);
            d.line(a, 59.3, a + 2, 59.3, BRONZE, 95, 0.80);
        }
        d.line(-9.0, 58.0, 0.0, 54.0, BRONZE, 200, 1.70);
        d.line(0.0, 54.0, 9.0, 58.0, BRONZE, 200, 1.70);
        d.line(-5.0, 57.0, 0.0, 55.0, WHITE, 140, 0.90);
        d.line(0.0, 55.0, 5.0, 57.0, WHITE, 140, 0.90);
        d.line(-2.0, 52.0, 0.0, 50.0, BRONZE, 210, 1.40);
        d.line(0.0, 50.0, 2.0, 52.0, BRONZE, 210, 1.40);
        // Twelve short ticks are drawn, one every 30 units of a, starting at 0.
        for (int a = 0; a < 360; a += 30) d.line(a, 61.0, a, 62.0, WHITE, 125, 0.80);
        return d.lines;
    }

    /**
     * Front data window, scaled to 0.8x. Each bit of {@code quality} enables
     * one group; zero yields no lines at all.
     */
    public static List<HudDesign.Line> front(double pitch, double speed,
            double altitude, double yawDegrees, int quality, boolean radarLink,
            boolean targetSelect, boolean targetLock) {
        HudDesign d = new HudDesign();
        // Decoration and status are drawn for any nonzero quality. Only the reticle (bit 32),
        // heading (bit 1), speed (bit 8) and altitude (bit 16) test a bit.
        if (quality == 0) return d.lines;
        d.group = "decoration";
        for (int side : new int[] {-1, 1}) {
            // The right arc runs from 270 to 385, past 360, so it stays continuous through 0
            // instead of wrapping.
            d.arc(0.0, 0.0, 27.0, side < 0 ? 155.0 : 270.0, side < 0 ? 270.0 : 385.0,
                    DARK_RED, 170, 2.30);
            d.arc(0.0, 0.0, 25.8, side < 0 ? 160.0 : 275.0, side < 0 ? 265.0 : 380.0,
                    BRONZE, 95, 0.80);
            // There are 19 ticks from y = -17 up to 15.4 in steps of 1.8. Every fourth one, such
            // as i = 4 at y = -9.8, is longer and brighter, which gives five major ticks.
            for (int i = 0; i < 19; i++) {
                double y = -17.0 + i * 1.8;
                boolean major = i % 4 == 0;
                d.line(side * 18.0, y, side * (major ? 20.0 : 19.0), y,
                        WHITE, major ? 175 : 90, 0.80);
            }
            d.line(side * 22.0, 2.0, side * 26.0, 2.0, BRONZE, 210, 2.40);
            d.line(side * 22.0, 3.0, side * 26.0, 3.0, BRONZE, 120, 1.00);
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 4; col++) {
                    d.line(side * (11.0 + col), -2.0 - row,
                            side * (11.45 + col), -2.0 - row, WHITE, 90, 2.00);
                }
            }
        }
        d.group = "reticle";
        if ((quality & 32) != 0) {
            for (int side : new int[] {-1, 1}) {
                d.line(side * 1.4, 0.0, side * 13.0, 0.0, WHITE, 135, 0.65);
                d.line(0.0, side * 1.4, 0.0, side * 13.0, WHITE, 125, 0.65);
            }
            d.line(-0.35, 0.0, 0.35, 0.0, WHITE, 235, 1.00);
            d.line(0.0, -0.35, 0.0, 0.35, WHITE, 235, 1.00);
            d.line(-1.2, 2.0, 0.0, 1.1, BRONZE, 210, 1.10);
            d.line(0.0, 1.1, 1.2, 2.0, BRONZE, 210, 1.10);
        }
        d.group = "heading";
        if ((quality & 1) != 0) {
            // Yaw is rounded and then folded into 0..359 with three-digit padding, so -90 gives
            // "270" and 359.6 gives "000". Locale.ROOT keeps the formatting independent of the
            // default locale.
            String heading = String.format(Locale.ROOT, "%03d",
                    Math.floorMod((int) Math.round(yawDegrees), 360));
            d.text(heading, -2.0, 20.0, 1.20, WHITE, 205);
            d.line(0.0, 23.0, 0.0, 25.0, BRONZE, 230, 2.00);
            d.line(0.0, -23.0, 0.0, -25.0, BRONZE, 230, 2.00);
            for (int i = -7; i <= 7; i++) {
                if (i == 0) continue;
                // Ticks are spaced 1.4 apart and skip the center. Values of i divisible by 3 (±3
                // and ±6) get the taller 1.0 mark.
                d.line(i * 1.4, 23.0, i * 1.4, 23.0 + (i % 3 == 0 ? 1.0 : 0.5),
                        WHITE, 120, 0.75);
            }
        }
        d.group = "speed";
        if ((quality & 8) != 0) {
            d.text("SPD", -17.0, 8.0, 0.80, WHITE, 120);
            // Math.round returns a long here, so the readout is a whole number; 123.5 shows as
            // "124".
            d.text(Long.toString(Math.round(speed)), -17.0, 6.0, 1.30, WHITE, 235);
        }
        d.group = "altitude";
        if ((quality & 16) != 0) {
            d.text("ALT", 11.0, 8.0, 0.80, WHITE, 120);
            d.text(Long.toString(Math.round(altitude)), 11.0, 6.0, 1.30, WHITE, 235);
        }
        d.group = "status";
        d.text(radarLink ? "RADAR LINK" : "RADAR OFF", -7.0, -18.0, 0.80, WHITE, 125);
        // Lock takes priority over select. Only the locked state switches the colour to dark red.
        d.text(targetLock ? "TARGET LOCK" : (targetSelect ? "TARGET SELECT" : "TARGET STANDBY"),
                -7.0, -20.0, 0.80, targetLock ? DARK_RED : BRONZE, 155);
        // Scale the whole layout down to 0.8x.
        return d.lines.stream().map(line -> new HudDesign.Line(
                line.x() * 0.8, line.y() * 0.8, line.u() * 0.8, line.v() * 0.8,
                line.color(), line.alpha(), line.weight(), line.group())).toList();
    }
}
