/*
 * Runs Simulated's linked typewriter behaviour inside a chair, using the typewriter item in slot 0
 * of the chair's module inventory as the store for its key bindings. importModule loads the item's
 * "Keys" into the live typewriter, and exportModule writes the live keys back into the item with
 * the user and chair entries removed. write nests the chair state under "Chair", and read falls
 * back to the item's keys when saved data has none. connect and openTypewriter claim the
 * typewriter for a server player, while clientSession keeps a client-side flag so it only undoes
 * an association it made itself.
 */
package dev.dratebex.chair.compat;

import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.dratebex.DrateBex;
import dev.dratebex.chair.ChairBlock;
import dev.dratebex.chair.ChairCompat;
import dev.dratebex.chair.ChairData;
import dev.dratebex.chair.ChairHost;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterInteractionHandler;
import dev.simulated_team.simulated.mixin_interface.PlayerTypewriterExtension;
import dev.simulated_team.simulated.service.SimMenuService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A chair block entity that hosts a Simulated linked typewriter as its module. */
public final class TypewriterChair extends LinkedTypewriterBlockEntity implements ChairHost, ChairBlock.ChairTick {

    /**
     * Chair state built around this entity; slot 0 of its module inventory holds the typewriter
     * item read by importModule, exportModule and read.
     */
    private final ChairData data = new ChairData(this);
    /**
     * Client-side only: true while this chair is the typewriter associated with
     * LinkedTypewriterInteractionHandler.
     */
    private boolean clientConnected;

    public TypewriterChair(final BlockPos pos, final BlockState state) {
        super(DrateBex.CHAIR_ENTITY.get(), pos, state);
    }

    @Override
    public ChairData chair() {
        return this.data;
    }

    @Override
    public void tickChair() {
        // The typewriter's own tick runs first, then the chair state's tick.
        super.tick();
        this.data.tick();
    }

    @Override
    public void connect(final ServerPlayer player) {
        // Claims the typewriter only when a module is installed, the player is not already the
        // user and nobody else holds it, so an existing user is never displaced.
        if (this.data.installed()
                && !this.checkUser(player.getUUID())
                && !this.isInUse()) {
            this.checkAndStartUsing(player.getUUID());
        }
    }

    @Override
    public void disconnect() {
        if (this.level != null && this.isInUse()) {
            this.disconnectUser();
        }
    }

    @Override
    public void importModule() {
        // Server only. The current user is released and every active key is switched off and its
        // network updated before new keys replace them.
        if (this.level == null || this.level.isClientSide()) return;
        this.disconnect();
        this.getTypewriterEntries().deactivateAll();
        this.getTypewriterEntries().updateNetworks(this.level);

        final var moduleNbt = this.data.module.getStackInSlot(0)
                .getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        // Only "Keys" is carried over from the item; an item without keys yields an empty tag.
        final CompoundTag value = new CompoundTag();
        if (moduleNbt.contains("Keys")) {
            value.put("Keys", moduleNbt.get("Keys").copy());
        }
        // super.read is called directly because this class's read would reload the chair data from
        // the absent "Chair" compound.
        super.read(value, this.level.registryAccess(), false);
        // Pushes the new key state to clients.
        this.sendData();
    }

    @Override
    public void exportModule() {
        // Does nothing on the client or when slot 0 does not hold a typewriter item according to
        // ChairCompat.typewriter.
        if (this.level == null
                || this.level.isClientSide()
                || !ChairCompat.typewriter(this.data.module.getStackInSlot(0))) {
            return;
        }

        final var moduleNbt = this.data.module.getStackInSlot(0)
                .getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        moduleNbt.put("Keys", this.getTypewriterEntries().saveKeys(this.level.registryAccess()));
        // The item keeps neither the current user nor the nested chair state, and "id" tags the
        // data for the linked typewriter block entity.
        moduleNbt.remove("CurrentUser");
        moduleNbt.remove("Chair");
        moduleNbt.putString("id", "simulated:linked_typewriter");
        // copyTag produced a copy, so the edited tag must be set back on the stack to take effect.
        this.data.module.getStackInSlot(0).set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(moduleNbt));
    }

    @Override
    public void openTypewriter(final ServerPlayer player) {
        if (!this.data.installed()) return;
        // Refuses a player while someone else holds the typewriter, and claims it when it is free.
        if (this.isInUse() && !this.checkUser(player.getUUID())) return;
        if (!this.checkUser(player.getUUID())) {
            this.checkAndStartUsing(player.getUUID());
        }
        SimMenuService.INSTANCE.openScreen(
                player, this, buf -> ((SmartBlockEntity) (Object) this).sendToMenu(buf));
    }

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Chair state is nested under its own key so it stays separate from the typewriter's tags.
        tag.put("Chair", this.data.save(registries));
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        // Chair data is loaded first so the module slot is filled before the key fallback below
        // reads it.
        this.data.load(tag.getCompound("Chair"), registries);
        final CompoundTag value = tag.copy();
        // Works on a copy so the caller's tag is left unchanged. Data loaded from disk drops
        // "CurrentUser" so no player stays claimed after a reload, while client packets keep it.
        if (!clientPacket) value.remove("CurrentUser");
        if (!value.contains("Keys")) {
            final var moduleNbt = this.data.module.getStackInSlot(0)
                    .getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY)
                    .copyTag();
            if (moduleNbt.contains("Keys")) {
                value.put("Keys", moduleNbt.get("Keys").copy());
            }
        }
        super.read(value, registries, clientPacket);
    }

    @Override
    public int comparator() {
        // Gives a signal of 15 while an installed typewriter is in use, otherwise 0.
        return this.data.installed() && this.isInUse() ? 15 : 0;
    }

    @Override
    public boolean controller(
            final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // Returns false when no module is installed or neither hand holds a linked controller.
        // Otherwise it forwards to the registered linked typewriter block's item use with the item
        // in the given hand, and returns true whatever that use returns.
        if (!this.data.installed()) return false;
        final var linkedController = AllItems.LINKED_CONTROLLER.asItem();
        if (!(player.getMainHandItem().is(linkedController)
                || player.getOffhandItem().is(linkedController))) return false;
        BuiltInRegistries.BLOCK
                .get(ResourceLocation.fromNamespaceAndPath("simulated", "linked_typewriter"))
                .defaultBlockState()
                .useItemOn(player.getItemInHand(hand), this.level, player, hand, hit);
        return true;
    }

    @Override
    public void clientConfig(final Player player) {
        // Opens the client session, then switches the handler into screen binding mode.
        this.clientSession(player, true);
        LinkedTypewriterInteractionHandler.setMode(LinkedTypewriterInteractionHandler.Mode.SCREEN_BINDING);
    }

    @Override
    public void clientSession(final Player player, final boolean active) {
        if (active && this.data.installed()) {
            final var mode = LinkedTypewriterInteractionHandler.getMode();
            // Re-associates when this chair is not yet connected or the handler has fallen back to
            // idle.
            if (!this.clientConnected
                    || mode == LinkedTypewriterInteractionHandler.Mode.IDLE) {
                ((PlayerTypewriterExtension) player).simulated$setCurrentTypewriter(this.getBlockPos());
                LinkedTypewriterInteractionHandler.associateTypewriter(this);
                this.clientConnected = true;
            }
            return;
        }
        // When inactive or no module is installed, clears the handler only if this chair made the
        // association.
        if (this.clientConnected) {
            LinkedTypewriterInteractionHandler.associateTypewriter(null);
            this.clientConnected = false;
        }
    }

    @Override
    public void invalidate() {
        // Chair state is stopped before the base entity's teardown runs.
        this.data.stop();
        super.invalidate();
    }

    @Override
    public void destroy() {
        this.data.stop();
        super.destroy();
    }
}
