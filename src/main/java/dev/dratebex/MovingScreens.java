/*
 * Finds screen blocks carried by a moving contraption, groups them into cabins, and stores cabin
 * settings inside the contraption's block data. screens reads each carried block's tag into a
 * Screen record, taking it from the tag itself for blocks DrateBex.isScreen accepts, or from a
 * nested panel compound when a face mask is present. shape turns the screens' cells into a closed
 * enclosure or an open cabin. cabins builds one cabin per qualifying contraption, with one Host
 * member per screen. Setting changes flow back through Host.apply into write, which updates the
 * block entry and the update tags, and on the server notifies tracking clients with Sync; interact
 * and the Action handler rebuild cabins before using them.
 */
package dev.dratebex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.dratebex.client.MovingScreenView;
import dev.dratebex.mixin.ContraptionScreenAccessor;
import dev.dratebex.region.Enclosure;
import dev.dratebex.region.OpenCabin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Screens carried on contraptions and the cabins built from them. */
public final class MovingScreens {
    /**
     * Nested compound for blocks that are not screen blocks themselves; its "mask" int gives their
     * faces.
     */
    public static final String PANEL = "drateBexPanel";

    public static List<Screen> screens(AbstractContraptionEntity entity) {
        if (entity.isRemoved() || entity.getContraption() == null) return List.of();
        ArrayList<Screen> result = new ArrayList<>();
        for (var info : entity.getContraption().getBlocks().values()) {
            CompoundTag blockTag = info.nbt();
            // A missing block tag or a missing panel compound reads as mask 0.
            int mask = blockTag == null ? 0 : blockTag.getCompound(PANEL).getInt("mask");
            if (!DrateBex.isScreen(info.state()) && mask == 0) continue;
            // With no tag, an empty compound is used, so CabinSettings.load receives an empty
            // "cabin" compound.
            CompoundTag panelTag = blockTag == null ? new CompoundTag() : mask == 0 ? blockTag : blockTag.getCompound(PANEL);
            CabinSettings settings = CabinSettings.load(panelTag.getCompound("cabin"), entity.level().registryAccess());
            // The origin is stored as an offset from the block and turned back into a position
            // here.
            if (panelTag.contains("originOffset"))
                settings.origin = info.pos().offset(BlockPos.of(panelTag.getLong("originOffset")));
            result.add(new Screen(info.pos(), info.state(), settings, mask));
        }
        return result;
    }

    /**
     * Returns a bitmask where bit 1 << Direction 3D data value marks a face. Sources are tried in
     * order: panel mask, manual faces, the FACES property, then door sides. A door facing north
     * (value 2) with SIDES 3 gives bits 2 and 3 (south), so 12.
     */
    public static int faces(Screen s) {
        if (s.mask != 0) return s.mask;
        int f = s.settings.manualFaces;
        if (f == 0 && s.state.hasProperty(DrateBex.DisplayBlock.FACES)) f = s.state.getValue(DrateBex.DisplayBlock.FACES);
        if (f == 0 && DrateBex.isDoor(s.state)) {
            Direction d = s.state.getValue(CockpitDoor.FACING);
            int m = s.state.getValue(CockpitDoor.SIDES);
            if ((m & 1) != 0) f |= 1 << d.get3DDataValue();
            if ((m & 2) != 0) f |= 1 << d.getOpposite().get3DDataValue();
        }
        return f;
    }

    /**
     * Empty input throws. The enclosure search starts from the first screen's cell. If the search
     * throws, or some screen is not part of the walls, an open cabin is built instead with one
     * face per set face bit. Exceptions from OpenCabin.detect are not caught here.
     */
    public static Enclosure.Result shape(List<Screen> list) {
        if (list.isEmpty()) throw new IllegalArgumentException("No moving screens");
        Set<Enclosure.Cell> cells = new HashSet<>();
        for (Screen s : list) cells.add(CabinManager.cell(s.pos));
        try {
            var result = Enclosure.detect(cells, CabinManager.cell(list.get(0).pos));
            // Every screen has to be part of the detected walls.
            if (!result.walls().containsAll(cells))
                throw new IllegalArgumentException("Disconnected moving screens");
            return result;
        } catch (IllegalArgumentException complete) {
            // Fall back to an open cabin built from the screens' faces.
            ArrayList<OpenCabin.Face> faces = new ArrayList<>();
            for (Screen s : list) {
                for (Direction d : Direction.values()) {
                    // A screen whose faces are 0 contributes no open-cabin face.
                    if ((faces(s) & 1 << d.get3DDataValue()) == 0) continue;
                    faces.add(new OpenCabin.Face(CabinManager.cell(s.pos),
                            d.getStepX(), d.getStepY(), d.getStepZ()));
                }
            }
            return OpenCabin.detect(faces);
        }
    }

    /** Gives every screen without faces the clicked face. */
    public static void prepare(AbstractContraptionEntity entity, Direction surface) {
        // Runs only on the server, and touches only screens that have no faces yet.
        if (entity.level().isClientSide) return;
        for (Screen screen : screens(entity)) if (faces(screen) == 0) {
            CabinSettings settings = screen.settings.copy(); Direction face = surface;
            // A thin display clicked on an axis other than its attached side gets the side
            // opposite its attachment, e.g. attached DOWN and clicked NORTH gives UP.
            if (screen.state.is(DrateBex.THIN_DISPLAY.get()) && face.getAxis()
                    != screen.state.getValue(ThinDisplayBlock.ATTACHED_FACE).getAxis())
                face = screen.state.getValue(ThinDisplayBlock.ATTACHED_FACE).getOpposite();
            settings.manualFaces = 1 << face.get3DDataValue(); write(entity, screen, settings);
        }
    }

    /**
     * Does nothing if the position is gone from the contraption. The tag is copied before editing,
     * and the block entry is replaced with a new record.
     */
    public static void write(AbstractContraptionEntity entity, Screen screen, CabinSettings settings) {
        var ref = entity.getContraption().getBlocks().get(screen.pos);
        if (ref == null) return;
        CompoundTag tag = ref.nbt() == null ? new CompoundTag() : ref.nbt().copy();
        // Masked screens keep settings in PANEL, whose compound is put back at the next step in
        // case getCompound returned a detached empty one; screen blocks keep them at the top
        // level.
        CompoundTag panel = screen.mask != 0 ? tag.getCompound(PANEL) : tag;
        panel.put("cabin", settings.save(entity.level().registryAccess()));
        if (settings.origin != null)
            panel.putLong("originOffset", settings.origin.subtract(screen.pos).asLong());
        if (screen.mask != 0) tag.put(PANEL, panel);
        BlockState state = ref.state();
        // Faces are recomputed with the new settings, so a manualFaces change reaches the FACES
        // state and the Sync packet.
        int f = faces(new Screen(screen.pos, state, settings, screen.mask));
        if (state.hasProperty(DrateBex.DisplayBlock.FACES))
            state = state.setValue(DrateBex.DisplayBlock.FACES, f);
        entity.getContraption().getBlocks().put(screen.pos,
                new StructureTemplate.StructureBlockInfo(screen.pos, state, tag));
        updateTag(entity.getContraption(), screen.pos, tag);
        // Clients receive only the metadata keys, not the whole block tag.
        if (!entity.level().isClientSide) PacketDistributor.sendToPlayersTrackingEntity(entity,
                new Sync(entity.getId(), screen.pos, metadata(tag), f));
    }

    /** Copies the cabin, panel and laser keys of a block tag. */
    public static CompoundTag metadata(CompoundTag source) {
        CompoundTag result = new CompoundTag();
        // Keys missing from the source stay absent, so merging the result never clears existing
        // entries.
        for (String key : new String[]{"cabin", "originOffset", PANEL, "laser"})
            if (source.contains(key)) result.put(key, source.get(key).copy());
        return result;
    }

    /** Merges a block's metadata into the contraption's update tags. */
    public static void updateTag(Contraption contraption, BlockPos pos, CompoundTag tag) {
        // The accessor cast exposes the contraption's map of per-position update tags.
        var tags = ((ContraptionScreenAccessor) contraption).omni$updateTags();
        CompoundTag metadata = tags.get(pos);
        if (metadata == null) metadata = metadata(tag);
        else { metadata = metadata.copy(); metadata.merge(metadata(tag)); }
        // laser is replaced as a whole rather than merged, so sub-keys removed from the block do
        // not linger.
        if (tag.contains("laser")) metadata.put("laser", tag.getCompound("laser").copy());
        tags.put(pos, metadata);
    }

    /**
     * Returns nothing when experimental rendering is off. Contraptions without a controller, or
     * whose controller has no structure, are skipped, as is any whose shape throws
     * IllegalArgumentException.
     */
    static List<CabinManager.Cabin> cabins(ServerLevel level) {
        ArrayList<CabinManager.Cabin> result = new ArrayList<>();
        if (!RenderConfig.experimental()) return result;
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof AbstractContraptionEntity ce) || ce.isRemoved()) continue;
            BlockPos controller = HighlightStructures.controller(ce);
            if (controller == null || HighlightStructures.at(level, controller) == null) continue;
            List<Screen> list = screens(ce);
            if (list.isEmpty()) continue;
            try {
                Enclosure.Result shape = shape(list);
                // Shared settings come from the screen with the highest revision.
                CabinSettings settings = list.stream()
                        .max(Comparator.comparingLong(s -> s.settings.revision)).orElseThrow().settings.copy();
                // When the settings' id differs from this contraption's UUID, the id is adopted
                // and the cabin is published once.
                boolean changed = !ce.getUUID().equals(settings.id);
                settings.id = ce.getUUID();
                // The origin is moved to the shape's minimum corner.
                settings.moveOrigin(new BlockPos(shape.min().x(), shape.min().y(), shape.min().z()));
                ArrayList<CabinEntity> members = new ArrayList<>();
                for (Screen screen : list) {
                    Host host = new Host(ce, screen);
                    // Each member gets its own copy, so one host's edits do not alter another's
                    // settings object.
                    host.settings = settings.copy();
                    members.add(host);
                }
                CabinManager.Cabin cabin = new CabinManager.Cabin(level, members.get(0), shape, settings);
                cabin.moving = ce;
                cabin.members = List.copyOf(members);
                result.add(cabin);
                if (changed) cabin.publish();
            } catch (IllegalArgumentException ignored) { }
        }
        return result;
    }

    public static boolean interact(AbstractContraptionEntity entity, Player player,
            BlockPos pos, Direction face, InteractionHand hand) {
        // Off-hand clicks are ignored.
        if (hand != InteractionHand.MAIN_HAND) return false;
        Screen clicked = screens(entity).stream().filter(s -> s.pos.equals(pos)).findFirst().orElse(null);
        if (clicked == null) return false;
        ItemStack held = player.getItemInHand(hand);
        if (!held.is(DrateBex.CABIN_SELECTOR.get()) && !held.isEmpty()) return false;
        // An empty-hand click on a screen that has faces must hit one of them; a faceless screen
        // accepts any side, and prepare then assigns that side.
        if (held.isEmpty() && faces(clicked) != 0 && (faces(clicked) & 1 << face.get3DDataValue()) == 0)
            return false;
        // The client only claims the click; the server does the work.
        if (entity.level().isClientSide) return true;
        if (!RenderConfig.experimental()) {
            player.displayClientMessage(Component.literal("低性能模式不支持运动结构上的屏幕分组。"), true);
            return true;
        }
        // Out of reach still returns true, consuming the click with no effect.
        if (!entity.canInteractWithBlock(player, pos, 8.0)) return true;
        // Faces are assigned before rebuilding, so the rebuilt cabin shape includes them before
        // the lookup.
        prepare(entity, face);
        CabinManager.rebuild(entity.level());
        CabinManager.Cabin cabin = CabinManager.moving(entity.level(), entity);
        if (cabin == null) return true;
        if (held.is(DrateBex.CABIN_SELECTOR.get())) CabinSelector.select(player, held, cabin);
        else {
            // Power toggling is skipped while the radar click lock is active.
            if (RadarHooks.available() && RadarBridge.clickLockActive(cabin)) return true;
            CabinManager.power(cabin, !cabin.settings.power, null, pos);
            cabin.publish();
            player.displayClientMessage(Component.literal(cabin.settings.power ? "座舱已开机" : "座舱已关机"), true);
        }
        return true;
    }

    public static void register(PayloadRegistrar registrar) {
        // After enqueueWork, the entity, experimental mode and a 16-block reach to the cabin
        // anchor are checked before any change.
        registrar.playToServer(Action.TYPE, Action.CODEC, (action, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!(player.serverLevel().getEntity(action.entity) instanceof AbstractContraptionEntity entity)
                    || entity.isRemoved() || !RenderConfig.experimental()) return;
            CabinManager.rebuild(player.level());
            CabinManager.Cabin cabin = CabinManager.moving(player.level(), entity);
            if (cabin == null || !entity.canInteractWithBlock(player,
                    cabin.anchor.getBlockPos(), 16.0)) return;
            // Op 2 powers the cabin off. Op 7 sets the heading, normalized so -90 becomes 270. Any
            // other op returns without publishing.
            if (action.op == 2) CabinManager.power(cabin, false, player);
            else if (action.op == 7) cabin.settings.heading = Math.floorMod(action.value, 360);
            else return;
            cabin.publish();
        }));
        registrar.playToClient(Sync.TYPE, Sync.CODEC, (sync, context) ->
                context.enqueueWork(() -> MovingScreenView.receive(sync)));
    }

    /**
     * A non-zero mask means the settings live in the PANEL compound and define the faces directly.
     */
    public record Screen(BlockPos pos, BlockState state, CabinSettings settings, int mask) { }

    /**
     * Cabin member standing in for one carried screen, built with the default display state at the
     * screen's contraption position.
     */
    private static final class Host extends CabinEntity {
        final AbstractContraptionEntity entity; final Screen screen;

        Host(AbstractContraptionEntity entity, Screen screen) {
            super(screen.pos, DrateBex.DISPLAY.get().defaultBlockState());
            this.entity = entity; this.screen = screen; setLevel(entity.level());
            settings = screen.settings.copy();
        }

        /**
         * Keeps its own copy and writes the settings back into the contraption block data.
         */
        @Override public void apply(CabinSettings settings) {
            this.settings = settings.copy(); MovingScreens.write(entity, screen, settings);
        }
    }

    /**
     * Carries entity id, block position, metadata subset and face mask to tracking clients.
     */
    public record Sync(int entity, BlockPos pos, CompoundTag data, int faces)
            implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "moving_screen"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Sync::entity, BlockPos.STREAM_CODEC, Sync::pos,
                ByteBufCodecs.COMPOUND_TAG, Sync::data, ByteBufCodecs.VAR_INT, Sync::faces, Sync::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sent by clients with an entity id, an op code and a value.
     */
    public record Action(int entity, int op, int value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("omni_display", "moving_screen_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::entity, ByteBufCodecs.VAR_INT, Action::op,
                ByteBufCodecs.VAR_INT, Action::value, Action::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
