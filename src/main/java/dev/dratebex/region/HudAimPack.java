/*
 * parse checks a JSON document and builds an immutable set of stroked markers, filled triangles,
 * radar category colors and line and offscreen settings. Only formatVersion 1 is accepted. Marker
 * and fill names must come from fixed sets, and totals are capped across groups. Each numeric
 * field is bounded, and optional ones take defaults. Any rule broken raises
 * IllegalArgumentException before an object is built, so a returned pack has passed every check.
 */
package dev.dratebex.region;

/** Validated JSON-authored vector geometry for the HUD aiming radar. */
public final class HudAimPack {
    /** Color marker meaning the HUD's primary color. */
    public static final int PRIMARY = 0x01000000;

    /**
     * parse keeps x, y, u and v within [-4, 4], opacity within [0, 1] and width within [0.005,
     * 0.5], with a default of 0.07.
     */
    public record Stroke(double x, double y, double u, double v, int color, double opacity, double width) {}
    public record Point(double x, double y) {}
    /**
     * Fills built by parse always hold exactly three points, each within [-4, 4].
     */
    public record Fill(java.util.List<Point> points, int color, double opacity, boolean flow) {}

    /**
     * Keys are limited to the thirteen accepted marker names; each list is unmodifiable.
     */
    public final java.util.Map<String, java.util.List<Stroke>> markers;
    public final java.util.Map<String, java.util.List<Fill>> fills;
    public final java.util.Map<String, Integer> categoryColors;
    public final double lineOpacity, lineWidth, coreOpacity, gazeAngle;
    public final double markerScale, arrowHeadingRadius, arrowPitchRadius, arrowSize, arrowScale, arrowLockedScale;
    public final int coreColor;

    /**
     * Only parse calls this constructor; the maps are copied into unmodifiable maps.
     */
    private HudAimPack(java.util.Map<String, java.util.List<Stroke>> markers, double lineOpacity,
                       double lineWidth, double coreOpacity, int coreColor, double gazeAngle,
                       java.util.Map<String, Integer> categoryColors,
                       double arrowHeadingRadius, double arrowPitchRadius, double arrowSize,
                       double arrowLockedScale,
                       java.util.Map<String, java.util.List<Fill>> fills, double markerScale, double arrowScale) {
        this.arrowScale = arrowScale;
        this.markerScale = markerScale;
        this.fills = java.util.Map.copyOf(fills);
        this.arrowHeadingRadius = arrowHeadingRadius; this.arrowPitchRadius = arrowPitchRadius;
        this.arrowSize = arrowSize; this.arrowLockedScale = arrowLockedScale;
        this.categoryColors = java.util.Map.copyOf(categoryColors);
        this.markers = java.util.Map.copyOf(markers);
        this.lineOpacity = lineOpacity; this.lineWidth = lineWidth; this.coreOpacity = coreOpacity; this.coreColor = coreColor; this.gazeAngle = gazeAngle;
    }
    /**
     * An unknown or absent marker name gives an empty list, so callers draw nothing instead of
     * handling null.
     */
    public java.util.List<Stroke> marker(String name) { return markers.getOrDefault(name, java.util.List.of()); }

    // Reads an optional number and rejects values outside [min, max].
    private static double number(com.google.gson.JsonObject o, String name,
                                 double fallback, double min, double max) {
        // The fallback passes through the same bounds check as a supplied value.
        double value = o.has(name) ? o.get(name).getAsDouble() : fallback;
        // NaN fails isFinite, and an out-of-range value such as a width of 0.6 against a 0.5
        // maximum is rejected.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(name + " out of bounds");
        }
        return value;
    }
    /**
     * "primary" maps to PRIMARY. "#1A2B3C" parses to 0x1A2B3C. Any other text, including #RGB
     * shorthand, is rejected. PRIMARY sets bit 24, so it cannot equal any parsed RGB value.
     */
    private static int color(String name) {
        if (name.equals("primary")) return PRIMARY;
        if (!name.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("color must be primary or #RRGGBB");
        return Integer.parseInt(name.substring(1), 16);
    }

    public static HudAimPack parse(String json) {
        var root = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        // Documents for any version other than 1 are rejected before other content is read.
        if (root.get("formatVersion").getAsInt() != 1) throw new IllegalArgumentException("aiming format version");
        var markers = new java.util.HashMap<String, java.util.List<Stroke>>();
        // Shared by all marker groups, so 1024 caps the total number of strokes, not the number
        // per marker.
        int count = 0;
        for (var marker : root.getAsJsonObject("markers").entrySet()) {
            if (!java.util.Set.of("direct", "ballistic", "simple", "gaze", "detected",
                    "vehicle", "vehicleDistant", "vehicleUnknown", "locked", "lockedOuter", "lockedInner",
                    "offscreenDetected", "offscreenLocked").contains(marker.getKey()))
                throw new IllegalArgumentException("unknown aiming marker");
            var strokes = new java.util.ArrayList<Stroke>();
            for (var value : marker.getValue().getAsJsonArray()) {
                // The increment comes before the test, so the 1025th stroke throws.
                if (++count > 1024) throw new IllegalArgumentException("aiming artwork too complex");
                var s = value.getAsJsonObject();
                strokes.add(new Stroke(number(s, "x", 0, -4, 4), number(s, "y", 0, -4, 4),
                        number(s, "u", 0, -4, 4), number(s, "v", 0, -4, 4),
                        color(s.has("color") ? s.get("color").getAsString() : "primary"),
                        number(s, "opacity", 1, 0, 1), number(s, "width", 0.07, 0.005, 0.5)));
            }
            markers.put(marker.getKey(), java.util.List.copyOf(strokes));
        }
        var fills = new java.util.HashMap<String, java.util.List<Fill>>();
        // Counts across both fill groups, so 256 is a total.
        int triangles = 0;
        // The fills section is optional; when absent, the pack has no filled shapes.
        if (root.has("fills")) for (var group : root.getAsJsonObject("fills").entrySet()) {
            if (!java.util.Set.of("offscreenDetected", "offscreenLocked").contains(group.getKey()))
                throw new IllegalArgumentException("unknown filled marker");
            var list = new java.util.ArrayList<Fill>();
            for (var value : group.getValue().getAsJsonArray()) {
                if (++triangles > 256) throw new IllegalArgumentException("too many filled shapes");
                var fill = value.getAsJsonObject();
                var points = new java.util.ArrayList<Point>();
                for (var coordinate : fill.getAsJsonArray("points")) {
                    var xy = coordinate.getAsJsonArray();
                    // Each point must be exactly a two-number [x, y] array.
                    if (xy.size() != 2) throw new IllegalArgumentException("fill point requires xy");
                    double x = xy.get(0).getAsDouble(), y = xy.get(1).getAsDouble();
                    if (!Double.isFinite(x) || !Double.isFinite(y) || Math.abs(x) > 4 || Math.abs(y) > 4)
                        throw new IllegalArgumentException("fill coordinates out of bounds");
                    points.add(new Point(x, y));
                }
                // Exactly three points are needed, so any polygon must be split into triangles.
                if (points.size() != 3) throw new IllegalArgumentException("fill must be triangulated");
                // Unlike strokes, a fill has no default color, and flow is false unless given as
                // true.
                list.add(new Fill(java.util.List.copyOf(points), color(fill.get("color").getAsString()),
                        number(fill, "opacity", 1, 0, 1),
                        fill.has("flow") && fill.get("flow").getAsBoolean()));
            }
            fills.put(group.getKey(), java.util.List.copyOf(list));
        }
        var categories = new java.util.HashMap<String, Integer>();
        if (root.has("categoryColors")) {
            var spec = root.getAsJsonObject("categoryColors");
            // Checked before any entry is read, so an oversized table is rejected at once.
            if (spec.size() > 64) throw new IllegalArgumentException("too many radar category colors");
            for (var entry : spec.entrySet()) {
                // Keys are 1–40 characters of upper-case letters and underscores.
                if (!entry.getKey().matches("[A-Z_]{1,40}"))
                    throw new IllegalArgumentException("invalid radar category");
                int rgb = color(entry.getValue().getAsString());
                // Radar categories need a concrete RGB color; "primary" is refused.
                if (rgb == PRIMARY) throw new IllegalArgumentException("radar category requires an RGB color");
                categories.put(entry.getKey(), rgb);
            }
        }
        // A missing section becomes an empty object, so every number read from it falls back to
        // its default.
        var offscreen = root.has("offscreen") ? root.getAsJsonObject("offscreen")
                : new com.google.gson.JsonObject();
        var line = root.has("line") ? root.getAsJsonObject("line") : new com.google.gson.JsonObject();
        // gazeAngle and markerScale are read from the root, not a section. The offscreen "scale"
        // key becomes arrowScale and "lockedScale" becomes arrowLockedScale. The core color
        // defaults to #DDE5E7.
        return new HudAimPack(markers, number(line, "opacity", 0.65, 0, 1),
                number(line, "width", 0.65, 0.05, 2), number(line, "coreOpacity", 0.28, 0, 1),
                color(line.has("coreColor") ? line.get("coreColor").getAsString() : "#DDE5E7"),
                number(root, "gazeAngle", 0.65, 0.1, 3), categories,
                number(offscreen, "headingRadius", 14.0, 5, 85),
                number(offscreen, "pitchRadius", 10.5, 5, 80),
                number(offscreen, "arrowSize", 1.05, 0.2, 5),
                number(offscreen, "lockedScale", 1.85, 1, 4), fills,
                number(root, "markerScale", 1.0, 0.1, 20), number(offscreen, "scale", 1.0, 0.1, 20));
    }
}
