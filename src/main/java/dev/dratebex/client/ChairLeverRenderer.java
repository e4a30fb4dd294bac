/*
 * Draws a chair's two levers with the Create analog lever models, easing the shown angle toward
 * each lever's stored strength. render keeps one Motion per host in a weak map and advances both
 * eased values once per game tick. It then draws, for each lever, the base block, a handle tilted
 * by the value and an indicator tinted by it. The caller must already have moved and turned the
 * pose to the chair, as ChairRenderer does.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllPartialModels;

import dev.dratebex.chair.ChairHost;

import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** 用 Create 模拟拉杆模型绘制椅子上的两个拉杆。 */
public final class ChairLeverRenderer {
  /**
   * Weak keys let a host's entry go once nothing else references that host.
   */
  private static final Map<ChairHost,Motion> MOTION = new WeakHashMap<>();

  private static final class Motion {
    /**
     * Long.MIN_VALUE marks a Motion never advanced, so the first pass starts from the current
     * strength instead of easing up from zero.
     */
    long tick = Long.MIN_VALUE;
    final LerpedFloat[] value = {LerpedFloat.linear(),LerpedFloat.linear()};
  }

  public static void render(ChairHost host,float partial,PoseStack pose,MultiBufferSource buffers,
                            int light,int overlay) {
    Motion motion = MOTION.computeIfAbsent(host,ignored -> new Motion());
    long time = host.blockEntity().getLevel().getGameTime();
    // Frames outnumber game ticks; this guard keeps the chase to one step per tick, and partial
    // interpolates between steps.
    if(motion.tick != time) {
      for(int i = 0; i < 2; i++) {// 渲染端对拉杆值做视觉缓动，每个游戏刻推进一次。
        if(motion.tick == Long.MIN_VALUE) motion.value[i].startWithValue(host.chair().strength[i]);
        // The exponential chaser with speed 0.2 covers a fraction of the remaining distance on
        // each step.
        motion.value[i].chase(host.chair().strength[i],0.2,LerpedFloat.Chaser.EXP);
        motion.value[i].tickChaser();
      }
      motion.tick = time;
    }

    BlockState state = AllBlocks.ANALOG_LEVER.getDefaultState()
      .setValue(FaceAttachedHorizontalDirectionalBlock.FACE,AttachFace.FLOOR)
      .setValue(BlockStateProperties.HORIZONTAL_FACING,Direction.SOUTH);
    for(int i = 0; i < 2; i++) {
      float value = motion.value[i].getValue(partial);
      pose.pushPose();
      // The left lever sits at x -0.33 and the right at +0.33, both raised 0.28 and set back 0.18.
      pose.translate(i == 0 ? -.33 : .33,.28,-.18);
      pose.scale(.65f,.65f,.65f);
      // After scaling, shift by half a block so the model's 0..1 block space is centred on the
      // lever spot.
      pose.translate(-.5,0,-.5);
      Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state,pose,buffers,light,overlay);
      VertexConsumer vertex = buffers.getBuffer(RenderType.solid());
      float rotation = (float)Math.toRadians(AngleHelper.horizontalAngle(Direction.SOUTH));
      CachedBuffers.partial(AllPartialModels.ANALOG_LEVER_HANDLE,state)
        .rotateCentered(rotation,Direction.UP)
        .translate(.5f,.0625f,.5f)
        .rotate((float)Math.toRadians(value * 90f / 15f),Direction.EAST)
        .translate(-.5f,-.0625f,-.5f)
        .light(light).renderInto(pose,vertex);
      CachedBuffers.partial(AllPartialModels.ANALOG_LEVER_INDICATOR,state)
        .rotateCentered(rotation,Direction.UP)
        .light(light).color(Color.mixColors(0x2C0300,0xCD0000,value / 15f))
        .renderInto(pose,vertex);
      pose.popPose();
    }
  }
}
