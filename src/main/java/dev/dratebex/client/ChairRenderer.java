/*
 * Block-entity renderer that places a chair's levers: it skips entities that are not ChairHost or
 * that Attachments hides, moves to the block centre and raises the pose by 0.35, turns by the
 * chair's facing, and hands drawing to ChairLeverRenderer.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.dratebex.chair.ChairHost;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class ChairRenderer implements BlockEntityRenderer<BlockEntity> {
  public ChairRenderer(BlockEntityRendererProvider.Context ignored) {}

  @Override
  public void render(BlockEntity block,float partial,PoseStack pose,MultiBufferSource buffers,
                     int light,int overlay) {
    if(!(block instanceof ChairHost host) || Attachments.hide(block)) return;
    pose.pushPose();
    pose.translate(.5,.35,.5);
    // Turn by 180 minus the facing yaw; a south-facing chair (0 degrees) turns 180 and a
    // north-facing one (180 degrees) turns 0.
    pose.mulPose(Axis.YP.rotationDegrees(180 -
      block.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot()));
    ChairLeverRenderer.render(host,partial,pose,buffers,light,overlay);
    pose.popPose();
  }
}
