/*
 * Keeps the client-side list of retained regions as boxes for face-exposure checks and marks
 * affected render sections for rebuild when that list changes. publish converts regions to boxes
 * and dirties sections of both the old and new regions; expose answers face queries against the
 * latest boxes; unload clears the state for the tracked world.
 */
package dev.dratebex.client;

import dev.dratebex.region.RetainedFacePolicy;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class RetainedMeshFaces {
    /**
     * Volatile, so callers of expose see each newly published list as a whole.
     */
    private static volatile List<RetainedFacePolicy.Box> boxes = List.of();
    private static List<Region> previous = List.of();
    private static Object world;

    /**
     * Passes the block coordinates and the direction's unit step, e.g. UP gives (0, 1, 0), to the
     * policy.
     */
    public static boolean expose(BlockPos position, Direction direction) {
        return RetainedFacePolicy.expose(boxes, position.getX(), position.getY(), position.getZ(),
                direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only the tracked level resets state; unloading any other level leaves it intact.
        if (event.getLevel() == world) {
            boxes = List.of();
            previous = List.of();
            world = null;
        }
    }

    static void publish(List<Region> regions) {
        ClientLevel level = Minecraft.getInstance().level;
        // An equal list in the same world skips all work; in a new world the earlier regions are
        // not treated as old.
        if (world == level && previous.equals(regions)) {
            return;
        }
        List<Region> old = world == level ? previous : List.of();
        world = level;
        previous = List.copyOf(regions);
        boxes = regions.stream().map(region -> new RetainedFacePolicy.Box(region.min.getX(), region.min.getY(),
                region.min.getZ(), region.max.getX(), region.max.getY(), region.max.getZ())).toList();
        if (level == null) {
            return;
        }
        var container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        // Rebuild sections touched by both the old and the new regions, plus a one-block margin.
        HashSet<Region> dirty = new HashSet<>(old);
        dirty.addAll(regions);
        for (Region changed : dirty) {
            // The plot is looked up only from the chunk holding the region's min corner.
            var plot = container.getPlot(new ChunkPos(changed.min));
            if (plot == null || !(plot.getSubLevel() instanceof ClientSubLevel subLevel)) {
                continue;
            }
            SubLevelRenderData render = subLevel.getRenderData();
            if (render == null) {
                continue;
            }
            // Subtraction binds before >>, so min x 16 gives (15 >> 4) = 0 and max x 31 gives (32
            // >> 4) = 2, dirtying sections 0 through 2.
            for (int x = changed.min.getX() - 1 >> 4; x <= changed.max.getX() + 1 >> 4; x++)
                for (int y = changed.min.getY() - 1 >> 4; y <= changed.max.getY() + 1 >> 4; y++)
                    for (int z = changed.min.getZ() - 1 >> 4; z <= changed.max.getZ() + 1 >> 4; z++)
                        render.setDirty(x, y, z, true);
        }
    }

    /**
     * Record equality over all three components drives the early return and de-duplicates the
     * dirty set.
     */
    public record Region(UUID body, BlockPos min, BlockPos max) {
    }
}
