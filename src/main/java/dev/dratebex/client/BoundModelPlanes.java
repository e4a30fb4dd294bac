/*
 * Collects boxes that run from block faces of bodies to the body's outer bound, merges matching
 * coplanar ones, and uploads those facing away from an anchor's eye point into a float texture.
 * All state is static and shared between calls. clear resets the plane list, the per-body matrix
 * cache and the last anchor. record then adds boxes, anchor filters and uploads them, and texture
 * and count expose the result for drawing.
 */
package dev.dratebex.client;

import dev.dratebex.region.Enclosure;
import dev.dratebex.region.FinitePrism;
import dev.dratebex.region.RetainedCoordinates;
import dev.dratebex.region.ScreenCoordinates;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

final class BoundModelPlanes {
    private static final List<Plane> planes = new ArrayList<>();
    /**
     * Caches one clip-to-local matrix per body, keyed by identity, from the first record call
     * after clear; later calls reuse it even if the partial tick or camera differ.
     */
    private static final Map<DisplayRenderer.Body, Matrix4f> matrices = new IdentityHashMap<>();
    /**
     * Zero until anchor first creates the GL texture, which is then reused and never deleted here.
     */
    private static int texture;
    private static int count;
    /**
     * Texture rows from the last upload, so storage is reallocated only when the plane count
     * changes.
     */
    private static int height;
    /**
     * Cleared by clear, so the first anchor call after clear always rebuilds.
     */
    private static BlockPos lastAnchor;

    static void clear() {
        planes.clear();
        matrices.clear();
        count = 0;
        lastAnchor = null;
    }

    static void record(
            DisplayRenderer.Body body,
            BlockPos pos,
            Direction face,
            double plane,
            double x,
            double y,
            double z,
            float coverage,
            Camera camera,
            Matrix4f targetModel,
            Matrix4f targetProjection,
            float partialTick
    ) {
        if (!MozangView.available()) return;
        BlockPos origin = body.origin();
        // Unit cell relative to the body origin, shifted by x, y, z.
        Vector3d lo = new Vector3d(pos.getX() - origin.getX() + x, pos.getY() - origin.getY() + y, pos.getZ() - origin.getZ() + z);
        Vector3d hi = new Vector3d(lo).add(1.0, 1.0, 1.0);
        int axis = face.getAxis().ordinal();
        double rawPlane = lo.get(axis) + plane;
        // Along the face axis the box is stretched from the face plane to the far edge of the
        // body's shape. For example, a positive X face with cell x 2 and plane 0.5 gives rawPlane
        // 2.5, and a shape max x of origin plus 4 gives hi.x 5.
        if (face.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
            lo.setComponent(axis, rawPlane);
            hi.setComponent(axis, cellCoordinate(body.shape().max(), axis) - originCoordinate(origin, axis) + 1);
        } else {
            hi.setComponent(axis, rawPlane);
            lo.setComponent(axis, cellCoordinate(body.shape().min(), axis) - originCoordinate(origin, axis));
        }
        // Skips a face lying beyond the shape bound, which would give an inverted box.
        if (lo.get(axis) > hi.get(axis)) return;
        Vec3 cam = camera.getPosition();
        Matrix4f clipToLocal = matrices.computeIfAbsent(body, ignored -> RetainedCoordinates.clipToLocal(
                body.pose(partialTick),
                new Vector3d(origin.getX(), origin.getY(), origin.getZ()),
                new Vector3d(cam.x, cam.y, cam.z),
                targetModel,
                targetProjection
        ));
        Plane record = new Plane(body, face, rawPlane, lo, hi, clipToLocal, coverage);
        for (int i = 0; i < planes.size(); i++) {
            Plane existing = planes.get(i);
            // Only planes with the same body, face, exact plane value and coverage may merge.
            if (existing.body != body || existing.face != face || existing.plane != rawPlane || existing.coverage != coverage) continue;
            double[] merged = FinitePrism.merge(
                    new double[]{record.lo.x, record.lo.y, record.lo.z, record.hi.x, record.hi.y, record.hi.z},
                    new double[]{existing.lo.x, existing.lo.y, existing.lo.z, existing.hi.x, existing.hi.y, existing.hi.z}
            );
            if (merged != null) {
                record = new Plane(body, face, rawPlane, new Vector3d(merged[0], merged[1], merged[2]), new Vector3d(merged[3], merged[4], merged[5]), clipToLocal, coverage);
                planes.remove(i);
                // After a merge the scan restarts from index 0, because the loop increment turns
                // -1 into 0. The grown box can then absorb planes it missed earlier.
                i = -1;
            }
        }
        planes.add(record);
    }

    private static int cellCoordinate(Enclosure.Cell cell, int axis) {
        return axis == 0 ? cell.x() : axis == 1 ? cell.y() : cell.z();
    }

    private static int originCoordinate(BlockPos pos, int axis) {
        return axis == 0 ? pos.getX() : axis == 1 ? pos.getY() : pos.getZ();
    }

    static void anchor(BlockEntity anchor) {
        // The same anchor position reuses the last upload, and count stays as it was.
        if (anchor.getBlockPos().equals(lastAnchor)) return;
        // Set before the lookups, so if no sub-level is found, repeat calls return early with
        // count 0.
        lastAnchor = anchor.getBlockPos();
        count = 0;
        Minecraft client = Minecraft.getInstance();
        ClientSubLevelContainer container = SubLevelContainer.getContainer(client.level);
        if (container == null) return;
        LevelPlot plot = container.getPlot(new ChunkPos(anchor.getBlockPos()));
        if (plot == null || !((Object) plot.getSubLevel() instanceof ClientSubLevel subLevel)) return;
        // The anchor block's centre, transformed into world space by its sub-level's render pose.
        Vector3d eye = subLevel.renderPose().bakeIntoMatrix(new Matrix4d()).transformPosition(
                new Vector3d(anchor.getBlockPos().getX() + 0.5, anchor.getBlockPos().getY() + 0.5, anchor.getBlockPos().getZ() + 0.5));
        List<Plane> visible = new ArrayList<>();
        Map<DisplayRenderer.Body, Vector3d> cameras = new IdentityHashMap<>();
        for (Plane plane : planes) {
            BlockPos origin = plane.body.origin();
            // Eye position in each body's local space relative to its origin, computed once per
            // body.
            Vector3d local = cameras.computeIfAbsent(plane.body, ignored -> ScreenCoordinates.localEye(
                    plane.body.pose(client.getTimer().getGameTimeDeltaPartialTick(false)),
                    eye
            ).sub(origin.getX(), origin.getY(), origin.getZ()));
            // Keeps a plane only when the eye lies more than 0.001 behind it against the face
            // direction and its coverage is positive. For example, a positive X plane at 2.5 with
            // eye x 1.0 gives -1.5 and is kept, while eye x 3.0 gives 0.5 and is dropped.
            if ((local.get(plane.face.getAxis().ordinal()) - plane.plane) * (plane.face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1) < -0.001 && plane.coverage > 0) visible.add(plane);
        }
        count = visible.size();
        if (count == 0) return;
        // Each plane takes six RGBA texels: the clip-to-local matrix, then lo with coverage, then hi.
        FloatBuffer data = BufferUtils.createFloatBuffer(Math.multiplyExact(count, 24));
        for (Plane plane : visible) {
            data.put(plane.clipToLocal.get(new float[16]));
            data.put((float)plane.lo.x).put((float)plane.lo.y).put((float)plane.lo.z).put(plane.coverage);
            data.put((float)plane.hi.x).put((float)plane.hi.y).put((float)plane.hi.z).put(0);
        }
        data.flip();
        // The current texture unit and 2D binding are saved so the finally block restores them
        // even if the upload throws.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            if (texture == 0) texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // The texture is six texels wide with one row per visible plane; the last argument
            // requests new storage when the height changed.
            FloatTextureUpload.uploadBound(6, count, data, height != count);
            height = count;
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            GL13.glActiveTexture(activeTexture);
        }
    }

    static int texture() {
        return texture;
    }

    static int count() {
        return count;
    }

    /**
     * lo and hi are in body-local coordinates relative to the body origin, with lo not above hi on
     * any axis.
     */
    private record Plane(DisplayRenderer.Body body, Direction face, double plane, Vector3d lo, Vector3d hi, Matrix4f clipToLocal, float coverage) {
    }
}
