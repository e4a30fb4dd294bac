/*
 * Connects a chair's embedded lever to an optional lever-drag client that is found by reflection,
 * and degrades to doing nothing when that client is absent. begin stops any running drag, records
 * the host chair and lever index in the shared static fields, and starts the drag from that
 * lever's current strength. tick ends the session when the player, level or host position no
 * longer fits, or when a screen opens. While a drag runs, state makes the host position look like
 * an analog lever, and send writes a clamped strength locally and forwards it to the server.
 */
package dev.dratebex.client;

import com.simibubi.create.AllBlocks;

import dev.dratebex.chair.ChairHost;
import dev.dratebex.chair.ChairPackets;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ChairLeverDrag {
  /**
   * Reflective handles into the drag client; they stay null until available() resolves them.
   */
  private static Method start, stop, active;
  /**
   * resolved makes the lookup happen once; available is its result, and begin clears it after a
   * reflective failure, so later calls return false without retrying.
   */
  private static boolean resolved, available;
  private static Method normalWorld;
  /**
   * host is the chair being dragged and side its lever index into strength (0 or 1); null and -1
   * mean no drag is running.
   */
  public static ChairHost host;
  public static int side = -1;

  /**
   * Asks the optional helper whether the block is an ordinary world block; a missing class or
   * method, or a failed call, yields false, and the lookup is retried on later calls while
   * normalWorld stays null.
   */
  public static boolean originalWorld(Level level,BlockPos pos,BlockState state) {
    try {
      if(normalWorld == null) {
        normalWorld = Class.forName("prime.analogleverdrag.util.WorldContextUtil")
          .getMethod("isNormalMinecraftBlock",Level.class,BlockPos.class,BlockState.class);
      }
      return (boolean)normalWorld.invoke(null,level,pos,state);
    } catch(ReflectiveOperationException | LinkageError exception) { return false; }
  }

  public static boolean available() {
    if(!resolved) {
      resolved = true;
      try {// 拖拽由可选模组提供；缺失时安全降级。
        Class<?> drag = Class.forName("prime.analogleverdrag.client.LeverDragClient");
        start = drag.getMethod("start",BlockPos.class,int.class,String.class);
        stop = drag.getMethod("stop");
        active = drag.getMethod("isActive");
        available = true;
      } catch(ReflectiveOperationException | LinkageError exception) { available = false; }
    }
    return available;
  }

  /**
   * A drag matches only the same level object, the same position and a host block entity that has
   * not been removed.
   */
  public static boolean matches(Level level,BlockPos pos) {
    return host != null
      && host.blockEntity().getLevel() == level
      && host.blockEntity().getBlockPos().equals(pos)
      && !host.blockEntity().isRemoved();
  }

  public static boolean matches(BlockEntity block) { return host != null && host == block && side >= 0; }

  public static boolean begin(ChairHost source,int index) {
    if(!available()) return false;
    try {
      // Stop the previous drag before switching host so the client is not left driving the old
      // lever.
      if(host != null) stop.invoke(null);
      host = source;
      side = index;
      start.invoke(null,source.blockEntity().getBlockPos(),source.chair().strength[index],"omni chair embedded lever");
      if((boolean)active.invoke(null)) return true;
      // start did not leave the client active, so clear the fields and let matches and send see no
      // drag.
      host = null;
      side = -1;
    } catch(ReflectiveOperationException | LinkageError exception) {
      host = null;
      side = -1;
      available = false;
    }
    return false;
  }

  public static void end() {
    // stop is only invoked when a drag was recorded and the client resolved.
    if(host != null && available()) {
      try { stop.invoke(null); } catch(ReflectiveOperationException ignored) {}
    }
    host = null;
    side = -1;
  }

  public static void tick() {
    if(host == null) return;
    Minecraft minecraft = Minecraft.getInstance();
    if(minecraft.player == null || minecraft.level == null || minecraft.screen != null
      || !matches(minecraft.level,host.blockEntity().getBlockPos())) { end(); return; }
    // The client ended the drag by itself, so clear the fields without calling stop again.
    try { if(!(boolean)active.invoke(null)) { host = null; side = -1; } }
    catch(ReflectiveOperationException exception) { end(); }
  }

  /**
   * While dragging, the host position reads as a floor analog lever that faces the same way as the
   * chair; every other position returns the real block state.
   */
  public static BlockState state(Level level,BlockPos pos) {
    return matches(level,pos)
      ? AllBlocks.ANALOG_LEVER.getDefaultState()
        .setValue(FaceAttachedHorizontalDirectionalBlock.FACE,AttachFace.FLOOR)
        .setValue(BlockStateProperties.HORIZONTAL_FACING,
          host.blockEntity().getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING))
      : level.getBlockState(pos);
  }

  public static boolean send(int strength) {
    if(host == null || side < 0) return false;
    // Clamp to the lever range: 20 becomes 15 and -3 becomes 0.
    int value = Math.clamp(strength,0,15);
    host.chair().strength[side] = value;// 客户端先行更新，再通知服务器。
    // The packet carries the chair position, the lever index and the clamped value.
    PacketDistributor.sendToServer(new ChairPackets.Input(host.blockEntity().getBlockPos(),side,value));
    return true;
  }
}
