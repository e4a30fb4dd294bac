/*
 * Turns LittleTiles block entities into baked quads through reflection and draws them. render
 * checks the block entity type, clears the cache when the client level changes, rebuilds the quads
 * only when the cached boxes map object changes, and writes every cached quad into one translucent
 * entity buffer. Any reflective or runtime failure returns false so the caller can handle the
 * block another way.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Renders LittleTiles micro-geometry through its baked-quad path. */
final class LittleTilesCompat {
  /**
   * Stores the boxes map the quads were built from, so a new map object can be spotted by
   * identity.
   */
  private record Geometry(Object source, List<BakedQuad> quads) {}

  /**
   * Weak keys let entries disappear once a block entity is no longer referenced; level holds only
   * the last level, for an identity check.
   */
  private static final Map<BlockEntity, Geometry> cache = new WeakHashMap<>();
  private static Object level;

  static boolean isTiles(BlockEntity block) {
    if (block == null) {
      return false;
    }
    // Matches by class name up the superclass chain, so subclasses count without the LittleTiles
    // class being loaded here.
    for (Class<?> type = block.getClass(); type != null; type = type.getSuperclass()) {
      if (type.getName().equals("team.creative.littletiles.common.block.entity.BETiles")) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  static boolean render(
      ClientLevel clientLevel,
      BlockPos position,
      PoseStack pose,
      MultiBufferSource buffers,
      int packedLight) {
    BlockEntity block = clientLevel.getBlockEntity(position);
    if (!isTiles(block)) {
      return false;
    }
    // Cached quads belong to one level, so switching levels empties the cache.
    if (level != clientLevel) {
      cache.clear();
      level = clientLevel;
    }
    try {
      Object renderManager = block.getClass().getField("render").get(block);
      Object boxes = renderManager.getClass().getMethod("cachedBoxes").invoke(renderManager);
      if (!(boxes instanceof Map<?, ?> map)) {
        return false;
      }
      Geometry geometry = cache.get(block);
      // Rebuilds when there is no entry or when the render manager has replaced its boxes map.
      if (geometry == null || geometry.source() != boxes) {
        List<BakedQuad> built = new ArrayList<>();
        Class<?> facingType = Class.forName("team.creative.creativecore.common.util.math.base.Facing");
        Object context = Class.forName("team.creative.creativecore.client.render.box.QuadGeneratorContext")
            .getConstructor().newInstance();
        for (Object list : map.values()) {
          for (Object box : (Iterable<?>) list) {
            BlockState state = (BlockState) box.getClass().getField("state").get(box);
            // Picks the first public method with this name and twelve parameters.
            Method quadMethod = Arrays.stream(box.getClass().getMethods())
                .filter(method -> method.getName().equals("getBakedQuad")
                    && method.getParameterCount() == 12)
                .findFirst()
                .orElseThrow();
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            // The layer chosen here goes only into quad generation; drawing below always uses one
            // translucent entity buffer.
            RenderType layer = (Boolean) box.getClass().getMethod("isTranslucent").invoke(box)
                ? RenderType.translucent()
                : RenderType.cutout();
            for (Object face : facingType.getEnumConstants()) {
              if ((Boolean) box.getClass().getMethod("shouldRenderFace", facingType).invoke(box, face)) {
                // The random source is seeded from the state's seed at this position, so
                // rebuilding gives the same quads.
                Iterable<BakedQuad> produced = (Iterable<BakedQuad>) quadMethod.invoke(box, context,
                    clientLevel, position, BlockPos.ZERO, state, model, ModelData.EMPTY, face,
                    layer, RandomSource.create(state.getSeed(position)), true, -1);
                for (BakedQuad quad : produced) {
                  built.add(quad);
                }
              }
            }
          }
        }
        // Stored as an unmodifiable copy tied to the map it came from.
        geometry = new Geometry(boxes, List.copyOf(built));
        cache.put(block, geometry);
      }
      VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
      for (BakedQuad quad : geometry.quads()) {
        // Draws with full white color, no overlay and the given packed light.
        consumer.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, packedLight,
            OverlayTexture.NO_OVERLAY, true);
      }
      return !geometry.quads().isEmpty();
    } catch (ReflectiveOperationException | RuntimeException unsupported) {
      return false;
    }
  }
}
