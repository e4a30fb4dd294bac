/*
 * Builds the vector geometry of a flight HUD as lists of quads (Patch) and HudDesign lines, mostly
 * in degrees of azimuth and elevation. The side wedges, side lines and roof bands are computed
 * once at class load and shared. Every other builder makes a new HudDesign, sets its group, draws,
 * and returns its lines. Animated pieces turn time or progress into positions and opacities, and
 * the reticle and cells first convert 1920x1080 reference pixels into degrees.
 */
package dev.dratebex.region;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HudXi {
    /**
     * Colours are packed 0xRRGGBB with no alpha byte; opacity is passed separately as 0-255 to
     * every patch and line.
     */
    public static final int WHITE = 0xCAD1D5;
    public static final int DIM = 0x88939D;
    public static final int GOLD = 0xE5C854;
    public static final int RED = 0xFF6645;

    /**
     * Four corners in drawing order plus colour and alpha. Triangles are stored as quads whose
     * third and fourth corners coincide, as in the wedge tips and cell fans.
     */
    public record Patch(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3,
            int color, int alpha) {}

    private static final List<Patch> WEDGES = wedges();
    private static final List<HudDesign.Line> SIDE_LINES = buildSideLines();
    /**
     * Position in reference pixels, opacity from 0 to 1, and the station index 0-3.
     */
    public record RailMarker(double x, double y, double opacity, int station) {}
    public record Glow(Patch patch, double opacity) {}

    /**
     * Speed 100 gives 60 and speed 200 gives 90 because of the cap; NaN or infinite speed gives 0.
     */
    public static double movingGlowRate(double speed) { return Double.isFinite(speed) ? Math.min(90, Math.abs(speed) * 0.6) : 0; }
    /**
     * Adding 360 before the second modulo maps negative travel into [0, 360): -10 becomes 350.
     */
    public static double phase(double base, double rate, double progress) { return ((travel(base, rate, progress) % 360) + 360) % 360; }
    /**
     * Rate 60 at progress 0.5 adds 7.2 x 0.5 = 3.6; any rate above about 133 saturates at 16.
     */
    public static double travel(double base, double rate, double progress) { return base + Math.clamp(rate * 0.12, -16, 16) * Math.clamp(progress, 0, 1); }

    public static List<Patch> sidePatches() { return WEDGES; }
    public static List<HudDesign.Line> sideLines() { return SIDE_LINES; }

    /**
     * There are 18 sectors 20 degrees apart, each an 11-degree band between radii 62 and 70 plus a
     * triangle out to a tip at radius 76, which makes 36 patches. For i = 0 the band spans 4-15
     * degrees and the tip is at 9.5.
     */
    private static List<Patch> wedges() {
        ArrayList<Patch> out = new ArrayList<>();
        for (int i = 0; i < 18; i++) {
            double a = i * 20 + 2;
            addRing(out, 62, 70, a + 2, a + 13, WHITE, 220);
            double r0 = Math.toRadians(a + 2), r1 = Math.toRadians(a + 13), tip = Math.toRadians(a + 7.5);
            out.add(new Patch(70 * Math.cos(r0), 70 * Math.sin(r0), 70 * Math.cos(r1), 70 * Math.sin(r1), 76 * Math.cos(tip), 76 * Math.sin(tip), 76 * Math.cos(tip), 76 * Math.sin(tip), WHITE, 220));
        }
        return List.copyOf(out);
    }
    /**
     * Corners run inner-from, inner-to, outer-to, outer-from, so the outline goes round the band
     * without crossing.
     */
    private static void addRing(List<Patch> out, double inner, double outer, double from, double to, int color, int alpha) {
        double r0 = Math.toRadians(from), r1 = Math.toRadians(to);
        out.add(new Patch(inner * Math.cos(r0), inner * Math.sin(r0), inner * Math.cos(r1), inner * Math.sin(r1), outer * Math.cos(r1), outer * Math.sin(r1), outer * Math.cos(r0), outer * Math.sin(r0), color, alpha));
    }

    /**
     * Draws a dim circle of radius 16, a white bar broken between -2 and 2, short ticks at the
     * circle's top and bottom, and eight spokes from 25 to 37 every 45 degrees.
     */
    private static List<HudDesign.Line> buildSideLines() {
        HudDesign d = new HudDesign(); d.group = "sides";
        d.arc(0, 0, 16, 0, 360, DIM, 110, 0.65);
        d.line(-15, 0, -2, 0, WHITE, 175, 1.6); d.line(2, 0, 15, 0, WHITE, 175, 1.6); d.line(0, -16, 0, -14, DIM, 125, 0.8); d.line(0, 14, 0, 16, DIM, 125, 0.8);
        for (int a = 0; a < 360; a += 45) { double r = Math.toRadians(a); d.line(25 * Math.cos(r), 25 * Math.sin(r), 37 * Math.cos(r), 37 * Math.sin(r), DIM, 125, 0.7); }
        return List.copyOf(d.lines);
    }

    /**
     * The filter drops the rings at -12, -16 and -21 and keeps the horizon band, whose lowest
     * ticks reach -1.25.
     */
    public static List<HudDesign.Line> horizon(boolean onlyVisible) { return onlyVisible ? horizon().stream().filter(l -> l.y() > -2).toList() : horizon(); }
    /**
     * Each ring is made of 2-degree segments, with short ticks every 6 degrees and taller ones
     * every 30. Labels are centred on an estimated 0.6 width per character, and 0 prints as 360;
     * "90" is 1.2 wide, starts at 89.4 and gets a small circle at 90.72.
     */
    public static List<HudDesign.Line> headingRings() {
        HudDesign d = new HudDesign(); d.group = "heading";
        for (int r : new int[]{-12,-16,-21}) for (int a = 0; a < 360; a += 2) d.line(a, r, a + 2, r, DIM, 120, 0.75);
        for (int a = 0; a < 360; a += 6) for (int r : new int[]{-12,-16,-21}) d.line(a, r - 0.35, a, r + 0.35, DIM, 135, 0.65);
        for (int a = 0; a < 360; a += 30) for (int r : new int[]{-12,-16,-21}) d.line(a, r - 0.9, a, r + 0.9, DIM, 150, 0.75);
        for (int a = 0; a < 360; a += 90) { String label = Integer.toString(a == 0 ? 360 : a); double width = label.length() * 0.8 * 0.75; d.text(label, a - width / 2, -13.65, 0.75, WHITE, 205); d.arc(a + width / 2 + 0.12, -13.78, 0.09, 0, 360, WHITE, 205, 0.65); }
        return List.copyOf(d.lines);
    }
    /**
     * The double line leaves a gap from 344 round to 16. Ticks every 6 degrees point up from the
     * upper line and down from the lower one, offset by 3. Multiples of 18 get a brighter twin
     * 0.25 to the right, so 18 and 36 get one but 24 does not. Ring ticks fall at 15 + 30k.
     */
    public static List<HudDesign.Line> horizon() {
        HudDesign d = new HudDesign(); d.group = "horizon";
        for (int a = 16; a < 344; a += 2) { d.line(a, 0, a + 2, 0, WHITE, 175, 0.85); d.line(a, -0.75, a + 2, -0.75, WHITE, 165, 0.8); }
        for (int a = 18; a < 343; a += 6) { d.line(a, 0.03, a, 0.5, DIM, 165, 0.75); d.line(a + 3, -0.82, a + 3, -1.25, DIM, 150, 0.7); if (a % 18 == 0) { d.line(a + 0.25, 0.03, a + 0.25, 0.5, WHITE, 180, 0.8); d.line(a + 3.25, -0.82, a + 3.25, -1.25, WHITE, 165, 0.8); } }
        for (int r : new int[]{-12,-16,-21}) for (int a = 0; a < 360; a += 2) d.line(a, r, a + 2, r, DIM, 120, 0.75);
        for (int a = 15; a < 360; a += 30) for (int r : new int[]{-12,-16,-21}) d.line(a, r - 1, a, r + 1, DIM, 135, 0.75);
        return d.lines;
    }

    private static final List<Patch> ROOF = buildRoofBands();
    public static List<Patch> roofBands() { return ROOF; }
    /**
     * Two bands per 2-degree step from 2 to 356 give 356 patches, with a gap from 358 through 2.
     */
    private static List<Patch> buildRoofBands() {
        ArrayList<Patch> out = new ArrayList<>();
        for (int a = 2; a < 358; a += 2) {
            out.add(new Patch(a, 33.5, a + 2, 33.5, a + 2, 35.0, a, 35.0, WHITE, 175));
            out.add(new Patch(a, 32.6, a + 2, 32.6, a + 2, 32.95, a, 32.95, DIM, 140));
        }
        return out;
    }
    /**
     * Adds ticks just above the bands, a white trapezoid near bearing 0 and a gold chevron pointed
     * at (0, 29.2).
     */
    public static List<HudDesign.Line> roof() {
        HudDesign d = new HudDesign(); d.group = "roof";
        for (int a = 0; a < 360; a += 30) d.line(a, 35, a, 36, DIM, 125, 0.8);
        d.line(-1.6, 32.2, -0.8, 30.7, WHITE, 205, 1); d.line(-0.8, 30.7, 0.8, 30.7, WHITE, 205, 1); d.line(0.8, 30.7, 1.6, 32.2, WHITE, 205, 1); d.line(-1.6, 32.2, 1.6, 32.2, DIM, 125, 0.8);
        d.line(-0.8, 30.0, 0, 29.2, GOLD, 220, 1.4); d.line(0, 29.2, 0.8, 30.0, GOLD, 220, 1.4);
        return d.lines;
    }

    // Screen pixel on a 1920x1080 reference view to azimuth / elevation in degrees.
    private static double azimuthDeg(double x) { return Math.toDegrees(Math.atan2(x - 960, 960)); }
    /**
     * A focal distance of 960 puts the screen edges at ±45 degrees of azimuth. Elevation divides
     * by the full horizontal distance, so the same y gives a smaller angle off-centre. Screen y
     * grows downward, hence 540 - y, and (960, 0) maps to about 29.4 degrees.
     */
    private static double elevationDeg(double x, double y) { return Math.toDegrees(Math.atan2(540 - y, Math.hypot(x - 960, 960))); }
    /**
     * Only the two endpoints are converted, and the segment is drawn between the resulting angle
     * pairs.
     */
    private static void pixelLine(HudDesign d, double x0, double y0, double x1, double y1, int color, int alpha, double width) {
        d.line(azimuthDeg(x0), elevationDeg(x0, y0), azimuthDeg(x1), elevationDeg(x1, y1), color, alpha, width);
    }
    /**
     * masks is a bit set: 32 reticle, 8 speed, 16 altitude and 1 heading. Zero returns an empty
     * list and skips even the status text. Heading is rounded and folded into 0-359, so -1.4
     * prints 359 and 359.6 prints 000.
     */
    public static List<HudDesign.Line> front(double speed, double alt, double heading, int masks, boolean wireless, boolean locked) {
        HudDesign d = new HudDesign();
        if (masks == 0) return d.lines;
        d.group = "reticle";
        if ((masks & 32) != 0) {
            pixelLine(d, 858,275,935,275,WHITE,230,0.8); pixelLine(d, 985,275,1062,275,WHITE,230,0.8); pixelLine(d, 960,231,960,250,WHITE,200,0.8); pixelLine(d, 960,301,960,362,WHITE,220,0.8); pixelLine(d, 960,376,960,426,DIM,180,0.65);
            // Each side gets eight rungs 26 pixels apart from y 181, inset more the further they
            // are from the middle pair; rungs 3 and 4 are 28 long instead of 21. For i = 0 on the
            // right, x = 960 + 145 + 6.3 = 1111.3.
            for (int x : new int[]{951,963}) for (int y : new int[]{272,279}) pixelLine(d, x, y, x+6, y, WHITE,240,1); for (int s : new int[]{-1,1}) for (int i=0;i<8;i++) { double y=181+i*26; double x=960+s*(145+Math.abs(i-3.5)*1.8); pixelLine(d, x, y, x+s*(i==3||i==4?28:21), y, WHITE, 210, 1.1); }
        }
        d.group = "speed";
        if ((masks & 8) != 0) { d.text("SPD", -6, -7, 0.5, DIM, 130); d.text(Long.toString(Math.round(speed)), -6, -8.1, 0.75, WHITE, 205); }
        d.group = "altitude";
        if ((masks & 16) != 0) { d.text("ALT", 3, -7, 0.5, DIM, 130); d.text(Long.toString(Math.round(alt)), 3, -8.1, 0.75, WHITE, 205); }
        d.group = "heading"; if ((masks & 1) != 0) { d.text(String.format(Locale.ROOT, "%03d", Math.floorMod((int) Math.round(heading), 360)), -1.1, -7.7, 0.65, GOLD, 195); }
        d.group = "status"; d.text(wireless ? "LINK" : "OFF", -1, -10, 0.45, DIM, 115); if (locked) d.text("LOCK", -1, -11, 0.55, GOLD, 185);
        return d.lines;
    }
    /**
     * drift moves the streaks by up to their 0.65 spacing over 20 time units, then resets. Length
     * grows by |speed| x 0.006, capped at 1.2 from speed 200.
     */
    public static List<HudDesign.Line> flow(double time, double speed) {
        HudDesign d = new HudDesign(); d.group = "flow"; double drift = (time % 20) / 20 * 0.65;
        for (int s : new int[]{-1,1}) for (int i = 0; i < 20; i++) { double x = 10.5+i*0.65+drift, y = 12.1+i*0.045; d.line(s*x,y,s*(x+0.9+Math.min(1.2,Math.abs(speed)*0.006)),y+1.3,WHITE,175,0.7); }
        return d.lines;
    }
    /**
     * Progress 12 gives 432, which wraps to 72.
     */
    public static double glowPhase(double progress, double offset) { return Double.isFinite(progress) ? wrap(progress * 36) : 0; }
    private static double wrap(double value) { return ((value % 360) + 360) % 360; }
    /**
     * Each whole degree is lit by its distance from a travelling head. With |offset| under 0.25,
     * one head circles at progress degrees. Otherwise the angle is folded about 0 with period 180,
     * and the sign of offset sets the direction.
     */
    public static List<Glow> speedGlow(double progress, double offset) {
        if (!Double.isFinite(progress) || !Double.isFinite(offset)) return List.of();
        ArrayList<Glow> out = new ArrayList<>(); double core = 0.88;
        for (int a = 0; a < 360; a++) {
            double angular = Math.min(a, 360 - a), period = Math.abs(offset) < 0.25 ? 360 : 180, travel = Math.abs(offset) < 0.25 ? progress - a : (offset > 0 ? progress - angular : angular + progress);
            // The Gaussian is 3 degrees wide for negative d and 14 for positive d. With offset 0
            // and progress 100, degree 100 gets 0.88, and degrees 103 and 86 both get about 0.53.
            double d = ((travel % period) + period) % period; if (d > period / 2) d -= period; double head=d<0?3:14, l=Math.exp(-0.5*Math.pow(d/head,2))*core; if(l<0.008)continue;
            // Each lit degree gets three nested bands centred on 0, from faint and wide to nearly
            // opaque and narrow.
            for(int i=0;i<3;i++){double z=new double[]{.85,.38,.1}[i];out.add(new Glow(new Patch(a,-z,a+1,-z,a+1,z,a,z,i==2?0xFF8266:0xFF382B,255),l*new double[]{.18,.48,.99}[i]));} }
        return out;
    }
    /**
     * Stations last 1.4 progress units each. Stations 0-2 hold until 55% of their slot and then
     * smoothstep to the next; station 3 fades out from 65%, and station 0 fades in over its first
     * 15%. Progress 0.98 gives u 0.7, y about 212.5 and x about 525.
     */
    public static RailMarker railMarker(double progress, int side) {
        if (!Double.isFinite(progress)) progress = 0; double v=(((progress/1.4)%4)+4)%4; int station=(int)v; double u=v-station, stations[]={150,391,720,975}, y=stations[station], op=1;
        if(station<3){double t=Math.clamp((u-0.55)/0.45,0,1);y+=(stations[station+1]-y)*(t*t*(3-2*t));}else{double t=Math.clamp((u-0.65)/0.35,0,1);op=1-t*t*(3-2*t);}
        if(station==0){double t=Math.clamp(u/0.15,0,1);op*=t*t*(3-2*t);} double w=548-160*Math.pow((y-520)/560,2)+25; if(side>0)w=1920-w; return new RailMarker(w,y,op,station);
    }
    /**
     * Runs on a 1.25-unit cycle, with each cell shifted by k/6. A cell shows only in the first 38%
     * of its cycle, as a sin² pulse peaking at 0.72 when v is 0.19.
     */
    public static List<Glow> cells(double time, double rate) {
        if (!Double.isFinite(time) || !Double.isFinite(rate)) return List.of();
        ArrayList<Glow> out = new ArrayList<>(); double u = time * 0.8; int k=0;
        for (int s:new int[]{-1,1}) for (double[] c:new double[][]{{82,60,12},{82,80,12},{64,70,12}}) {
            // k advances before the skip, so a dark cell does not shift the cells after it.
            double v=(((u-k/6.0)%1)+1)%1, op=v<0.38?Math.pow(Math.sin(Math.PI*v/0.38),2)*0.72:0; k++; if(op<0.001)continue; double[][] pts=new double[6][2];
            for(int i=0;i<6;i++){double a=Math.toRadians(-90+i*60),x=960+s*c[0]+c[2]*0.86*Math.cos(a),y=540+c[1]+c[2]*0.86*Math.sin(a);pts[i]=new double[]{azimuthDeg(x),elevationDeg(x,y)};}
            // Fans the hexagon from corner 0 into four triangles in alternating colours.
            for(int i=1;i<5;i++)out.add(new Glow(new Patch(pts[0][0],pts[0][1],pts[i][0],pts[i][1],pts[i+1][0],pts[i+1][1],pts[i+1][0],pts[i+1][1],i%2==0?0xDCE6E9:0xAEC6D3,255),op));
        }
        return out;
    }
    public static List<HudDesign.Line> velocity() {
        HudDesign d = new HudDesign(); d.group="velocity"; d.line(-0.7,.65,.7,.65,WHITE,220,.9); d.line(-0.7,.65,-0.35,-.45,WHITE,220,.9); d.line(0.7,.65,0.35,-.45,WHITE,220,.9); d.line(-.3,.1,0,-.3,WHITE,240,1); d.line(0,-.3,.3,.1,WHITE,240,1);
        for(int s:new int[]{-1,1}){d.line(s*.9,.4,s*.65,.95,GOLD,230,1.2); d.line(s*1.05,.4,s*.8,.95,GOLD,180,.7);} d.line(-.35,-.65,.35,-.65,GOLD,230,1.2); return d.lines;
    }
    public static List<HudDesign.Line> target(double speed, double range) {
        // s is 1.5 at range 0, about 1.18 at range 5 and near 1 far away; negative range counts as
        // 0.
        HudDesign d = new HudDesign(); double s = 1 + 0.5 * Math.exp(-Math.max(0,range) / 5); d.group = "reticle";
        for(int w:new int[]{-1,1}){d.line(w*.8*s,.65*s,w*.4*s,-.6*s,WHITE,235,1);d.line(w*1.05*s,.3*s,w*.75*s,.85*s,GOLD,235,1.3);} d.line(-.4*s,-.6*s,.4*s,-.6*s,WHITE,235,1); d.line(-.3,0,0,-.4,GOLD,230,1.2); d.line(0,-.4,.3,0,GOLD,230,1.2); return d.lines;
    }
}
