/*
 * Client-side chair input and registration. Each client tick detects which ChairHost the player's
 * seat sits on, ends the old host's session on any change, and refreshes the current one. It also
 * sends op 3 once per Shift press. Use clicks that land on a lever are cancelled and turned into
 * either a drag or a single Input packet. Chair menu screens gain a settings button, and a nested
 * mod-bus class registers the menu screen and block entity renderer.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.foundation.gui.menu.MenuBase;

import dev.dratebex.DrateBex;
import dev.dratebex.chair.ChairHost;
import dev.dratebex.chair.ChairLevers;
import dev.dratebex.chair.ChairMenu;
import dev.dratebex.chair.ChairPackets;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Client-side chair handling: seat session, lever clicks and the settings button. */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class ChairClient {
    /**
     * Host of the seat from the last tick, compared by identity to detect leaving or changing
     * seats.
     */
    private static ChairHost previous;
    /**
     * Shift state from the previous tick, so the press edge can be detected. It is reset whenever
     * the host changes.
     */
    private static final boolean[] held = new boolean[1];

    /**
     * Polls GLFW directly for the bound key or mouse button instead of reading the KeyMapping's
     * own state. It returns false while the window is unfocused, and a negative key code counts as
     * not pressed.
     */
    private static boolean pressed(KeyMapping key) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isWindowActive()) return false;
        var input = key.getKey();
        return input.getType() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), input.getValue()) == GLFW.GLFW_PRESS
                : input.getValue() >= 0 && InputConstants.isKeyDown(mc.getWindow().getWindow(), input.getValue());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // These two ticks run first on every tick, even with no player or level.
        ChairRemoteClient.tick();
        ChairLeverDrag.tick();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) { previous = null; return; }
        Entity vehicle = mc.player.getVehicle();
        // A host exists only when the player rides a SeatEntity and the block entity at that
        // seat's position is a ChairHost.
        ChairHost host = vehicle instanceof SeatEntity
                && mc.level.getBlockEntity(vehicle.blockPosition()) instanceof ChairHost candidate ? candidate : null;
        // Leaving or swapping seats ends the previous session.
        if (previous != host) {
            ChairLeverDrag.end();
            // The old session is closed with false, and the new host is reopened with true on
            // every tick below.
            if (previous != null) previous.clientSession(mc.player, false);
            previous = host;
            Arrays.fill(held, false);
        }
        // With any screen open, the session is neither refreshed nor fed Shift input.
        if (host == null || mc.screen != null) return;
        host.clientSession(mc.player, true);
        boolean shift = pressed(mc.options.keyShift);
        // Sends op 3 once per press. Holding Shift does not repeat it until the key is released
        // and pressed again.
        if (shift && !held[0]) PacketDistributor.sendToServer(new ChairPackets.Input(vehicle.blockPosition(), 3, 0));
        held[0] = shift;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) return;

        // Use clicks on a chair lever are consumed here and handled by the chair.
        ChairHost host = null;
        Vec3 local = null;
        if (mc.hitResult instanceof BlockHitResult hit
                && mc.level.getBlockEntity(hit.getBlockPos()) instanceof ChairHost candidate) {
            host = candidate;
            // Hit point relative to the block's corner. A hit at (10.5, 64.25, -3.75) on block
            // (10, 64, -4) gives (0.5, 0.25, 0.25).
            local = hit.getLocation().subtract(hit.getBlockPos().getX(),
                    hit.getBlockPos().getY(), hit.getBlockPos().getZ());
        }
        if (host == null) return;
        int power = ChairLevers.hit(host.blockEntity().getBlockState(), local);
        // A negative index means no lever was hit, and the click proceeds normally.
        if (power < 0) return;

        event.setCanceled(true);
        event.setSwingHand(false);
        // While a drag on this host is running, further use clicks are swallowed.
        if (ChairLeverDrag.host == host) return;
        // 未按 Shift 时先尝试开始拖动；否则发送一次拨动（Shift 为反向）。
        if (!mc.player.isShiftKeyDown() && ChairLeverDrag.begin(host, power)) return;
        // The op is 4 plus the lever index, so lever 2 sends op 6, with value -1 while Shift is
        // held and 1 otherwise.
        PacketDistributor.sendToServer(new ChairPackets.Input(host.blockEntity().getBlockPos(),
                4 + power, mc.player.isShiftKeyDown() ? -1 : 1));
    }

    @SubscribeEvent
    public static void nativePage(ScreenEvent.Init.Post event) {
        // Adds a chair settings button to the chair's Create menu screen.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> gui)
                || !(gui.getMenu() instanceof MenuBase<?> menu)
                || !(menu.contentHolder instanceof ChairHost host)) return;
        // clientConfig runs on every init of that screen, before the button is added.
        host.clientConfig(Minecraft.getInstance().player);
        event.addListener(Button.builder(Component.literal("\u2460 \u6905\u5b50\u8bbe\u7f6e"), button ->
                PacketDistributor.sendToServer(new ChairPackets.Input(
                        host.blockEntity().getBlockPos(), 2, 0)))
                .bounds(gui.width / 2 - 78, 8, 156, 20).build());
    }

    @EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void menus(RegisterMenuScreensEvent event) {
            event.<ChairMenu, ChairScreen>register(DrateBex.CHAIR_MENU.get(),
                    (menu, inventory, title) -> new ChairScreen(menu, inventory, title));
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(DrateBex.CHAIR_ENTITY.get(), ChairRenderer::new);
        }
    }
}
