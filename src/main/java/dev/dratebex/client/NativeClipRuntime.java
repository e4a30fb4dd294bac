/*
 * Applies a screen-space clip mask and depth texture to whatever shader program is current, for
 * one frame at a time. begin stores the textures and clip amount and opens the frame, and end
 * closes it and restores everything it changed. Scope, Preserve and ModelViewScope move shared
 * counters up and down, and each one rebinds the current program when it opens and when it closes.
 * bind caches uniform locations and three free texture units for each program id. Before it binds
 * the clip textures it records the previous texture and sampler bindings, so that restoreTextures
 * can put them back.
 */
package dev.dratebex.client;

import dev.dratebex.CabinSettings;
import dev.dratebex.region.PreviewRenderState;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL33;

/** Binds the native clip mask, depth and model planes into the active shader program. */
public final class NativeClipRuntime {
    /**
     * True only between begin and end, and end also runs from resetPrograms.
     */
    private static boolean frame;
    /**
     * nesting counts open enabled Scopes. preserved counts open Preserve scopes and retaining
     * ModelViewScopes. modelBoundary counts non-retaining ModelViewScopes. Clipping turns on only
     * while nesting > 0 and preserved == 0.
     */
    private static int nesting, preserved, modelBoundary;
    /**
     * Texture units for the mask and depth textures; bind overwrites them with the allocation
     * cached for each program.
     */
    private static int mask, depth, unitMask, unitDepth;
    private static float amount;

    /**
     * Reports no frame while a preview render is active, even between begin and end.
     */
    public static boolean frame() { return frame && !PreviewRenderState.active(); }
    public static boolean scoped() { return frame && nesting > 0; }
    /** Ends the current frame and drops all cached per-program state. */
    public static void resetPrograms() {
        // end runs first so saved texture bindings are restored. Its bind call may cache the
        // current program again, and the clears below drop that entry.
        end();
        uniforms.clear();
        samplerLocations.clear();
        allocations.clear();
    }
    public static boolean related(ClientSubLevel level) { return level != null && (DisplayRenderer.member(level) || Attachments.connected(level)); }
    /**
     * Finds the plot that owns the block's chunk and checks whether its client sub-level is
     * related.
     */
    public static boolean related(BlockEntity entity) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return false;
        var container = SubLevelContainer
                .getContainer(minecraft.level);
        if (container == null || !container.inBounds(entity.getBlockPos())) return false;
        var plot = container.getPlot(new ChunkPos(entity.getBlockPos()));
        return plot != null && plot.getSubLevel() instanceof ClientSubLevel level && related(level);
    }
    /**
     * True when the settings give a highlight region index of 0 or more at this block, measured
     * against the sub-level's center block, with a flag for whether it is the owner sub-level.
     */
    public static boolean retained(BlockEntity entity) {
        CabinSettings settings = DisplayRenderer.settings();
        var minecraft = Minecraft.getInstance();
        if (settings == null || minecraft.level == null) return false;
        var container = SubLevelContainer
                .getContainer(minecraft.level);
        if (container == null || !container.inBounds(entity.getBlockPos())) return false;
        var plot = container.getPlot(new ChunkPos(entity.getBlockPos()));
        if (plot == null || !(plot.getSubLevel() instanceof ClientSubLevel level)) return false;
        int region = settings.highlightAt(level.getUniqueId(), entity.getBlockPos(),
                level.getPlot().getCenterBlock(), level == DisplayRenderer.owner());
        return region >= 0;
    }
    /** Either disables clipping or enables the model boundary while open. */
    public static final class ModelViewScope implements AutoCloseable {
        /**
         * Captures frame at construction so close undoes only what the constructor did.
         */
        private final boolean active = frame;
        private final boolean retain;

        public ModelViewScope(boolean retain) {
            this.retain = retain;
            if (active) {
                if (retain) preserved++;
                else modelBoundary++;
                // Rebinds the current program at once so the changed counters reach its uniforms.
                bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
            }
        }
        @Override public void close() {
            if (!active) return;
            if (retain) preserved--;
            else modelBoundary--;
            // Original textures go back first; the rebind then saves and binds again if clipping
            // is still handled.
            restoreTextures();
            bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
        }
    }
    public static Preserve preserve() { return new Preserve(); }

    /** Keeps draws inside this scope unclipped. */
    public static final class Preserve implements AutoCloseable {
        private final boolean active = frame;

        private Preserve() {
            if (active) {
                preserved++;
                bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
            }
        }

        @Override
        public void close() {
            if (!active) return;
            preserved--;
            restoreTextures();
            bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
        }
    }
    public static boolean related(Entity entity) { return Attachments.contraptions().contains(entity); }

    public static void begin(int clipMask, int viewDepth, float clipAmount) { begin(clipMask, viewDepth, clipAmount, 0); }
    public static void begin(int clipMask, int viewDepth, float clipAmount, float precision) {
        // Clears last frame's keep boxes and upload marks so each program gets the new boxes on
        // its next bind.
        NativeRetainedBlocks.clear();
        mask = clipMask; depth = viewDepth; amount = clipAmount; allocations.clear();
        // Default units are the two highest ones; bind replaces them with the allocation for each
        // program.
        unitDepth = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS) - 1;
        unitMask = unitDepth - 1;
        frame = true;
    }
    public static void end() {
        frame = false; nesting = 0; preserved = 0; modelBoundary = 0; restoreTextures(); bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
    }
    private static void restoreTextures() {
        if (bindings.isEmpty()) return;
        // Looping with glActiveTexture changes the active unit, so the caller's unit is read here
        // and set back after the loop.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (var entry : bindings.entrySet()) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + entry.getKey());
            // Each saved entry holds the texture at index 0 and the sampler at index 1, as
            // recorded by save.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, entry.getValue()[0]);
            GL33.glBindSampler(entry.getKey(), entry.getValue()[1]);
        }
        bindings.clear();
        GL13.glActiveTexture(active);
    }
    public static void forget(int program) { uniforms.remove(program); samplerLocations.remove(program); allocations.remove(program); }
    /**
     * Restores saved textures and switches clipping off on the new program; id 0 means no program
     * is bound.
     */
    public static void programChanged(int next) {
        restoreTextures();
        if (next == 0) return;
        int enabled = GL20.glGetUniformLocation(next, "omni_native_clip_enabled");
        if (enabled >= 0) GL20.glUniform1i(enabled, 0);
    }
    public static void bind(int program) {
        if (program == 0) return;
        // Location order is enabled, mask, depth, viewport, amount, bound model, model planes,
        // plane count; a missing uniform gives -1.
        int[] u = uniforms.computeIfAbsent(program, p -> new int[] {
                GL20.glGetUniformLocation(p, "omni_native_clip_enabled"),
                GL20.glGetUniformLocation(p, "omni_native_clip_mask"),
                GL20.glGetUniformLocation(p, "omni_native_clip_depth"),
                GL20.glGetUniformLocation(p, "omni_native_clip_viewport"),
                GL20.glGetUniformLocation(p, "omni_native_clip_amount"),
                GL20.glGetUniformLocation(p, "omni_bound_model"),
                GL20.glGetUniformLocation(p, "omni_model_planes"),
                GL20.glGetUniformLocation(p, "omni_model_plane_count") });
        // A program without the enable uniform is left untouched.
        if (u[0] < 0) { return; }
        // Clipping is handled only inside a frame with no preview, within an enabled scope, with
        // nothing preserved, and outside the shadow pass.
        boolean handled = frame && !PreviewRenderState.active() && nesting > 0
                && preserved == 0 && !IrisPhotonCompat.shadowPass();
        GL20.glUniform1i(u[0], handled ? 1 : 0);
        GL20.glUniform1i(u[5], modelBoundary > 0 ? 1 : 0);
        // Computed once per program: it marks the units that the program's own samplers use and
        // takes up to three unused units from the top down.
        int[] units = allocations.computeIfAbsent(program, p -> {
            int available = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
            boolean[] used = new boolean[available];
            // Mark the texture units already claimed by the program's own samplers.
            for (int location : samplerLocations.computeIfAbsent(p, loaded -> {
                        var locations = new ArrayList<Integer>();
                        IntBuffer sizeBuffer = BufferUtils.createIntBuffer(1);
                        IntBuffer typeBuffer = BufferUtils.createIntBuffer(1);
                        for (int index = 0; index < GL20.glGetProgrami(loaded, GL20.GL_ACTIVE_UNIFORMS); index++) {
                            String name = GL20.glGetActiveUniform(loaded, index, sizeBuffer, typeBuffer);
                            // Skips this class's own samplers so that units assigned to them
                            // earlier do not count as taken.
                            if (name.startsWith("omni_native_clip_") || name.equals("omni_model_planes")) continue;
                            int type = typeBuffer.get(0);
                            // Sampler uniform types only.
                            if (!(type == 35677 || type == 35678 || type == 35679 || type == 35680
                                    || type == 35681 || type == 35682
                                    || type >= 36288 && type <= 36293 || type >= 36297 && type <= 36312
                                    || type >= 36876 && type <= 36879 || type >= 37128 && type <= 37133
                                    || type == 35683 || type == 35684))
                                continue;
                            // Queries each array element by index, so a sampler named tex[0] of
                            // size 3 gives the locations of tex[0], tex[1] and tex[2].
                            for (int element = 0; element < sizeBuffer.get(0); element++) {
                                int location = GL20.glGetUniformLocation(loaded,
                                        name.replace("[0]", "[" + element + "]"));
                                if (location >= 0) locations.add(location);
                            }
                        }
                        return locations.stream().mapToInt(Integer::intValue).toArray();
                    })) {
                // Reads the unit the program currently assigns to this sampler; values out of
                // range are ignored.
                int unit = GL20.glGetUniformi(p, location);
                if (unit >= 0 && unit < used.length) used[unit] = true;
            }
            int free = -1, depthUnit = -1, planes = -1;
            // Example: with 16 units and program samplers on 0 and 15, free = 14, depthUnit = 13
            // and planes = 12.
            for (int u2 = used.length - 1; u2 >= 0; u2--) {
                if (used[u2]) continue;
                if (free < 0) free = u2;
                else if (depthUnit < 0) depthUnit = u2;
                else { planes = u2; break; }
            }
            return new int[] { free, depthUnit, planes };
        });
        unitMask = units[0];
        unitDepth = units[1];
        // With fewer than two free units there is nowhere to put mask and depth, so clipping stays
        // off for this program.
        if (unitDepth < 0) {
            GL20.glUniform1i(u[0], 0);
            return;
        }
        GL20.glUniform1i(u[1], unitMask);
        GL20.glUniform1i(u[2], unitDepth);
        // Without a third free unit, the planes sampler falls back to the mask unit instead of a
        // unit the program's own samplers read.
        GL20.glUniform1i(u[6], units[2] >= 0 ? units[2] : unitMask);
        // The plane count stays zero unless plane textures are bound below.
        GL20.glUniform1i(u[7], 0);
        // When not handled, the uniforms are set but no texture bindings change.
        if (!handled) return;
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // The previous bindings are recorded before they are overwritten so restoreTextures can
        // undo them.
        save(unitMask);
        save(unitDepth);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unitMask);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mask);
        // Sampler 0 makes the texture's own sampling parameters apply on this unit.
        GL33.glBindSampler(unitMask, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unitDepth);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
        GL33.glBindSampler(unitDepth, 0);
        GL13.glActiveTexture(active);
        // Model planes are used only inside a non-retaining ModelViewScope and only when a third
        // unit exists.
        int modelPlanes = modelBoundary > 0 ? BoundModelPlanes.count() : 0;
        GL20.glUniform1i(u[7], units[2] >= 0 ? modelPlanes : 0);
        if (modelPlanes > 0 && units[2] >= 0) {
            save(units[2]);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[2]);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, BoundModelPlanes.texture());
            GL33.glBindSampler(units[2], 0);
            GL20.glUniform1i(u[6], units[2]);
            GL13.glActiveTexture(active);
        }
        int[] viewport = new int[4];
        // Viewport width and height are passed so the shader can map fragments onto the mask.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL20.glUniform1i(u[1], unitMask);
        GL20.glUniform1i(u[2], unitDepth);
        GL20.glUniform2f(u[3], viewport[2], viewport[3]);
        GL20.glUniform1f(u[4], amount);
        // Sets the keep box count and uploads the boxes for this program.
        NativeRetainedBlocks.bind(program);
    }
    /**
     * The first save for a unit wins, so repeated binds keep the original binding. It leaves that
     * unit active, and callers restore the active unit.
     */
    private static void save(int unit) {
        if (bindings.containsKey(unit)) return;
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        bindings.put(unit, new int[] { GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D),
                GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) });
    }

    public static Scope scope(boolean sectionContainsSelectedBlocks) {
        // A scope is enabled only in a frame, for a section containing selected blocks, and
        // outside the shadow pass.
        return new Scope(frame && sectionContainsSelectedBlocks && !IrisPhotonCompat.shadowPass());
    }
    public static final class Scope implements AutoCloseable {
        private final boolean enabled;
        private Scope(boolean startEnabled) {
            enabled = startEnabled;
            if (enabled) { nesting++; bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)); }
        }
        @Override public void close() {
            if (enabled) { nesting--; restoreTextures(); bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)); }
        }
    }

    /**
     * Sampler uniform locations found in each program, keyed by program id.
     */
    private static final Map<Integer, int[]> samplerLocations = new HashMap<>();
    /**
     * Per program {mask, depth, planes} units, where -1 means no unit.
     */
    private static final Map<Integer, int[]> allocations = new HashMap<>();
    /**
     * Texture unit mapped to the {texture, sampler} it held before bind replaced it.
     */
    private static final Map<Integer, int[]> bindings = new HashMap<>();
    /**
     * Cached uniform locations per program, in the order built in bind.
     */
    private static final Map<Integer, int[]> uniforms = new HashMap<>();
}
