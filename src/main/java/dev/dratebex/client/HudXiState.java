/*
 * Builds a list of door and trapdoor anchors on displayed bodies once per game tick, and keeps a
 * fade value for each anchor that frames() blends for rendering. tick() rebuilds the anchors only
 * when the surface cache returns a new list object. Each anchor sits on the plane its nearest
 * ordinary neighbouring faces agree on. tick() then steps every fade toward open or closed.
 * clear() empties the shared anchor list and fade map and resets the tick marker, so the next
 * tick() starts from scratch.
 */
package dev.dratebex.client;

import dev.dratebex.CockpitTrapdoor;
import dev.dratebex.DrateBex;
import dev.dratebex.mixin.DoorAnimationAccessor;
import dev.dratebex.region.DoorHudGeometry;
import dev.dratebex.region.Enclosure;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Per-tick fade state for door and hatch anchors. Frame alpha is interpolated from fixed tick steps. */
final class HudXiState {
    /**
     * Compared by reference, so a rebuild happens only when the cache hands back a different list
     * object.
     */
    private static List<ScreenSurfaceCache.Surface> seen;
    private static List<Anchor> anchors = List.of();
    /**
     * Keyed by body, moving part, block and face, so a fade survives a rebuild as long as the same
     * anchor is found again.
     */
    private static final Map<Key, Fade> fades = new HashMap<>();

    record Anchor(DisplayRenderer.Body body, BlockPos pos, Direction face, double plane, boolean hatch) {}

    record Frame(Anchor anchor, float alpha) {}

    private record Key(Object ship, Object moving, BlockPos pos, Direction face) {}

    private static final class Fade {
        float previous;
        float current;
    }

    private static Key key(Anchor anchor) {
        return new Key(anchor.body.sub(), anchor.body.moving(), anchor.pos, anchor.face);
    }

    static void clear() {
        seen = null;
        anchors = List.of();
        fades.clear();
        // Long.MIN_VALUE matches no game time, so the next tick() runs in full instead of
        // returning early.
        tick = Long.MIN_VALUE;
    }

    static List<Frame> frames(float partial) {
        java.util.ArrayList<Frame> out = new java.util.ArrayList<>();
        for (Anchor anchor : anchors) {
            Fade fade = fades.get(key(anchor));
            if (fade == null) continue;
            // Linear blend between the two tick values; for example, previous 0.2, current 0.6 and
            // partial 0.5 give 0.4.
            float alpha = fade.previous + (fade.current - fade.previous) * Math.clamp(partial, 0f, 1f);
            // Fully faded anchors are dropped, matching the 0.001 cutoff at which tick() snaps a
            // fade to zero.
            if (alpha > 0.001f) out.add(new Frame(anchor, alpha));
        }
        return out;
    }

    /** Picks the plane most common among the nearest neighbouring faces, or the fallback if there are none. */
    private static double rimPlane(Map<Key, Double> primary, DisplayRenderer.Body body, BlockPos pos, Direction face, double fallback) {
        Map<Double, Integer> votes = new HashMap<>();
        int best = Integer.MAX_VALUE;
        // The two axes span the face's plane: an X face scans UP and SOUTH, a Z face scans EAST
        // and UP, and a Y face scans EAST and SOUTH.
        Direction uAxis = face.getAxis() == Direction.Axis.X ? Direction.UP : Direction.EAST;
        Direction vAxis = face.getAxis() == Direction.Axis.Z ? Direction.UP : Direction.SOUTH;
        for (int u = -3; u <= 3; u++) {
            for (int v = -3; v <= 3; v++) {
                int dist = Math.abs(u) + Math.abs(v);
                // Only cells at Manhattan distance 1 to 3 are read, and none farther than the
                // closest hit so far.
                if (dist < 1 || dist > 3 || dist > best) continue;
                BlockPos other = pos.relative(uAxis, u).relative(vAxis, v);
                Double plane = primary.get(new Key(body.sub(), body.moving(), other, face));
                if (plane == null) continue;
                // A closer hit throws away earlier votes, so only the nearest ring votes. For
                // example, two neighbours at distance 1 with plane 0.5 and one with 0.8 give 0.5,
                // whatever lies farther out.
                if (dist < best) {
                    best = dist;
                    votes.clear();
                }
                votes.merge(plane, 1, Integer::sum);
            }
        }
        double chosen = fallback;
        int count = 0;
        // Only a strictly larger count replaces the choice, so on a tie the entry reached first in
        // the map's iteration wins.
        for (var vote : votes.entrySet()) if (vote.getValue() > count) {
            count = vote.getValue();
            chosen = vote.getKey();
        }
        return chosen;
    }

    private static long tick = Long.MIN_VALUE;

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (HelmetView.active() || mc.level == null || DisplayRenderer.owner() == null || !HudPacks.current().xi) {
            clear();
            return;
        }
        long available = mc.level.getGameTime();
        if (available == tick) return;
        tick = available;
        List<ScreenSurfaceCache.Surface> faces = ScreenSurfaceCache.faces();
        if (faces != seen) {
            seen = faces;
            LinkedHashMap<Key, Anchor> out = new LinkedHashMap<>();
            Map<Key, Double> planes = new HashMap<>();
            // Only ordinary faces, not door or hatch faces, supply the planes that rimPlane votes
            // on.
            for (var face : faces) if (!face.door() && !face.hatch()) planes.put(new Key(face.body().sub(), face.body().moving(), face.pos(), face.face()), face.plane());
            for (var face : faces) {
                if (!face.door()) continue;
                BlockState state = face.body().level().getBlockState(face.pos());
                if (!DrateBex.isDoor(state)) continue;
                // Both halves of a door resolve to its lower block, so they share one key and
                // putIfAbsent keeps the first.
                BlockPos anchor = state.getValue(net.minecraft.world.level.block.DoorBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? face.pos().below() : face.pos();
                Anchor value = new Anchor(face.body(), anchor, face.face(), rimPlane(planes, face.body(), anchor, face.face(), face.plane()), false);
                out.putIfAbsent(key(value), value);
            }
            for (DisplayRenderer.Body body : DisplayRenderer.bodies())
                for (Enclosure.Cell cell : body.shape().walls()) {
                    BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
                    BlockState state = body.level().getBlockState(pos);
                    if (!state.is(DrateBex.TRAPDOOR.get())) continue;
                    // The plane is taken from the closed state, so an open hatch gets the same
                    // anchor plane as a shut one.
                    state = state.setValue(CockpitTrapdoor.OPEN, false);
                    boolean interior = false;
                    // A hatch gets an anchor on each vertical side that faces the interior. Only
                    // when neither does is the side opposite its attachment used.
                    for (Direction direction : java.util.List.of(Direction.DOWN, Direction.UP)) {
                        BlockPos inside = pos.relative(direction);
                        if (!body.shape().interior().contains(new Enclosure.Cell(inside.getX(), inside.getY(), inside.getZ()))) continue;
                        Anchor value = new Anchor(body, pos, direction, rimPlane(planes, body, pos, direction, CockpitTrapdoor.plane(state, direction)), true);
                        out.putIfAbsent(key(value), value);
                        interior = true;
                    }
                    if (!interior) {
                        Direction direction = CockpitTrapdoor.attached(state).getOpposite();
                        Anchor value = new Anchor(body, pos, direction, rimPlane(planes, body, pos, direction, CockpitTrapdoor.plane(state, direction)), true);
                        out.putIfAbsent(key(value), value);
                    }
                }
            anchors = List.copyOf(out.values());
            // Fades of anchors that are gone are dropped. Fades of anchors still present keep
            // their values, so a fade in progress carries on.
            fades.keySet().retainAll(out.keySet());
            for (Key key : out.keySet()) fades.computeIfAbsent(key, ignored -> new Fade());
        }

        for (Anchor anchor : anchors) {
            Fade fade = fades.get(key(anchor));
            fade.previous = fade.current;
            BlockState state = anchor.body.level().getBlockState(anchor.pos);
            // If the block is no longer a door or trapdoor, both values are zeroed and the anchor
            // vanishes at once instead of fading.
            if (anchor.hatch ? !state.is(DrateBex.TRAPDOOR.get()) : !DrateBex.isDoor(state)) { fade.current = fade.previous = 0f; continue; }
            boolean open = state.hasProperty(BlockStateProperties.OPEN) && state.getValue(BlockStateProperties.OPEN);
            // A door animation still above 0.04 counts as open, keeping the anchor shown while the
            // door is mid-swing.
            if (anchor.body.level().getBlockEntity(anchor.pos) instanceof DoorAnimationAccessor access && access.omni$animation().getValue(1f) > 0.04) open = true;
            fade.current = (float) DoorHudGeometry.fade(fade.current, open);
            if (fade.current < 0.001f) fade.current = 0f;
        }
    }
}
