/*
 * Segments accumulate in a per-instance list, each stamped with the group that is current when it
 * is added, and arc, text and instrument all reduce to line calls. The static front and target
 * builders make a fresh instance, set the group before each section, draw, and return the list.
 * Callers get flat Line records in HUD units with +Y up, which they can filter by group.
 */
package dev.dratebex.region;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Cockpit HUD line geometry and a tiny segment font. */
public final class HudDesign {
    public static final int ICE = 0x53DCEE;
    public static final int CYAN = 0x20DFBD;
    public static final int VIOLET = 0xAC64E8;
    public static final int AMBER = 0xF7AA35;
    public static final int RED = 0xF24B65;
    /**
     * Segment from (x, y) to (u, v) with a packed RGB color, an alpha and a stroke weight; the
     * short constructor puts it in the decoration group.
     */
    public record Line(double x, double y, double u, double v, int color, int alpha, double weight, String group) {
        public Line(double x, double y, double u, double v, int color, int alpha, double weight) {
            this(x, y, u, v, color, alpha, weight, "decoration");
        }
    }
    final List<Line> lines = new ArrayList<>();
    /**
     * Read on every line call, so it must be set before a section is drawn; lines added earlier
     * keep their old tag.
     */
    String group = "decoration";
    void line(double x1, double y1, double x2, double y2, int color, int alpha, double weight) { lines.add(new Line(x1, y1, x2, y2, color, alpha, weight, group)); }
    /**
     * Uses chords of at most 3 degrees, with the last one clipped to endDegrees: 62 to 118 gives
     * 18 full chords plus one of 2 degrees. Nothing is drawn when start is not below end.
     */
    void arc(double cx, double cy, double radius, double startDegrees, double endDegrees, int color, int alpha, double weight) {
        for (double a = startDegrees; a < endDegrees; a += 3) {
            double b = Math.min(a + 3, endDegrees);
            line(cx + radius * Math.cos(Math.toRadians(a)), cy + radius * Math.sin(Math.toRadians(a)),
                 cx + radius * Math.cos(Math.toRadians(b)), cy + radius * Math.sin(Math.toRadians(b)), color, alpha, weight);
        }
    }
    /**
     * Closed outline with the (x+w, y) and (x, y+h) corners cut by 2 units, drawn at alpha 140.
     */
    void frame(double x, double y, double w, double h, int color) {
        line(x, y, x + w - 2, y, color, 140, 1); line(x + w - 2, y, x + w, y + 2, color, 140, 1);
        line(x + w, y + 2, x + w, y + h, color, 140, 1); line(x + w, y + h, x + 2, y + h, color, 140, 1);
        line(x + 2, y + h, x, y + h - 2, color, 140, 1); line(x, y + h - 2, x, y, color, 140, 1);
    }
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-./";
    /**
     * Entries match CHARS by index; each holds five '/'-separated rows, top first, of three cells
     * where '1' means lit.
     */
    private static final String[] FONT = {"111/101/101/101/111","010/110/010/010/111","111/001/111/100/111","111/001/111/001/111","101/101/111/001/001","111/100/111/001/111","111/100/111/101/111","111/001/010/010/010","111/101/111/101/111","111/101/111/001/111","010/101/111/101/101","110/101/110/101/110","111/100/100/100/111","110/101/101/101/110","111/100/110/100/111","111/100/110/100/100","111/100/101/101/111","101/101/111/101/101","111/010/010/010/111","001/001/001/101/111","101/101/110/101/101","100/100/100/100/111","101/111/111/101/101","101/111/111/111/101","111/101/101/101/111","110/101/110/100/100","111/101/101/111/001","110/101/110/101/101","111/100/111/001/111","111/010/010/010/010","101/101/101/101/111","101/101/101/101/010","101/101/111/111/101","101/101/010/101/101","101/101/010/010/010","111/001/010/100/111","000/000/111/000/000","000/000/000/000/010","001/001/010/100/100"};
    void text(String raw, double x, double y, double height, int color, int alpha) {
        // Cells are height/5 wide and glyphs advance four cells, which leaves a one-cell gap;
        // characters outside CHARS, such as spaces or lower case, draw nothing but still take
        // their slot.
        double s = height / 5; for (int i = 0; i < raw.length(); i++) { int c = CHARS.indexOf(raw.charAt(i)); if (c < 0) continue; String[] rows = FONT[c].split("/");
            // Rows run downward from y. A lit cell draws a dash 0.72 cells wide, a lit right
            // neighbour bridges the gap, and a lit cell below adds a vertical at 0.36 cells, so
            // strokes join up.
            for (int r = 0; r < 5; r++) for (int col = 0; col < 3; col++) if (rows[r].charAt(col) == '1') { double cx = x + (i * 4 + col) * s; double cy = y - r * s; line(cx, cy, cx + s * .72, cy, color, alpha, .85); if (col < 2 && rows[r].charAt(col + 1) == '1') line(cx + s * .72, cy, cx + s, cy, color, alpha, .85); if (r < 4 && rows[r + 1].charAt(col) == '1') line(cx + s * .36, cy, cx + s * .36, cy - s, color, alpha, .85); }
        }
    }

    /** Builds the front HUD; +X is right and +Y is up. */
    public static List<Line> front(double diameter, double speed, double altitude, double headingDegrees, int panels, boolean linked, boolean anyLinked, boolean locked) {
        HudDesign h = new HudDesign();
        // Bits of panels: 1 is heading, 8 speed, 16 altitude and 32 reticle; any nonzero value
        // also turns on the decoration and status sections.
        if (panels != 0) {
            h.group = "decoration";
            h.text("OMNI / PANORAMIC", -8.0, 31.0, 1.0, ICE, 160);
            // Gently curved tick ladders on both sides, with a longer tick every fourth step.
            for (int side : new int[]{-1, 1}) {
                for (int i = 0; i < 18; i++) {
                    double y = -22 + i * 2.5;
                    // x bows with y: it is 40 out at y = 0 and about 39.4 at y = -22.
                    double x = side * (38 + 2 * Math.cos(Math.toRadians(y * 2)));
                    h.line(x, y, x + side * (i % 4 == 0 ? 1.3 : .6), y, ICE, i % 4 == 0 ? 125 : 65, i % 4 == 0 ? 1.0 : .6);
                }
                h.line(side * 15, -25, side * 30, -22, ICE, 110, .9);
                h.line(side * 30, -22, side * 40, -16, ICE, 90, .7);
            }
            h.arc(0, 0, 30, 62, 118, ICE, 165, 1.3); h.arc(0, 0, 31, 65, 115, ICE, 70, .65);
            h.arc(0, 0, 29, 240, 300, ICE, 110, 1.2); h.arc(0, 0, 30, 245, 295, ICE, 55, .6);
        }
        // Crosshair: two side horizontals, a vertical tick, a center cross and an amber chevron.
        h.group = "reticle";
        if ((panels & 32) != 0) {
            h.line(-3.8, 0, -1.1, 0, ICE, 230, 1); h.line(1.1, 0, 3.8, 0, ICE, 230, 1); h.line(0, -3.0, 0, -1.1, ICE, 200, .85);
            h.line(-.35, 0, .35, 0, ICE, 255, 1.3); h.line(0, -.35, 0, .35, ICE, 255, 1.3);
            h.line(-1.2, 2.4, 0, 1.6, AMBER, 220, 1.1); h.line(0, 1.6, 1.2, 2.4, AMBER, 220, 1.1); h.text("NOSE", -1.5, -4.7, .7, ICE, 105);
        }
        // Heading readout at the top center.
        h.group = "heading";
        if ((panels & 1) != 0) {
            h.text("HDG", -1.8, 25.8, .85, ICE, 140);
            // The rounded heading is wrapped into 0–359 and zero-padded, so -5.4 shows 355 and
            // 359.6 shows 000.
            h.text(String.format(Locale.ROOT, "%03d", Math.floorMod((int) Math.round(headingDegrees), 360)), -2.2, 23.8, 1.4, ICE, 235);
            h.line(-.7, 20.7, 0, 19.7, AMBER, 220, 1); h.line(0, 19.7, .7, 20.7, AMBER, 220, 1);
        }
        // Speed tape on the left.
        h.group = "speed";
        // Speed is rounded, capped at 99999 and padded, so 7.4 shows 007; the tape pattern repeats
        // every 10 units.
        if ((panels & 8) != 0) h.instrument(-29, -7, "SPD", String.format(Locale.ROOT, "%03d", Math.min(99999, Math.round(speed))), "M/S", speed, 10, ICE);
        // Altitude tape on the right, showing the rounded world Y.
        h.group = "altitude";
        if ((panels & 16) != 0) h.instrument(24, -7, "ALT", Long.toString(Math.round(altitude)), "WORLD Y", altitude, 20, ICE);
        // Radar link and target state readouts.
        h.group = "status";
        if (panels != 0) {
            h.text("RADAR", -15, -19, .9, ICE, 135); h.text(linked ? "LINK" : "OFFLINE", -15, -21, 1, linked ? CYAN : AMBER, 205);
            // LOCK takes priority over SELECT, which needs anyLinked; otherwise the readout is
            // STANDBY.
            h.text("TARGET", 7, -19, .9, ICE, 135); h.text(locked ? "LOCK" : anyLinked ? "SELECT" : "STANDBY", 7, -21, 1, locked ? RED : ICE, 220);
            h.line(-5, -20.4, -1.5, -20.4, ICE, 75, .65); h.line(1.5, -20.4, 5, -20.4, ICE, 75, .65);
        }
        return h.lines;
    }

    /**
     * Stacks the label, the value (colored by number) and the unit above a scrolling tick tape
     * that spans y-4 to y+5, with an amber pointer at height y.
     */
    void instrument(double x, double y, String label, String value, String unit, double raw, double majorStep, int number) {
        text(label, x, y + 13, 1, ICE, 150); text(value, x, y + 10, 2.0, number, 250); text(unit, x, y + 7, .7, ICE, 105);
        // Fraction through the current step, kept in [0, 1) for negative raw too: -3 with step 10
        // gives 7 % 10 / 10 = 0.7.
        double frac = ((raw % majorStep) + majorStep) % majorStep / majorStep;
        for (int i = 0; i < 12; i++) {
            // Ticks 1.2 apart slide down by frac × 1.2 as the value climbs and are dropped outside
            // the window; even indices draw the longer ticks.
            double yy = y - 4 + i * 1.2 - frac * 1.2; if (yy < y - 4 || yy > y + 5) continue;
            line(x, yy, x + (i % 2 == 0 ? 2 : 1), yy, ICE, i % 2 == 0 ? 145 : 85, .75);
        }
        line(x + 4, y, x + 3, y + .7, AMBER, 230, 1); line(x + 4, y, x + 3, y - .7, AMBER, 230, 1);
    }

    /** Target lock marker: pulsing triangle, rotating arcs and a LOCK label. */
    public static List<Line> target(double time, double distance) {
        // Scale is 1.65 at distance 0 or below, about 1.24 at 4, and nears 1 far off; the triangle
        // alpha pulses between 180 and 240. No group is set here, so every line is decoration.
        HudDesign h = new HudDesign(); double scale = 1 + .65 * Math.exp(-Math.max(0, distance) / 4); int live = 210 + (int)(30 * Math.sin(time * .14));
        // Corners sit at 90, 210 and 330 degrees. The violet strokes start at a fixed radius of
        // 1.28 and run 30% of the way toward the next corner, so they do not change with distance.
        for (int i = 0; i < 3; i++) { double a = Math.toRadians(90 + i * 120), b = Math.toRadians(90 + (i + 1) * 120); double ax = Math.cos(a), ay = Math.sin(a), bx = Math.cos(b), by = Math.sin(b);
            h.line(ax * scale, ay * scale, bx * scale, by * scale, RED, live, 1.5); h.line(ax * 1.28, ay * 1.28, (ax * .7 + bx * .3) * 1.28, (ay * .7 + by * .3) * 1.28, VIOLET, 190, .85);
        }
        // Two rotating arcs around the marker.
        double spin = time * .7; h.arc(0, 0, 1.48, spin, spin + 42, RED, 130, .7); h.arc(0, 0, 1.48, spin + 180, spin + 222, RED, 130, .7);
        h.line(-.1, 0, .1, 0, ICE, 220, .7); h.line(0, -.1, 0, .1, ICE, 220, .7); h.text("LOCK", 1.45, -.3, .32, RED, 240);
        return h.lines;
    }
}
