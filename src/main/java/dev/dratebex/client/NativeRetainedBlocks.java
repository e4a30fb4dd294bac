/*
 * Turns highlighted block regions into at most 32 keep boxes for the native clip shaders. prepare
 * rebuilds the list from the settings, publishes the matching world-space regions to
 * RetainedMeshFaces, and pairs each box with a matrix from clip space into the sub-level's local
 * space. NativeClipRuntime.begin clears the list, and NativeClipRuntime.bind calls bind for each
 * program. bind sets the box count every time but uploads the box arrays only on a program's first
 * bind after a clear.
 */
package dev.dratebex.client;

import dev.dratebex.CabinSettings;
import dev.dratebex.region.RetainedCoordinates;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL20;

/** Collects highlighted block regions and uploads them as keep boxes to native shaders. */
final class NativeRetainedBlocks {

    /**
     * clipToLocal maps clip coordinates into the sub-level's space; min and max are box corners
     * relative to its center block.
     */
    private record Box(Matrix4f clipToLocal, Vector3f min, Vector3f max) {}

    private static final List<Box> boxes = new ArrayList<>();
    /**
     * Program ids that have received the box arrays since the last clear.
     */
    private static final Set<Integer> uploaded = new HashSet<>();

    static void clear() {
        boxes.clear();
        uploaded.clear();
    }

    static void prepare(Camera camera, Matrix4f modelView,
            Matrix4f projection, float partialTick) {
        clear();
        List<RetainedMeshFaces.Region> publishedRegions = new ArrayList<>();
        CabinSettings settings = DisplayRenderer.settings();
        if (settings == null) return;
        Matrix4d toClip = new Matrix4d(projection)
                .mul(new Matrix4d(modelView))
                .assume(0);
        toClip.invert();
        Vec3 camera3 = camera.getPosition();
        var container = SubLevelContainer.getContainer(
                Minecraft.getInstance().level);
        if (container == null) return;
        for (var region : settings.highlights) {
            // The box list is capped at 32.
            if (boxes.size() >= 32) break;
            // Regions tied to a body must be of kind "blocks"; regions without a body pass
            // whatever their kind.
            if (region.body() != null && !region.kind().equals("blocks")) continue;
            ClientSubLevel subLevel = null;
            // Without a body the region belongs to the owner sub-level; otherwise it matches the
            // sub-level's unique id.
            for (var candidate : container.getAllSubLevels()) {
                if (candidate instanceof ClientSubLevel level
                        && (region.body() == null
                        ? level == DisplayRenderer.owner()
                        : region.body().equals(level.getUniqueId()))) {
                    subLevel = level;
                    break;
                }
            }
            if (subLevel == null || !NativeClipRuntime.related(subLevel)) continue;
            BlockPos center = subLevel.getPlot().getCenterBlock();
            // Regions without a body are offset from the settings origin, and bodied regions from
            // the sub-level's center block.
            var origin = region.body() == null ? settings.origin : center;
            if (origin == null) continue;
            var min = region.min().offset(origin);
            var max = region.max().offset(origin);
            publishedRegions.add(new RetainedMeshFaces.Region(subLevel.getUniqueId(), min, max));
            // Example: min (5,64,5) and max (6,64,5) with center (0,64,0) give box corners (5,0,5)
            // and (7,1,6), because the +1 on max covers the far side of the last block.
            Matrix4f toLocal = RetainedCoordinates.clipToLocal(
                    subLevel.renderPose().bakeIntoMatrix(
                            new Matrix4d()),
                    new Vector3d(center.getX(), center.getY(), center.getZ()),
                    new Vector3d(camera3.x, camera3.y, camera3.z),
                    modelView,
                    projection);
            // Box bounds are relative to the sub-level's center block.
            boxes.add(new Box(new Matrix4f(toLocal),
                    new Vector3f(min.getX() - center.getX(),
                            min.getY() - center.getY(), min.getZ() - center.getZ()),
                    new Vector3f(max.getX() - center.getX() + 1,
                            max.getY() - center.getY() + 1, max.getZ() - center.getZ() + 1)));
        }
        // Not reached when settings or the container are missing, so nothing is published in those
        // cases.
        RetainedMeshFaces.publish(publishedRegions);
    }

    /**
     * Bounds are inclusive on both ends.
     */
    private static boolean inside(int x, int y, int z, BlockPos min,
            BlockPos max) {
        return x >= min.getX() && x <= max.getX() && y >= min.getY() && y <= max.getY()
                && z >= min.getZ() && z <= max.getZ();
    }

    static void bind(int program) {
        int count = GL20.glGetUniformLocation(program,
                "omni_keep_count");
        if (count < 0) return;
        // The count is set on every bind; the arrays below are sent only once per program until
        // the next clear.
        GL20.glUniform1i(count, boxes.size());
        if (!uploaded.add(program)) return;
        for (int index = 0; index < boxes.size(); index++) {
            Box box = boxes.get(index);
            // A missing array element gives location -1, and OpenGL ignores uploads to that
            // location.
            GL20.glUniformMatrix4fv(
                    GL20.glGetUniformLocation(program,
                            "omni_keep_transform[" + index + "]"),
                    false, box.clipToLocal.get(new float[16]));
            GL20.glUniform3f(
                    GL20.glGetUniformLocation(program,
                            "omni_keep_min[" + index + "]"),
                    box.min.x, box.min.y, box.min.z);
            GL20.glUniform3f(
                    GL20.glGetUniformLocation(program,
                            "omni_keep_max[" + index + "]"),
                    box.max.x, box.max.y, box.max.z);
        }
    }
}
