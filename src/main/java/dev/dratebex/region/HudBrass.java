/*
 * Builds the cream-and-brass head-up display as a list of drawing primitives: front creates a
 * HudDesign, sets its group field before each section and issues line, arc and text calls in
 * degree coordinates, matching the azimuth and elevation degrees that ringStroke produces. The
 * roof rails, side gauges, pitch tapes, pitch numbers and decoration are drawn whenever visible is
 * nonzero. Bits 1, 4, 8, 16 and 32 of visible add the heading scale, horizon, speed dial, altitude
 * dial and reticle. Roll turns teeth and slides green highlights, while pitch only moves the pitch
 * ticks and numbers.
 */
package dev.dratebex.region;

import java.util.List;
import java.util.Locale;

/** Cream-and-brass instrumentation. */
public final class HudBrass {
    /**
     * Palette values carry no alpha byte; every draw call passes its own alpha separately.
     */
    public static final int BRASS = 0xC89B46;
    public static final int CREAM = 0xE7D5A6;
    public static final int COPPER = 0x995D38;
    public static final int GREEN = 0x65AD89;

    private HudBrass() {}

    /**
     * Draws a radial segment on the ray at angle degrees, with cos for x and sin for y, from
     * radius r1 to r2; r2 larger than r1 points outward.
     */
    private static void spoke(HudDesign design, double x, double y, double r1, double r2, double angle, int color, int alpha, double width) {
        double radians = Math.toRadians(angle);
        design.line(x + Math.cos(radians) * r1, y + Math.sin(radians) * r1, x + Math.cos(radians) * r2, y + Math.sin(radians) * r2, color, alpha, width);
    }

    private static void dial(HudDesign design, double x, double y, double radius, double roll, double fraction, String title, String value) {
        design.arc(x, y, radius, 0.0, 360.0, BRASS, 195, 1.6);
        design.arc(x, y, radius - 0.5, 0.0, 360.0, COPPER, 130, 0.8);
        // The 48 ticks sit every 7.5°: every fourth one (every 30°) runs inward to radius-2.0, and
        // the rest run outward to radius-0.4. The 24 outer teeth turn 7° per unit of roll.
        for (int tick = 0; tick < 48; tick++) spoke(design, x, y, radius - 0.9, radius - (tick % 4 == 0 ? 2.0 : 0.4), tick * 7.5, CREAM, 150, tick % 4 == 0 ? 0.9 : 0.45);
        for (int tick = 0; tick < 24; tick++) spoke(design, x, y, radius + 0.3, radius + 0.85, tick * 15 + roll * 7.0, BRASS, 150, 1.5);
        // Maps fraction onto a 270° sweep: 0 gives 225°, 0.5 gives 90° and 1 gives -45°. Clamping
        // pins out-of-range values at the end stops, so speed 150 reads as full scale.
        double angle = 225.0 - 270.0 * Math.clamp(fraction, 0.0, 1.0);
        spoke(design, x, y, 0.35, radius - 2.2, angle, GREEN, 230, 1.9);
        spoke(design, x, y, 0.2, 1.3, angle + 180.0, CREAM, 170, 1.0);
        design.arc(x, y, 0.55, 0.0, 360.0, BRASS, 225, 1.2);
        design.text(title, x - 2.4, y + 2.5, 0.8, CREAM, 190);
        design.text(value, x - 2.2, y - 2.6, 1.0, GREEN, 230);
    }

    /**
     * Projects two HudBrassRing points to (atan2(x, -z), asin(y)) in degrees. With bank 0, the
     * first argument becomes the horizontal position and the second the height: point(32, 20, 0)
     * is (sin32°cos20°, sin20°, -cos32°cos20°), which gives (32, 20). At height 0, a bank b shifts
     * the point asin(b) sideways, about 0.69° for 0.012.
     */
    private static void ringStroke(HudDesign design, double altitudeAngle, double azimuth1, double azimuth2, double bank1, double bank2, int color, int alpha, double width) {
        HudBrassRing.Point a = HudBrassRing.point(altitudeAngle, azimuth1, bank1);
        HudBrassRing.Point b = HudBrassRing.point(altitudeAngle, azimuth2, bank2);
        design.line(Math.toDegrees(Math.atan2(a.x(), -a.z())), Math.toDegrees(Math.asin(a.y())),
                Math.toDegrees(Math.atan2(b.x(), -b.z())), Math.toDegrees(Math.asin(b.y())), color, alpha, width);
    }

    /**
     * Draws with pitch 0.
     */
    public static List<HudDesign.Line> front(double roll, double speed, double altitude, double heading, int visible) {
        return front(roll, speed, altitude, heading, visible, 0.0);
    }

    public static List<HudDesign.Line> front(double roll, double speed, double altitude, double heading, int visible, double pitch) {
        HudDesign design = new HudDesign();
        // Returns an empty list when visible is 0; any nonzero mask still draws every unmasked
        // section.
        if (visible == 0) return List.of();
        design.group = "roof";
        for (int sign : new int[]{-1, 1}) { double y = sign * 48; for (int x = -180; x < 180; x += 3) {
            design.line(x, y, x + 3, y, BRASS, 175, 2.2); design.line(x, y + sign * 1.1, x + 3, y + sign * 1.1, COPPER, 115, 0.7);
            if (x % 9 == 0) design.line(x, y - sign * 0.5, x, y - sign * (x % 45 == 0 ? 2.2 : 1.2), CREAM, 150, 0.7);
            // The highlight centre sits at roll*12°, mirrored between the two rails, and
            // IEEEremainder wraps the gap into -180..180. For example, roll 1 on the upper rail at
            // x 6 gives distance 6 and alpha (int)(220*0.7)=154, fading to 0 at 20°.
            double distance = Math.abs(Math.IEEEremainder(x - roll * 12.0 * sign, 360.0));
            if (distance < 20.0) design.line(x, y, x + 3, y, GREEN, (int) (220.0 * (1.0 - distance / 20.0)), 2.8);
        } }
        design.group = "sides";
        // Two mirrored gauges sit at x = ±90, and sign makes their roll-driven parts turn opposite
        // ways: teeth 9°, green arcs -6° and needle 14° per unit of roll.
        for (int sign : new int[]{-1, 1}) { double x = sign * 90;
            for (double radius : new double[]{16.0, 17.2, 19.0}) design.arc(x, 0.0, radius, 0.0, 360.0, radius == 17.2 ? COPPER : BRASS, radius == 19.0 ? 125 : 170, radius == 16.0 ? 1.6 : 0.8);
            for (int tick = 0; tick < 60; tick++) spoke(design, x, 0.0, 17.5, tick % 5 == 0 ? 18.8 : 18.1, tick * 6, CREAM, 150, 0.6);
            for (int tick = 0; tick < 32; tick++) spoke(design, x, 0.0, 14.7, 15.5, tick * 11.25 + roll * sign * 9.0, BRASS, 165, 1.8);
            for (int segment = 0; segment < 12; segment++) { double start = segment * 30 - roll * sign * 6.0; design.arc(x, 0.0, 13.9, start, start + 12.0, GREEN, 120, 1.0); }
            for (int tick = 0; tick < 8; tick++) spoke(design, x, 0.0, 4.0, 10.0, tick * 45, CREAM, 90, 0.45);
            design.arc(x, 0.0, 3.0, 0.0, 360.0, BRASS, 170, 0.8);
            spoke(design, x, 0.0, 1.0, 11.0, roll * sign * 14.0, GREEN, 200, 1.2);
        }
        design.group = "pitchTape";
        // Each tape is a vertical great circle at that horizontal position. Stepping the second
        // argument 0..360 in 3° chords climbs to height 90 and continues round the back at
        // tape-180. The highlight direction flips between the negative and positive tapes.
        int[] tapes = {-62, -32, 32, 62};
        for (int tape : tapes) {
            for (int x = 0; x < 360; x += 3) {
                ringStroke(design, tape, x, x + 3, 0.0, 0.0, BRASS, 140, 1.0);
                ringStroke(design, tape, x, x + 3, 0.012, 0.012, COPPER, 95, 0.6);
                double distance = Math.abs(Math.IEEEremainder(x - roll * 8.0 * (tape < 0 ? 1 : -1), 360.0));
                if (distance < 12.0) ringStroke(design, tape, x, x + 3, 0.0, 0.0, GREEN, (int) (170.0 * (1.0 - distance / 12.0)), 1.7);
            }
            for (int x = -180; x < 180; x += 5) {
                // Tick heights slide by -pitch. Bank 0.012 gives a short sideways tick, and 0.024
                // (about 1.4°) marks every 15°.
                double editable = x - pitch;
                ringStroke(design, tape, editable, editable, 0.0, x % 15 == 0 ? 0.024 : 0.012, CREAM, 170, 0.7);
            }
        }
        design.group = "pitchNumbers";
        for (int editable = -90; editable <= 90; editable += 15) {
            // Only labels within 75° of the current pitch are drawn. Local is the label's height
            // on the tape, so pitch 20 puts label 30 at 10.
            double local = Math.IEEEremainder(editable - pitch, 360.0);
            if (Math.abs(local) > 75.0) continue;
            // Bank -0.045 places the label about 2.6° to the smaller-x side of the x=32 tape. The
            // text then shifts 0.65 per character, 1.95 for "-30".
            HudBrassRing.Point point = HudBrassRing.point(32.0, local, -0.045);
            double azimuth = Math.toDegrees(Math.atan2(point.x(), -point.z()));
            double altitudeAngle = Math.toDegrees(Math.asin(point.y()));
            String label = Integer.toString(editable);
            design.text(label, azimuth - label.length() * 0.65, altitudeAngle - 0.8, 0.8, CREAM, 220);
        }
        // Dashes are 4.5 wide every 6° at height -8, with ticks every 30° and a highlight
        // following roll*18 within 15°.
        if ((visible & 4) != 0) { design.group = "horizon"; for (int x = -180; x < 180; x += 6) { design.line(x, -8.0, x + 4.5, -8.0, BRASS, 155, 1.0); if (x % 30 == 0) design.line(x, -8.6, x, -10.0, CREAM, 150, 0.7); double distance = Math.abs(Math.IEEEremainder(x - roll * 18.0, 360.0)); if (distance < 15.0) design.line(x, -8.0, x + 4.5, -8.0, GREEN, (int) (220.0 * (1.0 - distance / 15.0)), 2.0); } }
        design.group = "decoration"; design.text("OMNI / BRASS NAVIGATION", -9.5, 28.0, 0.95, BRASS, 205);
        // The arcs mirror each other, -75..75 on the left and 105..255 on the right. Six lamps at
        // x 13 to 26.5 pulse between alpha 90 and 195, and the 0.8 phase step per index makes the
        // brightness travel along the row as roll changes.
        for (int sign : new int[]{-1, 1}) { design.arc(sign * 25, -5.0, 13.0, sign < 0 ? -75.0 : 105.0, sign < 0 ? 75.0 : 255.0, COPPER, 150, 0.8); design.line(sign * 12, -25.0, sign * 25, -25.0, BRASS, 140, 0.8); design.line(sign * 25, -25.0, sign * 32, -19.0, BRASS, 140, 0.8); for (int index = 0; index < 6; index++) { double x = sign * (13.0 + index * 2.7); design.line(x, -23.0, x + sign * 1.3, -23.0, GREEN, (int) (90.0 + 105.0 * (0.5 + 0.5 * Math.cos(roll * 1.8 - index * 0.8))), 2.4); } }
        // Four 50° arcs are centred on the diagonals; the crosshair arms stop one unit short of
        // the centre dot.
        if ((visible & 32) != 0) { design.group = "reticle"; design.arc(0.0,0.0,3.0,20.0,70.0,BRASS,230,1.2); design.arc(0.0,0.0,3.0,110.0,160.0,BRASS,230,1.2); design.arc(0.0,0.0,3.0,200.0,250.0,BRASS,230,1.2); design.arc(0.0,0.0,3.0,290.0,340.0,BRASS,230,1.2); design.line(-5,0,-1,0,CREAM,235,0.9); design.line(1,0,5,0,CREAM,235,0.9); design.line(0,-4,0,-1,CREAM,235,0.9); design.line(-.25,0,.25,0,GREEN,255,1.3); }
        // The needle reaches full scale at |speed| 100, and the readout shows the rounded
        // magnitude, so negative speeds read positive.
        if ((visible & 8) != 0) { design.group="speed"; dial(design,-24,-5,7,roll,Math.abs(speed)/100.0,"SPD",Long.toString(Math.round(Math.abs(speed)))); }
        // The needle turns once per 1000 units, and floorMod keeps negatives in range: altitude
        // -250 gives 750 and fraction 0.75, while the text still reads -250. Negating roll turns
        // this ring against the speed dial's.
        if ((visible & 16) != 0) { design.group="altitude"; dial(design,24,-5,7,-roll,Math.floorMod((long)altitude,1000)/1000.0,"ALT",Long.toString(Math.round(altitude))); }
        // Labels every 90° wrap through floorMod, so -180 shows 180 and -90 shows 270. The heading
        // rounds before wrapping: 359.6 becomes 360 and then "000", and -5 becomes "355".
        if ((visible & 1) != 0) { design.group="@world"; for (int x=-180;x<180;x+=3){design.line(x,-32,x+3,-32,BRASS,145,0.8);design.line(x,-36,x+3,-36,COPPER,105,0.6);if(x%15==0)design.line(x,-32,x,-33.2,CREAM,170,0.65);if(x%90==0)design.text(Integer.toString(Math.floorMod(x,360)),x-1.2,-34,0.7,CREAM,200);} design.group="heading"; design.text("HDG "+String.format(Locale.ROOT,"%03d",Math.floorMod((int)Math.round(heading),360)),-4,-20,1.0,CREAM,200); }
        // Returns an unmodifiable list of the gathered primitives in drawing order.
        return List.copyOf(design.lines);
    }
}
