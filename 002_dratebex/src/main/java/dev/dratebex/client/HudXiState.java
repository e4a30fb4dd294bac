/*
 * Derives client-side state for xi HUD packs: door and trapdoor openings become anchors, each with
 * a fade amount. tick runs at most once per game time. It rebuilds the anchor list only when
 * ScreenSurfaceCache hands out a different faces list, and then steps each anchor's fade from
 * whether its block is still present and open. frames reads the same state at render time and
 * blends the last two fade values by the partial tick. Every piece of state is dropped whenever
 * there is no level, no renderer owner, or the current pack is not xi.
 */
package dev.dratebex.client;

import dev.dratebex.CockpitTrapdoor;
import dev.dratebex.DrateBex;
import dev.dratebex.mixin.DoorAnimationAccessor;
import dev.dratebex.region.DoorHudGeometry;
import dev.dratebex.region.Enclosure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * 柯西HUD的客户端衍生状态：把门与舱口解析为屏幕缓存中的平面，并按游戏刻推进淡入淡出幅值。
 */
final class HudXiState {
    /** 可见门或舱口所在的一个平面。 */
    record Anchor(DisplayRenderer.Body body, BlockPos pos, Direction face, double plane, boolean hatch) {
    }

    /**
     * One anchor to draw, with its interpolated fade amount, which is always above 0.001.
     */
    record Frame(Anchor anchor, float alpha) {
    }

    /**
     * Identity of an anchor; the plane is left out, so an anchor whose inferred plane changes
     * across a rebuild keeps its fade.
     */
    private record Key(Object ship, Object moving, BlockPos pos, Direction face) {
    }

    /**
     * Fade values from the last two ticks; frames blends them.
     */
    private static final class Fade {
        float previous;
        float current;
    }

    /**
     * Compared by reference, so only a new list object from the cache triggers a rebuild, even if
     * its contents are equal.
     */
    private static List<ScreenSurfaceCache.Surface> seen;
    private static List<Anchor> anchors = List.of();
    private static final Map<Key, Fade> fades = new HashMap<>();
    /**
     * Sentinel that makes the first tick after clear run, whatever the game time is.
     */
    private static long tick = Long.MIN_VALUE;

    private static Key key(Anchor anchor) {
        return new Key(anchor.body.sub(), anchor.body.moving(), anchor.pos, anchor.face);
    }

    static void clear() {
        seen = null;
        anchors = List.of();
        fades.clear();
        tick = Long.MIN_VALUE;
    }

    static List<Frame> frames(float partial) {
        ArrayList<Frame> frames = new ArrayList<>();
        for (Anchor anchor : anchors) {
            Fade fade = fades.get(key(anchor));
            if (fade == null) continue;
            // Linear blend, for example previous 0.2, current 0.6 and partial 0.5 give 0.4;
            // partial is clamped so extrapolation cannot happen.
            float amount = fade.previous + (fade.current - fade.previous)
                    * Math.clamp(partial, 0.0F, 1.0F);
            if (amount > 0.001F) frames.add(new Frame(anchor, amount));
        }
        return frames;
    }

    /**
     * 在三格曼哈顿距离内，取距离最近的那些屏幕面中出现次数最多的平面；没有邻近屏幕时返回 fallback。
     */
    private static double rimPlane(Map<Key, Double> planes, DisplayRenderer.Body body,
            BlockPos pos, Direction face, double fallback) {
        HashMap<Double, Integer> votes = new HashMap<>();
        int best = Integer.MAX_VALUE;
        // Picks the two axes perpendicular to the face: an X face scans UP and SOUTH, a Z face
        // EAST and UP, and a Y face EAST and SOUTH.
        Direction axisA = face.getAxis() == Direction.Axis.X ? Direction.UP : Direction.EAST;
        Direction axisB = face.getAxis() == Direction.Axis.Z ? Direction.UP : Direction.SOUTH;
        for (int a = -3; a <= 3; a++) {
            for (int b = -3; b <= 3; b++) {
                int distance = Math.abs(a) + Math.abs(b);
                // Distance 0 is the opening's own cell and is skipped; once a face is found at
                // some distance, farther cells are skipped.
                if (distance < 1 || distance > 3 || distance > best) continue;
                BlockPos neighbor = pos.relative(axisA, a).relative(axisB, b);
                Double plane = planes.get(new Key(body.sub(), body.moving(), neighbor, face));
                if (plane == null) continue;
                // A closer hit discards the votes gathered at the larger distance, so only the
                // nearest ring votes.
                if (distance < best) {
                    best = distance;
                    votes.clear();
                }
                votes.merge(plane, 1, Integer::sum);
            }
        }
        double result = fallback;
        int count = 0;
        // Ties between planes go to whichever comes first in HashMap iteration order; with no
        // votes the fallback is returned.
        for (var vote : votes.entrySet()) {
            if (vote.getValue() > count) {
                count = vote.getValue();
                result = vote.getKey();
            }
        }
        return result;
    }

    static void tick() {
        Minecraft client = Minecraft.getInstance();
        // Leaving xi mode or losing the level or owner wipes all fades, so re-entering starts
        // every opening from zero.
        if (client.level == null || DisplayRenderer.owner() == null || !HudPacks.current().xi) {
            clear();
            return;
        }
        long now = client.level.getGameTime();
        // Repeated calls within one game tick do nothing, so fades advance at tick rate however
        // often tick is called.
        if (now == tick) return;
        tick = now;
        List<ScreenSurfaceCache.Surface> faces = ScreenSurfaceCache.faces();
        if (faces != seen) {
            seen = faces;
            LinkedHashMap<Key, Anchor> next = new LinkedHashMap<>();
            HashMap<Key, Double> planes = new HashMap<>();
            for (ScreenSurfaceCache.Surface face : faces) {
                // 只收集普通屏幕面的平面，供开口平面推断使用。
                if (!face.door() && !face.hatch()) {
                    planes.put(new Key(face.body().sub(), face.body().moving(), face.pos(), face.face()),
                            face.plane());
                }
            }
            for (ScreenSurfaceCache.Surface face : faces) {
                if (face.door()) {
                    // 以门的下半格作为锚点位置。
                    BlockState state = face.body().level().getBlockState(face.pos());
                    // The block may have changed since the cache was built, so faces whose block
                    // is no longer a door are skipped.
                    if (!DrateBex.isDoor(state)) continue;
                    BlockPos base = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                            ? face.pos().below() : face.pos();
                    Anchor anchor = new Anchor(face.body(), base, face.face(),
                            rimPlane(planes, face.body(), base, face.face(), face.plane()), false);
                    // Both halves of a door map to the same key, so putIfAbsent keeps one anchor
                    // per door and face, built from the first face seen.
                    next.putIfAbsent(key(anchor), anchor);
                }
            }
            // Trapdoors are found from each body's wall cells, not from the cached faces.
            for (DisplayRenderer.Body body : DisplayRenderer.bodies()) {
                for (Enclosure.Cell wall : body.shape().walls()) {
                    BlockPos pos = new BlockPos(wall.x(), wall.y(), wall.z());
                    BlockState state = body.level().getBlockState(pos);
                    if (!state.is(DrateBex.TRAPDOOR.get())) continue;
                    // Plane and attachment are computed for the closed state, so an anchor keeps
                    // the same position while the trapdoor is open.
                    BlockState closed = state.setValue(CockpitTrapdoor.OPEN, false);
                    boolean usable = false;
                    // 舱口上方或下方任一侧在机体内部即视为开口。
                    for (Direction side : List.of(Direction.DOWN, Direction.UP)) {
                        BlockPos inside = pos.relative(side);
                        if (!body.shape().interior().contains(new Enclosure.Cell(inside.getX(), inside.getY(), inside.getZ()))) {
                            continue;
                        }
                        Anchor anchor = new Anchor(body, pos, side,
                                rimPlane(planes, body, pos, side, CockpitTrapdoor.plane(closed, side)), true);
                        // A trapdoor with interior cells both above and below yields two anchors,
                        // one per side.
                        next.putIfAbsent(key(anchor), anchor);
                        usable = true;
                    }
                    // 否则使用附着面的反方向。
                    if (!usable) {
                        Direction side = CockpitTrapdoor.attached(closed).getOpposite();
                        Anchor anchor = new Anchor(body, pos, side,
                                rimPlane(planes, body, pos, side, CockpitTrapdoor.plane(closed, side)), true);
                        next.putIfAbsent(key(anchor), anchor);
                    }
                }
            }
            // Insertion order puts door anchors before trapdoor anchors, and frames keeps that
            // order.
            anchors = List.copyOf(next.values());
            // Fades of anchors that survive the rebuild are kept, so a running fade continues;
            // those of vanished anchors are dropped.
            fades.keySet().retainAll(next.keySet());
            for (Key key : next.keySet()) fades.computeIfAbsent(key, ignored -> new Fade());
        }
        for (Anchor anchor : anchors) {
            Fade fade = fades.get(key(anchor));
            fade.previous = fade.current;
            BlockState state = anchor.body.level().getBlockState(anchor.pos);
            boolean present = anchor.hatch ? state.is(DrateBex.TRAPDOOR.get()) : DrateBex.isDoor(state);
            // A missing block zeroes both values, so the anchor disappears at once instead of
            // fading out.
            if (!present) {
                fade.current = 0;
                fade.previous = 0;
                continue;
            }
            // 门动画仍在进行时也视为打开。
            boolean open = state.hasProperty(BlockStateProperties.OPEN)
                    && state.getValue(BlockStateProperties.OPEN);
            // A door whose animation value is still above 0.04 counts as open, so the frame stays
            // while the door swings.
            if (anchor.body.level().getBlockEntity(anchor.pos) instanceof DoorAnimationAccessor door
                    && door.omni$animation().getValue(1.0F) > 0.04) {
                open = true;
            }
            // DoorHudGeometry.fade steps the value from its current amount toward the open or
            // closed state; values below 0.001 snap to 0, so frames drops them.
            fade.current = (float) DoorHudGeometry.fade(fade.current, open);
            if (fade.current < 0.001F) fade.current = 0;
        }
    }
}
