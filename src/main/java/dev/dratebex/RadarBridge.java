/*
 * Connects cabins from CabinManager to the radar mod's networks. It places a data link on a cabin
 * wall, pairs it with a network filterer, and keeps matching ownership tags in both blocks'
 * persistent data. It also sends radar contacts and status to players inside the cabin and
 * forwards their on-screen target clicks. place() stores the link and controller as offsets from
 * the cabin origin, and controller() re-resolves and repairs those offsets each time running(),
 * tick(), chairTargets() or select() asks for the filterer. tick() collects tracks from the
 * network's running radars through tracks(), and select() casts the player's aim ray through hit()
 * to choose the nearest track. Radar methods that only some versions have are looked up once, at
 * class load, and every use checks them for null.
 */
package dev.dratebex;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.behavior.networks.config.DetectionConfig;
import com.happysg.radar.block.controller.id.IDManager;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.datalink.DataLinkBlock;
import com.happysg.radar.block.datalink.DataLinkBlockEntity;
import com.happysg.radar.block.datalink.DataLinkBlockItem;
import com.happysg.radar.block.radar.behavior.IRadar;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.block.radar.track.TrackCategory;
import com.happysg.radar.compat.vs2.SableUtils;
import com.happysg.radar.config.RadarConfig;

import dev.dratebex.region.CabinViewCoordinates;
import dev.dratebex.region.Enclosure;
import dev.dratebex.region.RadarAimMath;
import dev.dratebex.region.RadarDetail;
import dev.dratebex.region.RadarLinkRange;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class RadarBridge {

   // Looks up a public no-argument method that only some radar versions provide.
   private static Method optionalMethod(Class<?> type, String name) {
      // Returns null instead of throwing when the method is absent, so each field built from it
      // must be null-checked before invoke.
      try {
         return type.getMethod(name);
      } catch (NoSuchMethodException e) {
         return null;
      }
   }

   /**
    * When present, tick() writes a friendly flag into each contact; when null the key is left out
    * of the contact tag.
    */
   private static final Method FRIENDLY = optionalMethod(RadarTrack.class, "isFriendly");
   /**
    * Yields extra radar endpoints beyond group.radarPos; each endpoint's position is read through
    * a reflective pos() call.
    */
   private static final Method RADAR_ENDPOINTS = optionalMethod(NetworkData.Group.class, "getRadarEndpoints");
   /**
    * When present, its result replaces IRadar.getTracks() as the track source in tracks().
    */
   private static final Method REPORTED_TRACKS = optionalMethod(IRadar.class, "getReportedTracks");
   /**
    * Key under which both the filterer and the link store the UUID of the cabin that owns them.
    */
   private static final String OWNER = "omni_cabin";
   /**
    * Key for the link's position relative to the filterer, stored as a packed BlockPos long.
    */
   private static final String LINK = "omni_link_offset";
   /**
    * The filterer's private list read in select() and passed back with the new target; null if the
    * field is not declared.
    */
   private static final Field SAFE_ZONES;
   // Last game tick each player submitted a target selection, used to debounce clicks.
   private static final Map<ServerPlayer, Long> clicks;

   private static void notice(ServerPlayer player, String message) {
      // Passing true shows the message in the action bar rather than in chat.
      player.displayClientMessage(Component.literal(message), true);
   }

   /**
    * Handles a right-click on a block with a data link item in hand, replacing the item's normal
    * use. On the server it checks dimension, pairing, cabin and range, and only then places the
    * link and records it on both sides.
    */
   public static void place(PlayerInteractEvent.RightClickBlock event) {
      if (event.getItemStack().getItem() instanceof DataLinkBlockItem item) {
         // Cancelling on both logical sides stops the default item use everywhere, while the
         // SUCCESS result marks the click as handled.
         event.setCanceled(true);
         event.setCancellationResult(InteractionResult.SUCCESS);
         if (event.getLevel().isClientSide || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
         }

         ServerLevel level = player.serverLevel();
         ItemStack stack = event.getItemStack();
         // copyTag gives a detached copy, so edits reach the stack only when it is written back
         // after a successful placement.
         CompoundTag tag = ((CustomData)stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag();
         // The dimension check only applies when the item recorded one; without the key it is
         // skipped.
         if (tag.contains("SelectedDimension") && !tag.getString("SelectedDimension").equals(level.dimension().location().toString())) {
            notice(player, "数据链接器配对的控制器不在当前维度。");
            return;
         }

         // SelectedFiltererPos is saved on the item when the player pairs it with a network
         // controller; placement stops if it is missing or the block there is no longer a
         // filterer.
         BlockPos filtererPos = NbtUtils.readBlockPos(tag, "SelectedFiltererPos").orElse(null);
         if (filtererPos == null || !(level.getBlockEntity(filtererPos) instanceof NetworkFiltererBlockEntity filterer)) {
            notice(player, "请先按雷达原版操作，用数据链接器配对网络控制器。");
            return;
         }

         // Cabin detection is rebuilt before the lookup so the clicked wall is matched against the
         // current enclosure.
         CabinManager.rebuild(level);
         CabinManager.Cabin cabin = CabinManager.find(level, event.getPos());
         if (cabin == null) {
            notice(player, "请先围成完整座舱。");
            return;
         }

         // Called for its side effect: controller() re-resolves any existing link and can clear
         // radarLink via disconnect() when the stored block is no longer a data link, so the check
         // below only refuses a link that is still recorded.
         controller(cabin);
         if (cabin.settings.radarLink != null) {
            notice(player, "此座舱已有雷达连接，请先拆掉旧链接器。");
            return;
         }

         CompoundTag filtererData = filterer.getPersistentData();
         // A filterer keeps its claim while the link it recorded still stands or sits in an
         // unloaded chunk; only a claim whose link block is gone from a loaded chunk is dropped
         // here.
         if (filtererData.hasUUID("omni_cabin")) {
            BlockPos linkPos = filterer.getBlockPos().offset(BlockPos.of(filtererData.getLong("omni_link_offset")));
            if (!level.hasChunkAt(linkPos) || level.getBlockEntity(linkPos) instanceof DataLinkBlockEntity) {
               notice(player, "此网络控制器已连接一个座舱。");
               return;
            }

            filtererData.remove("omni_cabin");
            filtererData.remove("omni_link_offset");
         }

         // A placement context derived from the hit gives the same clicked position the item's own
         // placement would use, including the clicked face and replaceable blocks.
         BlockPlaceContext context = new BlockPlaceContext(new UseOnContext(player, event.getHand(), event.getHitVec()));
         BlockPos clickedPos = context.getClickedPos();
         double range = RadarLinkRange.get(RadarConfig.server());
         // Both positions pass through SableUtils.getWorldVec before measuring, and the limit
         // comes from the radar server config via RadarLinkRange.
         if (SableUtils.getWorldVec(level, clickedPos).distanceTo(SableUtils.getWorldVec(level, filtererPos)) > range) {
            notice(player, "超过雷达数据链接距离。");
            return;
         }

         // The pairing is written only when the item reports it consumed the action and a link
         // block entity now stands at clickedPos.
         if (item.place(context).consumesAction() && level.getBlockEntity(clickedPos) instanceof DataLinkBlockEntity link) {
            link.target(filtererPos);
            link.getPersistentData().putUUID("omni_cabin", cabin.settings.id);
            link.notifyUpdate();
            BlockState state = level.getBlockState(clickedPos);
            if (state.hasProperty(DataLinkBlock.LINK_STYLE)) {
               // The style is set only when the placed state has that property; flag 3 notifies
               // neighbours and sends the change to clients.
               level.setBlock(clickedPos, state.setValue(DataLinkBlock.LINK_STYLE, DataLinkBlock.LinkStyle.RADAR), 3);
            }

            // The filterer records the cabin id and the link's offset from itself, e.g. link at
            // (10,64,5) and filterer at (8,64,5) store (2,0,0).
            filtererData.putUUID("omni_cabin", cabin.settings.id);
            filtererData.putLong("omni_link_offset", clickedPos.subtract(filtererPos).asLong());
            filterer.setChanged();
            // Cabin settings hold positions relative to the origin: origin (0,60,0) and link
            // (10,64,5) give radarLink (10,4,5).
            cabin.settings.radarLink = clickedPos.subtract(cabin.settings.origin);
            cabin.settings.radarController = filtererPos.subtract(cabin.settings.origin);
            cabin.publish();
            // Clearing the pairing from the item means it must be paired again before it can place
            // another link.
            tag.remove("SelectedFiltererPos");
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            notice(player, "座舱已连接雷达网络。开机后空手右键外部已探测目标锁定。");
         } else {
            notice(player, "链接器放置失败，请确认表面旁有空间。");
         }
      }
   }

   // Finds a data link mounted on one of the cabin's wall blocks, preferring the remembered one.
   private static DataLinkBlockEntity attachedLink(CabinManager.Cabin cabin) {
      // The remembered link counts only if the block one step along its direction is a wall cell
      // of this cabin.
      if (cabin.settings.radarLink != null) {
         BlockPos pos = cabin.settings.origin.offset(cabin.settings.radarLink);
         if (cabin.level.hasChunkAt(pos)
            && cabin.level.getBlockEntity(pos) instanceof DataLinkBlockEntity link
            && cabin.shape.walls().contains(CabinManager.cell(pos.relative(link.getDirection())))) {
            return link;
         }
      }

      // Otherwise all six neighbours of every wall cell are checked for a link pointing back at
      // that cell; the first match in wall iteration order is returned.
      for (Enclosure.Cell cell : cabin.shape.walls()) {
         for (Direction direction : Direction.values()) {
            BlockPos neighbor = new BlockPos(cell.x(), cell.y(), cell.z()).relative(direction);
            if (cabin.level.hasChunkAt(neighbor)
               && cabin.level.getBlockEntity(neighbor) instanceof DataLinkBlockEntity candidate
               && neighbor.relative(candidate.getDirection()).equals(new BlockPos(cell.x(), cell.y(), cell.z()))) {
               return candidate;
            }
         }
      }

      return null;
   }

   /**
    * Resolves the filterer for the cabin's current link and makes both blocks name the cabin as
    * owner. It returns null when no link is found, no filterer is reachable, or the filterer is
    * claimed by another link that still exists.
    */
   private static NetworkFiltererBlockEntity controller(CabinManager.Cabin cabin) {
      DataLinkBlockEntity link = attachedLink(cabin);
      if (link == null) {
         // With no link found, the stored offset is dropped only when its chunk is loaded and the
         // block there is no data link at all; an unloaded chunk keeps it.
         if (cabin.settings.radarLink != null) {
            BlockPos linkPos = cabin.settings.origin.offset(cabin.settings.radarLink);
            if (cabin.level.hasChunkAt(linkPos) && !(cabin.level.getBlockState(linkPos).getBlock() instanceof DataLinkBlock)) {
               disconnect(cabin);
            }
         }

         return null;
      } else {
         BlockPos linkPos = link.getBlockPos();
         BlockPos relativeLink = linkPos.subtract(cabin.settings.origin);
         // changed gathers every settings update so publish() runs at most once per call.
         boolean changed = !relativeLink.equals(cabin.settings.radarLink);
         cabin.settings.radarLink = relativeLink;
         NetworkFiltererBlockEntity filterer = null;
         // The filterer is looked for in order: the stored controller offset, then the link's
         // saved TargetOffset relative to the link, then the link's getTargetPosition().
         if (cabin.settings.radarController != null) {
            BlockPos controllerPos = cabin.settings.origin.offset(cabin.settings.radarController);
            if (cabin.level.hasChunkAt(controllerPos)
               && cabin.level.getBlockEntity(controllerPos) instanceof NetworkFiltererBlockEntity found) {
               filterer = found;
            }
         }

         if (filterer == null) {
            // The whole link block entity is serialized just to read its TargetOffset entry.
            BlockPos storedOffset = NbtUtils.readBlockPos(link.saveWithoutMetadata(cabin.level.registryAccess()), "TargetOffset").orElse(null);
            if (storedOffset != null) {
               BlockPos storedPos = linkPos.offset(storedOffset);
               if (cabin.level.hasChunkAt(storedPos)
                  && cabin.level.getBlockEntity(storedPos) instanceof NetworkFiltererBlockEntity found) {
                  filterer = found;
               }
            }
         }

         if (filterer == null) {
            BlockPos targetPos = link.getTargetPosition();
            if (targetPos != null
               && cabin.level.hasChunkAt(targetPos)
               && cabin.level.getBlockEntity(targetPos) instanceof NetworkFiltererBlockEntity found) {
               filterer = found;
            }
         }

         // Link found but no filterer: a moved link offset is still published, while
         // radarController is left untouched.
         if (filterer == null) {
            if (changed) {
               cabin.publish();
            }

            return null;
         } else {
            CompoundTag filtererData = filterer.getPersistentData();
            if (filtererData.hasUUID("omni_cabin")) {
               BlockPos ownedLinkPos = filterer.getBlockPos().offset(BlockPos.of(filtererData.getLong("omni_link_offset")));
               // Another link owns this filterer when the recorded link position differs and that
               // link still stands or its chunk is unloaded; the cabin then gets no controller.
               if (!ownedLinkPos.equals(linkPos) && (!cabin.level.hasChunkAt(ownedLinkPos) || cabin.level.getBlockEntity(ownedLinkPos) instanceof DataLinkBlockEntity)) {
                  if (changed) {
                     cabin.publish();
                  }

                  return null;
               }
            }

            // The filterer's claim and offset are rewritten on every successful call, so they
            // follow the link if it moved.
            filtererData.putUUID("omni_cabin", cabin.settings.id);
            filtererData.putLong("omni_link_offset", linkPos.subtract(filterer.getBlockPos()).asLong());
            filterer.setChanged();
            // The link's tag is rewritten only when missing or naming another cabin, avoiding a
            // setChanged on every call.
            if (!link.getPersistentData().hasUUID("omni_cabin")
               || !link.getPersistentData().getUUID("omni_cabin").equals(cabin.settings.id)) {
               link.getPersistentData().putUUID("omni_cabin", cabin.settings.id);
               link.setChanged();
            }

            BlockPos relativeController = filterer.getBlockPos().subtract(cabin.settings.origin);
            // Non-short-circuit OR just folds the controller change into the earlier link change.
            changed = changed | !relativeController.equals(cabin.settings.radarController);
            cabin.settings.radarController = relativeController;
            if (changed) {
               cabin.publish();
            }

            return filterer;
         }
      }
   }

   public static void disconnect(CabinManager.Cabin cabin) {
      // The filterer's tags are removed only if they still name this cabin, so a filterer claimed
      // by another cabin is left alone.
      if (cabin.settings.radarController != null) {
         BlockPos controllerPos = cabin.settings.origin.offset(cabin.settings.radarController);
         if (cabin.level.hasChunkAt(controllerPos) && cabin.level.getBlockEntity(controllerPos) instanceof NetworkFiltererBlockEntity filterer) {
            CompoundTag filtererData = filterer.getPersistentData();
            if (filtererData.hasUUID("omni_cabin") && filtererData.getUUID("omni_cabin").equals(cabin.settings.id)) {
               filtererData.remove("omni_cabin");
               filtererData.remove("omni_link_offset");
               filterer.setChanged();
            }
         }
      }

      if (cabin.settings.radarLink != null) {
         BlockPos linkPos = cabin.settings.origin.offset(cabin.settings.radarLink);
         if (cabin.level.hasChunkAt(linkPos) && cabin.level.getBlockEntity(linkPos) instanceof DataLinkBlockEntity link) {
            // The link's owner tag is removed without checking which cabin it names.
            link.getPersistentData().remove("omni_cabin");
            link.setChanged();
         }
      }

      // Settings are cleared and published even when both offsets were already null.
      cabin.settings.radarLink = null;
      cabin.settings.radarController = null;
      cabin.publish();
   }

   public static boolean clickLockActive(CabinManager.Cabin cabin) {
      // running() is evaluated only when mouse lock and power are both on, and it calls
      // controller(), which may write ownership tags or publish.
      return cabin.settings.mouseLock && cabin.settings.power && running(cabin);
   }

   private static boolean running(CabinManager.Cabin cabin) {
      // True when any radar in the filterer's network group is loaded and running; a reflection
      // failure reads as not running instead of throwing.
      NetworkFiltererBlockEntity filterer = controller(cabin);
      if (filterer != null && cabin.level instanceof ServerLevel level) {
         NetworkData.Group group = NetworkData.get(level).getGroup(level.dimension(), filterer.getBlockPos());
         if (group == null) {
            return false;
         } else {
            // LinkedHashSet removes duplicate radar positions while keeping insertion order,
            // radarPos first.
            LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
            if (group.radarPos != null) {
               positions.add(group.radarPos);
            }

            if (RADAR_ENDPOINTS != null) {
               try {
                  Collection<?> endpoints = (Collection<?>)RADAR_ENDPOINTS.invoke(group);

                  for (Object endpoint : endpoints) {
                     positions.add((BlockPos)endpoint.getClass().getMethod("pos").invoke(endpoint));
                  }
               } catch (ReflectiveOperationException e) {
                  return false;
               }
            }

            for (BlockPos pos : positions) {
               if (level.hasChunkAt(pos)
                  && level.getBlockEntity(pos) instanceof IRadar radar
                  && radar.isRunning()) {
                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   private static List<RadarTrack> tracks(ServerLevel level, NetworkFiltererBlockEntity filterer) {
      // Convenience overload that skips the per-track detail map.
      return tracks(level, filterer, null);
   }

   // Collects the newest track per id from every running radar in the filterer's network.
   private static List<RadarTrack> tracks(ServerLevel level, NetworkFiltererBlockEntity filterer, Map<String, Double> detail) {
      NetworkData.Group group = NetworkData.get(level).getGroup(level.dimension(), filterer.getBlockPos());
      if (group == null) {
         // A filterer outside any network group has no tracks.
         return List.of();
      } else {
         LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
         if (group.radarPos != null) {
            positions.add(group.radarPos);
         }

         if (RADAR_ENDPOINTS != null) {
            try {
               Collection<?> endpoints = (Collection<?>)RADAR_ENDPOINTS.invoke(group);

               for (Object endpoint : endpoints) {
                  positions.add((BlockPos)endpoint.getClass().getMethod("pos").invoke(endpoint));
               }
            } catch (ReflectiveOperationException e) {
               // Unlike running(), a reflection failure here propagates as an exception to the
               // caller.
               throw new IllegalStateException("Radar endpoint interface failed", e);
            }
         }

         // Tracks are filtered by the group's detection config; a group with no stored tag uses
         // the default config.
         DetectionConfig config = group.detectionTag == null ? DetectionConfig.DEFAULT : DetectionConfig.fromTag(group.detectionTag);
         LinkedHashMap<String, RadarTrack> latest = new LinkedHashMap<>();

         for (BlockPos pos : positions) {
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof IRadar radar && radar.isRunning()) {
               Collection<?> reported = radar.getTracks();
               if (REPORTED_TRACKS != null) {
                  try {
                     reported = (Collection<?>)REPORTED_TRACKS.invoke(radar);
                  } catch (ReflectiveOperationException e) {
                     throw new IllegalStateException("Radar contact interface failed", e);
                  }
               }

               for (Object entry : reported) {
                  if (entry instanceof RadarTrack track && config.test(track)) {
                     RadarTrack previous = latest.get(track.id());
                     // When radars report the same id, the strictly newer scannedTime wins and
                     // equal times keep the first seen; replacing a value keeps the id's original
                     // position in the map.
                     if (previous == null || track.scannedTime() > previous.scannedTime()) {
                        latest.put(track.id(), track);
                     }

                     if (detail != null) {
                        // For each id, detail keeps the smallest RadarDetail.fraction across
                        // radars, computed from the distance to that radar's block centre and its
                        // range.
                        double fraction = RadarDetail.fraction(track.position().distanceTo(Vec3.atCenterOf(radar.getWorldPos())), radar.getRange());
                        detail.merge(track.id(), fraction, Math::min);
                     }
                  }
               }
            }
         }

         // The returned list is unmodifiable.
         return List.copyOf(latest.values());
      }
   }

   public static boolean inside(ServerPlayer player, CabinManager.Cabin cabin) {
      // Only powered, undamaged cabins have anyone inside; with no sub-level container or no plot
      // at the anchor's chunk the player counts as outside.
      if (cabin.settings.power && !cabin.damaged) {
         Vec3 eye = player.getEyePosition();
         ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
         if (container == null) {
            return false;
         } else {
            LevelPlot cabinPlot = container.getPlot(new ChunkPos(cabin.anchor.getBlockPos()));
            if (cabinPlot == null) {
               return false;
            } else {
               LevelPlot eyePlot = container.getPlot(new ChunkPos(BlockPos.containing(eye)));
               SubLevel subLevel = cabinPlot.getSubLevel();
               Vector3d local = new Vector3d(eye.x, eye.y, eye.z);
               // Bring the eye position into the cabin structure's local coordinates.
               if (eyePlot != null && eyePlot.getSubLevel() != subLevel) {
                  // The eye lies in another sub-level, so it is mapped to world space through that
                  // sub-level's pose, then into the cabin's frame through the inverse pose.
                  eyePlot.getSubLevel().logicalPose().transformPosition(local);
                  subLevel.logicalPose().transformPositionInverse(local);
               } else {
                  // Same sub-level or no plot: CabinViewCoordinates.localEye receives whether a
                  // plot held the eye and the cabin's inverse transform and produces the local
                  // point.
                  local = CabinViewCoordinates.localEye(eye.x, eye.y, eye.z, eyePlot != null, ((Pose3dc)subLevel.logicalPose())::transformPositionInverse);
               }

               // BlockPos.containing floors each axis, e.g. local (3.7, -0.2, 5.0) lands in cell
               // (3, -1, 5).
               return cabin.shape.interior().contains(CabinManager.cell(BlockPos.containing(local.x, local.y, local.z)));
            }
         }
      } else {
         return false;
      }
   }

   private static Vec3 playerWorldEye(ServerPlayer player) {
      // An eye inside a plot is mapped through that sub-level's pose; with no container or plot it
      // is returned unchanged.
      Vec3 eye = player.getEyePosition();
      ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
      if (container == null) {
         return eye;
      } else {
         LevelPlot plot = container.getPlot(new ChunkPos(BlockPos.containing(eye)));
         if (plot == null) {
            return eye;
         } else {
            Vector3d world = plot.getSubLevel().logicalPose().transformPosition(new Vector3d(eye.x, eye.y, eye.z));
            return new Vec3(world.x, world.y, world.z);
         }
      }
   }

   /**
    * Builds up to 64 track points for the chair at pos, each holding only x and z offsets from the
    * chair block's centre. A tag without Linked means no cabin contains the chair or it has no
    * controller.
    */
   public static CompoundTag chairTargets(ServerLevel level, BlockPos pos) {
      CompoundTag tag = new CompoundTag();
      CabinManager.Cabin cabin = CabinManager.containingChair(level, pos);
      if (cabin == null) {
         return tag;
      } else {
         NetworkFiltererBlockEntity filterer = controller(cabin);
         if (filterer == null) {
            return tag;
         } else {
            tag.putBoolean("Linked", true);
            ListTag points = new ListTag();
            SubLevel structure = HighlightStructures.at(level, pos);

            for (RadarTrack track : tracks(level, filterer)) {
               if (points.size() >= 64) {
                  break;
               }

               Vec3 position = track.position();
               Vector3d local = new Vector3d(position.x, position.y, position.z);
               if (structure != null) {
                  // The structure's inverse pose is applied to the track position so it shares the
                  // chair's frame.
                  structure.logicalPose().transformPositionInverse(local);
               }

               // With the chair at (10,64,-3) its centre is (10.5,64.5,-2.5), so a point at
               // (20.5,70,-2.5) stores x=10, z=0; height is dropped.
               local.sub(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
               CompoundTag point = new CompoundTag();
               point.putDouble("x", local.x);
               point.putDouble("z", local.z);
               points.add(point);
            }

            tag.put("Points", points);
            return tag;
         }
      }
   }

   public static void tick(CabinManager.Cabin cabin) {
      // Work runs on game ticks divisible by 4; controller() and running() are called before
      // viewers are known, so ownership repair also happens when nobody is inside.
      if (cabin.level.getGameTime() % 4L == 0L) {
         NetworkFiltererBlockEntity filterer = controller(cabin);
         ServerLevel level = (ServerLevel)cabin.level;
         CompoundTag tag = new CompoundTag();
         tag.putBoolean("radarStatus", true);
         tag.putUUID("cabin", cabin.settings.id);
         tag.putBoolean("linked", filterer != null);
         tag.putBoolean("running", filterer != null && running(cabin));
         // Only players whose eye falls in the cabin interior receive the status packet.
         List<ServerPlayer> viewers = level.players().stream().filter(player -> inside(player, cabin)).toList();
         if (!viewers.isEmpty()) {
            Set<SubLevel> family = family(level, cabin);
            boolean hostileProjectile = false;
            ListTag contacts = new ListTag();
            if (filterer != null) {
               NetworkData.Group group = NetworkData.get(level).getGroup(level.dimension(), filterer.getBlockPos());

               for (RadarTrack track : tracks(level, filterer)) {
                  // Projectile contacts count only while a radar is running. Each raises the
                  // hostile flag unless its owner is a player inside this cabin, so a non-UUID id
                  // or a projectile missing from the level also counts as hostile.
                  if (track.trackCategory().name().equals("PROJECTILE") && tag.getBoolean("running")) {
                     boolean ownProjectile = false;

                     try {
                        if (level.getEntity(UUID.fromString(track.id())) instanceof Projectile projectile
                           && projectile.getOwner() instanceof ServerPlayer owner) {
                           ownProjectile = inside(owner, cabin);
                        }
                     } catch (IllegalArgumentException e) {
                     }

                     if (!ownProjectile) {
                        hostileProjectile = true;
                     }
                  }

                  Vec3 position = track.position();
                  if (!isShip(level, track)) {
                     // Non-ship tracks are raised by half the entity height, e.g. a 1.8-tall
                     // entity at y=64 is reported at y=64.9; ship positions stay as reported.
                     position = position.add(0.0, track.getEnityHeight() * 0.5, 0.0);
                  }

                  // Contacts with a non-finite coordinate are dropped entirely, including from
                  // being marked as the selected target.
                  if (Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z)) {
                     CompoundTag contact = new CompoundTag();
                     contact.putString("id", track.id());
                     contact.putInt("detail", 0);
                     contact.putBoolean("vehicle", isShip(level, track));
                     if (isShip(level, track)) {
                        // Name and identified state are sent only for vehicle contacts.
                        contact.putString("name", vehicleName(track.id()));
                        contact.putBoolean("identified", vehicleIdentified(track.id()));
                     }

                     contact.putString("category", track.trackCategory().name());
                     contact.putDouble("x", position.x);
                     contact.putDouble("y", position.y);
                     contact.putDouble("z", position.z);
                     if (FRIENDLY != null) {
                        try {
                           // A failing isFriendly call aborts the whole tick with an exception.
                           contact.putBoolean("friendly", (Boolean)FRIENDLY.invoke(track));
                        } catch (ReflectiveOperationException e) {
                           throw new IllegalStateException("Radar identification interface failed", e);
                        }
                     }

                     contacts.add(contact);
                     // The group's selected target, when it is among the kept contacts, is also
                     // written to the top-level id and x, y, z keys.
                     if (group != null && track.id().equals(group.selectedTargetId)) {
                        tag.putString("id", track.id());
                        tag.putDouble("x", position.x);
                        tag.putDouble("y", position.y);
                        tag.putDouble("z", position.z);
                     }
                  }
               }
            }

            tag.put("contacts", contacts);
            // Warning status is added to the same tag, using the cabin's structure family and the
            // hostile projectile flag, before the tag is sent.
            RadarWarnings.status(cabin, family, hostileProjectile, tag);

            for (ServerPlayer viewer : viewers) {
               PacketDistributor.sendToPlayer(viewer, new CabinPackets.Data(cabin.anchor.getBlockPos(), false, tag), new CustomPacketPayload[0]);
            }
         }
      }
   }

   public static void select(ServerPlayer player, CabinManager.Cabin cabin, CabinPackets.Aim aim) {
      // All checks must pass: lock active, player inside, empty main hand, not sneaking, the aimed
      // block is a cabin wall and a screen face, the aim is valid, and the client-sent eye is
      // within 16 blocks (256 squared) of the server's world-space eye.
      if (clickLockActive(cabin)
         && inside(player, cabin)
         && player.getMainHandItem().isEmpty()
         && !player.isShiftKeyDown()
         && cabin.shape.walls().contains(CabinManager.cell(aim.surface()))
         && ScreenFaces.isScreen(cabin.level, aim.surface())
         && RadarAimMath.valid(
            aim.eye().x, aim.eye().y, aim.eye().z, aim.direction().x, aim.direction().y, aim.direction().z
         )
         && !(aim.eye().distanceToSqr(playerWorldEye(player)) > 256.0)) {
         long now = cabin.level.getGameTime();
         // A player with no recorded click defaults to 10 ticks ago, so the first click passes.
         // Clicks under 4 ticks apart are ignored: at 100 then 102 the second is dropped, at 104
         // it is accepted. A negative gap is also accepted.
         long elapsed = now - clicks.getOrDefault(player, now - 10L);
         if (elapsed < 0L || elapsed >= 4L) {
            clicks.put(player, now);
            NetworkFiltererBlockEntity filterer = controller(cabin);
            if (filterer == null) {
               notice(player, "数据链接器对应的网络控制器暂不可用，请检查链接器配对和控制器。");
            } else {
               ServerLevel level = player.serverLevel();
               Vec3 eye = aim.eye();
               // The aim ray is a segment of 8192 blocks from the eye.
               Vec3 end = eye.add(aim.direction().normalize().scale(8192.0));
               Set<SubLevel> family = family(level, cabin);
               RadarTrack best = null;
               // Starting at the ray length means only hits closer than 8192 count; a tie keeps
               // the track seen first.
               double bestDistance = 8192.0;
               List<RadarTrack> candidates = tracks(level, filterer);

               for (RadarTrack track : candidates) {
                  // The player's own track can't be picked.
                  if (!track.id().equals(player.getUUID().toString())) {
                     double distance = hit(level, track, eye, end, family);
                     if (distance < bestDistance) {
                        bestDistance = distance;
                        best = track;
                     }
                  }
               }

               if (best == null) {
                  // The miss message splits candidates into structure and other counts to show
                  // what the radar currently sees.
                  long ships = candidates.stream().filter(candidate -> isShip(level, candidate)).count();
                  notice(player, candidates.isEmpty() ? "雷达网络当前没有有效探测目标。" : "未瞄准已探测目标（结构 " + ships + "，其他 " + (candidates.size() - ships) + "）。");
               } else {
                  try {
                     // A missing field throws into the same version-mismatch message as a missing
                     // method.
                     if (SAFE_ZONES == null) {
                        throw new IllegalAccessException("safeZones");
                     }

                     // The filterer's current list is copied and passed along with the chosen
                     // track, so its existing entries are resubmitted unchanged.
                     ArrayList<Object> zones = new ArrayList<>((List<?>)SAFE_ZONES.get(filterer));
                     filterer.getClass().getMethod("receiveSelectedTargetFromMonitor", RadarTrack.class, List.class).invoke(filterer, best, zones);
                     notice(player, "已提交雷达锁定目标。");
                  } catch (ReflectiveOperationException e) {
                     notice(player, "雷达版本接口不匹配，未修改锁定目标。");
                  }

                  // tick() sends the refreshed status only when the current game time is a
                  // multiple of 4.
                  tick(cabin);
               }
            }
         }
      }
   }

   // Structures connected to the cabin's own structure; these are never selectable as targets.
   private static Set<SubLevel> family(ServerLevel level, CabinManager.Cabin cabin) {
      ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
      // Members are found from the plot at the anchor's chunk; no plot gives an empty set.
      LevelPlot plot = container.getPlot(new ChunkPos(cabin.anchor.getBlockPos()));
      if (plot == null) {
         return Set.of();
      } else {
         Set<?> members = HighlightStructures.family(level, plot.getSubLevel());
         Set<SubLevel> result = new HashSet<>();

         // HighlightStructures.family returns unique ids, so all non-removed sub-levels are
         // scanned to turn those ids back into live objects.
         for (ServerSubLevel subLevel : (List<ServerSubLevel>)(List)container.getAllSubLevels()) {
            if (!subLevel.isRemoved() && members.contains(subLevel.getUniqueId())) {
               result.add(subLevel);
            }
         }

         return Set.copyOf(result);
      }
   }

   private static boolean vehicleIdentified(String id) {
      try {
         // A ship counts as identified when the ID manager has a record for its UUID; a non-UUID
         // id is not identified.
         return IDManager.getIDRecordByShipId(UUID.fromString(id)) != null;
      } catch (IllegalArgumentException e) {
         return false;
      }
   }

   private static String vehicleName(String id) {
      try {
         IDManager.IDRecord record = IDManager.getIDRecordByShipId(UUID.fromString(id));
         if (record != null && !record.name().isBlank()) {
            // Names are cut to 64 code points so surrogate pairs stay whole; blank or missing
            // names fall back to UNKNOWN.
            return record.name().codePoints().limit(64L).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
         }
      } catch (IllegalArgumentException e) {
      }

      return "UNKNOWN";
   }

   private static boolean isShip(ServerLevel level, RadarTrack track) {
      // Category SABLE or entity type Sable:ship (any case) marks a ship; otherwise only an id
      // that parses as a UUID of an existing sub-level does.
      if (track.trackCategory() != TrackCategory.SABLE && !"Sable:ship".equalsIgnoreCase(track.entityType())) {
         try {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            return container != null && container.getSubLevel(UUID.fromString(track.id())) != null;
         } catch (IllegalArgumentException e) {
            return false;
         }
      } else {
         return true;
      }
   }

   // Distance along the aim ray to the track, or infinity when the ray misses it.
   private static double hit(ServerLevel level, RadarTrack track, Vec3 from, Vec3 to, Set<SubLevel> family) {
      UUID uuid;
      try {
         // A track id that is not a UUID can't be hit.
         uuid = UUID.fromString(track.id());
      } catch (IllegalArgumentException e) {
         return Double.POSITIVE_INFINITY;
      }

      if (isShip(level, track)) {
         SubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(uuid);
         if (subLevel != null) {
            // Structures in the cabin's own family are never hit; others are tested against their
            // bounding box.
            return family.contains(subLevel) ? Double.POSITIVE_INFINITY : shipHit(level, subLevel, from, to);
         } else {
            Vec3 position = track.position();
            // A ship missing from the container gets a cube whose half-size grows with distance:
            // 1.5 at 50 blocks, 4.0 at 200 blocks.
            double radius = Math.max(1.5, from.distanceTo(position) * 0.02);
            return boxHit(
               new AABB(
                  position.x - radius, position.y - radius, position.z - radius, position.x + radius, position.y + radius, position.z + radius
               ),
               from,
               to
            );
         }
      } else {
         // Other tracks hit only living, alive entities found by UUID in this level, using their
         // box grown by 0.5 and the distance to the clip point.
         Entity entity = level.getEntity(uuid);
         return !(entity instanceof LivingEntity) || !entity.isAlive()
            ? Double.POSITIVE_INFINITY
            : (Double)entity.getBoundingBox().inflate(0.5).clip(from, to).map(from::distanceTo).orElse(Double.POSITIVE_INFINITY);
      }
   }

   private static double boxHit(AABB box, Vec3 from, Vec3 to) {
      // RadarAimMath.distance takes the segment endpoints followed by the box's minimum and
      // maximum corners.
      return RadarAimMath.distance(
         from.x,
         from.y,
         from.z,
         to.x,
         to.y,
         to.z,
         box.minX,
         box.minY,
         box.minZ,
         box.maxX,
         box.maxY,
         box.maxZ
      );
   }

   private static double shipHit(ServerLevel level, SubLevel subLevel, Vec3 from, Vec3 to) {
      BoundingBox3dc bounds = subLevel.boundingBox();
      AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ());
      // The margin grows with distance to the box centre: 0.5 below about 33 blocks, 1.5 at 100
      // blocks.
      double margin = Math.max(0.5, from.distanceTo(box.getCenter()) * 0.015);
      return boxHit(box.inflate(margin), from, to);
   }

   static {
      // SAFE_ZONES stays null when the filterer class declares no such field.
      Field field = null;

      try {
         field = NetworkFiltererBlockEntity.class.getDeclaredField("safeZones");
         field.setAccessible(true);
      } catch (ReflectiveOperationException e) {
      }

      SAFE_ZONES = field;
      // Weak keys let a player's entry drop out once the player object is no longer referenced
      // elsewhere.
      clicks = new WeakHashMap<>();
   }
}
