/*
 * A helmet armor item that stores its CabinSettings under the "helmet" key of the stack's custom
 * data. action takes a numeric command from the server player wearing it and changes the settings.
 * It writes them back to the stack when needed and always sends the full settings to that player
 * in a CabinPackets.Data packet.
 */
package dev.dratebex;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DisplayHelmet extends ArmorItem {
	/**
	 * Fixed position sent as the position field of every helmet settings packet.
	 */
	public static final BlockPos CONFIG_POS = new BlockPos(0, -2048, 0);

	public DisplayHelmet() {
		super(DrateBex.HELMET_MATERIAL, Type.HELMET, new Properties().stacksTo(1));
	}

	public static ItemStack worn(Player player) {
		var stack = player.getItemBySlot(EquipmentSlot.HEAD);
		// Returns EMPTY unless the head slot holds this helmet, so callers test isEmpty rather
		// than null.
		return stack.is(DrateBex.HELMET.get()) ? stack : ItemStack.EMPTY;
	}

	public static CabinSettings settings(ItemStack stack, HolderLookup.Provider provider) {
		// A stack without custom data, or without a "helmet" compound, gives load an empty
		// compound.
		return CabinSettings.load((stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getCompound("helmet"), provider);
	}

	public static void action(ServerPlayer player, int action, int value) {
		var stack = worn(player);

		if (stack.isEmpty())
			return;

		var settings = settings(stack, player.registryAccess());

		switch (action) {
			// Action 0 is rejected unless the player is sneaking with an empty main hand. It
			// changes no setting, but still falls through to the sync below.
			case 0 -> {
				if (!player.isShiftKeyDown() || !player.getMainHandItem().isEmpty())
					return;
			}

			// Toggling power resets the wave state: waveBase follows the new power value and both
			// wave arrays are cleared.
			case 1, 30 -> {
				settings.power = !settings.power;
				settings.waveBase = settings.power;
				settings.waveTimes = new long[0];
				settings.waveTargets = new boolean[0];
			}

			case 2 -> {
				settings.power = false;
				settings.waveBase = false;
			}

			// floorMod keeps the heading in 0 to 359, so -90 becomes 270 and 450 becomes 90.
			case 7 -> settings.heading = Math.floorMod(value, 360);
			// Accepted without changing anything, but still counted as a change below, so the
			// stack is saved and resynced.
			case 12, 3 -> {}
			// Clamped to 50 to 2000, so 10 becomes 50 and 5000 becomes 2000.
			case 13 -> settings.hudScale = Math.clamp(value, 50, 2000);

			case 19 -> {
				if (value < 0 || value > 5)
					return;

				// Flips one of the six low bits; value 2 toggles bit value 4. Out-of-range values
				// return before anything is saved or sent.
				settings.hudMask ^= 1 << value;
			}

			case 27 -> settings.hudBrightness = Math.clamp(value, 0, 300);

			case 31 -> {
				settings.hudEnabled = !settings.hudEnabled;

				// Turning the HUD on with an empty mask restores a default mask of 61 so something
				// is shown.
				if (settings.hudEnabled && settings.hudMask == 0)
					settings.hudMask = 61;
			}

			case 32 -> settings.radarArrows = !settings.radarArrows;
			// Unknown action codes return here, before anything is saved or sent.
			default -> {
				return;
			}
		}

		// Every accepted non-zero action saves the settings. Action 0 saves only when the settings
		// have no id yet, giving them a fresh random id. Each save bumps the revision.
		if (action != 0 || settings.id == null) {
			if (settings.id == null)
				settings.id = UUID.randomUUID();

			settings.revision++;
			var tag = (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag();
			tag.put("helmet", settings.save(player.registryAccess()));
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
			player.getInventory().setChanged();
			// Marking the inventory changed and broadcasting the menu pushes the new custom data
			// to the client's copy of the stack.
			player.containerMenu.broadcastChanges();
		}

		var sync = settings.save(player.registryAccess());
		sync.putBoolean("helmet", true);
		// The payload is tagged with "helmet" set to true, and the boolean flag records whether
		// this sync came from action 0.
		PacketDistributor.sendToPlayer(player, new CabinPackets.Data(CONFIG_POS, action == 0, sync));

		// Only action 30 shows a message: the action bar gets one of two fixed texts chosen by the
		// new power state.
		if (action == 30)
			player.displayClientMessage(Component.literal(
					settings.power ? "全周天显示头盔已开启" : "全周天显示头盔已关闭"), true);
	}

	@Override
	public void appendHoverText(
			ItemStack stack,
			Item.TooltipContext context,
			List<Component> components,
			TooltipFlag type) {
		super.appendHoverText(stack, context, components, type);
		components.add(Component.translatable("tooltip.omni_display.helmet").withStyle(ChatFormatting.GOLD));
	}
}
