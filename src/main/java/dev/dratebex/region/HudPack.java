/*
 * Parses a JSON HUD pack into an immutable set of styles, extra line segments and filled
 * triangles, and applies the styles to built-in HUD lines. parse validates the root settings,
 * turns each "components" entry into a Style and a visibility bit, then expands each "elements"
 * entry into lines (through HudDesign) or triangle fills tagged with a layer. It then checks that
 * all geometry stays within ±85. front later restyles a caller's built-in lines by group and
 * appends the pack's own lines.
 */
package dev.dratebex.region;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HudPack {
    /**
     * Placement transform for one component group: points are scaled about the origin and then
     * offset by (x, y), alpha is multiplied by opacity, and weight is multiplied by this weight.
     */
    public record Style(double x, double y, double scale, double opacity,
                        double weight, Integer color) {
        /**
         * For example, with x=10, scale=2 and opacity=0.5, a point at 3 maps to 16 and an alpha of
         * 160 becomes 80. A null color keeps the line's own color, and the group label is kept
         * unchanged.
         */
        HudDesign.Line apply(HudDesign.Line l) {
            return new HudDesign.Line(
                    x + l.x() * scale, y + l.y() * scale,
                    x + l.u() * scale, y + l.v() * scale,
                    color == null ? l.color() : color,
                    (int) Math.round(l.alpha() * opacity),
                    l.weight() * weight, l.group());
        }
    }

    public record Point(double x, double y) {}

    /** Filled triangle on a layer; the layer defaults to "vehicle". */
    public record Fill(Point a, Point b, Point c, int color, int alpha, String layer) {
        public Fill(Point a, Point b, Point c, int color, int alpha) {
            this(a, b, c, color, alpha, "vehicle");
        }
    }

    public final boolean partialXiBands;
    public final boolean completeXi;
    public final boolean textured;
    public final boolean xi;
    public final boolean tactical;
    public final boolean brass;
    public final boolean builtin;
    /**
     * Six visibility bits for heading, pitch, horizon, speed, altitude and reticle, in that order
     * from 1 to 32. A cleared bit means that component was set to visible:false.
     */
    public final int mask;
    /**
     * Keyed by component name as written in the JSON "components" object, which front matches
     * against HudDesign.Line.group().
     */
    public final Map<String, Style> styles;
    public final List<HudDesign.Line> lines;
    public final List<Fill> fills;

    private HudPack(boolean partial, boolean completeXi, boolean textured,
                    boolean xi, boolean tactical, boolean brass, boolean builtin, int mask,
                    Map<String, Style> styles,
                    List<HudDesign.Line> lines, List<Fill> fills) {
        this.partialXiBands = partial;
        this.completeXi = completeXi;
        this.textured = textured;
        this.xi = xi;
        this.tactical = tactical;
        this.brass = brass;
        this.builtin = builtin;
        this.mask = mask;
        // The copies make the pack immutable, so callers cannot change a parsed pack through these
        // fields.
        this.styles = Map.copyOf(styles);
        this.lines = List.copyOf(lines);
        this.fills = List.copyOf(fills);
    }

    /**
     * Default pack: built-ins on, every mask bit set, and no styles or extra geometry. With it,
     * front returns a plain copy of the input lines.
     */
    public static HudPack fallback() {
        return new HudPack(false, false, false, false, false, false,
                true, 0b111111, Map.of(), List.of(), List.of());
    }

    /**
     * When builtin is false, the original lines are dropped entirely and only the pack's own lines
     * are returned.
     */
    public List<HudDesign.Line> front(List<HudDesign.Line> original) {
        ArrayList<HudDesign.Line> out = new ArrayList<>();
        if (builtin) {
            for (var line : original) {
                var style = styles.get(line.group());
                out.add(style == null ? line : style.apply(line));
            }
        }
        // Pack lines come after the built-in ones and are never styled, because their group is "@"
        // plus a layer name, not a component key.
        out.addAll(lines);
        return out;
    }

    /**
     * Reads an optional number and rejects NaN, infinities and out-of-range values. A default that
     * lies outside [min, max] would also be rejected.
     */
    private static double number(JsonObject o, String key, double fallback, double min, double max) {
        var value = o.has(key) ? o.get(key).getAsDouble() : fallback;
        if (!Double.isFinite(value) || value < min || value > max)
            throw new IllegalArgumentException(key + " 应在 " + min + "～" + max + " 之间");
        return value;
    }

    private static int color(JsonObject o, int fallback) {
        if (!o.has("color")) return fallback;
        var value = o.get("color").getAsString();
        if (!value.matches("#[0-9a-fA-F]{6}"))
            throw new IllegalArgumentException("color 必须为 #RRGGBB");
        // The value has six hex digits, so it parses to a 24-bit RGB int with no alpha channel.
        return Integer.parseInt(value.substring(1), 16);
    }

    /**
     * The (int) cast truncates, so an alpha of 99.9 becomes 99.
     */
    private static int alpha(JsonObject o) {
        return (int) number(o, "alpha", 160, 0, 255);
    }

    /**
     * A vertex must be exactly a two-element [x, y] array, with each coordinate finite and within
     * ±85.
     */
    private static Point point(JsonElement e) {
        var a = e.getAsJsonArray();
        if (a.size() != 2) throw new IllegalArgumentException("顶点须为 [x,y]");
        var x = a.get(0).getAsDouble();
        var y = a.get(1).getAsDouble();
        if (!Double.isFinite(x) || !Double.isFinite(y) ||
                Math.abs(x) > 85 || Math.abs(y) > 85)
            throw new IllegalArgumentException("顶点坐标超出 ±85°");
        return new Point(x, y);
    }

    /**
     * Twice the signed area of triangle abc. It is positive when c lies to the left of a→b,
     * negative to the right, and zero when the three points are collinear.
     */
    private static double cross(Point a, Point b, Point c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    /**
     * Any runtime failure, including Gson type errors and a missing formatVersion, is rethrown as
     * IllegalArgumentException with a format-error prefix.
     */
    public static HudPack parse(String json) {
        try {
            var root = JsonParser.parseString(json).getAsJsonObject();
            if (root.get("formatVersion").getAsInt() != 1)
                throw new IllegalArgumentException("不支持的 formatVersion");
            // Built-in HUD lines stay on unless "builtin" is explicitly false.
            var builtin = !root.has("builtin") || root.get("builtin").getAsBoolean();
            var mask = 0b111111;
            var styles = new HashMap<String, Style>();
            if (root.has("components")) {
                for (var e : root.getAsJsonObject("components").entrySet()) {
                    int bit = switch (e.getKey()) {
                        case "heading" -> 1;
                        case "pitch" -> 2;
                        case "horizon" -> 4;
                        case "speed" -> 8;
                        case "altitude" -> 16;
                        case "reticle" -> 32;
                        case "decoration", "status", "flow", "velocity", "roof", "sides", "hatch", "pitchTape" -> 0;
                        default -> throw new IllegalArgumentException("未知组件 " + e.getKey());
                    };
                    var c = e.getValue().getAsJsonObject();
                    // A hidden component clears its mask bit and gets a zero-opacity style, so its
                    // lines are drawn with alpha 0. Names mapped to 0 leave the mask unchanged and
                    // are hidden only through that style.
                    if (c.has("visible") && !c.get("visible").getAsBoolean()) {
                        mask &= ~bit;
                        styles.put(e.getKey(), new Style(0, 0, 1, 0, 1, null));
                    } else {
                        // Missing keys fall back to the identity transform (offset 0, scale 1,
                        // opacity 1, weight 1). A color override applies only when "color" is
                        // present.
                        styles.put(e.getKey(), new Style(
                                number(c, "x", 0, -45, 45), number(c, "y", 0, -45, 45),
                                number(c, "scale", 1, .25, 2), number(c, "opacity", 1, 0, 1),
                                number(c, "weight", 1, .25, 4),
                                c.has("color") ? color(c, 0) : null));
                    }
                }
            }
            var design = new HudDesign();
            var fills = new ArrayList<Fill>();
            var elements = root.has("elements") ? root.getAsJsonArray("elements")
                    : new JsonArray();
            // The element count limit is checked before expansion, and the line and fill totals
            // are checked after each element.
            if (elements.size() > 512)
                throw new IllegalArgumentException("elements 最多 512 项");
            int elementIndex = 0;
            for (var e : elements) {
                // The index is incremented before the try block, so error messages number elements
                // from 1.
                elementIndex++;
                try {
                // Both marks record where this element's output starts, so only the entries it
                // adds are relabeled with its layer below.
                int lineStart = design.lines.size();
                int fillStart = fills.size();
                var o = e.getAsJsonObject();
                var layer = o.has("layer") ? o.get("layer").getAsString() : "vehicle";
                if (!Set.of("vehicle", "world", "motion").contains(layer))
                    throw new IllegalArgumentException("layer 须为 vehicle、world 或 motion");
                var type = o.get("type").getAsString();
                var x = number(o, "x", 0, -85, 85);
                var y = number(o, "y", 0, -85, 85);
                // When no color is given, elements default to 0x20dfbd.
                var c = color(o, 0x20dfbd);
                var alpha = alpha(o);
                var weight = number(o, "weight", 1, .1, 8);
                switch (type) {
                    case "line" -> design.line(x, y, number(o, "u", x, -85, 85),
                            number(o, "v", y, -85, 85), c, alpha, weight);
                    case "rect" -> {
                        var width = number(o, "width", 1, .1, 45);
                        var height = number(o, "height", 1, .1, 45);
                        // (x, y) is the top-left corner of the rectangle. Each side is split into
                        // cells no wider than 2, for example width 5 gives 3 columns of 5/3 each.
                        // This keeps large rectangles as a grid of small triangles.
                        var nx = (int) Math.ceil(width / 2);
                        var ny = (int) Math.ceil(height / 2);
                        for (int ix = 0; ix < nx; ix++) for (int iy = 0; iy < ny; iy++) {
                            var u1 = x + width * ix / nx;
                            var v1 = x + width * (ix + 1) / nx;
                            var u2 = y + height * iy / ny;
                            var v2 = y + height * (iy + 1) / ny;
                            // Each cell is split along its diagonal into two triangles that share
                            // the (u1,u2)–(v1,v2) edge.
                            fills.add(new Fill(new Point(u1, u2), new Point(v1, u2),
                                    new Point(v1, v2), c, alpha));
                            fills.add(new Fill(new Point(u1, u2), new Point(v1, v2),
                                    new Point(u1, v2), c, alpha));
                        }
                    }
                    case "polygon" -> {
                        var array = o.getAsJsonArray("points");
                        if (array.size() < 3 || array.size() > 16)
                            throw new IllegalArgumentException("凸多边形须有3～16个顶点");
                        var pts = array.asList().stream().map(HudPack::point).toList();
                        // reject outlines where two non-adjacent edges touch or cross
                        for (int i = 0; i < pts.size(); i++) for (int j = i + 1; j < pts.size(); j++) {
                            // Skips neighbouring edge pairs, including the pair formed by the last
                            // edge and the first edge through wraparound, since these always share
                            // a vertex.
                            if (j == i + 1 || i == 0 && j == pts.size() - 1) continue;
                            var p1 = pts.get(i);
                            var p2 = pts.get((i + 1) % pts.size());
                            var p3 = pts.get(j);
                            var p4 = pts.get((j + 1) % pts.size());
                            // When both products are ≤ 0, each edge has endpoints on opposite
                            // sides of, or on, the other edge's line. The two segments then touch
                            // or cross.
                            if (cross(p1, p2, p3) * cross(p1, p2, p4) <= 0
                                    && cross(p3, p4, p1) * cross(p3, p4, p2) <= 0)
                                throw new IllegalArgumentException("多边形边界相交");
                        }
                        // Records the turn direction at each vertex. Any turn against the first
                        // nonzero direction means the polygon is not convex.
                        double sign = 0;
                        for (int i = 0; i < pts.size(); i++) {
                            var o1 = pts.get(i);
                            var o2 = pts.get((i + 1) % pts.size());
                            var o3 = pts.get((i + 2) % pts.size());
                            var value = (o2.x - o1.x) * (o3.y - o2.y) - (o2.y - o1.y) * (o3.x - o2.x);
                            // Collinear vertices (turn value near zero) are allowed and do not set
                            // or change the direction.
                            if (Math.abs(value) < 1e-9) continue;
                            if (sign != 0 && sign * value < 0)
                                throw new IllegalArgumentException("仅支持凸多边形，顶点按轮廓顺序排列");
                            sign = value;
                        }
                        if (sign == 0) throw new IllegalArgumentException("多边形面积为零");
                        // A convex outline can be fanned from vertex 0, so n vertices give n−2
                        // triangles.
                        for (int i = 1; i < pts.size() - 1; i++)
                            fills.add(new Fill(pts.get(0), pts.get(i), pts.get(i + 1), c, alpha));
                    }
                    case "arc" -> {
                        var radius = number(o, "radius", 1, .1, 45);
                        var a0 = number(o, "start", 0, -360, 360);
                        var a1 = number(o, "end", 360, -360, 720);
                        // Angles are in degrees. end must not be less than start, and the sweep is
                        // at most one full turn, for example start=300 with end=660.
                        if (a1 < a0 || a1 - a0 > 360)
                            throw new IllegalArgumentException("弧范围应为 0～360°");
                        design.arc(x, y, radius,
                                a0, a1, c, alpha, weight);
                    }
                    case "text" -> {
                        var text = o.get("text").getAsString();
                        // Text is limited to 64 characters from the set uppercase A–Z, digits,
                        // space, '.', '/' and '-'.
                        if (text.length() > 64 || !text.matches("[0-9A-Z ./\\-]*"))
                            throw new IllegalArgumentException("text 仅支持大写英文、数字、空格及 -./，最多64字符");
                        design.text(text, x, y, number(o, "size", 1, .2, 6), c, alpha);
                    }
                    default -> throw new IllegalArgumentException("未知 type " + type);
                }
                // Retags whatever lines the element call appended with "@" + layer, keeping every
                // other field.
                for (int i = lineStart; i < design.lines.size(); i++) {
                    var line = design.lines.get(i);
                    design.lines.set(i, new HudDesign.Line(line.x(), line.y(),
                            line.u(), line.v(), line.color(), line.alpha(),
                            line.weight(), "@" + layer));
                }
                // Fills were created with the default "vehicle" layer, so they are rebuilt here
                // with the element's actual layer.
                for (int i = fillStart; i < fills.size(); i++) {
                    var fill = fills.get(i);
                    fills.set(i, new Fill(fill.a, fill.b, fill.c,
                            fill.color, fill.alpha, layer));
                }
                // The limit counts cumulative totals across all elements so far, not this element
                // alone.
                if (design.lines.size() > 12000 || fills.size() > 12000)
                    throw new IllegalArgumentException("图形过于复杂");
                } catch (RuntimeException ex) {
                    // Adds the 1-based element number. The outer catch then adds the format-error
                    // prefix on top.
                    throw new IllegalArgumentException(
                            "elements 第 " + elementIndex + " 项：" + ex.getMessage(), ex);
                }
            }
            // Arcs, text and rectangles can reach past ±85 even when their anchor is inside, so
            // the final geometry is checked here.
            for (var line : design.lines)
                if (Math.abs(line.x()) > 85 || Math.abs(line.y()) > 85 ||
                        Math.abs(line.u()) > 85 || Math.abs(line.v()) > 85)
                    throw new IllegalArgumentException("图形超出 ±85°");
            for (var fill : fills)
                for (var point : List.of(fill.a, fill.b, fill.c))
                    if (Math.abs(point.x) > 85 || Math.abs(point.y) > 85)
                        throw new IllegalArgumentException("色块超出 ±85°");
            // xiLayout is read as a number from 1 to 2, and only exactly 2 sets completeXi. A
            // single "design" string sets at most one of the xi, tactical and brass flags.
            return new HudPack(root.has("partialBands") && root.get("partialBands").getAsBoolean(),
                    root.has("xiLayout") && number(root, "xiLayout", 1, 1, 2) == 2,
                    root.has("textureArtwork") && root.get("textureArtwork").getAsBoolean(),
                    root.has("design") && root.get("design").getAsString().equals("xi"),
                    root.has("design") && root.get("design").getAsString().equals("tactical"),
                    root.has("design") && root.get("design").getAsString().equals("brass"),
                    builtin, mask, styles, design.lines, fills);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("HUD 格式错误：" + e.getMessage(), e);
        }
    }
}
