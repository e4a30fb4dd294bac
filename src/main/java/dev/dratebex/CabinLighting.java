package dev.dratebex;

import dev.dratebex.client.ServerRenderState;
import dev.dratebex.region.CabinLightFade;
import dev.dratebex.region.DirectionalLight;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Cabin lighting: display panels, screens and cockpit doors act as light sources whose brightness
 * follows the cabin-light setting.
 *
 * <p>Instead of switching straight to the target brightness, each panel eases toward it over a short
 * fade ({@link CabinLightFade}) so a lamp ramps in and back out rather than snapping.
 */
@EventBusSubscriber(modid = "omni_display")
public final class CabinLighting {

    /** Panel power per position, per level. */
    private static final Map<Level, Map<BlockPos, Boolean>> power = new ConcurrentHashMap<>();
    /** Per-panel fade, per level. */
    private static final Map<Level, Map<BlockPos, CabinLightFade>> fades = new ConcurrentHashMap<>();
    /** Panels mid-fade, per level: ticked until they settle so the light eases rather than snaps. */
    private static final Map<Level, Set<BlockPos>> pending = new ConcurrentHashMap<>();
    /** Last seeded brightness per panel; a change forces the engine to re-read it. */
    private static final Map<Level, Map<BlockPos, Integer>> queued = new ConcurrentHashMap<>();

    /** The cabin-light brightness as a 0-100 percentage, from the client filter state or the config. */
    private static int percent(Level level) {
        // On the client the level follows the server-sent filter state; on the server it falls
        // back to 0 until the config spec is loaded.
        if (level.isClientSide) return ServerRenderState.filter.getInt("cabinLight");
        return RenderConfig.SPEC.isLoaded() ? RenderConfig.CABIN_LIGHT.get() : 0;
    }

    /** A 0-15 block-light level at {@code percent} (0-100%), optionally faded by {@code factor}. */
    private static int scaled(int percent, double factor) {
        // Worked example: 60% at factor 1.0 gives round(9.0) = 9, and at factor 0.5 gives
        // round(4.5) = 5; the clamp keeps percentages above 100 at 15.
        return Math.clamp((int) Math.round(percent * 15 / 100.0 * factor), 0, 15);
    }

    /**
     * Records a panel's on/off state and starts a fade toward it, then re-seeds the light so the lamp
     * switches. Its brightness is queued for the engine to re-read.
     */
    public static void power(Level level, BlockPos pos, boolean on) {
        if (level == null) return;
        // Keys are stored immutable so a caller's mutable position cannot later shift an entry in
        // the per-level maps.
        BlockPos key = pos.immutable();
        Boolean last = power.computeIfAbsent(level, l -> new ConcurrentHashMap<>()).put(key, on);
        // Restating the same power returns before any fade or light work, so repeated calls cost
        // one map put.
        if (last != null && last == on) return;          // power restated, not changed

        Map<BlockPos, CabinLightFade> levelFades = fades.computeIfAbsent(level, l -> new ConcurrentHashMap<>());
        long now = level.getGameTime();
        CabinLightFade fade = levelFades.get(key);
        if (fade == null) {
            // A new fade starts from the previous power when known, so the first switch ramps from
            // the old state; with no history it starts already at the target.
            fade = new CabinLightFade(last == null ? on : last, now);
            levelFades.put(key, fade);
        }
        fade.target(on, now);
        queued.computeIfAbsent(level, l -> new ConcurrentHashMap<>())
                .put(key, scaled(percent(level), fade.factor(now)));
        // Only unfinished fades are ticked; a fade that is already settled needs no further light
        // updates.
        if (!fade.finished(now)) pending.computeIfAbsent(level, l -> ConcurrentHashMap.newKeySet()).add(key);
        refresh(level, key);
        // The light engine is only asked to re-check loaded chunks.
        if (level.hasChunkAt(key)) level.getChunkSource().getLightEngine().checkBlock(key);
    }

    /** Eases lamps toward their targets a notch a tick, so they ramp rather than snap. */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        Level level = event.getLevel();
        Set<BlockPos> fading = pending.get(level);
        // Most ticks have nothing fading and return here before reading the time or the
        // brightness.
        if (fading == null || fading.isEmpty()) return;
        Map<BlockPos, CabinLightFade> levelFades = fades.get(level);
        Map<BlockPos, Integer> queuedLevels = queued.get(level);
        long now = level.getGameTime();
        int percent = percent(level);
        for (BlockPos pos : fading) {
            CabinLightFade fade = levelFades == null ? null : levelFades.get(pos);
            // Positions without a fade or in unloaded chunks leave the pending set; the concurrent
            // key set tolerates removal while iterating.
            if (fade == null || !level.hasChunkAt(pos)) { fading.remove(pos); continue; }

            int level2 = scaled(percent, fade.factor(now));
            Integer prev = queuedLevels.put(pos, level2);
            // The light is re-checked only when the rounded 0-15 level moves, so a long fade
            // touches the engine at most about 15 times.
            if (prev == null || prev != level2) {
                refresh(level, pos);
                level.getChunkSource().getLightEngine().checkBlock(pos);
            }
            // Removal waits until after the last level is seeded so the final brightness is
            // applied.
            if (fade.finished(now)) fading.remove(pos);
        }
    }

    /** LCD panels' shown face mask, per level: which faces of each block are lit. */
    private static final Map<Level, Map<BlockPos, Integer>> panels = new ConcurrentHashMap<>();
    /** Blocks whose light changed and await a re-render. See {@link #refresh}. */
    private static final Map<Level, Set<BlockPos>> refresh = new ConcurrentHashMap<>();

    /**
     * Queues a block for re-render so it re-reads its light once the new level is seeded. Drained by
     * {@link #takeRefresh}.
     */
    private static void refresh(Level level, BlockPos pos) {
        refresh.computeIfAbsent(level, l -> ConcurrentHashMap.newKeySet()).add(pos.immutable());
    }

    /** True (once) if {@code pos} should be re-rendered to re-read freshly seeded light. */
    public static boolean takeRefresh(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        if (!(level instanceof Level l)) return false;
        Set<BlockPos> set = refresh.get(l);
        // Removing the position makes the refresh fire once per queued change.
        return set != null && set.remove(pos);
    }

    /**
     * The visible-face mask for a display-capable block: an LCD panel's shown faces, a screen's lit faces
     * and a cockpit door's lit sides. Zero means the block is not a directional light surface.
     */
    public static int faces(BlockState state, net.minecraft.world.level.BlockGetter getter, BlockPos pos) {
        if (state.isAir()) return 0;
        int mask = 0;
        // Panel masks are only held per Level, so other getters contribute no panel faces.
        if (getter instanceof Level level) { var m = panels.get(level); if (m != null) mask |= m.getOrDefault(pos, 0); }
        // A screen's own lit faces from its block state.
        if (state.hasProperty(DrateBex.DisplayBlock.FACES)) mask |= state.getValue(DrateBex.DisplayBlock.FACES);
        // A cockpit door lights its own panels per side: the front bit on its facing, the back on the
        // opposite.
        if (state.hasProperty(CockpitDoor.SIDES)) {
            Direction facing = state.getValue(net.minecraft.world.level.block.DoorBlock.FACING);
            int sides = state.getValue(CockpitDoor.SIDES);
            // Bit 1 of the sides value lights the facing side and bit 2 the opposite side; each
            // sets the bit at that direction's 3D data value.
            if ((sides & 1) != 0) mask |= 1 << facing.get3DDataValue();
            if ((sides & 2) != 0) mask |= 1 << facing.getOpposite().get3DDataValue();
        }
        return mask;
    }

    /**
     * Applies a cabin-light source's visible-face mask to a packed block-light value. Blocks with their
     * own emission, below the cabin level or without lit faces pass the packed light through unchanged.
     */
    public static long direct(long packed, BlockState state, net.minecraft.world.level.BlockGetter getter, BlockPos pos, int computedEmission) {
        int own = state.getBlock().getLightEmission(state, getter, pos);
        // Only blocks without their own emission, whose cabin emission reaches the computed value,
        // get their light masked to their faces.
        if (own <= 0 && emission(state, getter, pos, own) >= computedEmission) {
            int faces = faces(state, getter, pos);
            return faces == 0 ? packed : DirectionalLight.filter(packed, faces);
        }
        return packed;
    }

    /**
     * Records a panel's shown-face mask and queues it for a re-seed when it changes. A zero mask clears
     * the entry.
     */
    public static void panel(Level level, BlockPos pos, int faces) {
        Map<BlockPos, Integer> map = panels.computeIfAbsent(level, l -> new ConcurrentHashMap<>());
        // A zero mask removes the entry instead of storing zero, so panels only ever holds masks
        // with lit faces.
        Integer old = faces == 0 ? map.remove(pos) : map.put(pos.immutable(), faces);
        // Only a real change of mask triggers a re-render and a light check.
        if (old == null ? faces != 0 : old != faces) {
            refresh(level, pos);
            if (level.hasChunkAt(pos)) level.getChunkSource().getLightEngine().checkBlock(pos);
        }
    }

    /**
     * Reacts to a block change at a cabin-light position: drops its tracked state when the block is
     * replaced by a different one, and re-seeds its light.
     */
    public static void blockChanged(Level level, BlockPos pos, BlockState old, BlockState latest) {
        // Identical state instances mean nothing changed.
        if (old == null || old == latest) return;
        // Ignore blocks the cabin lighting doesn't track.
        Map<BlockPos, Integer> m = panels.get(level);
        Map<BlockPos, Boolean> p = power.get(level);
        boolean relevant = (m != null && m.containsKey(pos))
                || (p != null && p.containsKey(pos))
                || DrateBex.isScreen(old) || DrateBex.isScreen(latest);
        if (!relevant) return;
        // The same block with a new state keeps its power and fade; only a different block drops
        // the tracked state.
        if (!old.is(latest.getBlock())) {
            if (m != null) m.remove(pos);
            if (p != null) p.remove(pos);
            var levelFades = fades.get(level);       if (levelFades != null) levelFades.remove(pos);
            var levelPending = pending.get(level);   if (levelPending != null) levelPending.remove(pos);
            var levelQueued = queued.get(level);     if (levelQueued != null) levelQueued.remove(pos);
        }
        refresh(level, pos);
        if (level.hasChunkAt(pos)) level.getChunkSource().getLightEngine().checkBlock(pos);
    }

    /** Drop a level's state on unload so re-entering the dimension starts clean. */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        panels.remove(event.getLevel());
        power.remove(event.getLevel());
        refresh.remove(event.getLevel());
        fades.remove(event.getLevel());
        pending.remove(event.getLevel());
        // Without this the maps would keep the unloaded Level as a key.
        queued.remove(event.getLevel());
    }

    /** A 0-15 block-light level at {@code percent} (0-100%). */
    public static int level(int percent) {
        return Math.clamp((int) Math.round(percent * 15 / 100.0), 0, 15);
    }

    /** Same, halved when not open. */
    public static int level(int percent, boolean open) {
        // Worked example: 100% closed gives round(7.5) = 8.
        return Math.clamp((int) Math.round(percent * 15 / 100.0 * (open ? 1.0 : 0.5)), 0, 15);
    }

    /**
     * Returns the block light level for a cabin-light source: a screen or LCD panel with lit faces glows
     * at the cabin-light level, eased through its fade. Everything else keeps {@code computed}.
     */
    public static int emission(BlockState state, BlockGetter getter, BlockPos pos, int computed) {
        if (!(getter instanceof Level level) || state.isAir()) return computed;
        int percent = percent(level);
        // At 0% or with no lit faces, cabin lighting leaves the computed emission alone.
        if (percent == 0 || faces(state, getter, pos) == 0) return computed;
        if (DrateBex.isScreen(state) || panels.getOrDefault(level, Map.of()).containsKey(pos)) {
            // A panel's brightness eases through its fade; without a fade yet it glows at half strength.
            CabinLightFade fade = fades.getOrDefault(level, Map.of()).get(pos);
            // Never dims below the computed emission; with no fade yet the factor is 0.5.
            return Math.max(computed, scaled(percent, fade == null ? 0.5 : fade.factor(level.getGameTime())));
        }
        return computed;
    }
}
