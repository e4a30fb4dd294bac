/*
 * Draws translucent copies of Create contraptions, each rendered as a whole-structure mesh. For
 * each contraption entity from `Attachments.contraptions()`, `draw` resolves an opacity from the
 * display settings: first the contraption's own value, then the value of the sub-level that
 * carries it. It bakes the model blocks into a static vertex buffer cached by entity UUID and
 * draws that buffer with a matrix built from the contraption's local axes, the carrier's render
 * pose and the camera. A cached mesh is rebuilt when the contraption object or its block count
 * changes or after 20 game ticks. A cached mesh is closed and removed when its entity is not drawn
 * in a pass. `clear` releases every buffer.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.dratebex.HighlightStructures;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Matrix4f;

final class ContraptionHighlights {
    /**
     * `source` is compared by reference to detect a replaced contraption, and `tick` is the game
     * time when the mesh was built. `buffer` is null when the build produced no geometry.
     */
    private record Cached(Object source, int size, long tick, VertexBuffer buffer) {
    }

    private static final Map<UUID, Cached> cache = new HashMap<>();

    /**
     * Closes every GPU buffer before emptying the map, since dropping the entries alone would not
     * free them.
     */
    static void clear() {
        for (Cached cached : cache.values()) {
            if (cached.buffer != null) {
                cached.buffer.close();
            }
        }
        cache.clear();
    }

    static void draw(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Collects the UUIDs handled in this pass, and the sweep at the end evicts everything
        // else.
        Set<UUID> active = new HashSet<>();
        int blocks = 0;
        for (Entity entity : Attachments.contraptions()) {
            if (!(entity instanceof AbstractContraptionEntity contraptionEntity)
                    || contraptionEntity.isRemoved()
                    || !contraptionEntity.isReadyForRender()) {
                continue;
            }
            BlockPos controller = HighlightStructures.controller(contraptionEntity);
            SubLevel carrier = controller == null
                    ? null : HighlightStructures.at(minecraft.level, controller);
            // A negative contraption opacity lets the carrying ship's value apply. A result of 0
            // or below means the contraption is not drawn.
            int opacity = DisplayRenderer.settings().structureOpacity(
                    contraptionEntity.getUUID(), "contraption");
            if (opacity < 0 && carrier != null) {
                opacity = DisplayRenderer.settings().structureOpacity(
                        carrier.getUniqueId(), "ship");
            }
            if (opacity <= 0) {
                continue;
            }
            Contraption contraption = contraptionEntity.getContraption();
            if (contraption == null) {
                continue;
            }
            Map<BlockPos, StructureTemplate.StructureBlockInfo> source =
                    contraption.getBlocks();
            // Caps the blocks drawn per pass at 16,384. With 16,000 already counted, a 500-block
            // contraption is skipped, but a later smaller one can still fit.
            if (source.size() > 16_384 - blocks) {
                continue;
            }
            blocks += source.size();
            active.add(contraptionEntity.getUUID());
            Cached cached = cache.get(contraptionEntity.getUUID());
            long tick = minecraft.level.getGameTime();
            // A mesh built at tick 100 is rebuilt at tick 120 or later, or sooner if the
            // contraption object or its block count changes.
            if (cached == null || cached.source != contraption
                    || cached.size != source.size()
                    || tick - cached.tick >= 20L) {
                if (cached != null && cached.buffer != null) {
                    cached.buffer.close();
                }
                // The entry is removed before rebuilding, so if the build throws, no entry points
                // at the buffer just closed.
                cache.remove(contraptionEntity.getUUID());
                VertexBuffer buffer = null;
                try (ByteBufferBuilder builder = new ByteBufferBuilder(32_768)) {
                    BufferBuilder geometry = new BufferBuilder(builder,
                            VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
                    PoseStack mesh = new PoseStack();
                    for (StructureTemplate.StructureBlockInfo info : source.values()) {
                        // Only blocks with a model render shape are baked, so invisible blocks and
                        // blocks drawn another way are left out.
                        if (info.state().getRenderShape() != RenderShape.MODEL) {
                            continue;
                        }
                        BlockPos pos = info.pos();
                        // Popping in `finally` keeps the pose stack balanced if one block's render
                        // throws.
                        mesh.pushPose();
                        mesh.translate(pos.getX(), pos.getY(), pos.getZ());
                        try {
                            HighlightModels.render(contraption.getContraptionWorld(), pos,
                                    info.state(),
                                    contraption.getBlockEntityClientSide(pos), mesh,
                                    layer -> geometry, 0xF000F0);
                        } finally {
                            mesh.popPose();
                        }
                    }
                    // A build with no vertices gives null. A null buffer is then cached, and
                    // drawing is skipped until the next rebuild.
                    MeshData data = geometry.build();
                    if (data != null) {
                        buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                        buffer.bind();
                        try {
                            buffer.upload(data);
                        } finally {
                            VertexBuffer.unbind();
                        }
                    }
                    cached = new Cached(contraption, source.size(), tick, buffer);
                    cache.put(contraptionEntity.getUUID(), cached);
                    // Clearing the local reference hands ownership to the cache, so the `finally`
                    // closes the buffer only if a failure happened between creating and caching
                    // it.
                    buffer = null;
                } finally {
                    if (buffer != null) {
                        buffer.close();
                    }
                }
            }
            if (cached.buffer == null) {
                continue;
            }

            float delta = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Mapping the unit vectors and subtracting the mapped origin gives the contraption's
            // local axes in the carrier's space, including rotation.
            Vec3 origin = contraptionEntity.toGlobalVector(Vec3.ZERO, delta);
            Vec3 x = contraptionEntity.toGlobalVector(new Vec3(1, 0, 0), delta)
                    .subtract(origin);
            Vec3 y = contraptionEntity.toGlobalVector(new Vec3(0, 1, 0), delta)
                    .subtract(origin);
            Vec3 z = contraptionEntity.toGlobalVector(new Vec3(0, 0, 1), delta)
                    .subtract(origin);
            // Adds the difference between the interpolated and current anchor positions, so
            // movement is smoothed by the partial tick.
            Vec3 translation = origin.add(contraptionEntity.getPrevAnchorVec()
                    .lerp(contraptionEntity.getAnchorVec(), delta)
                    .subtract(contraptionEntity.getAnchorVec()));
            // JOML takes these arguments column by column: the three axes become the rotation
            // columns and `translation` the last column.
            Matrix4d localToSubLevel = new Matrix4d(x.x, x.y, x.z, 0,
                    y.x, y.y, y.z, 0, z.x, z.y, z.z, 0,
                    translation.x, translation.y, translation.z, 1);
            Vec3 camera = event.getCamera().getPosition();
            // The transform is composed as camera offset, then the carrier's render pose, then
            // contraption-local to carrier.
            Matrix4d transform = new Matrix4d().translation(
                    -camera.x, -camera.y, -camera.z);
            if (carrier instanceof ClientSubLevel live) {
                transform.mul(live.renderPose().bakeIntoMatrix(new Matrix4d()));
            }
            transform.mul(localToSubLevel);
            // Opacity is a percentage, so 40 gives alpha 0.4 for this draw.
            RenderSystem.setShaderColor(1, 1, 1, opacity / 100f);
            cached.buffer.bind();
            // Draws with whichever shader is currently set, and `requireNonNull` throws if none is
            // set.
            cached.buffer.drawWithShader(
                    new Matrix4f(event.getModelViewMatrix()).mul(new Matrix4f(transform)),
                    event.getProjectionMatrix(),
                    Objects.requireNonNull(RenderSystem.getShader()));
        }
        // Evicts and closes the buffers of contraptions skipped or gone in this pass, so GPU
        // memory follows what is drawn.
        cache.entrySet().removeIf(entry -> {
            if (active.contains(entry.getKey())) {
                return false;
            }
            if (entry.getValue().buffer != null) {
                entry.getValue().buffer.close();
            }
            return true;
        });
    }
}
