/*
 * Tracks on the client whether the worn display helmet is active and which sub-level it belongs
 * to. It also turns a key press or a crouching empty-hand click into helmet packets. update
 * refreshes the shared static state (world, sub, settings, lastStack) from the worn item and the
 * player's position, and receive overwrites settings from server data. active, owner, settings and
 * bounds read that state, and bounds assumes update has found an owner sub-level. The key mapping
 * is registered on the mod bus by the nested Keys class, while the input handlers listen on the
 * game bus.
 */
package dev.dratebex.client;

import dev.dratebex.CabinPackets;
import dev.dratebex.CabinSettings;
import dev.dratebex.DisplayHelmet;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/** Client-only worn-display state and input. */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class HelmetView {
	private static final KeyMapping KEY = new KeyMapping("key.omni_display.helmet", GLFW.GLFW_KEY_N, "key.categories.omni_display");
	private static ClientSubLevel sub;
	private static CabinSettings settings;
	/**
	 * The level sub was resolved in; active compares it by identity to the current level, so state
	 * from an earlier level does not count.
	 */
	private static Object world;
	/**
	 * Compared by reference in update to tell when a different stack object is worn.
	 */
	private static ItemStack lastStack;

	public static boolean active() {
		Minecraft minecraft = Minecraft.getInstance();
		// Every condition must hold; for example, settings with power off make this false even
		// when an owner sub-level was found.
		return sub != null && !sub.isRemoved() && world == minecraft.level && minecraft.player != null
				&& !DisplayHelmet.worn(minecraft.player).isEmpty() && settings != null && settings.power;
	}
	public static ClientSubLevel owner() { return sub; }
	public static CabinSettings settings() { return settings; }
	public static void send(int action, int value) { PacketDistributor.sendToServer(new CabinPackets.HelmetAction(action, value)); }
	public static void receive(CabinPackets.Data data) {
		// Replaced outright; update later keeps these over the item's copy while their revision is
		// higher.
		settings = CabinSettings.load(data.tag(), Minecraft.getInstance().level.registryAccess());
	}

	public static void update() {
		Minecraft minecraft = Minecraft.getInstance();
		// sub is cleared on every call and must be found again below.
		world = minecraft.level; sub = null;
		if (minecraft.level == null || minecraft.player == null) { settings = null; lastStack = null; return; }
		ItemStack worn = DisplayHelmet.worn(minecraft.player);
		if (worn.isEmpty()) { settings = null; lastStack = null; return; }
		CabinSettings stack = DisplayHelmet.settings(worn, minecraft.level.registryAccess());
		// Take the item's settings unless they are older than the ones already held for the same helmet.
		if (settings == null || (worn != lastStack && stack.id == null)
				|| (stack.id != null && !Objects.equals(stack.id, settings.id)) || stack.revision >= settings.revision)
			settings = stack;
		lastStack = worn;
		// With power off, sub stays null, so active reports false.
		if (!settings.power) return;
		ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
		if (container == null) return;
		Vec3 eye = minecraft.player.getEyePosition();
		// First choice is the sub-level whose plot covers the chunk of the eye position.
		LevelPlot plot = container.getPlot(new ChunkPos(BlockPos.containing(eye)));
		if (plot != null && plot.getSubLevel() instanceof ClientSubLevel found) { sub = found; return; }
		// Second choice is the sub-level the player's movement extension reports as tracked, if it
		// has not been removed.
		if (minecraft.player instanceof EntityMovementExtension extension
				&& extension.sable$getTrackingSubLevel() instanceof ClientSubLevel tracked
				&& !tracked.isRemoved()) { sub = tracked; return; }
		// Otherwise pick the smallest sub-level whose bounds contain the player's eye or feet.
		double best = Double.POSITIVE_INFINITY;
		for (Object container_sub : container.getAllSubLevels()) if (container_sub instanceof ClientSubLevel candidate && !candidate.isRemoved()) {
			var box = candidate.boundingBox(); var bounds = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
			// Bounds are widened by 0.25 on each side. Of two containing sub-levels with volumes
			// 1000 and 64, the 64 one is kept; if none contains the player, sub stays null.
			if (((bounds.inflate(.25).contains(eye)) || (bounds.inflate(.25).contains(minecraft.player.position())))) {
				double volume = bounds.getXsize() * bounds.getYsize() * bounds.getZsize();
				if (volume < best) { best = volume; sub = candidate; }
			}
		}
	}

	/** Small AABB around the eye position, in the owning sub-level's logical space. */
	public static AABB bounds() {
		Minecraft minecraft = Minecraft.getInstance();
		Vec3 eye = minecraft.player.getEyePosition();
		ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
		LevelPlot plot = container.getPlot(new ChunkPos(BlockPos.containing(eye)));
		Vector3d local = new Vector3d(eye.x, eye.y, eye.z);
		// An eye inside a plot is first moved to world space by that plot's sub-level pose, then
		// into the owner's local space; the box reaches 1 block each way. Player, container and
		// sub are used without null checks, as after update has found an owner.
		if (plot != null) plot.getSubLevel().logicalPose().transformPosition(local);
		sub.logicalPose().transformPositionInverse(local);
		return new AABB(local.x - 1, local.y - 1, local.z - 1, local.x + 1, local.y + 1, local.z + 1);
	}

	@SubscribeEvent public static void keys(ClientTickEvent.Post event) {
		// Drains every press queued this tick; each one sends action 30 only when no screen is
		// open and the helmet is worn.
		while (KEY.consumeClick()) {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.screen == null && minecraft.player != null && !DisplayHelmet.worn(minecraft.player).isEmpty())
				send(30, 0);
		}
	}

	/** Crouching right-click with an empty main hand while wearing the helmet. */
	private static boolean configure(Player player, InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND && player.getMainHandItem().isEmpty()
				&& player.isShiftKeyDown() && !DisplayHelmet.worn(player).isEmpty();
	}

	@SubscribeEvent public static void empty(PlayerInteractEvent.RightClickEmpty event) {
		// RightClickEmpty fires on the client only, so the packet is sent directly.
		if (configure(event.getEntity(), event.getHand())) send(0, 0);
	}

	@SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock event) {
		if (configure(event.getEntity(), event.getHand())) {
			// RightClickBlock can also fire for the server-side player in the same game, so only
			// the client side sends. Both sides cancel with SUCCESS so the block itself is not
			// used.
			if (event.getLevel().isClientSide) send(0, 0);
			event.setCancellationResult(InteractionResult.SUCCESS); event.setCanceled(true);
		}
	}

	@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class Keys {
		@SubscribeEvent public static void register(RegisterKeyMappingsEvent event) { event.register(KEY); }
	}
}
